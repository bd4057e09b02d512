package uk.co.tellefen.listengine;

/**
 * Image page backed by files with mime prefix "image/", one span per cell and cropping off.
 */
public class ImageFileItem extends ImagePagerItem {

	@Override
	public boolean initFragment() {
		
		// Set before super.initFragment() so that preparation runs with page mode 5.
		loadMode = 5;
		return super.initFragment();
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
