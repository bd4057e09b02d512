/*
 * Stand-in for the map: Google Maps (Play services) is not available here, so the map is shown as
 * a plain panel with the marker's title, text and coordinates. The marker position, the hooks and
 * getLatLng work as the callers expect.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

/**
 * Base of the map fragments: one marker (argument "ARG_L_L") with a title ("ARG_T_S") and a text
 * ("ARG_S_T"), or the initial location of the subclass; a dynamic map loads the list's items.
 */
public abstract class BaseMapFragment extends Fragment {

	/** Names of the map types of R.array.mab_map_type_options, as static map requests take them. */
	private static final String[] MAP_TYPE_NAMES = {"roadmap", "terrain", "hybrid", "satellite"};

	/**
	 * Taken from the "ARG_L_L" argument, then from saved state. When both lack it,
	 * onActivityCreated takes it from getInitialLocation.
	 */
	private LatLng position;
	private String title = "";
	private String snippet = "";
	private TextView titleView;
	private TextView snippetView;
	private TextView locationView;

	/**
	 * An index outside 0 to 3 falls back to the first name. Example: 2 gives "hybrid", while 7 or
	 * -1 gives "roadmap".
	 */
	public static String getMapTypeName(int mapType) {
		return mapType >= 0 && mapType < MAP_TYPE_NAMES.length ? MAP_TYPE_NAMES[mapType] : MAP_TYPE_NAMES[0];
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			position = args.getParcelable("ARG_L_L");
			title = args.getString("ARG_T_S", "");
			snippet = args.getString("ARG_S_T", "");
		}
		// A saved position wins over the argument, so a recreated fragment keeps the position it
		// had when saved.
		if (savedInstanceState != null && savedInstanceState.containsKey("ARG_L_L")) {
			position = savedInstanceState.getParcelable("ARG_L_L");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The views exist only from here, so onActivityCreated, which fills them, depends on this
		// having run.
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		titleView = new TextView(getActivity());
		snippetView = new TextView(getActivity());
		locationView = new TextView(getActivity());
		layout.addView(titleView);
		layout.addView(snippetView);
		layout.addView(locationView);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (position == null) {
			// Asked only when neither the arguments nor saved state held a position; showLocation
			// also handles a null result.
			position = getInitialLocation();
		}
		titleView.setText(title);
		snippetView.setText(snippet);
		showLocation();
		// Only a dynamic map reads items. The database is opened just around loadItems, which gets
		// the module id argument, or -1 when there are no arguments.
		if (!isStaticMap()) {
			ListDatabase db = new ListDatabase(getActivity());
			AppUtils.openDatabase(db, null, null);
			// The key has the same value as BaseFragment.ARG_MODULE_ID.
			loadItems(db, getArguments() == null ? -1 : getArguments().getLong("ARG_M_ID", -1));
			db.closeDatabase();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		onMapRefresh();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved without a position, so a recreated fragment falls back to its argument.
		if (position != null) {
			outState.putParcelable("ARG_L_L", position);
		}
	}

	@Override
	public void onDestroyView() {
		// Subclasses clear their map before the view is destroyed.
		onMapClear();
		super.onDestroyView();
	}

	private void showLocation() {
		if (position == null) {
			showDefaultView();
		} else {
			// Example: a position of 10.0, 20.5 shows as "10.0, 20.5".
			locationView.setText(position.latitude + ", " + position.longitude);
		}
	}

	/** Shows the map without a marker. */
	void showDefaultView() {
		// locationView is null before onCreateView, so a call made then does nothing.
		if (locationView != null) {
			locationView.setText("");
		}
	}

	/** The marker position, or null when there is none. */
	public LatLng getLatLng() {
		return position;
	}

	//
	// Template methods
	//
	abstract LatLng getInitialLocation();

	public abstract void onMapRefresh();

	abstract boolean isStaticMap();

	/** True hides the device's own location. */
	abstract boolean isLocationHidden();

	public abstract void onMapClear();

	abstract boolean isMarkerDraggable();

	abstract boolean isZoomLocked();

	abstract void loadItems(ListDatabase lDb, long listId);

	public abstract boolean isEditable();
}
