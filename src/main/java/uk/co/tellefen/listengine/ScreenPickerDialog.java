/*
 * Lets the user pick one screen of a mini app from a list that is loaded off the main thread. When
 * OK is pressed, the chosen id is reported to the target fragment along with propertyType. The
 * views bound in initDialog, and the base class's dialogBuilder, arguments and miniAppId, are used
 * after super.onCreateDialog returns. ScreenLoadTask opens the database and empties the list in
 * onPreExecute, then reads the rows in the background, then builds the adapter on the UI thread. A
 * progress bar scaled to 1000 shows the task's steps.
 */
package uk.co.tellefen.listengine;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

public class ScreenPickerDialog extends BaseDialogFragment2 {
	
	//Display variables
	private ListView screenList;
	private TextView selectedScreenNameView;
	private TextView selectedScreenIdView;
	private ScreenLoadTask loadTask;
	private MabScreenAdapter screenAdapter;
	private LinearLayout progressLayout;
	private ProgressBar progressBar;
	//Data variables
	private List<MabScreen> screens;
  private int selectedIndex = 0;
  /**
   * A value of 0 means no screen is selected, so no name is looked up.
   */
  private Integer selectedScreenId;
  private boolean showAllScreens = true;
  
  public interface ScreenSelectListener {
    public abstract void onScreenSelected(int screenId, int requestCode);
  }
  
