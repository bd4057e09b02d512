/*
 * Lists an app's visible screens in a drag-sortable dialog, where a tap opens a screen's
 * properties, a long press renames it and a drag reorders it. LoadScreensTask fills the shared
 * screens list on a worker thread through fillScreenList, and setupAdapter then binds a
 * MabScreenAdapter together with the drop listener; loads start on each onResume and after each
 * rename. Dropping a row rewrites every screen's sequence number in the new order. Unless
 * allowsReorder returns true, a move into or out of the top position also makes the new top row
 * the start screen.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.catalistapp.mab.R;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

public class ScreenListFragment extends DialogFragment implements
	AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, RenameScreenDialog.RenameListener {
	
	/**
	 * When this callback is set, OK goes to it instead of to the host activity.
	 */
	MabActivityHiLevel.ScreenDialogCallback listener;
	List<MabScreen> screens;
	DragSortListView listView;
	ProgressBar progressBar;
	LinearLayout progressContainer;
	private MabScreenAdapter adapter;
	View rootView;
	private int selectedPosition = 0;
	private LoadScreensTask loadTask;
	boolean pending = false;
	boolean changed = true;
	String title = "";

	public ScreenListFragment() {
	}
	
	public ScreenListFragment(long appId, String title) {
		this.appId = appId;
		this.title = title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retains the fragment so that appId and title, which only the constructor sets, survive
		// activity recreation.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When shown as a dialog, the view is built in onCreateDialog() instead, so the inflated layout here is
		// only used when embedded.
		if (getShowsDialog() ) return super.onCreateView(inflater, container, savedInstanceState);
		
	    this.rootView = inflater.inflate(R.layout.mab_dialog_screen_list, container, false);
	    loadScreens(inflater, rootView, savedInstanceState);
	    return rootView;
	}

	String getDialogTitle() {
		return getResources().getString(R.string.mab_screens_dialog_title);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    this.rootView = inflater.inflate(R.layout.mab_dialog_screen_list, null);
		this.listView = (DragSortListView) rootView.findViewById(R.id.dslv_screens);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		this.progressContainer = (LinearLayout)rootView.findViewById(R.id.ll_progbar);
		this.progressBar = (ProgressBar) rootView.findViewById(R.id.mab_agg_prog_bar);
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(title + ": " + getDialogTitle());
	    builder.setView(rootView);
	    builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	               	// Without a callback, a MabActivity host that is not finishing receives
	               	// onRenamed, whatever isDismissable returns.
	               	if (listener != null) listener.onScreensDialogClosed();
	               	else {
	               		if (isDismissable()) {
	               			if (getActivity() instanceof MabActivity) {
	               				if (!getActivity().isFinishing()) ((MabActivity) getActivity()).onRenamed();
	               			}
	               		}
	               		else {
	               			if (getActivity() instanceof MabActivity) { 
	               				if (!getActivity().isFinishing()) ((MabActivity) getActivity()).onRenamed();
	               			}
	               		}
	               	}
	               }
	           });

	    return builder.show();
	}
	
	/**
	 * Starts a fresh load each time; the previous task reference is overwritten, so only the
	 * newest task is cancelled in onDestroyView().
	 */
	private View loadScreens(LayoutInflater inflater, View view, Bundle savedInstanceState) {
		loadTask = new LoadScreensTask();
		loadTask.execute();
		
		return view;
	}

	private class LoadScreensTask extends AsyncTask <Void, Integer, Void> {
		ListDatabase db;
		
		@Override 
        protected void onPreExecute () {
	        super.onPreExecute();
	        // A fresh list per load stops reloads from adding rows twice; the database opened here
	        // is closed by loadData.
	        screens = new ArrayList<MabScreen>();
	        db = new ListDatabase(getActivity());
	        AppUtils.openDatabase(db, null, null);
	        progressContainer.setVisibility(View.VISIBLE);
	        showProgress();
	        publishProgress(200);
		}

	    @Override
	    protected Void doInBackground(Void... params){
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
                	// Runs on the worker thread; fillScreenList appends to the list created in
                	// onPreExecute.
                	fillScreenList(db, (int)appId);
            		db.closeDatabase();
            	}
            	
            	publishProgress(900);
    		}
	    	
	    	return null;
	    }
		
	    protected void showResults(Void result) {
    		// A task cancelled by onDestroyView skips binding, so it touches no views of a
    		// destroyed dialog.
    		if(!isCancelled()) {
    			super.onPostExecute(result);
    			
	        	// A new adapter is created for each load over the current screens list, and
	        	// creating it also re-attaches the drop listener.
	        	setupAdapter();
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
		if (loadTask != null) loadTask.cancel(true);
		// Clearing the dismiss message stops the retained dialog from being dismissed when its
		// view is destroyed on a configuration change.
		if (getDialog() != null && getRetainInstance()) getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every onResume() call, so returning to the dialog picks up screens edited in the
		// layout editor.
		this.loadScreens(getActivity().getLayoutInflater(), rootView, null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		openScreen(position);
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

	void openScreen(int position) {
		// The row is read from the adapter, so after a drag the position matches the reordered
		// list.
		MabScreen screen = (MabScreen)listView.getAdapter().getItem(position);
		// The screen's subtitle is resolved as a layout resource name into a layout id before the
		// properties dialog opens.
		AppUtils.showScreenProperties(appId, (int) screen.getScreenId(), DialogUtils.getResourceId(getActivity(), screen.getSubtitle(), "layout"), getActivity().getSupportFragmentManager(), false, false);
		changed = true;
	}
	
	/**
	 * Must be called after the adapter has been reordered, because row 0 is read as the new first
	 * screen. For example, with rows A, B, C and C dropped at 0, the calls are setStartScreen(C),
	 * the session id set to C for a MabActivity host, and setModScreenScreenId(A, C), with A
	 * passed as excludedSceenId.
	 */
	protected void updateFirstScreen(ListDatabase db, long excludedSceenId) {
		long firstScreenId = this.adapter.getItem(0).getScreenId();
		db.setStartScreen(firstScreenId, appId);
		
		if (getActivity() instanceof MabActivity) {
			((MabActivity) getActivity()).setSessionId((int) firstScreenId);
		}
		
		AppPrefs appState = AppPrefs.getInstance();
		appState.setCacheEnabled(true);
		
		db.setModScreenScreenId(excludedSceenId, firstScreenId);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		MabScreen screen = (MabScreen)listView.getAdapter().getItem(position);
		RenameScreenDialog r = new RenameScreenDialog(appId, screen.getScreenId());
		r.setCancelable(false);
		r.setListener(this);
		r.show(getActivity().getSupportFragmentManager(), AppUtils.getDialogTag());
		// Returning true consumes the long press, so onItemClick does not also open the screen.
		return true;
	}
	
	private DragSortListView.DropListener dropListener = 
			new DragSortListView.DropListener() {
		
        @Override
        public void drop(int from, int to) {
        	ListDatabase db = new ListDatabase(getActivity());
    		AppUtils.openDatabase(db, null, null);
    		MabScreen item = adapter.getItem(from);
    		// The old first id is read before the move so that updateFirstScreen can pass it on.
    		long firstScreenId = adapter.getItem(0).getScreenId();

    		adapter.remove(item);
    		adapter.insert(item, to);
    		
    		// Only moves that touch row 0 can change the first screen, so dragging row 3 to row 1
    		// leaves the start screen alone.
    		if ((from == 0 || to == 0) && !allowsReorder()) {
    			updateFirstScreen(db, firstScreenId);
    		}
    		
    		int seqBase = 1;
    		if (allowsReorder()) {
    			// When reordering is allowed, sequence numbers start at 5000 instead of 1.
    			seqBase = 5000;
    		}
    		
    		// Every row is rewritten as the base plus its position, so three rows with base 1 get
    		// 1, 2 and 3.
    		for (int i = 0; i < adapter.getCount(); i++) {
    			db.updateScreenSeqnum((int)adapter.getItem(i).getScreenId(), seqBase + i);
    		}
    		
    		db.closeDatabase();
        }
    };
	
	@Override
	public void onRenamed() {
		// A rename reloads the whole list so the new title shows; the previous task reference is
		// replaced.
		loadTask = new LoadScreensTask();
		loadTask.execute();
	}

	private void setupAdapter() {
		this.adapter = new MabScreenAdapter(getActivity(), 
				this.getRowLayout(),
				R.id.tv_ma_screen_row_id, screens);
		listView.setAdapter(adapter);
		TextView no_items = (TextView)rootView.findViewById(R.id.tv_fields_empty_itemlist);
		listView.setEmptyView(no_items);
		
		listView.setDropListener(dropListener);
	}
	
	/**
	 * Subclasses can override these hooks to allow reordering, change the dismiss check or use
	 * another row layout.
	 */
	boolean allowsReorder() {
		return false;
	}
	
	boolean isDismissable() { return true; }
	
	public int getRowLayout() {
		return R.layout.mab_screen_row_dslv;
	}
	
	public void fillScreenList(ListDatabase db, int appId) {
		// Reads this.appId rather than the appId parameter and appends one MabScreen per row in
		// cursor order; an empty cursor adds nothing.
		Cursor screenCursor = db.getVisibleScreensSorted((int) this.appId);
		screenCursor.moveToFirst();

		while (!(screenCursor.isAfterLast())) {
			MabScreen screen = new MabScreen();
			screen.setParentId(this.appId);
			screen.setSubtitle(screenCursor.getString(screenCursor.getColumnIndex("mapp_screen_layout_screen")));
			screen.setScreenId(screenCursor.getInt(screenCursor.getColumnIndex("_id")));
			// The seqnum column is stored as the screen's type.
			screen.setType(screenCursor.getInt(screenCursor.getColumnIndex("mapp_screen_seqnum")));
			screen.setTitle(screenCursor.getString(screenCursor.getColumnIndex("mapp_screen_title")));
			screens.add(screen);
			screenCursor.moveToNext();
		}		
		
		screenCursor.close();
	}
	
	public void setListener(MabActivityHiLevel.ScreenDialogCallback listener) {
		this.listener = listener;
	}
	
	/**
	 * Only the two-argument constructor sets this; after the no-argument constructor it stays 0.
	 */
	long appId;
}
