package uk.co.tellefen.listengine;

import java.util.ArrayList;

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

	/** A page picked in the Drive image list that targets this one: its Drive file (driveName) and title become this module's page. */
	@Override
	void addItem(String driveName, String title) {
		ListItem picked = new ListItem(1, title);
		picked.setCategory(driveName);
		items = new ArrayList<>();
		items.add(picked);
		if (pagerAdapter != null) {
			// binds the page again, also one already drawn
			pager.setAdapter(pagerAdapter);
		}
	}
}
