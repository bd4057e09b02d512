/*
 * A screen for picking a destination list or an audio recording, with the mode chosen by the
 * SELECTLISTMODE extra. In move and new-location modes, a TreeLoader AsyncTask builds the list
 * tree off the UI thread and drives the progress bar, and tree clicks record selectedListId and a
 * display path. In recording mode, files are listed from internal or external storage, and
 * clicking one plays it through a MediaPlayer. The save button then moves the list (via moveList),
 * opens a new list under the chosen parent, or returns the recording path, depending on the mode.
 * Any other mode value loads nothing into the view.
 */
package uk.co.tellefen.listengine;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.catalistapp.mab.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Allow a list to be selected, or a file. Also supports a mode in which we note a tree location - i.e. a list itself.
 * 
 */

@TargetApi(11)
public class SelectList extends AppCompatActivity implements OnClickListener, OnItemClickListener{

	Button saveButton;
	Button cancelButton;
	Button sdCardButton;
	private TreeLoader treeLoader;
	LinearLayout dividerPanel;
	LinearLayout progressPanel;
	LinearLayout navPanel;
	ListView treeView;
	private TextView selectedCaption;
	private TextView navHeading;
	private TextView selectedPathView;
	private TextView progressLabel;
	ProgressBar progressBar;
	private MediaPlayer player;
	
	/**
	 * Destination chosen in the tree; it stays NO_ID until a row is clicked, and NO_ID also stands
	 * for the top level.
	 */
	public int selectedListId = ListConfigActivity.NO_ID;
	/**
	 * The three mode values compared against the SELECTLISTMODE extra; an absent extra reads as 0
	 * and matches none of them.
	 */
	static int MODE_MOVE = 1;
	static int MODE_SD_RECORDING = 2;
	static int MODE_NEW_LOCATION = 3;
	String selectedFilePath;
	private boolean lightTheme;
	private int moveListId;
	private String moveTitle;
	/**
	 * File names shown in recording mode; the clicked position indexes this list directly, so it
	 * must match the adapter.
	 */
	ArrayList<String>recordingNames = new ArrayList<String>();
	/**
	 * False means the default location from MMManageAttachments.useInternalStorage; true forces
	 * external storage. It is toggled by the SD card button and survives recreation through the
	 * saved state.
	 */
	private boolean sdCardRecordings = false;
	private int listMode;
	
