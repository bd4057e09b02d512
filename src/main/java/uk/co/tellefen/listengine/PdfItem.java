/*
 * Image file module set up for PDFs. It has the application/pdf mime type, a titled PDF gallery
 * page layout, 5 portrait and 7 landscape columns, and type code -99999 in place of
 * ImageFileItem's 86.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class PdfItem extends ImageFileItem {

	@Override
	int getTypeCode() {
		return -99999;
	}

	@Override
	boolean hasTitle() {
		return true;
	}

	@Override
	int getLayoutId(Integer id) {
		return R.layout.mab_module_gallery_pdf_page;
	}

	@Override
	int getPortraitColumns() {
		return 5;
	}

	@Override
	int getLandscapeColumns() {
		return 7;
	}

	@Override
	String getMimeType() {
        return "application/pdf";
	}

    @Override
    boolean isAnimated() {
        return true;
    }
}
