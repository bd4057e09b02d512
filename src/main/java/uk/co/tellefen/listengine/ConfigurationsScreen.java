/*
 * Shows the app's list configurations and lets the user pick one or open its editors. Each resume
 * starts a LoadConfigsTask, which reads the configurations from ListDatabase off the UI thread and
 * binds them through ConfigCursorAdapter; that adapter counts items per configuration up front and
 * starts a CountFieldsTask for each row it binds. Touches on the list go to a GestureDetector: a
 * tap opens the title editor, a right fling presses the row's button to open the fields editor,
 * and a left fling closes the screen. With RUNASDIALOG set, a tap returns the chosen configuration
 * id as the result instead of opening the title editor. The shared ListSession dirty flag makes
 * the screen finish rather than reload when it resumes.
 */
package uk.co.tellefen.listengine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.catalistapp.mab.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity listens for list item clicks itself, so onItemClick handles taps in dialog mode
 * while the gesture listener handles taps otherwise.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
public class ConfigurationsScreen extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Number of non-system configurations, recounted by each LoadConfigsTask; at five or more,
     * adding a configuration first asks ReminderManager for a rating reminder.
     */
    private int configCount=0;
    
    /**
     * Row index to scroll to after each reload; set when a row's editor is opened so the list
     * returns to that row.
     */
    private int selectedPosition=0;
    /**
     * At most one load is tracked at a time: reloadConfigs, onStop and onPause cancel it and clear
     * the reference.
     */
    private LoadConfigsTask loadTask;
	/**
	 * Written by LoadConfigsTask and then owned by the adapter; onCancelled closes it only when no
	 * adapter holds it.
	 */
	Cursor configsCursor;
	ListView configsList;
	ConfigCursorAdapter configsAdapter;
	LinearLayout progressContainer;
	LinearLayout dividerContainer;
	LinearLayout configsContainer; 
    /**
     * Taken from the RUNASDIALOG extra; it changes item clicks, tap handling, the menu and the
     * extras passed to the editors.
     */
    boolean runAsDialog=false;

	private AlertDialog addDialog, helpDialog;
	/**
	 * Passed unchanged as EX_MAID to each editor screen.
	 */
	private long maId=0;
	
	ProgressBar progressBar=null;
  
    /**
     * Swipe thresholds in pixels, scaled from screen density in onCreate.
     */
    private int minSwipeDistance;
	private int maxSwipeDrift; 
	private int minSwipeVelocity; 	  
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureTouchListener;

	/**
	 * True only when the caller asks for the light theme; also chooses the action bar background
	 * and the stored colours.
	 */
	private boolean lightTheme=false;
	
  	private LinearLayout bannerAdContainer;
   	private AdView adView;
   	private InterstitialAd interstitialAd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     
		 Intent intent = getIntent();
		 // A missing extra falls back to MODE_THIRD, which gives the dark theme; only MODE_FIRST
		 // selects light. setTheme runs before setContentView so that the inflated views use it.
		 lightTheme=(intent.getIntExtra("EX_LT_THM_OVRIDE",ListEngineConfig.MODE_THIRD)==ListEngineConfig.MODE_FIRST);
		 if (lightTheme) {
			 this.setTheme(R.style.clst_light_theme);
		 } else {
			 this.setTheme(R.style.clst_dark_theme); 
		 }
		
	     setContentView(R.layout.activity_configs_screen);
	     
	     DisplayMetrics metrics = getResources().getDisplayMetrics();
	     // Each threshold is a dp value times densityDpi/160, rounded. At 320 dpi: distance 100dp
	     // gives 200 px, drift 250dp gives 500 px, and velocity 160 gives 320.
	     final float scale = metrics.densityDpi * 100 / 160f;
	     minSwipeDistance = (int) (scale + 0.5f);
	     final float dscale = metrics.densityDpi * 250 / 160f;
	     maxSwipeDrift= (int) (dscale + 0.5f);  
	     final float vscale = metrics.densityDpi * 160 / 160f;
	     minSwipeVelocity = (int) (vscale + 0.5f);  
	
	     
	     GestureListener gestureListener = new GestureListener();
	     gestureDetector = new GestureDetector(gestureListener);
	    
	     // Sends every touch on the list to the detector, and its result becomes the listener's
	     // return value.
	     gestureTouchListener=new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
	            return gestureDetector.onTouchEvent(event);
		}};
	     
	     // Read again from the intent and kept so editors can be started with the same id.
	     maId=getIntent().getLongExtra("EX_MAID", 0);
	     
	     runAsDialog=getIntent().getBooleanExtra("RUNASDIALOG", false);
	     
  	     this.configsList=(ListView)findViewById(R.id.lv_configs_screen);
	     configsList.setOnItemClickListener(this);
	     // The list has both the item click listener and this touch listener, so a tap reaches
	     // onItemClick and the gesture listener's onSingleTapUp.
	     configsList.setOnTouchListener(gestureTouchListener);

	     progressBar=((ProgressBar)findViewById(R.id.mab_agg_prog_bar));
	     this.configsContainer=(LinearLayout)this.findViewById(R.id.ll_configs_container);
	     this.progressContainer=(LinearLayout)this.findViewById(R.id.ll_progbar);
	     this.dividerContainer=(LinearLayout)this.findViewById(R.id.ll_divider);
	     
	     final ActionBar bar = getSupportActionBar();
	     // getSupportActionBar is used without a null check, so the theme set above must provide
	     // an action bar.
	     bar.setDisplayHomeAsUpEnabled(false);
		 if(lightTheme){
		   bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.clst_actionbar_bg_light_theme));
		 }else{
		 	bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.clst_actionbar_bg));
		 }
	     
	     // Only layouts that include the ad view get a banner; otherwise adView stays null and the
	     // lifecycle methods skip it.
	     if(this.findViewById(R.id.ad)!=null){
		  	this.adView = (AdView) findViewById(R.id.ad);
		    this.bannerAdContainer=(LinearLayout)findViewById(R.id.ll_banner_ad_container);
	    	DialogUtils.showBannerAd(this.adView,this.bannerAdContainer);
	     }
	     
	     this.interstitialAd=new InterstitialAd(this);
	     // Once the interstitial finishes loading, the listener hands it to the same DialogUtils
	     // call used just below.
	     this.interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				DialogUtils.showInterstitialAd(interstitialAd);
			}
	     });
	     DialogUtils.showInterstitialAd(this.interstitialAd);
  	}
  
  @Override
  public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
	  // Run as a dialog (from a module's properties), a tap picks the configuration.
	  if (runAsDialog) {
		  // The id is the adapter's row id, which SimpleCursorAdapter takes from the cursor's _id
		  // column; it is narrowed to int and returned as CONFIGID.
		  setResult(RESULT_OK, new Intent().putExtra("CONFIGID", (int) id));
		  finish();
	  }
  }
  

