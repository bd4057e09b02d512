/*
 * Plain grid with default sort mode 0, and vote mode 2 instead of 1.
 */
package uk.co.tellefen.listengine;

public class PlainGridItem extends PlainGridCellItem {

	@Override public int getDefaultSortMode() {
		
		return 0;
	}
	
	@Override
	int getVoteMode() {
		return 2;
	}
	
}