	/**
	 * Create the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// get the theme override from preferences...
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme comes from the shared preference here, not from an intent extra.
		lightTheme = prefs.getBoolean("LightTheme", false);
		if (lightTheme)
			this.setTheme(R.style.clst_light_theme);
		else
			this.setTheme(R.style.clst_dark_theme); 
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.select_list);
		
		// setFinishOnTouchOutside exists only from API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= 11)
			setFinishOnTouchOutside(false);
		
		if (savedInstanceState != null){
			this.sdCardRecordings = savedInstanceState.getBoolean("mSdCardRecordings");
		}

		this.listMode = this.getIntent().getIntExtra("SELECTLISTMODE", 0);
		// The id and title of the list being moved are needed only in move mode, for the heading
		// and for moveList.
		if (listMode == MODE_MOVE){
			this.moveListId = getIntent().getIntExtra("MOVEID", -1);
			this.moveTitle = getIntent().getStringExtra("MOVETITLE");
		}
		
		this.sdCardButton = (Button)this.findViewById(R.id.btn_sd_card);
		// The storage toggle button is shown and wired only in recording mode.
		if (listMode == MODE_SD_RECORDING){
			sdCardButton.setVisibility(View.VISIBLE);
			sdCardButton.setOnClickListener(this);
		}
		
		treeView = (ListView)this.findViewById(R.id.lv_treeview_all);
		treeView.setOnItemClickListener(this);
		treeView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		
		navPanel = (LinearLayout)this.findViewById(R.id.inc_nav_panel);
		progressPanel = (LinearLayout)this.findViewById(R.id.ll_navpanel_progbar); 
		dividerPanel = (LinearLayout)this.findViewById(R.id.ll_navpanel_divider);
		progressBar = (ProgressBar)this.findViewById(R.id.navpanel_progressBar);
		
		saveButton = (Button)this.findViewById(R.id.btn_select_list_save);
		saveButton.setOnClickListener(this);
		
		cancelButton = (Button)this.findViewById(R.id.btn_select_list_cancel);
		cancelButton.setOnClickListener(this);
		
		this.selectedCaption = (TextView)this.findViewById(R.id.tv_selected_item_caption);
		this.navHeading = (TextView)this.findViewById(R.id.tv_nav_panel);
		this.progressLabel = (TextView)this.findViewById(R.id.tv_navpanel_progbar_label);
				
		if (listMode == MODE_MOVE){
			navHeading.setText(this.getResources().getString(R.string.select_list_screen_move_navpanel_heading)+" "+moveTitle);
			selectedCaption.setText(R.string.select_list_screen_selected_caption);
		}else if (listMode == MODE_SD_RECORDING){
			progressBar.setVisibility(View.GONE);
			navHeading.setText(this.getResources().getString(R.string.select_recording_caption));
			progressLabel.setVisibility(View.GONE);
			selectedCaption.setText(R.string.select_list_screen_selected_recording_caption);
		}else if (listMode == MODE_NEW_LOCATION){
			navHeading.setText(R.string.select_list_screen_new_location_heading);
			selectedCaption.setText(R.string.select_list_screen_new_location_caption);
		}
		else{
			navHeading.setText(this.getResources().getString(R.string.select_list_screen_navpanel_heading));
			selectedCaption.setText(R.string.select_list_screen_selected_caption);
		}	
		selectedPathView = (TextView)findViewById(R.id.tv_select_list_selected_path);
		selectedPathView.setText("");
		
		// Loading starts once the views exist, because TreeLoader and loadRecordings both write
		// into them.
		applyBackground();
		refreshList();
	}
	
	/**
	 * Refresh the list of items to be selected - depends on the screen mode. 
	 */
	private void refreshList(){
		// Any loader still running is cancelled before a new one starts, so that only the newest
		// task fills the view; showTree checks isCancelled for this reason.
		if (listMode == MODE_MOVE || listMode == MODE_NEW_LOCATION){
			if (treeLoader != null){
				treeLoader.cancel(false);
				treeLoader = null;
			}
			this.treeLoader = new TreeLoader();
			this.treeLoader.execute();
		}
		else if (listMode == MODE_SD_RECORDING){
			loadRecordings();
		}
	}
	
