/*
 * Shows, as a dialog, an app's screens with a link flag for one menu, and lets the user link or
 * unlink each screen by tapping it. Constructor values live only in fields, and the fragment is
 * retained so they survive activity recreation. Each onResume starts a LoadMenuItemsTask, which
 * fills the shared screens list on a worker thread and then binds a ScreenListAdapter while
 * driving a progress bar from 0 to 1000. Taps go to toggleMenuItem, which writes the change to the
 * database first and updates the row only if that write succeeds.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

public class MenuItemListFragment extends DialogFragment implements AdapterView.OnItemClickListener {
	private List<MabScreen> screens;
	private ListView listView;
	private ProgressBar progressBar;
	private LinearLayout progressContainer;
	private ScreenListAdapter adapter;
	private View rootView;
	private int selectedPosition = 0;
	private LoadMenuItemsTask loadTask;
	private String title = "";
	private String subtitle = "";
	private boolean nestedMode = false;
	private long appId;
	private long menuId;

	public MenuItemListFragment() {
	}
	
	public MenuItemListFragment(long appId, String title, String subtitle, long menuId, boolean nested) {
		this.appId = appId;
		this.title = title;
		this.subtitle = subtitle;
		this.menuId = menuId;
		this.nestedMode = nested;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it the fields set by the constructor, across configuration
		// changes; the no-argument constructor leaves appId and menuId at 0.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// In dialog mode the layout is built in onCreateDialog, and loading starts from onResume.
		if (getShowsDialog()) return super.onCreateView(inflater, container, savedInstanceState);
		
		this.rootView = inflater.inflate(R.layout.mab_dialog_menu_item_list, container, false);
		loadMenuItems(inflater, rootView, savedInstanceState);
		return rootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		this.rootView = inflater.inflate(R.layout.mab_dialog_menu_item_list, null);
		this.listView = (ListView) rootView.findViewById(R.id.lv_menu_items);
		listView.setOnItemClickListener(this);
		this.progressContainer = (LinearLayout)rootView.findViewById(R.id.ll_progbar);
		this.progressBar = (ProgressBar) rootView.findViewById(R.id.mab_agg_prog_bar);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title + ": " + getString(R.string.mab_subscreens_dialog_title) + " " + subtitle);
		builder.setView(rootView);
		builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	               	// On OK, a nested dialog reports to a ConfirmListener activity with fixed
	               	// arguments; otherwise a MabActivity host gets onAudioPrepared, and any other
	               	// activity is recreated.
	               	if (nestedMode && (getActivity() instanceof ConfirmDialogBase.ConfirmListener)) {
	               		((ConfirmDialogBase.ConfirmListener)getActivity()).onPositive("", 28, 0L);
	               	} else {
	               		if (getActivity() instanceof MabActivity) {
	               			((MabActivity) getActivity()).onAudioPrepared();
	               		} else {
	               			getActivity().recreate();
	               		}
	               	}
	               }
	           });
		// show() builds and displays the dialog and returns it, so the dialog handed back here is
		// already visible.
		return builder.show();
	}
	
	/**
	 * Replaces loadTask with a new task on each call; an earlier task keeps running, but only the
	 * newest one is cancelled in onDestroyView.
	 */
	private View loadMenuItems(LayoutInflater inflater, View view,
			Bundle savedInstanceState) {
		this.loadTask = new LoadMenuItemsTask();
		loadTask.execute();
		return view;
	}
	
	private class LoadMenuItemsTask extends AsyncTask<Void, Integer, Void> {
		private ListDatabase db;
		
		@Override
		protected void onPreExecute() {
	        super.onPreExecute();
	        // The list is replaced before each load so reloads from onResume() do not duplicate rows.
	        screens = new ArrayList<MabScreen>();
	        // Opened here on the UI thread and closed by loadData on the worker thread once the
	        // cursor has been read.
	        db = new ListDatabase(getActivity());
	        AppUtils.openDatabase(db, null, null);
	        progressContainer.setVisibility(View.VISIBLE);
	        showProgress();
	        // Progress steps run 200, 500, 900 and 1000, then reset to 0, against the maximum of
	        // 1000 set by showProgress.
	        publishProgress(200);
		}

		@Override
		protected Void doInBackground(Void... params) {
			 return loadData(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			showResults(result);
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateProgress(progress);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		protected void updateProgress(Integer... progress) {
	    	super.onProgressUpdate(progress);
			setProgressValue(progress[0]);		
	    }
		
		protected Void loadData(Void... params) {
    		if(!isCancelled()) {
            	publishProgress(500);
            	if (db != null) {
            		Cursor screenCursor = db.queryScreensForMenu((int)appId, (int)menuId);
        			// On an empty cursor, moveToFirst leaves it after the last row, so the loop
        			// adds nothing and the list later shows its empty view.
        			screenCursor.moveToFirst();

        			while (!(screenCursor.isAfterLast())) {
        				MabScreen screen = new MabScreen();
        				screen.setParentId(appId);
        				screen.setSubtitle(screenCursor.getString(screenCursor.getColumnIndex("mapp_screen_layout_screen")));
        				screen.setScreenId(screenCursor.getInt(screenCursor.getColumnIndex("_id")));
        				screen.setType(screenCursor.getInt(screenCursor.getColumnIndex("mapp_screen_seqnum")));
        				screen.setTitle(screenCursor.getString(screenCursor.getColumnIndex("mapp_screen_title")));
        				long linkId = screenCursor.getLong(screenCursor.getColumnIndex("mapp_menuscreen_id"));

        				// A non-zero mapp_menuscreen_id makes the screen visible and 0 leaves it
        				// hidden; for example, 12 gives true and 0 gives false.
        				if (linkId != 0) screen.setVisible(true);
        				else screen.setVisible(false);
        				screens.add(screen);
        				screenCursor.moveToNext();
        			}		
        			
        			screenCursor.close();	
                	db.closeDatabase();
            	}
            	
            	publishProgress(900);
    		}
	    	
	    	return null;
	    }
		
		protected void showResults(Void result) {
			// Results are bound only if the task was not cancelled by onDestroyView().
			if (!isCancelled()) {
				super.onPostExecute(result);
			
				// A new adapter is built over the screens list filled by loadData, replacing any
				// adapter from an earlier load.
				initViews();
	        	listView.setSelection(selectedPosition);
	        	listView.setSelected(true);	
	        	publishProgress(1000);
	        	progressContainer.setVisibility(View.GONE);
	        	publishProgress(0);
	        	hideProgress();
			}
	    }
	}
	
	@Override
	public void onDestroyView() {
		// cancel(true) makes showResults skip binding if loading finishes after the view is gone.
		// Clearing the dismiss message keeps the retained dialog from being dismissed when its
		// view is torn down on a configuration change.
		if (loadTask != null) loadTask.cancel(true);
		if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, after onCreateDialog has created the dialog's views.
		this.loadMenuItems(getActivity().getLayoutInflater(), rootView, null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		toggleMenuItem(position);
	}

	private void showProgress() {
    	progressBar.setVisibility(View.VISIBLE);
    	progressBar.setMax(1000);
    }
    
    private void hideProgress() {
    	progressBar.setVisibility(View.GONE);
    }
    
    private void setProgressValue(Integer value)
    {
    	progressBar.setProgress(value);
    }
    
    /**
     * Writes the inverted link state first and flips the row only when linkMenuScreen returns
     * true. For example, a visible row calls linkMenuScreen(id, menuId, false) and becomes hidden
     * on success, while a failure shows a toast and leaves the row as it was.
     */
    private void toggleMenuItem(int position) {
    	MabScreen m = screens.get(position);
    	Long screenId = m.getScreenId();
    	ListDatabase db = new ListDatabase(getActivity());
    	AppUtils.openDatabase(db, null, null);    	
    	
    	if (!db.linkMenuScreen(screenId, (int)menuId, !m.isVisible())) {
    		DialogUtils.showShortToast(getActivity(), "Menu update failed...");
    	} 
    	else {
    		m.setVisible(!m.isVisible());
    		((ScreenListAdapter)listView.getAdapter()).notifyDataSetChanged();	
    	}
    	
    	db.closeDatabase();
    }
	
	private void initViews() {
		// The adapter receives menuId and the same screens list object, so a toggle on a MabScreen
		// shows up after notifyDataSetChanged.
		this.adapter = new ScreenListAdapter(getActivity(), 
				R.layout.mab_menu_item_row,
				R.id.tv_ma_screen_row_id, (int)menuId, screens);
		listView.setAdapter(adapter);
		TextView no_items = (TextView)rootView.findViewById(R.id.tv_fields_empty_itemlist);
		listView.setEmptyView(no_items);	
	}
}
