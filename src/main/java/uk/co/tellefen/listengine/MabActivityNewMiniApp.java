/*
 * Collects a title, description and icon for a mini-app, then either builds the new mini-app in
 * ListDatabase or hands the values back to the caller. When the intent's "EX_REQ_CD" extra is
 * 1002, saving only returns the three values as the activity result. In any other mode the user
 * first picks blank or quick start, through radio buttons or the approach dialog. Quick start
 * passes the fields on to MabActivityQuickStart. Blank asks for a start destination and then
 * onComplete writes the item, mini-app, owner, properties and first screen in one transaction and
 * launches the app. Dialog progress flags and the icon choice survive recreation through
 * onSaveInstanceState and onCreate.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentTransaction;

import com.catalistapp.mab.R;

import java.util.ArrayList;

public class MabActivityNewMiniApp extends MabDriveRootSherlockActivity implements IconPickerDialog.IconPickerListener
{
	 /**
	  * Holds the most recently built alert; every dialog method below replaces it.
	  */
	 private AlertDialog 				currentDialog;
	 
	 /**
	  * Set when the intro slides are launched; onResume uses it to decide whether to show the
	  * approach dialog, and onCreate uses it to avoid repeating the intro.
	  */
	 private boolean 					mAppIntroShown;
	 private boolean 					mContentIntroShown;
	 /**
	  * A fresh int field is 0, so a new activity starts with the approach unidentified until a
	  * radio button or dialog button sets it.
	  */
	 private static final int 			APPROACH_UNIDENTIFIED = 0;
	 private static final int 			APPROACH_BLANK = 1;
	 private static final int 			APPROACH_HELP = 2;
	 private int 						mUserApproach;
	 /**
	  * Set only by the approach dialog's buttons and cleared again by the intro slides; onCreate
	  * shows the approach dialog while it is false.
	  */
	 private boolean 					mUserApproachDlgDone;
	 /**
	  * Stays 0 until a start destination button is pressed; only START_DEST_DESIGN turns on the
	  * last flag passed to AppUtils.launchScreen.
	  */
	 private int 						mStartDest;
	 /**
	  * Once set, a recreated activity reopens the start destination dialog, and a later save goes
	  * straight to onComplete instead of asking again.
	  */
	 private boolean 					mStartDestDlgStarted;

	 private static final int 			START_DEST_DESIGN = 1;
	 private static final int 			START_DEST_CONTEXT = 2;
		 
	 private RadioButton 				mRbAppBlank;
	 private RadioButton 				mRbAppHelp;
	 private ArrayList <Integer> 		mSelectedIndices = new ArrayList <Integer> ();
	 private ScrollView mLlContainer;
	 protected EditText 				mEtMATitle;
	 protected EditText 				mEtMADesc;
	 private ImageView 					mIvMAIcon;
	 private LinearLayout 				mLlTitleContainer;
	 private LinearLayout 				mLlIconContainer;
	 private LinearLayout 				mLlDescContainer;
	 /**
	  * Row id from insertMiniApp, or -1 when that insert failed.
	  */
	 private long 						mNewMAId;
	 /**
	  * Both ids are read from the default configuration in onCreate and passed to insertItemField;
	  * mLibexId stays -1 when the configuration query returns no rows.
	  */
	 private int 						mLibextId = -1;
	 private int 						mLibexId = -1;
	 /**
	  * Icon state is kept in three forms: resource id for display, path for the mini-app row, and
	  * name for the icon property and the result extras.
	  */
	 private int 						mCurrentSelectedIconResId = 0;
	 protected String 					mExTMIconResPath = "";
	 protected String 					mCurrentSelectedIconResName = "";
	 private HorizontalScrollView 		mHsvAppCh;

    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
    	// The dialog flags are restored before super.onCreate because the choice of dialog just
    	// below depends on them.
    	if (null != savedInstanceState)
    	{
        	mAppIntroShown = savedInstanceState.getBoolean("mAppIntroShown");
        	mContentIntroShown = savedInstanceState.getBoolean("mContentIntroShown");
        	mUserApproach = savedInstanceState.getInt("mUserApproach");
        	mUserApproachDlgDone = savedInstanceState.getBoolean("mUserApproachDlgDone");
        	mStartDest = savedInstanceState.getInt("mStartDest");
        	mStartDestDlgStarted = savedInstanceState.getBoolean("mStartDestDlgStarted");
    	}

        // In new-app mode, an unanswered approach question is asked again on every creation; the
        // theme is loaded and applied before the dialog is built.
        if (onPasswordChanged() && (false == mUserApproachDlgDone))
        {
			loadThemePreference();
			applyTheme();
			showApproachDialog();
        }
        else if (mStartDestDlgStarted)
        {
			showStartDestDialog();
        }

	    // super.onCreate runs only after the dialog decision above.
	    super.onCreate(savedInstanceState);
	    
	    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	    
	    setContentView(R.layout.mab_activity_new );
	    
		// Without ad-free access the shared app flags are cleared; the audio tracks and the ad
		// layout are reset only on a first creation, not on recreation.
		if (!hasAdFreeAccess()) 
		{
			AppContextProvider.getInstance().setMabexOpen(false);
			AppContextProvider.getInstance().setFirstRunPending(false);
			
	        if (null == savedInstanceState)
	        {
	    		AppContextProvider.getInstance().setAudioTracks(null);
	    		
	    		AppUtils.configureAdLayout(AppContextProvider.getAppContext(), true, View.GONE);
	        }
	     }

        setDriveEnabled(false);

		mRbAppBlank = (RadioButton)findViewById(R.id.rb_new_ma_appch_blank);
		// Checking a radio records the approach; blank shows the title, icon and description
		// sections, while quick start hides them.
		mRbAppBlank.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    	{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					mUserApproach = APPROACH_BLANK;
					setSectionsVisible(true);
				}
			}
		});
		
		mRbAppHelp = (RadioButton)findViewById(R.id.rb_new_ma_appch_quickstart);
		mRbAppHelp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    	{
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					mUserApproach = APPROACH_HELP;
					setSectionsVisible(false);
				}
			}
		});
		
		mHsvAppCh = (HorizontalScrollView)findViewById(R.id.hsv_new_ma_appch);
		// The approach chooser is visible only outside the 1002 mode.
		mHsvAppCh.setVisibility(onPasswordChanged() ? View.VISIBLE : View.GONE);
				
		final Button btSelectIcon = (Button) this.findViewById(R.id.btn_select_icon);
		// The picker reports back to this activity through onIconSelected or onCancel; its
		// property type 50 is the same key onComplete saves the icon name under.
		btSelectIcon.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				IconPickerDialog iconPickerDialog = new IconPickerDialog();

				iconPickerDialog.setCancelable(true);

				Bundle bundle = new Bundle();
				bundle.putString(BaseDialogFragment2.KEY_INITIAL_VALUE, "");
				bundle.putInt(BaseDialogFragment2.KEY_PROPERTY_TYPE, 50);
				bundle.putLong(BaseDialogFragment2.KEY_MODULE_ID, 0);
				bundle.putInt(BaseDialogFragment2.KEY_PROPERTY_LEVEL, 0);

				iconPickerDialog.setArguments(bundle);
				iconPickerDialog.setListener(MabActivityNewMiniApp.this);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				ft.add(iconPickerDialog, "DrawablePickerDialog");
				ft.commit();
			}
		});
        
		mEtMATitle = (EditText)findViewById(R.id.et_new_ma_title);
        mEtMADesc = (EditText)findViewById(R.id.et_new_ma_desc);
        mIvMAIcon = (ImageView)findViewById(R.id.iv_new_ma_icon);
        
        mLlContainer = (ScrollView)findViewById(R.id.ll_new_ma_container);
        mLlTitleContainer = (LinearLayout)findViewById(R.id.ll_new_ma_title_container);
        mLlIconContainer = (LinearLayout)findViewById(R.id.ll_new_ma_icon_container);
        mLlDescContainer = (LinearLayout)findViewById(R.id.ll_new_ma_desc_container);
		
		// Checking the blank radio fires its listener, which sets APPROACH_BLANK and shows the
		// sections, so a fresh activity defaults to blank.
		if (APPROACH_UNIDENTIFIED == mUserApproach)
		{
			mRbAppBlank.setChecked(true);
		}
        
		// The icon is restored only after the views are found, since refreshIcon needs mIvMAIcon.
		if (null != savedInstanceState)
		{
			mCurrentSelectedIconResId = savedInstanceState.getInt("CURRENTSELECTEDICONRESID");
			mExTMIconResPath = savedInstanceState.getString("EX_ICRESPTH");
			mCurrentSelectedIconResName = savedInstanceState.getString("ICONRESNAME");
	
			refreshIcon();
		}
		
		updateBackground(isLightTheme());
		
		// The default configuration's id and the _id of the first row in its configuration are
		// cached here for the insert in onComplete.
		ListDatabase ldb = new ListDatabase(this);
    	AppUtils.openDatabase(ldb, null, null);
    	mLibextId = ldb.getDefaultConfigurationId();
        Cursor definitionCursor = ldb.queryListConfiguration(mLibextId);
    	
        if (definitionCursor.moveToFirst())
        {
        	mLibexId = definitionCursor.getInt(definitionCursor.getColumnIndex("_id"));
        }

    	definitionCursor.close();
  		ldb.closeDatabase();
		
    	getSupportActionBar().setTitle(getTitleResource());
    	
    	 //Check to see if we were started with a name to pre-select
        if (getIntent().getIntExtra("EX_REQ_CD", 0) == 1002)
		{
        	if (null != getIntent().getStringExtra("EXTR_SA_NPN"))
        	{
        		mEtMATitle.setHint(getIntent().getStringExtra("EXTR_SA_NPN"));
            	
        		
	        	if (null != getIntent().getStringExtra("EX_ICNAME"))
	        	{
	        		mCurrentSelectedIconResName =  getIntent().getStringExtra("EX_ICNAME");
	    			mExTMIconResPath = AppUtils.getIconResourcePath(mCurrentSelectedIconResName);
	    			mCurrentSelectedIconResId = DialogUtils.getResourceId(this, mCurrentSelectedIconResName, "drawable");
	    			mIvMAIcon.setImageResource(mCurrentSelectedIconResId);
	        	}
        	}
        }
        else
        {
		    // Outside that mode, at most one intro is launched per creation: the app intro first,
		    // otherwise the content intro if it has not been seen.
		    if (!mAppIntroShown && !AppUtils.IntroPrefs.hasSeenAppIntro())
			{//Only display the introduction once!
		        
			    showAppIntro(this);
			}
			else if (!mContentIntroShown  && !AppUtils.IntroPrefs.hasSeenContentIntro())
			{
				//Display the brief content information slide
				showContentIntro(this);
			}
        }
        
	}


	protected void setSectionsVisible(boolean vis)
	{
		mLlTitleContainer.setVisibility(vis ? View.VISIBLE : View.GONE);
		mLlIconContainer.setVisibility(vis ? View.VISIBLE : View.GONE);
		mLlDescContainer.setVisibility(vis ? View.VISIBLE : View.GONE);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Shows the approach dialog after the app intro has been launched, at most once per
		// activity instance; mIsApproachDialogShown is not saved across recreation.
		if ((getIntent().getIntExtra("EX_REQ_CD", 0) != 1002)
				&& (mAppIntroShown) && (!mIsApproachDialogShown))
		{
			showApproachDialog();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.mab_new_screen_menu, menu);

	    return true;
	}
	
	/**
	 * True in every mode except 1002; validateForm treats this as the new-app case.
	 */
	private boolean onPasswordChanged()
	{
		return (getIntent().getIntExtra("EX_REQ_CD", 0) != 1002);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		
		// Cancel always asks for confirmation first, and save runs only when validateForm passes;
		// in every case the item is then passed on to the superclass.
		if (id == R.id.menu_cancel)
		{
			confirmCancel();
		}
		else if (id == R.id.menu_save)
		{
			if (validateForm()) //Only save if there are no errors
			{
				saveAndFinish();
			}
		}
		else if (id == R.id.menu_tut_slide_intro)
		{
			//Display the welcoming app introduction tutorial again
		    showAppIntro(this);
		}
		else if (id == R.id.menu_tut_slide_content)
		{
			//Display the brief content information slide again
			showContentIntro(this);
		}

	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// After request 19 returns RESULT_OK, the content slide follows if it has not been shown
		// or seen yet; any exception is printed and ignored.
		if (((requestCode == 19) && (resultCode == RESULT_OK) && (!mContentIntroShown) && (!AppUtils.IntroPrefs.hasSeenContentIntro())))
		{//Shown intro so display content info slide if not already done so
			
			try {
				
				//Display the brief content information slide
				showContentIntro(this);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	void saveAndFinish()
	{ 
		
		// In new-app mode with blank approach, the first save opens the start destination dialog,
		// whose buttons call onComplete; later saves call onComplete directly with the stored
		// mStartDest. The cache is enabled in both branches.
		if (getIntent().getIntExtra("EX_REQ_CD", 0) != 1002)
		{
			if (APPROACH_BLANK == mUserApproach)
			{
				if (mStartDestDlgStarted)
				{
					onComplete();
				}
				else
				{
					showStartDestDialog();
				}
			}
			else if (APPROACH_HELP == mUserApproach)
    	    {
				onRegistrationReset();
    	    }

			AppPrefs.getInstance().setCacheEnabled(true);
		}
		else
		{
			// In the 1002 mode the values go back under "RET_T", "RET_D" and "RET_I", and
			// "last_selected_page" is reset to 0 and written synchronously with commit before
			// finishing.
			Intent intent = new Intent();

			intent.putExtra("RET_T", mEtMATitle.getText().toString());
			intent.putExtra("RET_D", mEtMADesc.getText().toString());
			intent.putExtra("RET_I", mCurrentSelectedIconResName);
			
			setResult(RESULT_OK, intent);
			
			AppPrefs.getInstance().setCacheEnabled(true);
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContextProvider.getAppContext());
			prefs.edit().putInt("last_selected_page", 0).commit();
			
			finish();
		}
	}

	private void onRegistrationReset()
	{
		// Passes every field entered so far, plus a theme override from isLightTheme, to the
		// quick-start screen, then finishes so Back does not return here.
		Intent i = new Intent(this, MabActivityQuickStart.class);

		i.putExtra("EX_LT_THM_OVRIDE", isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND);
		

		i.putExtra("EX_CUSTOM_TITLE", getResources().getString(R.string.menu_create_new_mabex));
		i.putExtra("EX_ICRESPTH", mExTMIconResPath);
		i.putExtra("EX_ICNAME", mCurrentSelectedIconResName);
		i.putExtra("EXTR_SA_NPN", mEtMATitle.getText().toString());
		i.putExtra("EX_MADESC", mEtMADesc.getText().toString());
		startActivity(i);

		finish();
	}
	
	boolean onComplete()
	{
		// Each step runs only if the previous one succeeded. markTransactionSuccessful is reached
		// only at the end of the chain, so any failed step or exception leaves the transaction
		// unmarked when endTransaction runs in finally.
		long addPkgRes = -1;
		long newAppId = -1;
		long newScreenRowId = -1;
		boolean success = false;
		
		String desc, title = mEtMATitle.getText().toString();
		
		ListDatabase ldb = new ListDatabase(this);
    	AppUtils.openDatabase(ldb, null, null);
	    
	    /*********************Generate the mini-app***********************/
	    
		ldb.beginTransaction();
		
	    try
	    {
	    	desc = mEtMADesc.getText().toString();
	    	newAppId = ldb.insertItem(this, title, 0, "", null, null, null, null, 
	    			ListConfigActivity.NO_ID, desc, 1);
	    	
	    	// Uses the configuration ids cached in onCreate; both this and the item insert must
	    	// return something other than -1 before the mini-app row is created.
	    	addPkgRes = ldb.insertItemField(newAppId, mLibextId, mLibexId, title);

	    	
	    	if ((newAppId != -1) && (addPkgRes != -1))
		    {				
	    		ldb.setItemListConfig(newAppId, mLibextId);
		    	mNewMAId = ldb.insertMiniApp(newAppId, mExTMIconResPath);
		    	
				success = (mNewMAId != -1);

				// Insert the owner details
				
				if (success)
				{
					// DriveUtils is initialised before the account name is loaded for the owner
					// row.
					DriveUtils.init();
					
					// The owner is created with id -1 as a new row, tied to the new mini-app and
					// to the signed-in account name.
					MabUser withOwner = new MabUser(-1L, 
							mNewMAId,
							0, 
		        		  	DriveUtils.AccountStore.loadAccountName(),
		        		  	getResources().getString(R.string.mab_user_owner_username),
		        		  	"",
		        		  	false,
		        		  	false);

		    		long authorId = ldb.addUser(withOwner);

		    		success = (authorId != -1);
					
					if (success)
					{
						// Property 276 is written only in developer mode, and its result does not
						// affect success.
						if (AppContextProvider.developerMode)
						{
		    				ldb.saveProperty(mNewMAId, 276, Boolean.TRUE, 1);
						}

						ldb.setItemUser(newAppId, authorId);
			    		
			    		// The owner just added is looked up by account name and becomes the
			    		// current user; the failure path clears it again.
			    		final MabUser currentUser = ldb.findUserByEmail(
			    									DriveUtils.AccountStore.loadAccountName(), 
											    	mNewMAId,
											    	true);

			    		AppContextProvider.getInstance().setCurrentUser(currentUser);
						// Success now depends only on the title property, the icon property and
						// the screen insert; the results of the 249, description, start-screen
						// property and setStartScreen writes are not checked.
						success = ldb.saveProperty(mNewMAId, 4, title, 1); //Save the title
	
						if (success)
						{
							ldb.saveProperty(mNewMAId, 249, Boolean.valueOf(true), 1);
							
							ldb.saveProperty(mNewMAId, 8, desc, 1); //Save the description
				    		
				    		success = ldb.saveProperty(mNewMAId, 50, mCurrentSelectedIconResName, 1);
				    		
							if (success)
							{
					    		// The first screen uses the default layout and the main name; its
					    		// row id is later passed as both screen ids to launchScreen.
					    		newScreenRowId = ldb.insertScreen(mNewMAId, 
					    										ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME, 
					    										getResources().getString(R.string.mab_title_main_name), 
					    										false);
	
								success = (newScreenRowId != -1);
								
								if (success)
								{
									ldb.saveProperty(newScreenRowId, 51, Boolean.valueOf(true), 2); //Mark this one as the start screen
				    				ldb.setStartScreen(newScreenRowId, Long.valueOf(mNewMAId)); //Mark this one as the start screen
				    				
									ldb.markTransactionSuccessful();
								}
							}
						}
					}
				}
		    }
        }
		catch (Exception e1)
	    {
			e1.printStackTrace();
			success = false;
	    }
		finally
		{
			
	    	ldb.endTransaction();
		
		}
		
	    // On failure the user is told, lifecycle event 5 is logged and a failure event is tracked.
	    if (!success)
	    {//There was a failure
	    	AppContextProvider.getInstance().setCurrentUser(null);
	    	AppUtils.showMessage(this, getResources().getString(R.string.mab_new_ma_creation_failed));
	    	logLifecycle(5, "");
	    	
			AppContextProvider.getInstance().trackEvent("Failure!!!", "New app creation");
	    }
	    else
	    {
	    	// The app key is generated from the item id narrowed to int and the title.
	    	AppUtils.generateAppKey((int) newAppId, title);
	    	
	    	AppUtils.showMessage(this, getResources().getString(R.string.mab_new_ma_created_1) + " " + 
					mEtMATitle.getText().toString() + " " + 
					getResources().getString(R.string.mab_new_ma_created_2)); //Notify user that gen. process is complete
	    	

			AppContextProvider.getInstance().trackEvent(title, "New app creation");
			
			// The new app is opened as the main list opens an app: signed in to it under its uuid.
			int shareType = ldb.getMiniAppShareType(mNewMAId);
			// These reads happen after the transaction ends but before closeDatabase, which is why
			// the database is closed only after the launch.
			AppContextProvider.getInstance().setLoginState(ldb.getMiniAppUuid(mNewMAId), ldb.getSharedDbLastSyncVersion(mNewMAId), 
					AppContextProvider.getInstance().getCurrentUser(), shareType, ldb.getPropertyBoolean(mNewMAId, null, 199, 1));
			// The global share mode follows the share type read just above.
			AppUtils.currentShareMode = AppUtils.shareModeFor(shareType);
			
			// The last flag is true only when the user chose the design destination; fade
			// animations are passed for the launch.
			AppUtils.launchScreen(this, mExTMIconResPath, mEtMATitle.getText().toString(), (int) mNewMAId, 
					(int) newScreenRowId, (int) newScreenRowId, ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME, 
					0, -1,  false, 
					R.anim.fade_in, R.anim.fade_out, 0, -1L, 
					-1L, null, 
					false, null, false, false, false, false, -1L, false, false, mStartDest == START_DEST_DESIGN, false);
			
	    }
	    
	    // The database is closed and the activity finished on both paths; the slide-out animation
	    // is applied only after a failure.
	    ldb.closeDatabase();

	  finish();

		if (!success)
		{
		    overridePendingTransition(R.anim.slide_in_left_simple, R.anim.slide_out_right_simple);
		}
		
		return success;
	}

	private boolean validateForm()
	{
		// The checks run in order and the first one that fails picks the error. For example, an
		// empty title with an icon set gives the no-name error, and a title that exactly
		// (case-sensitively) matches any "mmi_title" row gives the name-in-use error. With the
		// quick-start approach in new-app mode, all checks are skipped.
		String title = "", message = "";
		
		String name = mEtMATitle.getText().toString();
		boolean isNewApp = onPasswordChanged();
		boolean success = false;
		
		if (isNewApp && (mUserApproach == APPROACH_HELP))
		{
			return true; //All data will be provided in the QuickStart screens
		}
		else if (onPasswordChanged() && (mUserApproach == APPROACH_UNIDENTIFIED))
		{
			title = "Neither option selected";
			message = getString(R.string.mab_general_error_msg);
		}
		else if (getIconDrawable() == null)
		{	
			title = getResources().getString(R.string.mab_new_mini_app_no_icon_error_title);
			message = getResources().getString(R.string.mab_new_mini_app_no_icon_error_message);
		}
		else if (name.equals(""))
		{
			title = getResources().getString(R.string.mab_new_mini_app_no_name_error_title);
			message = getResources().getString(R.string.mab_new_mini_app_no_name_error_message);
		}
		else
		{
			success = true;
			
			ListDatabase ldb = new ListDatabase(this);
	    	AppUtils.openDatabase(ldb, null, null);

			final Cursor cur = ldb.getMiniAppDetails(true, -1L);
			
	    	// Every row is scanned even after a match; any match leaves success false.
	    	for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
		    {
	    		if (name.equals(cur.getString(cur.getColumnIndex("mmi_title"))))
		        {
	    			title = getResources().getString(R.string.mab_new_mini_app_name_in_use_error_title);
		    		message = getResources().getString(R.string.mab_new_mini_app_name_in_use_error_message);
		    		
	    			success = false;
		        }
		    }

	    	cur.close();
			ldb.closeDatabase();
		}
		
		if (!success)
		{
			showError(title, message);
		}
		
		return success;
	}

	/**
	 * Not saved with the instance state; it only keeps onResume from showing the dialog twice
	 * within one instance.
	 */
	private boolean mIsApproachDialogShown = false;
	
	/**
	 * Asks the user whether to start with a blank app or with the quick start
	 */
	private void showApproachDialog() 
    {
		// Blank checks its radio, whose listener shows the sections; quick start leaves for the
		// quick-start screen at once. Closing the dialog without a button leaves
		// mUserApproachDlgDone false, so onCreate asks again after recreation.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
	   	builder.setTitle(getResources().getString(R.string.mab_new_mini_app_approach_dlg_title));
	   	builder.setMessage(getResources().getString(R.string.mab_new_mini_app_approach_dlg_question));
	   	builder.setPositiveButton(getResources().getString(R.string.mab_new_mini_app_approach_blank), new DialogInterface.OnClickListener() 
	   	{
    		
    		@Override
    		public void onClick(DialogInterface dialog, int id) 
		    {
    			mUserApproach = APPROACH_BLANK;
				mRbAppBlank.setChecked(true);
				mUserApproachDlgDone = true;
			}
		});
	    
	    builder.setNegativeButton(getResources().getString(R.string.mab_new_mini_app_approach_quickstart), new DialogInterface.OnClickListener() 
	    {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int id) 
		    {
    			mUserApproach = APPROACH_HELP;
				mRbAppHelp.setChecked(true);
				mUserApproachDlgDone = true;
				
				onRegistrationReset();
			}
		});

		currentDialog = builder.create();
	    currentDialog.show();
	    
	    mIsApproachDialogShown = true;
    }
	
	private void showStartDestDialog() 
    {
		// Set before the dialog is built so a recreation while it is open reopens it.
		mStartDestDlgStarted = true;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
	   	builder.setTitle(getResources().getString(R.string.mab_new_mini_app_approach_dlg_title));
	   	// The question is built from five strings separated by spaces, and two of them are reused
	   	// as the button labels.
	   	builder.setMessage(getString(R.string.mab_hl_start_question_1) + " " + getString(R.string.mab_hl_ctx_des) + " " +
	   			getString(R.string.mab_hl_start_question_2) + " " + getString(R.string.menu_design_app) + " " +
						getString(R.string.mab_hl_start_question_3));
	   	builder.setPositiveButton(getResources().getString(R.string.menu_design_app), new DialogInterface.OnClickListener() 
	   	{
    		
    		@Override
    		public void onClick(DialogInterface dialog, int id) 
		    {
    			mStartDest = START_DEST_DESIGN;
    			
				onComplete();
			}
		});
	    
	    builder.setNegativeButton(getResources().getString(R.string.mab_hl_ctx_des), new DialogInterface.OnClickListener() 
	    {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int id) 
		    {
    			mStartDest = START_DEST_CONTEXT;
    			
				onComplete();
			}
		});
	    
		currentDialog = builder.create();
	    currentDialog.show();
    }
	
	/**
	 * The OK button does nothing beyond dismissing the dialog.
	 */
	private void showError(String title, String message) 
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
	   	builder.setTitle(title);
	   	builder.setMessage(message);
	   	
	   	builder.setPositiveButton(getResources().getString(R.string.general_accept), new DialogInterface.OnClickListener() 
	   	{
    		
    		@Override
    		public void onClick(DialogInterface dialog, int id) 
		    {
			}
		});
	    
		currentDialog = builder.create();
	    currentDialog.show();
    }

	/**
	 * Asks the user to confirm that the new mini-app should be discarded.
	 */
	private void confirmCancel() 
	{
		// Yes returns RESULT_CANCELED and finishes with the slide animation; No just dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
       	builder.setTitle(getResources().getString(R.string.mab_general_warning_heading));
       	builder.setMessage(getResources().getString(R.string.mab_changes_will_be_lost_warning));
       	builder.setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() 
       	{
    		@Override
    		public void onClick(DialogInterface dialog, int id) 
		    {
    			setResult(RESULT_CANCELED);
    			finish();
		    	
		    	overridePendingTransition(R.anim.slide_in_left_simple, R.anim.slide_out_right_simple);
			}
		});
	    
	    builder.setNegativeButton(getResources().getString(R.string.general_no), new DialogInterface.OnClickListener() 
	    {
    		@Override
    		public void onClick(DialogInterface dialog, int id) 
		    {
		    	
		    }
		});
	    /*  Create and show the dialog to allow the user to confirm whether the activity should continue */
		currentDialog = builder.create();
       	currentDialog.show();
	}

	/**
	 * Refresh the small icon on the screen contents
	 */
	private void refreshIcon()
	{
	   // validateForm's icon check depends on this view's drawable being set here.
	   mIvMAIcon.setImageResource(mCurrentSelectedIconResId);
	}
	
	private Drawable getIconDrawable()
	{
		return mIvMAIcon.getDrawable();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle state)
    {
    	// The keys must match those read in onCreate; the six flags are read before
    	// super.onCreate, and the icon values after the views are found.
    	state.putBoolean("mAppIntroShown", mAppIntroShown);
    	state.putBoolean("mContentIntroShown", mContentIntroShown);
    	state.putInt("mUserApproach", mUserApproach);
    	state.putBoolean("mUserApproachDlgDone", mUserApproachDlgDone);
    	state.putInt("mStartDest", mStartDest);
    	state.putBoolean("mStartDestDlgStarted", mStartDestDlgStarted);
    	
    	state.putInt("CURRENTSELECTEDICONRESID",			mCurrentSelectedIconResId);
    	state.putString("EX_ICRESPTH", 		mExTMIconResPath);
    	state.putString("ICONRESNAME", 		mCurrentSelectedIconResName);

        super.onSaveInstanceState(state);
    }
     
    /**
     * Update the background according to whether light theme is selected
     * 
     * @param enableLightTheme true if the list should be rendered with the light theme scheme.
     */
    private void updateBackground(boolean enableLightTheme)
    {
    	// The gradient runs top to bottom between the two stored colours for index 1 of the
    	// current theme.
    	mLlContainer.setBackgroundDrawable(ClstColors.createGradient(
				ClstColors.readStoredColor(this, 1, false, enableLightTheme),
				ClstColors.readStoredColor(this, 1, true, enableLightTheme), 
				false, GradientDrawable.Orientation.TOP_BOTTOM));
    }
    
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
    
	@Override
	int resolveDialogAction(boolean enabled)
	{
		// A missing extra defaults to 1001 here, so only an explicit 1002 returns 67; every other
		// request returns 43.
		if (getIntent().getIntExtra("EX_REQ_CD", 1001) == 1002)
		{
			return 67;
		}
		else
		{
			return 43;
		}
	}

	/**
	 * Called when the user presses the accept/ok button on the dialog after making their selection.
	 */
	@Override
	public void onIconSelected(int iconId, String iconName, int category) 
	{
		// An id of 0 keeps the previous icon; launchRequestIntent runs after both a selection and
		// a cancel.
		if (iconId != 0) 
        {
				mCurrentSelectedIconResId = iconId;
				mExTMIconResPath = AppUtils.getIconResourcePath(iconName);
				mCurrentSelectedIconResName = iconName;
				
				refreshIcon();
				mIvMAIcon.setImageResource(iconId);
		}

		launchRequestIntent();		
	}

	/**
	 * Called when the user presses the cancel button of the dialog 
	 */
	@Override
	public void onCancel() 
	{
        launchRequestIntent();		
	}


	/**
	 * Displays an introductory slide describing how to get the best from the app 
	 * @param activity The activity from which the slide will be popped up
	 */
	private void showAppIntro(final Activity activity)
	{
    	// Clearing mUserApproachDlgDone makes onCreate ask the approach question again if the
    	// activity is recreated while the slides are up.
    	mAppIntroShown = true;
    	mUserApproachDlgDone = false;

	    AppUtils.launchAppIntro(activity, isLightTheme());
	}

	/**
	 * Displays the brief content information slide.
	 * 
	 * @param activity The activity from which the slide will be popped up
	 */
	private void showContentIntro(final Activity activity)
	{
		// Clearing mUserApproachDlgDone does the same for the content slides.
		mContentIntroShown = true;
		mUserApproachDlgDone = false;

		AppUtils.launchContentIntro(activity, isLightTheme());
	}

	@Override
	boolean shouldCheckBilling()
	{
		// Billing is never checked for this screen.
		return false;
	}

	int getTitleResource()
	{
		// Read by onCreate for the action bar title.
		return R.string.mab_general_create_new_mini_app;
	}
}