	/**
	 * Load a list of audio recordings and display them in the tree view.
	 */
	private void loadRecordings(){
		File root;
		// Internal storage is used only when the user has not switched to external storage and the
		// app-wide flag allows internal storage.
		boolean selectInternal = !sdCardRecordings && MMManageAttachments.useInternalStorage ? true : false;
		 
		root = selectInternal ? this.getFilesDir() : Environment.getExternalStorageDirectory();

		// Internal files are listed from the files directory root, external ones from the named
		// subdirectory, and both are filtered by the recording extension.
		this.recordingNames = AppUtils.listFiles (root, 
				selectInternal ? "" : this.getString(R.string.mabui_file_directory),
				getResources().getString(R.string.app_sound_recording_file_extension), 
				true,false);
		
		ArrayAdapter<String> recordingAdaptor = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice,recordingNames);
		treeView.setAdapter(recordingAdaptor);
	}
	
	/**
	 * Resume the activity.
	 */
	@Override
	protected void onResume() { 
		super.onResume();
	}
	
    /**
     * Save state. 
     * @param outState
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putBoolean("mSdCardRecordings", this.sdCardRecordings);
    	super.onSaveInstanceState(outState);
    }
	
	/**
	 * Respond to button click.
	 * @param v View that was clicked - e.g. button.
	 */
	@Override
	public void onClick(View v) {
		int clickedId = v.getId();
		if (clickedId == R.id.btn_select_list_save){
			Intent returnIntent = new Intent();
			Bundle b = new Bundle();  
			if (this.listMode == MODE_SD_RECORDING){
				// Rebuilds the same root that loadRecordings listed, so that the returned path
				// points at the displayed file. For example, internal storage gives filesDir + "/"
				// + name, and external storage gives storage/dir + "/" + name.
				boolean selectInternal = !sdCardRecordings && MMManageAttachments.useInternalStorage ? true : false; 
				String prefix = selectInternal 
						? this.getFilesDir().toString() 
								: Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+getResources().getString(R.string.mabui_file_directory);
				b.putString("SELECTEDPATH",prefix+"/"+selectedPathView.getText().toString());
			}
			else	
				b.putString("SELECTEDPATH", selectedPathView.getText().toString());
			
			// The bundle is attached only in recording and move modes; in new-location mode the
			// result intent carries no extras.
			if (listMode == MODE_SD_RECORDING || listMode == MODE_MOVE){
				b.putInt("SELECTEDLISTID",selectedListId);
				returnIntent.putExtras(b);
			}
			setResult(RESULT_OK, returnIntent);
			// A move finishes only if moveList accepts it; otherwise the error dialog is shown and
			// the screen stays open.
			if (listMode == MODE_MOVE){
				if (this.moveList(selectedListId))
					finish();
			}else if (listMode == MODE_NEW_LOCATION){
				ListDatabase database = new ListDatabase(this);
				AppUtils.openDatabase(database, null, null);
				// The new list takes its configuration from the chosen parent. Choosing the top
				// level gives an empty title.
				int configId = database.getItemConfigId(this.selectedListId);
				String title = selectedListId == ListConfigActivity.NO_ID 
						? ""
						: database.getItemTitleOrEmpty(this.selectedListId);
				
				Intent listIntent = new Intent(this, ListEngineActivity.class);
				listIntent.putExtra("ROWID", ListConfigActivity.NO_ID.intValue());
				listIntent.putExtra("PARENTROWID", selectedListId);
				listIntent.putExtra("TITLE", title);
				listIntent.putExtra("NUMCHILDREN", 0);
				listIntent.putExtra("CONFIGID", configId);
				listIntent.putExtra("LINKEDLISTMODE", false);
				listIntent.putExtra("NEWLISTFROMCFGMODE", true);
				startActivity(listIntent);
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				database.closeDatabase();
				finish();
				
			}else if (listMode == MODE_SD_RECORDING){
				finish();
			}

		}
		else if (clickedId == R.id.btn_select_list_cancel){
			setResult(RESULT_CANCELED);
			finish();
		}
		else if (clickedId == R.id.btn_sd_card){
			// The source is toggled only when the read permission check passes. The label then
			// names the other source the button will switch to.
			if (new PermissionHelper().checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, 0)){
				sdCardRecordings = !sdCardRecordings;
				loadRecordings();
				sdCardButton.setText(sdCardRecordings ? "Internal" : "SD Card");
			}
		}
	}
	
	
	/**
	 * Returns true once the destination passes every check, so the caller finishes; it returns
	 * false when an error dialog was shown.
	 */
	private boolean moveList(int moveTo){
		boolean exit = false;
		// An empty path means no tree row has been clicked yet.
		if (selectedPathView.getText().toString().equals("")){
			DialogUtils.showConfirmDialog(this.getResources().getString(R.string.move_list_no_destination_error), this, true, null, false);
		}
		else if (moveTo == this.moveListId){
			DialogUtils.showConfirmDialog(this.getResources().getString(R.string.move_list_to_itself_error), this, true, null, false);
		}else{ 
			ListDatabase database = new ListDatabase(this); 
			AppUtils.openDatabase(database, null, null);
			
			// Compares the item's type code with the default configuration id. A move to the
			// top level is refused when they differ.
			if (moveTo == ListConfigActivity.NO_ID && database.getItemTypeCode(this.moveListId) != database.getDefaultConfigurationId()){
				DialogUtils.showConfirmDialog(this.getResources().getString(R.string.move_list_to_top_level_error_pt1)+" '"
						+this.getResources().getString(R.string.default_config_name)+"' "+
						this.getResources().getString(R.string.move_list_to_top_level_error_pt2), this, true, null, false);
			}
			else if (moveTo == ListConfigActivity.NO_ID && (database.isItemTodo(this.moveListId) || database.isItemReminder(this.moveListId))){
				DialogUtils.showConfirmDialog(this.getResources().getString(R.string.move_todo_rem_item_to_top_level_error), this, true, null, false);
			}
			else{
				// exit is true as soon as validation passes, whatever the outcome of the
				// transaction below.
				exit = true;
				// All link changes run in one transaction. markTransactionSuccessful is reached
				// only if every step succeeds, and endTransaction runs in finally on both paths.
				try{
					database.beginTransaction();
					if (moveTo == ListConfigActivity.NO_ID){
						database.clearTodo(Integer.toString(this.moveListId)); // clear the item's special status
					}					
					if (database.findParentItemId(this.moveListId) != ListConfigActivity.NO_ID)
						database.deleteTodoConnections(this.moveListId);
					// A top-level destination gets no new connection, so clearing the old ones is
					// what moves the item to the top.
					if (moveTo != ListConfigActivity.NO_ID)
						database.addConnection(this.moveListId,moveTo,1);
					database.markTransactionSuccessful();
				}
				catch (Exception err){
					Dialog dlg = new Dialog(this);
					String msg = err.toString();
					dlg.setTitle("Error moving list...");
					TextView tv = new TextView(this);
					tv.setText(msg);
					dlg.setContentView(tv);
					dlg.show();
				}
				finally{
					database.endTransaction();
				}
			}
			// Runs after every database path, including refused top-level moves, to queue all rows
			// and refresh the master list.
			database.closeDatabase();
			DialogUtils.queueAllRows(this.getApplicationContext());
			DialogUtils.refreshMasterList(this.getApplicationContext());
		}
		return exit;
	}
	
	/**
	 * Display the progress bar - e.g. when a background task starts. 
	 */
	private void showProgress(){
		progressBar.setVisibility(View.VISIBLE);
		// Progress runs on a 0 to 1000 scale, matching the values TreeLoader publishes.
		progressBar.setMax(1000);		
	}
	
	/**
	 * Hide the progress bar, when the background task has finished.
	 */
	private void hideProgress(){
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Apply background progress indication.
	 * @param percent Progress 0-1000
	 */
	private void applyProgress(Integer percent){
		progressBar.setProgress(percent);
	}
	
	/**
	 * Handle an activity stop - i.e. cancel the async treeViewLoader if running. 
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.treeLoader != null){
			treeLoader.cancel(false);
			treeLoader = null;
		}
	}
	
	/**
	 * Asynchronous tree view loader.
	 *
	 */
	public class TreeLoader extends AsyncTask<Void,Integer,Void>{
		/**
		 * lists holds the nested tree from the database, and rows holds its flattened form with a
		 * heading row first, which is what the adapter shows.
		 */
		List<TreeItem>lists = new ArrayList<TreeItem>();
		List<TreeItem>rows = new ArrayList<TreeItem>();
		
		/**
		 * Start progress report. 
		 */
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			dividerPanel.setVisibility(View.GONE);
			progressPanel.setVisibility(View.VISIBLE);
			showProgress();
			// The first step shows 100 of 1000 before any work starts; the update arrives later on
			// the UI thread.
			publishProgress(100);
		}

		/**
		 * Load the tree in the background.
		 * @param ids No arguments.
		 */
		@Override
		protected Void doInBackground(Void... ids) {
			return loadTree(ids);
		}
		
		/**
		 * Show the loaded tree once the background task has finished.
		 * @param result Always 'null'
		 */
		@Override
		protected void onPostExecute(Void result){
			showTree(result);
		}
		
		/**
		 * Update the progress bar.
		 * @param percentage Progress 0-1000
		 */
		@Override
		protected void onProgressUpdate(Integer... percentage){
			reportProgress(percentage);
		}
		/**
		 * Load the tree in the background.
		 * @param ids No arguments.
		 * @return Only returns 'null'
		 */
		protected Void loadTree(Void... ids){
			if (!this.isCancelled()){ 
				// In move mode the moved list's id is passed to loadConfigTree; other modes pass
				// null.
				lists = DialogUtils.loadConfigTree(SelectList.this, false, (listMode == MODE_MOVE ? Integer.valueOf(moveListId) : null), ListConfigActivity.NO_ID);
				this.publishProgress(400);
				rows = DialogUtils.flattenListTree(this.lists, false); 
				// The heading row goes in at index 0, so list rows start at position 1.
				rows.add(0, DialogUtils.createMyListsHeading(SelectList.this));
				this.publishProgress(800);
			}
			return null;
		}
		
		/**
		 * Add items to the main list view.
		 * @param nothing - no params
		 */
		protected void showTree(Void nothing){
			// A cancelled loader leaves the view untouched, so a superseded task cannot overwrite
			// a newer one.
			if (!this.isCancelled()){
				super.onPostExecute(nothing);
				
				treeView.setAdapter(new TreeViewAdapter(SelectList.this, R.id.treeview_row_title, (ArrayList<TreeItem>)rows,false));
				TreeViewAdapter allListAdaptor = (TreeViewAdapter)treeView.getAdapter();
				
				allListAdaptor.notifyDataSetChanged();
				// Publishes 1000 and then 0, so the bar is reset before it is hidden.
				publishProgress(1000);
				
				progressPanel.setVisibility(View.GONE);
				dividerPanel.setVisibility(View.VISIBLE);
				publishProgress(0);
				hideProgress();
				treeView.setSelection(0); // select top item
				treeView.setSelected(true);
			}
		}

		/**
		 * Report background task progress.
		 * @param progress Progress 0-1000
		 */
		protected void reportProgress(Integer... progress){
			super.onProgressUpdate(progress);
			applyProgress(progress[0]);
		}
	
		@Override
		protected void onCancelled(){
			super.onCancelled();
			// A cancelled load reports 0 to reset the bar.
			publishProgress(0); // no items will be added
		}

	}

	/**
	 * Respond to a click on an item in the tree view.
	 * @param adaptor The tree view.
	 * @param view The view (i.e. row) that was clicked.
	 * @param position The position of the clicked item.
	 * @param num The row id of the clicked item.
	 */
	@Override
	public void onItemClick(AdapterView<?> adaptor, View view, int position, long num) {
		if (listMode == MODE_MOVE || listMode == MODE_NEW_LOCATION){
			ArrayAdapter<TreeItem> treeAdaptor = (ArrayAdapter<TreeItem>)adaptor.getAdapter();
			TreeItem item = treeAdaptor.getItem(position);
			selectedListId = item.getId();
			// Clears highlight colours on the visible rows only, since the ListView reuses views
			// for off-screen rows.
			for (int i = 0; i< treeView.getChildCount();++i)
				treeView.getChildAt(i).setBackgroundColor(0);
			String itemTitle = item.getTitle();
			// The shown path is the folder path of the selected id with the item's title appended.
			String path = DialogUtils.getFolderPath(this,Integer.valueOf(selectedListId));
			selectedPathView.setText(path+itemTitle);
			treeView.setSelection(position);
			treeView.setSelected(true);
			treeAdaptor.getView(position, view, adaptor);
		}
		else if (listMode == MODE_SD_RECORDING){
			// The previous recording's player is released before another one starts.
			if (player != null)
				player.release();
			
			boolean selectInternal = !sdCardRecordings && MMManageAttachments.useInternalStorage ? true : false;
			File root = selectInternal ? getFilesDir() : Environment.getExternalStorageDirectory();
			selectedFilePath = new File(root.getAbsoluteFile() + 
					(selectInternal ? "" : ("/"+getResources().getString(R.string.mabui_file_directory)))).getAbsolutePath()+
					"/"+recordingNames.get(position);
			String title = recordingNames.get(position);
			selectedPathView.setText(title);
			// MediaPlayer.create returns null when the file cannot be opened, so playback is
			// skipped in that case. On completion the player releases itself.
			player = MediaPlayer.create(this, Uri.parse(selectedFilePath));
			if (player != null){
				player.start();
				player.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
			}
		}
	}
	
    /**
     * Pause the activity - e.g. stop sound if playing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause stops any recording still playing when the screen goes to the
        // background.
        if (this.player != null){
            this.player.release();
        }
    }
    
    /**
     * Apply the standard background.
     */
    private void applyBackground(){
		// The navigation panel is given a top-to-bottom gradient built from two stored colours,
		// chosen according to the current theme.
		this.navPanel.setBackgroundDrawable(ClstColors.createGradient(
				ClstColors.readStoredColor(this,2, false,lightTheme),
				ClstColors.readStoredColor(this,2, true,lightTheme),false, GradientDrawable.Orientation.TOP_BOTTOM));
    }
    
	
	
}
