package uk.co.tellefen.listengine;

/**
 * Image page backed by files with mime prefix "image/", one span per cell and cropping off.
 */
public class ImageFileItem extends ImagePagerItem {

	@Override
	public boolean prepareItems() {
		
		// Set before super.prepareItems() so that preparation runs with page type 5.
		pageType = 5;
		return super.prepareItems();
	}

	@Override
	int getSpanSize() {
		return 1;
	}

	@Override
	int getTypeCode() {
		return 86;
	}

	@Override
	boolean supportsCrop() {
		return false;
	}

	@Override
	String getMimeType() {
		return "image/";
	}
}