  public ScreenPickerDialog(){
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
  	
  	super.onCreateDialog(savedInstanceState);
  	
  	
  	if (savedInstanceState != null) {
    	// getInt returns 0 when the key is missing, which counts as no selection.
    	selectedScreenId = savedInstanceState.getInt("SELECTEDSCREENID");
    }
    else
    {
    	selectedScreenId = arguments.getInt(KEY_INITIAL_VALUE);
    }
  	
    // When this is false, screens whose layout AppUtils.isExcludedLayout reports are left out of
    // the list.
    showAllScreens = arguments.getBoolean(KEY_SHOW_ALL, true);
    
    if (selectedScreenId != null && (selectedScreenId != 0)) {
    	ListDatabase db = new ListDatabase(getActivity());
    	AppUtils.openDatabase(db, null, null);
    	String title = db.getScreenTitle(selectedScreenId);
    	db.closeDatabase();
    	selectedScreenNameView.setText(title);
    	selectedScreenIdView.setText(selectedScreenId.toString());
    }
    
    // The positions index into screens, because the adapter is built from that same list.
    screenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

  		@Override
  		public void onItemClick(AdapterView<?> parent, View view,
  				int position, long id) {
  			selectedScreenNameView.setText(screens.get(position).getTitle());
  			selectedScreenIdView.setText(Long.valueOf(screens.get(position).getScreenId()).toString());
  			selectedScreenId = (int) screens.get(position).getScreenId();
  		}

  	});
    
    this.loadTask = new ScreenLoadTask();
    // The list is filled only later, in onPostExecute. Until then the view shows the progress
    // layout.
    loadTask.execute();
  	
    dialogBuilder.setTitle(getResources().getString(R.string.mab_general_select_screen));
    dialogBuilder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                              Fragment target = findTargetFragment();
                              // The target must implement ScreenSelectListener; the id is sent
                              // with the base class's propertyType as the request code.
                              if (target != null)
                                  ((ScreenSelectListener)target).onScreenSelected(selectedScreenId, propertyType);
                              }
        });
    
    dialogBuilder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            
        }
    });

	  return dialogBuilder.show();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
  	outState.putInt("SELECTEDSCREENID", selectedScreenId);   
  	super.onSaveInstanceState(outState);
  }

  private class ScreenLoadTask extends AsyncTask<Void, Integer, Void> {
    
    /**
     * Runs on the background thread. It reports 500 before the query and 900 after it. For an
     * empty cursor, moveToFirst leaves isAfterLast true, so the loop body never runs.
     */
    protected Void loadScreens(Void... params) {
    	if (!isCancelled())
    	{
    		this.publishProgress(500);
    		if (database != null)
    		{
	    		Cursor cursor = database.getVisibleScreens((int)miniAppId);
		      cursor.moveToFirst();	    
		
		      while (!cursor.isAfterLast()) {		  	    		
		  			// Rows pass the filter when showAllScreens is set, or when their layout column
		  			// is not an excluded layout.
		  			if (showAllScreens || !AppUtils.isExcludedLayout(cursor.getString(cursor.getColumnIndex("mapp_screen_layout_screen"))))
		  			{	  			
			  			MabScreen screen = new MabScreen();
			  			
			  			screen.setParentId(miniAppId);
		          screen.setSubtitle(cursor.getString(cursor.getColumnIndex("mapp_screen_layout_screen")));
		          screen.setScreenId((long) cursor.getInt(cursor.getColumnIndex("_id")));
		          // The sequence number column is stored as the screen's type.
		          screen.setType(cursor.getInt(cursor.getColumnIndex("mapp_screen_seqnum")));
		          screen.setTitle(cursor.getString(cursor.getColumnIndex("mapp_screen_title")));
		      		  			
		  			screens.add(screen);
		  			}
		        cursor.moveToNext();
		      }
		      	
		      cursor.close();
		      // Closes the database that was opened in onPreExecute, once the read is done.
		      database.closeDatabase();
    		}
    		this.publishProgress(900);
    	}
      return null;
    }
    
    /**
     * Runs on the UI thread after loading. It builds the adapter, then hides the progress layout
     * and the bar. It does nothing if the task was cancelled.
     */
    protected void onLoadFinished(Void result) {
    	
    	if (!isCancelled())
    	{
    		super.onPostExecute(result);
    		populateScreenList();
    		
    		
    		screenList.setSelection(selectedIndex);
    		screenList.setSelected(true);
    		
    		this.publishProgress(1000);
    		
    		progressLayout.setVisibility(View.GONE);
    		
    		this.publishProgress(0);
    		
    		hideProgress();
    	}
    }

    private ListDatabase database;
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        // A fresh list on each run, so a reload does not duplicate screens from an earlier run.
        screens = new ArrayList<MabScreen>();
        
        database = new ListDatabase(getActivity());
  	  	AppUtils.openDatabase(database, null, null);
  	  	progressLayout.setVisibility(View.VISIBLE);
  	  	showProgress();
  	  	this.publishProgress(200);
    }
    
    @Override
	protected Void doInBackground(Void... params) {
		return loadScreens(params);
	}
    
    @Override
	protected void onPostExecute(Void result) {
		onLoadFinished(result);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	  onProgressReported(progress);
	}

	protected void onProgressReported(Integer... progress) {
    super.onProgressUpdate(progress);
  	// Only the first value of each update is used.
  	setProgress(progress[0]);
  }

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
  }
  
  @Override
  public void initDialog() {
    super.initDialog();
    
  	screenList = (ListView)dialogView.findViewById(R.id.lv_screens);
    selectedScreenNameView = (TextView)dialogView.findViewById(R.id.tv_ma_selected_screen_name);
    selectedScreenIdView = (TextView)dialogView.findViewById(R.id.tv_ma_selected_screen_id);
    progressLayout = (LinearLayout)dialogView.findViewById(R.id.ll_progbar);
    progressBar = (ProgressBar)dialogView.findViewById(R.id.mab_agg_prog_bar);

  }
  
  private void showProgress() {
    progressBar.setVisibility(ProgressBar.VISIBLE);
    // With the maximum at 1000, the published values 200, 500 and 900 show as 20%, 50% and 90%.
    progressBar.setMax(1000);
	}
  
  private void hideProgress() {
    progressBar.setVisibility(ProgressBar.GONE);
	}
  
  private void setProgress(Integer progress) {
    progressBar.setProgress(progress);
	}
  
  private void populateScreenList() {
  	
  	screenAdapter = new MabScreenAdapter(getActivity(), R.layout.mab_screen_row,
  			R.id.tv_ma_screen_row_id, screens);
  	
  	screenList.setAdapter(screenAdapter);
  	
  	TextView tv_empty = (TextView)dialogView.findViewById(R.id.tv_fields_empty_itemlist); 
    // The empty text view shows when the filtered list has no screens.
    screenList.setEmptyView(tv_empty);
  }
  
  @Override
  public int getLayoutResId() {
    return R.layout.mab_dialog_screen_picker;
  }
  
  @Override
  public int getRequestCode() {
    // Fixed request code identifying this picker.
    return 5;
  }

}
