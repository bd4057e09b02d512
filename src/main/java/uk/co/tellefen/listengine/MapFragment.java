/*
 * Sets up the base map fragment as a fixed, read-only map. It starts from the default view with no
 * initial location, hides the location, locks zoom, keeps markers fixed and loads no items.
 */
package uk.co.tellefen.listengine;

import com.google.android.gms.maps.model.LatLng;

public class MapFragment extends BaseMapFragment {
	@Override
	LatLng getInitialLocation() {
		// Returning null after showing the default view leaves the map with no starting position
		// of its own.
		showDefaultView();
		return null;
	}

	@Override
	public void onMapRefresh() {
	}

	@Override
	boolean isStaticMap() {
		return true;
	}

	@Override
	boolean isLocationHidden() {
		return true;
	}

	@Override
	public void onMapClear() {
	}

	@Override
	boolean isMarkerDraggable() {
		return false;
	}

	@Override
	boolean isZoomLocked() {
		return true;
	}

	@Override
	void loadItems(ListDatabase lDb, long listId) {
	}

	@Override
	public boolean isEditable() {
		return false;
	}
}
