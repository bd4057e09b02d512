/*
 * Builds the list by opening the device's list database and then every extracted database file in
 * the database folder, keeping the apps whose share type matches this page's kind. Four parallel
 * lists hold each row's title, source file name (null for the device database), app id and uuid.
 * They are cleared and refilled together, so one list position indexes all four alike. The list
 * reloads when the activity is created, on every resume once the view exists, and on a forced
 * refresh.
 */
package uk.co.tellefen.listengine;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the launcher's pager: the mini apps on the device of one kind, those of the device's
 * list database and those that are a database file of their own. Kind 1 is the studio, the apps of
 * share type 1; kind 2 the user's other apps. A tap opens the app (by its id) through the main
 * screen, which opens the pending app when it resumes; in select mode (the APK screen) a tap
 * requests an APK for the app. The notification setting of the launcher does not change the list.
 */
public class MiniAppFragment extends Fragment implements AdapterView.OnItemClickListener {

	private static final String ARG_KIND = "MAF_KIND";
	private static final String ARG_LIGHT_THEME = "MAF_LIGHT";
	private static final String ARG_SELECT_MODE = "MAF_SELECT";

	private ListView listView;
	private TextView emptyView;
	private ArrayAdapter<String> adapter;
	private final List<String> titles = new ArrayList<String>();
	private final List<String> fileNames = new ArrayList<String>();
	private final List<Long> appIds = new ArrayList<Long>();
	private final List<String> uuids = new ArrayList<String>();

	public MiniAppFragment() {
	}

	public MiniAppFragment(int kind, boolean showNotification, boolean lightTheme, boolean selectMode) {
		Bundle args = new Bundle();
		args.putInt(ARG_KIND, kind);
		args.putBoolean(ARG_LIGHT_THEME, lightTheme);
		args.putBoolean(ARG_SELECT_MODE, selectMode);
		setArguments(args);
	}

	private int getKind() {
		// Without arguments, or without the kind key, the page behaves as kind 1.
		return getArguments() == null ? 1 : getArguments().getInt(ARG_KIND, 1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mab_fragment_mini_apps, container, false);
		listView = (ListView) view.findViewById(R.id.lv_mab_mini_apps);
		emptyView = (TextView) view.findViewById(R.id.tv_mab_mini_apps_empty);
		boolean lightTheme = getArguments() != null && getArguments().getBoolean(ARG_LIGHT_THEME, false);
		emptyView.setTextColor(lightTheme ? Color.DKGRAY : Color.LTGRAY);
		listView.setEmptyView(emptyView);
		// The adapter is backed directly by titles, so refilling that list and calling
		// notifyDataSetChanged is enough to redraw it.
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		reloadData();
	}

	@Override
	public void onDestroyView() {
		// Clearing listView marks the page as not ready, so onResume and refresh skip reloading
		// while no view exists.
		listView = null;
		super.onDestroyView();
	}

	/** True once the list is on screen. */
	public boolean isReady() {
		return listView != null && isAdded();
	}

	/** Reloads the list now when forced, otherwise when it is next shown. */
	public void refresh(boolean force) {
		if (force && isReady()) {
			reloadData();
		}
	}

	/** The apps may have changed while the page was away (new, import, delete): it reloads. */
	@Override
	public void onResume() {
		super.onResume();
		if (isReady()) {
			reloadData();
		}
	}

	/** Reads the apps of this page's kind from the device's list database and the app databases. */
	public void reloadData() {
		if (getActivity() == null) {
			return;
		}
		titles.clear();
		fileNames.clear();
		appIds.clear();
		uuids.clear();
		// A null file name stands for the device's own list database. Each extracted database file
		// is added after it, in the order listFiles returns.
		addApps(null);
		for (String name : AppUtils.listFiles(AppUtils.getDatabaseFolder(getActivity()), "",
				getString(R.string.mab_extracted_database_file_extension), true, false)) {
			addApps(name);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void addApps(String fileName) {
		ListDatabase db = new ListDatabase(getActivity());
		AppUtils.openDatabase(db, fileName, true);
		Cursor c = db.getAllMiniApps();
		while (c.moveToNext()) {
			int shareType = c.getInt(c.getColumnIndex("mapp_share_type"));
			// Kind 1 keeps only share type 1, and any other kind keeps every other share type;
			// kind 2 with share type 1 compares false with true and skips the row.
			if ((getKind() == 1) == (shareType == 1)) {
				titles.add(db.getItemTitle(c.getLong(c.getColumnIndex("mapp_listitem_id"))));
				fileNames.add(fileName);
				appIds.add(c.getLong(c.getColumnIndex("_id")));
				uuids.add(c.getString(c.getColumnIndex("mapp_uuid")));
			}
		}
		c.close();
		db.closeDatabase();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In select mode a tap only asks the hosting APK screen for an APK and never opens the
		// app.
		if (getArguments() != null && getArguments().getBoolean(ARG_SELECT_MODE, false)) {
			if (getActivity() instanceof MabActivityAPKSelect) {
				((MabActivityAPKSelect) getActivity()).requestApk(uuids.get(position), titles.get(position));
			}
			return;
		}
		// The file name and the pending flag are set before the main screen starts, because it
		// reads them when it resumes.
		AppContextProvider.getInstance().setMabexFileName(fileNames.get(position));
		AppContextProvider.getInstance().setMabexPending(true);
		Intent intent = new Intent(getActivity(), MabActivityMainScreen.class).putExtra("EX_MAID", appIds.get(position));
		// CLEAR_TOP together with SINGLE_TOP brings back an existing main screen, closing the
		// activities above it, instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
