/*
 * Keeps MabPdfPageNumber entries in insertion order and looks one up by its label.
 */
package uk.co.tellefen.listengine;

import java.util.ArrayList;

class PageNumberList {
	
	ArrayList <MabPdfPageNumber> pageNumbers;
	
	public PageNumberList() {
		super();
		pageNumbers = new ArrayList<MabPdfPageNumber>(); 		
	}
	
	public void addPageNumber(MabPdfPageNumber pgNumber) {		
		pageNumbers.add(pgNumber);
	}
	
	public MabPdfPageNumber findPageNumber(String labelName) {
		MabPdfPageNumber pgNumber = null;
		
		// The loop has no break, so with duplicate labels the last match is returned; it returns
		// null when none match.
		for (MabPdfPageNumber page : pageNumbers) {
			if (page.getLabel().equals(labelName)) {
				pgNumber = page;
			}
		}
		
		return pgNumber;
		
	}

}