/**
 * Cancels any running load without interrupting it, then starts a fresh one, so a resume never
 * leaves two tasks updating the shared cursor.
 */
private void reloadConfigs(){
  	if (loadTask != null) {
 	  loadTask.cancel(false);
 	  loadTask = null;
    }
  	loadTask = new LoadConfigsTask();
    loadTask.execute();
	  
}

/**
 * Called from a row's swipe button, either by a real click or by clickSwipeButton. It finds the
 * row's values by layout position: the button's parent holds the title as child 2, and the row's
 * root holds the id view as child 0. A change to list_cfg_row's nesting changes what this reads.
 */
public void mmRowButtonClickHandler(View v){
	
	LinearLayout contentParent=(LinearLayout)v.getParent();
	LinearLayout rowParent=(LinearLayout)contentParent.getParent();
	
	TextView titleView = (TextView) contentParent.getChildAt(2);
	TextView idView=(TextView)rowParent.getChildAt(0);
	String idViewText=idView.getText().toString();
	String titleRowValue=titleView.getText().toString();
	  
	Integer cfgId=Integer.valueOf(idViewText);
	boolean isSystemList=false;
	  
	// Opens its own database connection to find the row's list position and system flag, and
	// closes it before navigating.
	ListDatabase listDb=new ListDatabase(this);
    AppUtils.openDatabase(listDb, null, null);
    Cursor cursor=listDb.queryListConfigurations(false);
    int configIdColumn=cursor.getColumnIndex("_id");
    int position=0;
    // On an empty cursor the loop never runs, so selectedPosition stays as it was and the
    // configuration is treated as non-system.
    cursor.moveToFirst();
    // remember the list position of the tapped configuration
    while(!cursor.isAfterLast()){
       // Compares boxed values with equals, not ==, because Integer identity only matches for
       // small cached values.
       if(Integer.valueOf(cursor.getInt(configIdColumn)).equals(cfgId)){
        selectedPosition=position;
        isSystemList=cursor.getInt(cursor.getColumnIndex("mmcfg_system_list"))==1?true:false;
        break;
       } 
      position++; 
      cursor.moveToNext();
    }
    cursor.close();
    listDb.closeDatabase();
	  
	// System configurations only show a toast; all others open ConfigFieldsScreen with the id,
	// title, dialog mode and theme.
	if(isSystemList){
	 DialogUtils.showLongToast(this, this.getString(R.string.mab_system_list_noedit_msg));
    }else{ 	
	  Intent intent=new Intent(this,ConfigFieldsScreen.class);
  	  intent.putExtra("CONFIGID",cfgId);
  	  intent.putExtra("CONFIGTITLE",titleRowValue);
  	  intent.putExtra("RUNASDIALOG", this.runAsDialog);
	  // Dark is sent as MODE_SECOND; any value other than MODE_FIRST gives the dark theme in this
	  // screen's onCreate.
	  intent.putExtra("EX_LT_THM_OVRIDE",lightTheme?ListEngineConfig.MODE_FIRST:ListEngineConfig.MODE_SECOND);
	  intent.putExtra("EX_MAID", maId);
  	  this.startActivity(intent);
  	  this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
  
  @Override
  protected void onResume() {
	  if(adView!=null)adView.resume();
	  super.onResume();
	  // Pan mode while visible; onPause changes it to adjust-nothing.
	  this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	  this.applyBackground();
	  // If another screen set the session dirty (the home and up menu actions here do so), this
	  // screen finishes instead of reloading.
	  if(ListSession.getInstance().isDirty()){
		this.finish();
	  }else{
		DialogUtils.showInterstitialIfReady(this.interstitialAd);
		// Reloads on every resume so that changes made in the editor screens appear.
		this.reloadConfigs();
	  }	
  }
  
  @Override
  protected void onStop(){
	  super.onStop();
	  // Stops a load still in flight when the screen is no longer visible, without interrupting
	  // its thread.
	  if (loadTask != null) {
		  loadTask.cancel(false);
		  loadTask = null;
	  }	
  }
  
    private void showProgress(){
	  progressBar.setVisibility(View.VISIBLE);
	  // The load task publishes values from 0 to 1000 on this scale; for example 600 fills the bar
	  // to sixty percent.
	  progressBar.setMax(1000);
    }

    private void hideProgress(){
	  progressBar.setVisibility(View.GONE);
    }
    
    private void updateProgress(Integer progress){
	  progressBar.setProgress(progress);
    }

	@Override
	protected void onDestroy() {
		if(adView!=null){
			adView.destroy();
		}
		// Dismisses any dialog still showing, so no dialog window outlives the activity.
		if(this.addDialog!=null){
			this.addDialog.dismiss();
		}
		if(this.helpDialog!=null){
			this.helpDialog.dismiss();
		}
		super.onDestroy();
	}
	

    
    @Override
	 public boolean onOptionsItemSelected(MenuItem item){
	 	 int id=item.getItemId();
	     if(id == R.id.menu_add_cfg){ 
		  // The title editor opens only while addDialog is null, so a returned reminder takes the
		  // place of the editor for that tap.
		  if(this.configCount>=5){
		   this.addDialog=ReminderManager.showRatingReminder(this, 3);
		  }
		  if(this.addDialog==null){
		    Intent intent=new Intent(this, EditConfigTitle.class);
            // -1 is passed as the row id, with an empty title, in place of an existing
            // configuration's id.
            intent.putExtra("ROWID", -1);
            intent.putExtra("RUNNINGASDIALOG", this.runAsDialog);
            intent.putExtra("TITLE","");
            intent.putExtra("EX_MAID", this.maId);
            this.startActivity(intent);
		    this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		  }
	      return true;  
	     }else 
	     if(id == R.id.menu_context_help){ 
		  // The dialog is kept so that onDestroy can dismiss it.
		  helpDialog=DialogUtils.showHelpDialog(3, 0, this, null, null, null, null,false,null,null,false,false);
	     }else
	     if (id == android.R.id.home) {
	     	// Sets the shared dirty flag that onResume checks before navigating up.
	     	ListSession.getInstance().setDirty(true);
	        androidx.core.app.NavUtils.navigateUpFromSameTask(this);
	        return true;
	    }else 
	     if(id == R.id.menu_home){ 
	     	 ListSession.getInstance().setDirty(true);
	     	 finish();
         }else 
	     if(id == R.id.menu_close_screen){ 
	     	 finish();
	     	 return true;
         }else
         if(id == R.id.menu_colors){
	      Intent intent=new Intent(this, ClstColors.class);
	      intent.putExtra("Activity",3);
          this.startActivity(intent);
	      this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out); 
         }else
         if(id == R.id.menu_notepad){
	      DialogUtils.openNotepad(this);
         }else
         if(id == R.id.menu_help){
		  Intent intent=new Intent(this, ClstHelpActivity.class);
		  intent.putExtra("CATEGORY", 3);
		  intent.putExtra("SUBCATEGORY", 0);
		  this.startActivity(intent);
	      this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out); 
         }      
	      // Items that do not return early, such as help, colours and notepad, are also passed to
	      // the superclass.
	      return super.onOptionsItemSelected(item);
      }
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.configurations_screen_menu, menu);
        // The home item is hidden in dialog mode, and cancel and save are always hidden on this
        // screen.
        menu.findItem(R.id.menu_home).setVisible(!this.runAsDialog);
        menu.findItem(R.id.menu_cancel).setVisible(false);
        menu.findItem(R.id.menu_save).setVisible(false);
        menu.findItem(R.id.menu_add_cfg).setTitle(R.string.config_add_button_caption);
        if(AppContextProvider.getNotepadType()==AppContextProvider.typeTwo)
      	 menu.findItem(R.id.menu_free_trial).setVisible(false);
        return true;
	}
   
    
	/**
	 * Binds configuration rows by hand rather than through the from/to mapping. Item counts are
	 * read once in the constructor, while field counts load per row in CountFieldsTask.
	 */
	private class ConfigCursorAdapter extends SimpleCursorAdapter{
		
		Context context;
		
	    Drawable blueprint4Drawable=null;
	    Drawable blueprint3Drawable=null;
	    ListDatabase dbHelper;
	    /**
	     * Despite the name, this holds each configuration's item count, in cursor order, so that
	     * getView can index it by row position.
	     */
	    List<Integer> positionIds=new ArrayList<Integer>();

	    int idColumn,titleColumn,validColumn,orderingColumn,systemListColumn,todoListColumn,descriptionColumn;
	    
		public ConfigCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.context=context;
			this.blueprint4Drawable=context.getResources().getDrawable(R.drawable.mm_configs_trainee_blueprint4);
			this.blueprint3Drawable=context.getResources().getDrawable(R.drawable.mm_configs_trainee_blueprint3);
			dbHelper = new ListDatabase(this.context);
			AppUtils.openDatabase(dbHelper,null,null);

			idColumn=c.getColumnIndex("_id");
			titleColumn=c.getColumnIndex("mmcfg_title");
			validColumn=c.getColumnIndex("mmcfg_valid_yesno");
			orderingColumn=c.getColumnIndex("mmcfg_ordering");
			systemListColumn=c.getColumnIndex("mmcfg_system_list");
			todoListColumn=c.getColumnIndex("mmcfg_todo_list");
			descriptionColumn=c.getColumnIndex("mmcfg_description");
			// Runs one countItemsByConfig query per configuration on the calling thread, here the
			// UI thread in showConfigs; an empty cursor adds nothing.
			if(c.moveToFirst()){
			  c.moveToFirst();
			  while(!c.isAfterLast()){
				int position=dbHelper.countItemsByConfig(Integer.valueOf(c.getInt(this.idColumn)));
				positionIds.add(position);
				c.moveToNext();
			 }
			} 	      
		    dbHelper.closeDatabase();
		}
		   
		/**
		 * Turns the stored ordering code into a caption: 5 is manual, 1 and 2 are by key ascending
		 * and descending, 3 and 4 are by date created ascending and descending. Any other code
		 * gives an empty string.
		 */
		private String orderLabel(int orderType){
			String orderingCaption="";
    	
			int ordTypeValue=orderType;
    	 
			if(ordTypeValue==5){
				orderingCaption=this.context.getResources().getString(R.string.config_order_manually_caption);
			}else if(ordTypeValue==1){
				orderingCaption=this.context.getResources().getString(R.string.config_order_by_key_caption)+" ("+this.context.getResources().getString(R.string.config_order_type_ascending_caption)+")";
			}else if(ordTypeValue==2){
				orderingCaption=this.context.getResources().getString(R.string.config_order_by_key_caption)+" ("+this.context.getResources().getString(R.string.config_order_type_descending_caption)+")";
			}else if(ordTypeValue==3){
				orderingCaption=this.context.getResources().getString(R.string.config_order_by_date_created_caption)+" ("+this.context.getResources().getString(R.string.config_order_type_ascending_caption)+")";
			}else if(ordTypeValue==4){
				orderingCaption=this.context.getResources().getString(R.string.config_order_by_date_created_caption)+" ("+this.context.getResources().getString(R.string.config_order_type_descending_caption)+")";
			}
    	
			return orderingCaption;
		}
    
		/**
		 * Counts a configuration's fields with its own database connection in the background, then
		 * writes a caption such as "4 " plus the fields caption onto the row button. A null cursor
		 * leaves the count at 0.
		 */
		private class CountFieldsTask extends AsyncTask<Void, Void, Void>{private int fieldCount=0;private Integer configId;private Button button;@Override
    protected void onPostExecute(Void result) {showFieldCount(result);}@Override
    protected Void doInBackground(Void... params) {return countFields(params);}private CountFieldsTask(Integer configId, Button button){this.configId=configId;this.button=button;}protected Void countFields(Void...params){Cursor fieldsCursor=null;ListDatabase listDb=new ListDatabase(ConfigCursorAdapter.this.context);AppUtils.openDatabase(listDb, null, null);fieldsCursor=listDb.queryConfigFields(this.configId,false);if(fieldsCursor!=null){fieldCount=fieldsCursor.getCount();fieldsCursor.close();fieldsCursor=null;}
    if(listDb!=null) listDb.closeDatabase();return null;}@Override
    protected void onPreExecute() {super.onPreExecute();}
    // only update the button if its row still shows the same configuration
    protected void showFieldCount(Void result) {if(button.getTag()!=null && ((Integer) button.getTag()).equals(configId))button.setText(fieldCount+" "+ConfigCursorAdapter.this.context.getResources().getString(R.string.number_of_fields_caption));
   }
	}
		
	/**
	 * Uses the view holder pattern: new rows are inflated and their views cached in a RowHolder
	 * tag, and recycled rows reuse it. Every bind moves the shared cursor and starts a new
	 * field-count task.
	 */
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {
		
	      RowHolder holder = new RowHolder();
	      int configId=0;
	      
	      if (convertView == null){
              final LayoutInflater inflater = ((Activity)context).getLayoutInflater();
              convertView = inflater.inflate(R.layout.list_cfg_row, null);
              holder.idView=(TextView)convertView.findViewById(R.id.tl_config_row_id);
              holder.numberView=(TextView)convertView.findViewById(R.id.tl_config_row_number);
              holder.titleView=(TextView)convertView.findViewById(R.id.tl_config_row_title);
              holder.orderingView=(TextView)convertView.findViewById(R.id.tl_config_row_ordering);
              holder.orderingFlagView=(TextView)convertView.findViewById(R.id.tl_config_ordering_flag);
              holder.validBox=(CheckBox)convertView.findViewById(R.id.tl_config_valid);
              holder.inUseBox=(CheckBox)convertView.findViewById(R.id.tl_config_in_use);
              holder.systemBox=(CheckBox)convertView.findViewById(R.id.cb_system_config);
              holder.todoBox=(CheckBox)convertView.findViewById(R.id.cb_todo_list_config);
              holder.iconView=(ImageView)convertView.findViewById(R.id.tl_config_row_icon);
              holder.descView=(TextView)convertView.findViewById(R.id.tv_config_desc);
              holder.swipeButton=((Button)convertView.findViewById(R.id.tl_config_row_swiperight_button));
              // The listener is attached only when a row is first inflated; recycled rows keep it.
              holder.swipeButton.setOnClickListener(new View.OnClickListener(){@Override
				public void onClick(View v){mmRowButtonClickHandler(v);}});
              convertView.setTag(holder);
	      }else{
              holder = (RowHolder)convertView.getTag();
	      }
	      Cursor c = this.getCursor();
	      // The shared cursor must be moved to this row before any column is read.
	      c.moveToPosition(position);
	      
	      holder.idView.setText(c.getString(this.idColumn));
	      holder.titleView.setText(NameOverrides.resolveName(c.getString(this.titleColumn)));
	      // Raw ordering code kept in a row view so openConfigEditor can read it back as ORDERING.
	      holder.orderingFlagView.setText(c.getString(this.orderingColumn));
	      holder.orderingView.setText(orderLabel(c.getInt(this.orderingColumn)));
	      // The description line is shown only when the value is neither null nor empty; the else
	      // branches hide it on recycled rows.
	      if(c.getString(this.descriptionColumn)!=null){
	    	  String descriptionValue=c.getString(this.descriptionColumn); 
	    	  if(!descriptionValue.equals("")){
	    		  holder.descView.setVisibility(View.VISIBLE);
	    		  holder.descView.setText(descriptionValue);
	    	  }else{
	    		  holder.descView.setVisibility(View.GONE);
	    	  }
	      }else{
	    	  holder.descView.setVisibility(View.GONE);
	      }
	      
	      configId=c.getInt(this.idColumn);
	    
	      // One-based label with padding, for example " 3: " for position 2.
	      holder.numberView.setText(" "+(position+1)+": ");
	      
	      // The system flag sets the icon and the system checkbox; openConfigEditor reads that
	      // checkbox to refuse editing.
	      if(c.getInt(this.systemListColumn)==1){
	       holder.iconView.setImageDrawable(this.blueprint3Drawable);
	       holder.systemBox.setChecked(true);
	      }else{
	       holder.iconView.setImageDrawable(this.blueprint4Drawable);
	       holder.systemBox.setChecked(false);
	      }
	      if(c.getInt(this.todoListColumn)==1){
	       holder.todoBox.setChecked(true);
	       }else{
	       holder.todoBox.setChecked(false);
	       }
	      
	      
	      if(c.getInt(this.validColumn)==1){
	       holder.validBox.setChecked(true);
	       holder.validBox.setTextColor(this.context.getResources().getColor(R.color.green));
	      }else{
	       holder.validBox.setChecked(false);
	       holder.validBox.setTextColor(this.context.getResources().getColor(R.color.red));
	      }	      

	      // The row counts as in use when its precomputed item count is above zero.
	      if(positionIds.get(position)>0){
	       holder.inUseBox.setChecked(true);
	       }else{
	       holder.inUseBox.setChecked(false);
	       }

	      // The button is tagged with this row's id before the task starts, so the task can skip a
	      // button whose row has been recycled for another configuration.
	      holder.swipeButton.setTag(Integer.parseInt(holder.idView.getText().toString()));
	      new CountFieldsTask(configId,holder.swipeButton).execute();
		    
	       return convertView;
   }//getView
   
   private class RowHolder{
	   TextView idView,orderingView,titleView,numberView,orderingFlagView,descView;
	   CheckBox validBox, inUseBox, systemBox, todoBox;
	   ImageView iconView;
       Button swipeButton;
   }
	
	}

    /**
     * Single taps open the title editor and horizontal flings close the screen or press a row's
     * button; both callbacks return false.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
     @Override
     public boolean onSingleTapUp(MotionEvent e) {
       // pointToPosition returns -1 when the touch is not over a row, and nothing opens then.
       int configRowIdentified=  configsList.pointToPosition((int)e.getX(),(int)e.getY());
       if(configRowIdentified>-1 && !runAsDialog){
    		  // A fresh row view is bound from the adapter and read, rather than the one on
    		  // screen, so its values match the adapter's data for that position.
    		  View view=configsList.getAdapter().getView(configRowIdentified, null, configsList);
    		  openConfigEditor(configRowIdentified, view);
    	  }
    	  return false;
     }
    
   	 @Override
   	 public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) return false;
		// A fling that drifts more than maxSwipeDrift vertically is treated as a scroll and
		// ignored.
		if (Math.abs(e1.getY() - e2.getY()) > maxSwipeDrift) return false;
		
    	  int configRowIdentified=  configsList.pointToPosition((int)e1.getX(),(int)e1.getY());
    	  // At 160 dpi the thresholds are 100 px and 160 px/s. A fling from x=300 to x=150 at 400
    	  // px/s is leftward, so the screen closes. The same fling rightward over a row presses
    	  // that row's button.
    	  if (e1.getX() - e2.getX() > minSwipeDistance && Math.abs(velocityX) > minSwipeVelocity) {
    		  closeScreen();
    	  }  else if (e2.getX() - e1.getX() > minSwipeDistance && Math.abs(velocityX) > minSwipeVelocity && configRowIdentified > -1) {
    		  clickSwipeButton(configsList, configRowIdentified);
    	  } 
	      return false;
   }
 }
    
    /**
     * Binds a fresh row view for the position and clicks its button, so mmRowButtonClickHandler
     * reads that view's id and title.
     */
    private void clickSwipeButton(ListView listView, int configRowIdentified){
	    Button b=(Button)listView.getAdapter().getView(configRowIdentified, null, listView).findViewById(R.id.tl_config_row_swiperight_button);
	    b.performClick();
    }
    
    private void closeScreen(){
    	this.finish();

    }
	
	/**
	 * Reads the id, title, ordering code and flags from the given row view. System configurations
	 * get a toast; any other opens EditConfigTitle with those values.
	 */
	private void openConfigEditor(int position, View view){
		this.selectedPosition=position;
  	  	Intent intent=new Intent(this,EditConfigTitle.class);
  	  	intent.putExtra("EX_MAID", this.maId);
  	  	TextView idView = (TextView) view.findViewById(R.id.tl_config_row_id);
  	  	TextView titleView = (TextView) view.findViewById(R.id.tl_config_row_title);
  	  	TextView orderingFlagView = (TextView) view.findViewById(R.id.tl_config_ordering_flag);
  	  	CheckBox systemListConfigBox=(CheckBox) view.findViewById(R.id.cb_system_config);
  	  	CheckBox todoConfigBox=(CheckBox) view.findViewById(R.id.cb_todo_list_config);
  	  	
  	  	String idViewText=idView.getText().toString();
  	  	String titleViewText=titleView.getText().toString();
  	  	int cfgId=Integer.valueOf(idViewText);
  	  	
	    if(systemListConfigBox.isChecked()){
 		 DialogUtils.showLongToast(this, this.getString(R.string.mab_system_list_noedit_msg));
 	    }else{ 
  		  	intent.putExtra("ROWID",cfgId);
  		  	intent.putExtra("TITLE",titleViewText);
  		  	// The ordering flag text is the raw code from getView, so it parses as an integer.
  		  	intent.putExtra("ORDERING",Integer.valueOf(orderingFlagView.getText().toString()));
  		  	intent.putExtra("TODOLIST",todoConfigBox.isChecked());
  		    intent.putExtra("RUNNINGASDIALOG", this.runAsDialog);
  		  	this.startActivity(intent);
  		  	this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
 	    }
	}
	

	   /**
	    * Fills the container with a top-to-bottom gradient of the two colours stored for this
	    * screen and theme.
	    */
	   private void applyBackground(){
		   int primary=ClstColors.readStoredColor(this, 3, false,this.lightTheme);
		   int secondary=ClstColors.readStoredColor(this, 3, true,this.lightTheme);

		   configsContainer.setBackgroundDrawable(ClstColors.createGradient(primary, secondary, false, GradientDrawable.Orientation.TOP_BOTTOM));
	   }

    @Override
	protected void onPause() {
		if(adView!=null)adView.pause();
		super.onPause();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		// Unlike reloadConfigs and onStop, this cancels with interruption allowed.
		if (loadTask != null) {
    	  loadTask.cancel(true);
    	  loadTask = null;
       }
	}
   
    /**
     * onPreExecute opens the database and shows the progress bar, doInBackground queries and
     * counts, and onPostExecute builds and attaches the adapter. The connection is closed in
     * showConfigs or in onCancelled.
     */
    public class LoadConfigsTask extends AsyncTask<Void,Integer, Void>{  
    	
      ListDatabase db;	
      
      @Override
	  protected void onProgressUpdate(Integer... progress){
	   super.onProgressUpdate(progress);
	   // Only the first published value is used, and it is on the 0 to 1000 scale set by
	   // showProgress.
	   updateProgress(progress[0]);
	 };
 	    
      @Override  
      protected Void doInBackground(Void ...params) {   
    	  return loadConfigs(params);
      }
      
      @Override
      protected void onPostExecute(Void result) {
    	  showConfigs(result);
      }
      
      @Override
      protected void onPreExecute() {
    	   super.onPreExecute();
    	   
    	   // Opened on the UI thread before the background step and shared with it through this
    	   // field.
    	   db=new ListDatabase(getApplicationContext());
		   AppUtils.openDatabase(db,null,null);
    	   
    	   dividerContainer.setVisibility(View.GONE);
     	   progressContainer.setVisibility(View.VISIBLE);
           showProgress();
      	   // Starts the bar at 100 of 1000 before the query runs.
      	   publishProgress(100);
    	    
	   }
      
        @Override
		protected void onCancelled() {
			super.onCancelled();
			publishProgress(0);
            // The cursor is closed only if no adapter owns it; a cursor already handed to the
            // adapter stays open for the list.
            if(configsCursor!=null && (configsAdapter==null || configsAdapter.getCursor()!=configsCursor)){
			  configsCursor.close();
			  configsCursor=null;
            }
            if(db!=null) db.closeDatabase();
		}

		/**
		 * Runs on the background thread: it replaces the shared cursor and counts only rows whose
		 * system flag is not 1. For example, four user lists plus two system lists give
		 * configCount 4.
		 */
		protected Void loadConfigs(Void...params){

	       if (!isCancelled()){    
            publishProgress(200); 
        
            configsCursor=db.queryListConfigurations(false);
            configCount=0;
            // Leaves the cursor after its last row; the adapter constructor moves it back to the
            // first row.
            configsCursor.moveToFirst();
            while(!configsCursor.isAfterLast()){
          	  if(configsCursor.getInt(configsCursor.getColumnIndex("mmcfg_system_list"))!=1){
          		 configCount++; 
          	  }
	          configsCursor.moveToNext();
            }
            
            publishProgress(600); 
	       }
	    return null;    
	   }

       protected void showConfigs(Void result){   
     	   
 		   // A task cancelled after its background work does not build or attach an adapter.
 		   if(!isCancelled()){
 		    super.onPostExecute(result);   

 		   	String[] from = { "mmcfg_title", "_id", "mmcfg_ordering"};  
 		   	int[] to = { R.id.tl_config_row_title, R.id.tl_config_row_id ,R.id.tl_config_ordering_flag};  
 		    // The adapter's constructor runs its per-configuration item counts here, on the UI
 		    // thread.
 		    configsAdapter = new ConfigCursorAdapter(ConfigurationsScreen.this,R.layout.list_cfg_row, configsCursor, from, to);
 		    publishProgress(800);
	        configsList.setAdapter(configsAdapter);
	        // Restores the row last opened, so returning from an editor keeps the list near that
	        // configuration.
	        configsList.setSelection(selectedPosition);
	        configsList.setSelected(true);
	        publishProgress(1000);
 		    progressContainer.setVisibility(View.GONE);
 	        dividerContainer.setVisibility(View.VISIBLE);
 	        publishProgress(0);
 	        hideProgress();
 		  }
 		  // Closes this task's connection whether or not the task was cancelled; the adapter's
 		  // connections are separate.
 		  if(db!=null) db.closeDatabase();
         }
	}  
}
