/*
 * Shows a design overview of one mini app, identified by the "EX_MAID" extra, and lets the user
 * edit its screens, modules and links from that view. On each resume, refreshTable builds a table
 * in the background: a row group for each top-level screen, its menu subscreens, the modules
 * mapped at each position and their link properties. The table then replaces the contents of
 * tableContainer. Each clickable cell carries a Bundle from buildTagBundle whose "T" value routes
 * taps in onClick and builds the context menu whose item order onContextItemSelected switches on.
 * DrawerLoadTask fills an expandable navigation preview when the nav panel is shown or toggled.
 * The zoom level drives both setTextSizeForZoom and truncateTitle; it is read from preferences in
 * onCreate and saved in onStop.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.tellefen.listengine.MabActivity.DrawerItem;

/**
 * Also receives the delete-screen confirmation: the ConfirmDialogBase built for context choice 4
 * reports back to onPositive with action 6 and the screen id.
 */
public class MabActivityHiLevel extends MabBaseActivity
	implements ConfirmDialogBase.ConfirmListener {

	/**
	 * Both dialogs are kept in fields only so onDestroy can dismiss whichever one is still
	 * showing.
	 */
	private AlertDialog newScreenDialog;
    private AlertDialog nameErrorDialog;

	/**
	 * Drawable resource picked by theme in onCreate. The single arrowDrawable instance built from
	 * it is shared by every module and property cell, which is why each cell resets its bounds
	 * before attaching it.
	 */
	private int iconResId2 = 0;
	private Drawable arrowDrawable;

	private TextView titleView;
	private LinearLayout topContainer;
	private LinearLayout tableContainer;
    private LinearLayout tableHeader;

	private LinearLayout navContainer;
	private ExpandableListView drawerList;
	private Button showNavButton;
	private Button closeNavButton;
    private Button showHiddenButton;
	private ImageButton usersButton;
	private ImageButton publishButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
	private ProgressBar progressBar;

	private LinearLayout buttonsContainer;

	/**
	 * One listener instance is given to the rename dialog and the screen list fragment, and
	 * re-attached to them after recreation, so that both refresh this activity's table.
	 */
	ScreenDialogCallback callback;

    private ScrollView scrollView;

	/**
	 * Valid range is 0 to 6. The value 3 has no case in setTextSizeForZoom or truncateTitle, so it
	 * uses their defaults of 12 sp and 32 characters. It is also the fallback loadZoom returns
	 * when no preference is stored.
	 */
	private int zoomLevel = 3;

	/**
	 * Set from the "EX_MAID" extra, or -1 when the extra is missing. Every database query, dialog
	 * and forwarded intent uses it.
	 */
	private long miniAppId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Every setup step is inside one try: any failure logs, cancels tracked tasks and finishes
        // the activity instead of leaving a half-wired screen.
        try {
            super.onCreate(savedInstanceState);

            callback = new ScreenDialogCallback();

            iconResId2 = isLightTheme() ? R.drawable.workflow_light_theme : R.drawable.workflow;
            arrowDrawable = ContextCompat.getDrawable(this, iconResId2);

            Intent intent = getIntent();
            // Read before any view work, because the fragments re-attached below and every later
            // query depend on it.
            miniAppId = intent.getLongExtra("EX_MAID", -1);

            actionBar.setTitle(getString(R.string.menu_design_app));
            actionBar.setDisplayHomeAsUpEnabled(false);
            setContentView(R.layout.mab_activity_hilevel);

            // Only after a recreation can the fragment manager already hold these fragments.
            // Looking them up by the same tags used in showRenameDialog and openScreenManager
            // reconnects their callbacks to the new callback instance.
            if (savedInstanceState != null) {
                RenameScreenDialog rsd = (RenameScreenDialog) getSupportFragmentManager()
                        .findFragmentByTag(AppUtils.getRenameDialogTag());
                if (rsd != null) {
                    rsd.setListener(callback);
                }
                ScreenListFragment slf = (ScreenListFragment) getSupportFragmentManager()
                        .findFragmentByTag(AppUtils.getScreenListTag());
                if (slf != null) {
                    slf.setListener(callback);
                }
            }

            tableHeader = (LinearLayout) findViewById(R.id.ll_hilevel_table_head);
            scrollView = (ScrollView) findViewById(R.id.sv_hilevel);

            buttonsContainer = (LinearLayout) findViewById(R.id.ll_hilevel_buttons);
            topContainer = (LinearLayout) findViewById(R.id.ll_hilevel_top);
            titleView = (TextView) findViewById(R.id.tv_hilevel_title);

            zoomOutButton = (ImageButton) findViewById(R.id.ib_hilevel_zoom_out);
            zoomOutButton.setOnClickListener(this);

            zoomInButton = (ImageButton) findViewById(R.id.ib_hilevel_zoom_in);
            zoomInButton.setOnClickListener(this);

            // Must run after both zoom buttons are found, because updateZoomButtons enables or
            // disables them. If it ran earlier, initZoomLevel's catch would hide the resulting
            // failure.
            initZoomLevel();

            tableContainer = (LinearLayout) findViewById(R.id.ll_hilevel_table);

            ImageButton newScreenButton = (ImageButton) findViewById(R.id.ib_hilevel_new_screen);
            newScreenButton.setOnClickListener(this);

            ImageButton manageScreensButton = (ImageButton) findViewById(R.id.ib_hilevel_mng_screens);
            manageScreensButton.setOnClickListener(this);

            progressBar = (ProgressBar) findViewById(R.id.pb_hilevel);

            usersButton = (ImageButton) findViewById(R.id.ib_hilevel_users);
            usersButton.setOnClickListener(this);

            publishButton = (ImageButton) findViewById(R.id.ib_hilevel_publish);
            publishButton.setOnClickListener(this);
            // Online state is checked once here. The button stays as set until the activity is
            // recreated.
            publishButton.setVisibility(!AppUtils.isOnline() ? View.GONE : View.VISIBLE);

            drawerList = (ExpandableListView) findViewById(R.id.elv_hilevel_drawer);

            showNavButton = (Button) findViewById(R.id.btn_hilevel_show_nav);
            showNavButton.setOnClickListener(this);

            closeNavButton = (Button) findViewById(R.id.btn_hilevel_close_nav);
            closeNavButton.setOnClickListener(this);

            navContainer = (LinearLayout) findViewById(R.id.ll_hilevel_nav);

            showHiddenButton = (Button) findViewById(R.id.btn_hilevel_show_hidden);
            showHiddenButton.setOnClickListener(this);
            // The tag holds the show-hidden toggle as a Boolean that setNavVisibility unboxes and
            // flips. It must be set before the first tap, or the cast of a null tag fails.
            showHiddenButton.setTag(false);

        } catch (Exception ex) {
            Log.d("OOPS", ex.toString());
            ex.printStackTrace();
            cancelAllTasks();
            finish();
        }
	}

	/**
	 * Exceptions are swallowed, so a failure leaves zoomLevel at whatever loadZoom returned, or at
	 * 3 if loading itself failed.
	 */
	private void initZoomLevel() {
		try {
			zoomLevel = loadZoom();
			updateZoomButtons(zoomLevel);
		} catch (Exception ex) {
		}
	}

	@Override
	public void onClick(View v) {
		// Fixed control ids are matched first. Any other view reaching here is a table cell whose
		// tag is a Bundle made by buildTagBundle.
		int viewId = v.getId();
		if (viewId == R.id.ib_hilevel_new_screen) {
			showNewScreenDialog(false, -1);
		} else if (viewId == R.id.ib_hilevel_zoom_out) {
			changeZoom(true);
		} else if (viewId == R.id.ib_hilevel_zoom_in) {
			changeZoom(false);
		} else if (viewId == R.id.btn_hilevel_show_nav) {
			setNavVisibility(false, false);
		} else if (viewId == R.id.btn_hilevel_close_nav) {
			setNavVisibility(false, true);
		} else if (viewId == R.id.btn_hilevel_show_hidden) {
            setNavVisibility(true, false);
		} else if (viewId == R.id.ib_hilevel_publish) {
			openPublish();
		} else if (viewId == R.id.ib_hilevel_users) {
			openUserManagement();
		} else if (viewId == R.id.ib_hilevel_mng_screens) {
			openScreenManager();
		} else {
			// "O1" is only put by addPropertyCells. For other cells Bundle.getInt returns 0. "M"
			// holds the module type for module and property cells.
			Bundle b = (Bundle) v.getTag();
			int type = b.getInt("T");
			int id = b.getInt("I");
			b.getInt("L");
			int layoutResId = b.getInt("M");
			int position = b.getInt("O1");
			int propertyId = b.getInt("P");
			// Types 1 to 3 (screen, subscreen and mapping cells) open the context menu registered
			// on the view. Type 4 is a module cell: its id is the module id and "M" is the module
			// type, and both go to openScreenEditor. Type 5 is the title. Type 6 is a property
			// cell: it passes the module id, property id, the screen id held in "O1" and the
			// module type.
			switch (type) {
				case 1: {
					v.showContextMenu();
				}
				break;
				case 2: {
					v.showContextMenu();
				}
				break;
				case 3: {
					v.showContextMenu();
				}
				break;
				case 4: {
					openScreenEditor(id, layoutResId);
				}
				break;
				case 5: {
					openMiniAppProperties();
				}
				break;
				case 6: {
					openModuleEditor(id, propertyId, position, layoutResId);
				}
				break;
			}
		}
	}

    /**
     * noNav marks the show-hidden button and navOff marks the close button. Traces: show-nav
     * (false,false) shows the nav panel and its controls, hides the table and loads the drawer
     * without hidden screens. Close (false,true) restores the table with no reload. Show-hidden
     * (true,false) flips the tag from false to true, relabels the button and loads with hidden
     * screens; a second press flips it back and reloads without them.
     */
    private void setNavVisibility(boolean noNav, boolean navOff) {
        navContainer.setVisibility(navOff ? View.GONE : View.VISIBLE);

        scrollView.setVisibility(navOff ? View.VISIBLE : View.GONE);
        buttonsContainer.setVisibility(navOff ? View.VISIBLE : View.GONE);
        topContainer.setVisibility(navOff ? View.VISIBLE : View.GONE);

        // shn is the showHidden flag handed to DrawerLoadTask. It stays true only on the branch
        // that has just switched the toggle on.
        boolean shn = true;
        if (noNav) {
            boolean hs = (Boolean) showHiddenButton.getTag();
            if (!hs) {
                showHiddenButton.setText(getString(R.string.mab_hl_show_normal));
                showHiddenButton.setTag(true);
            } else {
                showHiddenButton.setText(getString(R.string.mab_hl_show_hidden));
                showHiddenButton.setTag(false);
                shn = false;
            }
        } else {
            if (navOff) {
                drawerList.setVisibility(View.GONE);
                showHiddenButton.setVisibility(View.GONE);
                closeNavButton.setVisibility(View.GONE);
            } else {
                drawerList.setVisibility(View.VISIBLE);
                showHiddenButton.setVisibility(View.VISIBLE);
                closeNavButton.setVisibility(View.VISIBLE);
            }
            shn = false;
        }

        // Reload whenever the nav panel ends up visible: true for show-nav and show-hidden, false
        // for close.
        boolean reload = noNav || !navOff;

        if (reload) {
            new DrawerLoadTask(shn).execute();
        }
    }

	/**
	 * Passes on the mini app id plus the name and icon extras this activity received, so the
	 * publish screen sees the same app.
	 */
	private void openPublish() {
		Intent eindraw = new Intent(this, MabActivityPublish.class);
		eindraw.putExtra("EX_MAID", miniAppId);
		eindraw.putExtra("EX_MANAME", getIntent().getStringExtra("EX_MANAME"));
		eindraw.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
		eindraw.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
		startActivity(eindraw);
	}

	/**
	 * Opened from a property cell. The position argument is the screen id that addPropertyCells
	 * stored under "O1", and layoutId is the module type from "M". setForcedType receives the
	 * tapped property id.
	 */
	private void openModuleEditor(int moduleId, int propertyId, int position, int layoutId) {
		PropertiesDialog mpd = new PropertiesDialog(0);
		Bundle pArgs = new Bundle();
		pArgs.putBoolean("ARGRECREATEACTIVITYONSAVE", true);
		mpd.setArguments(pArgs);
		mpd.setMiniAppId(miniAppId);
		mpd.setScreenId(position);
		mpd.setModuleId(moduleId);
		mpd.setItemId(layoutId);
		mpd.setCancelable(true);
		mpd.setForcedType(propertyId);
		mpd.show(getSupportFragmentManager(), AppUtils.getModuleFragmentTag(moduleId));
	}

	/**
	 * Opened from a module cell: screenId is the module id and layoutId the module type, both
	 * taken from the cell's tag bundle. The fragment tag is derived from that id.
	 */
	private void openScreenEditor(int screenId, int layoutId) {
		PropertiesDialog mpd = new PropertiesDialog(0);
		Bundle pArgs = new Bundle();
		pArgs.putBoolean("ARGRECREATEACTIVITYONSAVE", true);
		mpd.setArguments(pArgs);
		mpd.setMiniAppId(miniAppId);
		mpd.setModuleId(screenId);
		mpd.setItemId(layoutId);
		mpd.setCancelable(true);
		mpd.show(getSupportFragmentManager(), AppUtils.getModuleFragmentTag(screenId));
	}

	/**
	 * Opened from context choice 2. layoutResId is the layout resource id resolved from the
	 * screen's layout name, and it is passed as the picker screen id.
	 */
	private void openPropertyEditor(int screenId, int layoutResId) {
		PropertiesDialog mpd = new PropertiesDialog(2);
		Bundle pArgs = new Bundle();
		pArgs.putBoolean("ARGRECREATEACTIVITYONSAVE", true);
		mpd.setArguments(pArgs);
		mpd.setCancelable(true);
		mpd.setMiniAppId(miniAppId);
		mpd.setScreenId(screenId);
		mpd.setPickerScreenId(layoutResId);
		mpd.show(getSupportFragmentManager(), AppUtils.getScreenFragmentTag());
	}

	/**
	 * Opened by tapping the title, whose tag has type 5, or from the options menu.
	 */
	private void openMiniAppProperties() {
		PropertiesDialog mpd = new PropertiesDialog(1);
		Bundle pArgs = new Bundle();
		pArgs.putBoolean("ARGRECREATEACTIVITYONSAVE", true);
		mpd.setArguments(pArgs);
		mpd.setCancelable(true);
		mpd.setMiniAppId(miniAppId);
		mpd.show(getSupportFragmentManager(), AppUtils.getAppFragmentTag());
	}

	/**
	 * Rebuilds the whole table on every call: after resume, zoom changes, deletes, renames and new
	 * screens. Results computed in doInBackground (the table, screen count, user count and app
	 * name) live in the task's own fields until onPostExecute applies them.
	 */
	private void refreshTable() {
		// -- build the table on a background thread then present on the UI thread
		new AsyncTask() {
			
			// Fields are filled by doInBackground and read by onPostExecute, which runs after it.
			private TableLayout tl;
			private int sid = 0;
			private int users = 0;
			private String mappName = "";
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Registered so cancelAllTasks in onStop and the menu handlers covers this task.
				// It is untracked at the end of onPostExecute.
				MabActivityHiLevel.this.trackAsyncTask(this);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				tl = new TableLayout(MabActivityHiLevel.this);

				String name = getString(R.string.mab_hl_scrn_name) + " ";
				String sname = getString(R.string.mab_hl_subscrn_name) + " ";
                String lname = getString(R.string.mab_hl_layout_name) + " ";

				ListDatabase db = new ListDatabase(MabActivityHiLevel.this);
				AppUtils.openDatabase(db, null, null);

                // The colour is resolved from property 194 and the current theme variant. It is
                // stored in the shared backgroundColor field, which updateActionBarBackground
                // reads in onPostExecute to colour the drawer list.
                String iconstr = db.getPropertyText(miniAppId, null, 194, 1);
                int bgc = AppUtils.resolveColor(MabActivityHiLevel.this, miniAppId, iconstr,
                        AppUtils.themeVariant(displayMode));
                backgroundColor = bgc;

				Cursor sc = db.queryScreensWithProperties(Integer.valueOf((int) miniAppId), false);
				mappName = db.getPropertyText(miniAppId, 0, 4, 1);

				// iconResId and iconText are fields shared with onPostExecute. An icon name that
				// resolves to no drawable gives 0, which makes the action bar fall back to the app
				// logo.
				String iconResNam = db.getPropertyText(miniAppId, -99999, 50, 1);
				iconResNam = DialogUtils.drawableUriFor(iconResNam);
				iconResId = DialogUtils.getResourceId(MabActivityHiLevel.this,
						DialogUtils.resourceNameFromUri(iconResNam), "drawable");
				iconText = db.getPropertyText(miniAppId, -99999, 192, 1);

				// The count is taken from the full cursor before subscreens are skipped, so the
				// title's screen total includes subscreens.
				sid = sc.getCount();
				users = db.countMiniAppUsers(miniAppId);
				
				// Captions come from the captions array at indexes 168 and 51. The array is
				// indexed by property id here, as in addPropertyCells.
				String browsableCaption = getResources().getStringArray(
						R.array.mab_property_captions_fluid)
						[168];
				String visibilityCaption = getResources().getStringArray
						(R.array.mab_property_captions_fluid)
						[51];

				sc.moveToFirst();

                // The first screen in cursor order, before the subscreen skip, is written into
                // this activity's intent as "EX_SSID" on every rebuild. The context menu uses it
                // to withhold delete for that screen, and launches receive it.
                boolean sidSet = false;

				while (!sc.isAfterLast()) {
					String screenName = sc.getString(sc.getColumnIndex
							("mapp_screen_title"));
					screenName = truncateTitle(screenName);
					int screenId = sc.getInt(sc.getColumnIndex("_id"));
                    if (!sidSet) {
                        getIntent().putExtra("EX_SSID", screenId);
                        sidSet = true;
                    }

					// Subscreens are skipped here because each one is drawn under its parent from
					// getMenuChildren, so it would otherwise appear twice.
					if (db.isChildOfMenuScreen(screenId)) {
						sc.moveToNext();
						continue;
					}

					TableRow trScreen = new TableRow(MabActivityHiLevel.this);
					LinearLayout l = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.mab_hilevel_scrn, null);
					TextView tvScreen = (TextView) l.getChildAt(0);
					String layoutScreen = db.getScreenLayout(screenId);
					int layoutIdScreen = DialogUtils.getResourceId(MabActivityHiLevel.this, layoutScreen, "layout");
					String layoutScreenName = AppUtils.getLayoutName(MabActivityHiLevel.this, layoutIdScreen);
					// The default activity layout and an unresolved layout, which gives an empty
					// name, are both shown as the "no layout" string.
					if (layoutScreenName.equals(ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME)
							|| layoutScreenName.equals("")) {
						layoutScreenName = MabActivityHiLevel.this.getString(R.string.mab_gen_no_layout);
					}
					Integer visibility = sc.getInt(sc.getColumnIndex("mapp_screen_property_boolean"));
					boolean webAction = db.getPropertyBoolean(sc.getInt(sc.getColumnIndex("_id")),
							null, 168, 2);
					// Text size is set from the current zoom before the text goes in.
					// truncateTitle has already clipped the name for the same zoom level.
					setTextSizeForZoom(tvScreen, false);
					tvScreen.setText(new StringBuilder().append(name)
									.append(screenName).append(AppUtils.LINE_BREAK)
                                    .append(lname)
                                    .append(layoutScreenName)
									.append(AppUtils.LINE_BREAK).append(AppUtils.LINE_BREAK)
									.append(visibilityCaption).append(" ")
									.append(getString(visibility == 1 ? R.string
											.general_yes : R.string.general_no))
									.append(AppUtils.LINE_BREAK).append(browsableCaption).append(" ")
									.append(getString(webAction ? R.string.general_yes
											: R.string.general_no)).toString());
					// Type 1 makes a tap open the screen context menu. The name becomes the menu
					// header, and the screen id becomes each menu item's id.
					tvScreen.setTag(buildTagBundle
							(1, screenId, layoutIdScreen, 0, screenName, -1));
					tvScreen.setOnClickListener(MabActivityHiLevel.this);

					registerForContextMenu(tvScreen);

					trScreen.addView(l);
					tl.addView(trScreen);

                    // Must run right after the screen row is added: it appends the mapping cell
                    // and first module to this row, and adds one more row per further module.
                    // Those rows then sit under their screen, before the subscreen rows.
                    addScreenRows(db, trScreen, screenId, screenName, tl);

					Cursor sub = db.getMenuChildren(sc.getInt
							(sc.getColumnIndex("_id")));
					sub.moveToFirst();
					while (!sub.isAfterLast()) {
						TableRow trSub = new TableRow
								(MabActivityHiLevel.this);
						LinearLayout ll = (LinearLayout)
								getLayoutInflater().inflate(
										R.layout.mab_hilevel_subscrn, null);
						// The subscreen layout keeps its text at child 1, while the screen layout
						// keeps it at child 0, so the indexes follow each inflated layout.
						TextView tvSub = (TextView) ll.getChildAt(1);
						int subId = sub.getInt(sub.getColumnIndex
								("mapp_menuscreen_child_screen_id"));
						String l2 = db.getScreenLayout(subId);
						int layoutId = DialogUtils.
								getResourceId(MabActivityHiLevel.this,
								l2, "layout");
						String subLayoutName = AppUtils.getLayoutName(MabActivityHiLevel.this, layoutId);
						if (subLayoutName.equals(ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME)
								|| subLayoutName.equals("")) {
							subLayoutName = MabActivityHiLevel.this.getString(R.string.mab_gen_no_layout);
						}
						boolean wa = db.getPropertyBoolean(subId, null, 168, 2);
						String subScreenName = db.getScreenTitle(subId);
						subScreenName = truncateTitle(subScreenName);

						setTextSizeForZoom(tvSub, false);
						tvSub.setText(new StringBuilder().append(sname)
										.append(subScreenName).append(AppUtils.LINE_BREAK)
                                        .append(lname)
										.append(subLayoutName)
										.append(AppUtils.LINE_BREAK).append(AppUtils.LINE_BREAK)
										.append(browsableCaption).append(" ")
										.append(getString(wa ? R.string.general_yes
												: R.string.general_no))
										.toString());
						// Type 2 gives a subscreen the same context menu as a screen, minus the
						// manage and new-subscreen items.
						tvSub.setTag(buildTagBundle(2, subId, layoutId, 0, subScreenName, -1));
						tvSub.setOnClickListener(MabActivityHiLevel.this);
						registerForContextMenu(tvSub);
						trSub.addView(ll);
						tl.addView(trSub);
                        addScreenRows(db, trSub, subId, subScreenName, tl);
						sub.moveToNext();
					}
					sub.close();

					// -- divider row
					TableRow trDiv = new TableRow(MabActivityHiLevel.this);
					View vDiv1 = MabActivityHiLevel.this
							.getLayoutInflater().inflate
									(R.layout.mab_divider, null);
					View vDiv2 = MabActivityHiLevel.this.
							getLayoutInflater().inflate
							(R.layout.mab_divider, null);
					View vDiv3 = MabActivityHiLevel.this.
							getLayoutInflater().inflate
							(R.layout.mab_divider, null);
					View vDiv4 = MabActivityHiLevel.this.
							getLayoutInflater().inflate
							(R.layout.mab_divider, null);
					trDiv.addView(vDiv1);
					trDiv.addView(vDiv2);
					trDiv.addView(vDiv3);
					trDiv.addView(vDiv4);
					tl.addView(trDiv);

					sc.moveToNext();
				}

				sc.close();
				db.closeDatabase();

				return true;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);

				// -- in case the activity is finishing
				if (MabActivityHiLevel.this != null
						&& !MabActivityHiLevel.this.isFinishing())
				{
					if (titleView != null) {
						// For example, an app named Shop with 5 screens and 2 users reads "<app
						// name caption>: Shop (5 <screens>, 2 <users>)".
						titleView.setText(getString(R.string.mab_general_mini_app_name)
								+ ": " + mappName + " (" + sid
								+ " " + getString(R.string.mab_hl_numscrns) + ", "
								+ users + " " + getString(R.string.mab_general_users) + ")");
						// Type 5 with the mini app id makes a title tap open the app properties
						// dialog.
						titleView.setTag(buildTagBundle(5, (int) miniAppId, 0, 0, "", -1));
						titleView.setOnClickListener(MabActivityHiLevel.this);
					}

					if (actionBar != null) {
						updateActionBarBackground();
						// An action bar icon is only set up from the app's own resource when
						// doInBackground resolved one. Otherwise the app logo is used and iconText
						// is ignored.
						if (iconResId != 0) {
							actionBar.setIcon(iconResId);
							AppUtils.loadImage(MabActivityHiLevel.this, null, iconText, 80, null, actionBar,
									null, null, false, null, false, -1, true, null, false);
						} else {
							actionBar.setIcon(R.drawable.app_logo);
						}
					}

					if (tableContainer != null) {
						// The previous table is removed first, so each rebuild replaces the table
						// instead of stacking a second one below it.
						tableContainer.removeAllViews();
						tableContainer.addView(tl);

	                    if (tableHeader != null) {
	                        // Header widths can only be measured once the new table has been laid
	                        // out, so syncHeaderWidths waits for the next layout pass before
	                        // showing the header.
	                        syncHeaderWidths(tableContainer);
	                        tableHeader.setVisibility(View.VISIBLE);
	                    }
					}

	                if (progressBar != null) {
					    progressBar.setVisibility(View.GONE);
	                }
				}

				MabActivityHiLevel.this.untrackAsyncTask(this);
			}

		}.execute();
	}

    /**
     * Runs once after the next layout pass, then removes itself. It walks the first table row's
     * cells: each LinearLayout starts a new header column, and any following non-LinearLayout
     * cells add to that column's width. For example, cell widths 200, 150, 180 and 120 set headers
     * 1 to 4 to exactly those widths. Any failure is ignored, and the header keeps its layout
     * widths.
     */
    private void syncHeaderWidths(final LinearLayout container) {
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (container != null) {
                    try {
                        // should take first tablelayout child of tablecontainer
                        TableLayout tl = (TableLayout) container.getChildAt(0);
                        if (tl != null) {
                            TableRow tr = (TableRow) tl.getChildAt(0);
                            if (tr != null) {
                                int tot = 0;
                                int col = 0;
                                for (int i = 0; i < tr.getChildCount(); i++) {
                                    if (tr.getChildAt(i) instanceof LinearLayout) {
                                        // A column's width is only known once the next
                                        // LinearLayout starts, so column col is written here and
                                        // the last column after the loop.
                                        if (col > 0) {
                                            TextView tv = headerTextView(col);
                                            if (tv != null) {
                                                tv.setWidth(tot);
                                            }
                                        }
                                        tot = 0;
                                        col++;
                                    }
                                    tot += tr.getChildAt(i).getWidth();
                                }
                                TextView tv = headerTextView(col);
                                if (tv != null) {
                                    tv.setWidth(tot);
                                }
                            }
                        }
                    }   catch (Exception ex) {
                    }

                    // The older removal method is used below Jelly Bean, where
                    // removeOnGlobalLayoutListener is not available.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        //noinspection deprecation
                        container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                }
            }
        });
    }

    /**
     * Columns 1 to 4 map to the screen, mapping, module and connection headers. Any other number
     * looks up id 0.
     */
    private TextView headerTextView(int i) {
        int resId;
        switch (i) {
            case 1:
                resId = R.id.tv_head_scrn;
                break;
            case 2:
                resId = R.id.tv_head_map;
                break;
            case 3:
                resId = R.id.tv_head_mods;
                break;
            case 4:
                resId = R.id.tv_head_conns;
                break;
            default:
                resId = 0;
                break;
        }
        return (TextView) findViewById(resId);
    }

    /**
     * The buttons are updated with the tentative value before it is stored. At 6 the zoom-in
     * button is disabled and at 0 the zoom-out button is, which bounds later taps. The title is
     * resized here and every cell through refreshTable.
     */
    private void changeZoom(boolean reducing) {
		int tmpZoom = zoomLevel + (reducing ? -1 : 1);
		updateZoomButtons(tmpZoom);
        zoomLevel = tmpZoom % 7;
		setTextSizeForZoom(titleView, true);
		refreshTable();
	}

	private void updateZoomButtons(int tmpZoom) {
		boolean upEnabled = tmpZoom < 6;
		boolean downEnabled = tmpZoom > 0;

		zoomInButton.setEnabled(upEnabled);
		zoomOutButton.setEnabled(downEnabled);
	}

	/**
	 * Zoom 0 to 6 maps to 9 to 15 sp, one step each, with 3 falling to the default 12. Titles get
	 * 2 sp more, so zoom 3 gives a 14 sp title.
	 */
	private void setTextSizeForZoom(TextView view, boolean title) {
		int size = 12;

		switch (zoomLevel) {
			case 0:
				size = 9;
				break;
			case 1:
				size = 10;
				break;
			case 2:
				size = 11;
				break;
			case 4:
				size = 13;
				break;
			case 5:
				size = 14;
				break;
			case 6:
				size = 15;
				break;
		}

		if (title) {
			size += 2;
		}

		if (view != null) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
	}

	/**
	 * title must not be null. Example at zoom 0 (limit 12): "Customer Orders List" becomes
	 * "Customer Ord...". A title at or under the limit is returned unchanged, with no ellipsis.
	 */
	private String truncateTitle(String title) {
		int maxLen = 32;

		// -- this must match what we are doing with text size
		switch (zoomLevel) {
			case 0:
				maxLen = 12;
				break;
			case 1:
				maxLen = 18;
				break;
			case 2:
				maxLen = 24;
				break;
			case 4:
				maxLen = 40;
				break;
			case 5:
				maxLen = 50;
				break;
			case 6:
				maxLen = 50;
				break;
		}

		int l = title.length();
		boolean b = l > maxLen;

		title = title.substring(0, Math.min(l, maxLen))
				+ (b ? "..." : "");

		return title;
	}

	/**
	 * Adds the mapping cell and module cells for one screen. The first module shares trScreen and
	 * each later module gets its own row in tl. The mapping cell's bundle (type 3) collects every
	 * module position under "C" through addChildPosition, and the context menu turns those into
	 * clear items. The tag is attached after the loop, once the list is complete.
	 */
	private void addScreenRows(ListDatabase db, TableRow trScreen, int screenId, String screenName, TableLayout tl) {
		int i = 0;

		String position = getString(R.string.mab_general_position);

		Cursor c = db.queryModulesOfScreen(screenId, true, false);
		LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.mab_hilevel_mappings, null);
		ViewGroup inner = (ViewGroup) l.getChildAt(1);
		TextView tvMappings = (TextView) inner.getChildAt(0);
		String mapString = "";
		Bundle b = buildTagBundle(3, screenId, 0, 0, screenName, -1);

		l.setOnClickListener(MabActivityHiLevel.this);
		registerForContextMenu(l);
		trScreen.addView(l);

		c.moveToFirst();
		while (!c.isAfterLast()) {
			// Blank lines go between entries, not before the first. Two modules give
			// "<position>1", the first name, a blank line, "<position>2" and the second name.
			if (i > 0) {
				mapString = mapString + AppUtils.LINE_BREAK + AppUtils.LINE_BREAK;
			}
			int mpos = c.getInt(c.getColumnIndex("mapp_modscreen_module_position"));
			addChildPosition(b, mpos);
			mapString = mapString + position
					+ mpos
					+ AppUtils.LINE_BREAK;
			int moduleId = c.getInt(c.getColumnIndex("mapp_module_id"));
			Cursor mod = db.queryModule(moduleId);
			LinearLayout ll = (LinearLayout) getLayoutInflater().
					inflate(R.layout.mab_hilevel_module, null);
			TextView modTitle = (TextView) ll.getChildAt(1);
			// -99999 stays when the module row is missing. The module cell is then left blank,
			// with no tag or click listener.
			int type = -99999;
			if (mod.moveToFirst()) {
				type = mod.getInt(mod.getColumnIndex("mapp_module_type"));
				// Module type indexes the module names array directly.
				String tmpName = truncateTitle(getResources().getStringArray(R.array.mab_module_names)[type]);
				mapString = mapString + tmpName;
				String mapLine = position + c.getInt(c.getColumnIndex("mapp_modscreen_module_position"))
						+ AppUtils.LINE_BREAK + tmpName;
				// An empty title stays empty after truncation and is then shown as the "unset
				// title" string.
				String title = db.getPropertyText(moduleId, type, 4, 0);
				title = truncateTitle(title);
				title = title.equals("") ?
						getString(R.string.mab_general_unset_title) : title;
				mapLine = mapLine + AppUtils.LINE_BREAK + getString(R.string.mab_general_title_caption) + " " + title;
				// The arrow is sized to a square of one text line height. The shared drawable is
				// re-bounded for each cell.
				int h = Math.round(modTitle.getLineHeight());
				arrowDrawable.setBounds(0, 0, h, h);
				modTitle.setCompoundDrawables(arrowDrawable, null, null, null);

				setTextSizeForZoom(modTitle, false);
				modTitle.setText(mapLine);
				// Type 4 stores the module id with the module type in "M", which onClick hands to
				// openScreenEditor.
				modTitle.setTag(buildTagBundle(4, moduleId, 0, type, "", -1));
				modTitle.setOnClickListener(MabActivityHiLevel.this);
			}
			if (i == 0) {
				trScreen.addView(ll);
				addPropertyCells(trScreen, type, moduleId, db, screenId);
			} else {
				// Two empty TextViews fill the screen and mapping columns, so the module cell
				// lines up under the module column.
				TableRow tr = new TableRow(this);
				tr.addView(new TextView(this));
				tr.addView(new TextView(this));
				tr.addView(ll);
				addPropertyCells(tr, type, moduleId, db, screenId);
				tl.addView(tr);
			}
			i++;
			c.moveToNext();
		}

		l.setTag(b);

		if (c.getCount() == 0) {
			mapString = mapString +
					getString(R.string.mab_general_no_module_selected)
					+ AppUtils.LINE_BREAK;
		}

		setTextSizeForZoom(tvMappings, false);
		tvMappings.setText(mapString);
		c.close();
	}

	/**
	 * Only properties whose value type is 11, 13 or 34 get a cell. Others for this module type
	 * produce nothing. For type 11 the integer value is looked up as a screen title, and -1 means
	 * unset. For 13 and 34 the text is parsed as a ModuleRecord, and a null parse means unset. A
	 * group record shows a caption by group index; otherwise the linked module's property 4 text
	 * is shown.
	 */
	private void addPropertyCells(TableRow mrowScreen, int type, int groupId, ListDatabase db, int spos) {
		int[] pids = AppUtils.getPropertyIds(type);
		for (int i = 0; i < pids.length; i++) {
			int propertyId = pids[i];
			int valueType = AppUtils.getPropertyType(propertyId);
			String pname = getResources().
					getStringArray(R.array.mab_property_captions_fluid)[propertyId];
			LinearLayout llp = (LinearLayout)
					getLayoutInflater().inflate
							(R.layout.mab_hilevel_conn, null);
			TextView tvp = (TextView) llp.getChildAt(1);
			String pface = "";
			boolean unset = false;
			boolean setFace = false;
			switch (valueType) {
				case 11:
					setFace = true;
					int targetScreenId = db.getPropertyInteger(groupId,
							type, pids[i],
							0);
					pface = pname + ": " + AppUtils.LINE_BREAK;
					if (targetScreenId == -1) {
						unset = true;
					} else {
						String targetScreenName = db.getScreenTitle(targetScreenId);
						targetScreenName = truncateTitle(targetScreenName);
						pface = pface + targetScreenName;
					}
					break;
				case 13:
				case 34:
					setFace = true;
					String code = db.getPropertyText(groupId, type, pids[i], 0);
					ModuleRecord actionCode = ModuleRecord.parse(code);
					pface = pname + ": " + AppUtils.LINE_BREAK;
					if (actionCode == null) {
						unset = true;
					} else {
						long oid = actionCode.getModuleId();
						int otype = db.getModuleType(oid);
						String oname;
						if (actionCode.isGroup()) {
							oname = getResources().getStringArray
									(R.array.mab_property_captions_fluid)
									[actionCode.getGroupIndex()];
						} else {
							oname = db.getPropertyText(oid, otype, 4, 0);
						}
						oname = oname.equals("") ?
								getString(R.string.mab_general_unset_title) :
								truncateTitle(oname);
						pface = pface + oname;
					}
					break;
			}
			// An unset link still gets a cell: its caption is followed by the "not set" string.
			if (setFace) {
				if (unset) {
					pface = pface + getString(R.string.general_not_set);
				}
			}
			if (setFace) {
				int h = Math.round(tvp.getLineHeight());
				arrowDrawable.setBounds(0, 0, h, h);
				tvp.setCompoundDrawables(arrowDrawable, null, null, null);

				setTextSizeForZoom(tvp, false);
				tvp.setText(pface);
				// Type 6 carries the module id, module type and property id. "O1" adds the screen
				// id, so openModuleEditor can target this exact link.
				Bundle b2 = buildTagBundle(6, groupId, 0, type, "", propertyId);
				b2.putInt("O1", spos);
				llp.setTag(b2);
				llp.setOnClickListener(MabActivityHiLevel.this);
				mrowScreen.addView(llp);
			}
		}

	}

    @Override
    protected void onResume() {
		// A dirty session ends this activity instead of refreshing: it flags loading and finishes.
		// Otherwise the table is rebuilt on every resume, which shows changes made on other
		// screens.
		if (ListSession.getInstance().isDirty()) {
			AppPrefs.getInstance().setLoading(true);
			finish();
		} else {
			refreshTable();
		}
		super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.mab_hilevel_menu, menu);
		return true;
    }

	/**
	 * The dialog is stored in primaryDialog, a field inherited from the base activity.
	 */
	private void showTermsDialog() {
		primaryDialog = DialogUtils.showHelpDialog(5, 65, this,
				null, null, null, getString(R.string.mab_general_terms_heading),
				true, null, null, false, false);
	}

	private void showEulaDialog() {
		primaryDialog = DialogUtils.showHelpDialog(5, 68, this,
				null, null, null, getString(R.string.help_item_eula_title),
				false, null, null, false, false);
	}

    /**
     * Opens its own database connection and closes it after showing the dialog. The message lists
     * the mini app uuid, an optional resId line depending on AppUtils.isEmpty, the template from
     * property 198, the last sync version and, when it can be read, the running app's version
     * name.
     */
    static void showAppInfo(FragmentActivity ac, long maid) {
        ListDatabase db = new ListDatabase(ac);
        AppUtils.openDatabase(db, null, null);

        ConfirmDialogBase mdf = new ConfirmDialogBase();
        mdf.setTitle(ac.getString(R.string.menu_display_app_info));

        String ver = getAppVersion(ac);

        StringBuilder sb = new StringBuilder();
        sb.append("uuid=").append(db.getMiniAppUuid(maid));
        sb.append(AppUtils.isEmpty((String) null) ? AppUtils.LINE_BREAK + "resId=" : "");
        sb.append(AppUtils.isEmpty((String) null) ? db.getSharedDbResId(maid) : "");
        sb.append(AppUtils.LINE_BREAK).append("template=")
                .append(db.getPropertyText(maid, null, 198, 1));
        sb.append(AppUtils.LINE_BREAK).append("App version=")
                .append(db.getSharedDbLastSyncVersion(maid));

        if (ver != null) {
            sb.append(AppUtils.LINE_BREAK).append("Running on ")
                    .append(ac.getString(R.string.app_name))
                    .append(" v").append(ver);
        }

        mdf.setMessage(sb.toString());

        mdf.show(ac.getSupportFragmentManager(), "UUID");
        db.closeDatabase();
    }

    /**
     * Returns the versionName from PackageManager, or null when the package lookup throws
     * NameNotFoundException.
     */
    static String getAppVersion(FragmentActivity ac) {
        String ver = null;
        try {
            PackageInfo pi = ac.getPackageManager().getPackageInfo(ac.getPackageName(), 0);
            ver = pi.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return ver;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Running tasks are cancelled before navigating up, so none finishes against an activity
		// that is leaving.
		if (id == android.R.id.home) {
			cancelAllTasks();
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		if (id == R.id.menu_settings) {
			Intent intent = new Intent(this, MabActivityDriveSettings.class);
			intent.putExtra("EX_FROM_MAIN", false);
			startActivity(intent);
		} else if (id == R.id.menu_display_app_info) {
            showAppInfo(this, miniAppId);
		} else if (id == R.id.menu_yt_vids) {
			AppUtils.openVideoTutorials(this);
		} else if (id == R.id.menu_tut_slide_intro) {
			AppUtils.launchAppIntro(this, isLightTheme());
		} else if (id == R.id.menu_tut_slide_content) {
			AppUtils.launchContentIntro(this, isLightTheme());
		} else if (id == R.id.menu_tut_mode_on) {
            setFirstRunDone(true);
		} else if (id == R.id.menu_tut_mode_off) {
            setFirstRunDone(false);
		} else if (id == R.id.menu_tut_mode_restart) {
			resetDismissedState();
		} else if (id == R.id.menu_terms_and_privacy) {
			showTermsDialog();
		} else if (id == R.id.menu_eula) {
			showEulaDialog();
		} else if (id == R.id.menu_licenses) {
			primaryDialog = DialogUtils.showHelpDialog(5, 13, this, null, null, null, null, false,
					null, null, false, false);
		} else if (id == R.id.menu_done) {
			DialogUtils.showShortToast(this, getResources().getString(R.string.mab_general_please_wait));
			cancelAllTasks();
			finish();
            return true;
		} else if (id == R.id.menu_manage_screens) {
			openScreenManager();
		} else if (id == R.id.menu_manage_subscreens) {
		} else if (id == R.id.menu_user_management) {
			openUserManagement();
		} else if (id == R.id.menu_miniapp_properties) {
			openMiniAppProperties();
		} else if (id == R.id.menu_new_screen) {
			showNewScreenDialog(false, -1);
			return true;
		}
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Each item is added with the run type as group, the screen id as item id and an action code
	 * as order; onContextItemSelected switches on that order. Screens and subscreens get delete
	 * (order 4) only when they are not the "EX_SSID" screen. Mapping cells (type 3) get one clear
	 * item (order 7) per module position stored in "C". Any failure, such as an untagged view, is
	 * printed, and the superclass is still called.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			Bundle b = (Bundle) v.getTag();
			int screenId = b.getInt("I");
			String screenName = b.getString("S");
			int runType = b.getInt("T");
			switch (runType) {
				case 1: {
					menu.setHeaderTitle(screenName);
					menu.add(runType, screenId, 0,
							getString(R.string.mab_hl_ctx_run));
					menu.add(runType, screenId, 1,
							getString(R.string.mab_hl_ctx_des));
					menu.add(runType, screenId, 2,
							getString(R.string.menu_screen_properties));
					menu.add(runType, screenId, 3,
							getString(R.string.menu_rename_screen));
					menu.add(runType, screenId, 5,
							getString(R.string.menu_manage_subscreens));
					menu.add(runType, screenId, 6,
							getString(R.string.menu_new_subscreen));
					Intent intent = getIntent();
					int ssid = intent.getIntExtra("EX_SSID", -1);
					if (screenId != ssid) {
						menu.add(runType, screenId, 4,
								getString(R.string.mab_general_delete_screen));
					}
					break;
				}
				case 2: {
					menu.setHeaderTitle(screenName);
					menu.add(runType, screenId, 0,
							getString(R.string.mab_hl_ctx_run));
					menu.add(runType, screenId, 1,
							getString(R.string.mab_hl_ctx_des));
					menu.add(runType, screenId, 2,
							getString(R.string.menu_screen_properties));
					menu.add(runType, screenId, 3,
							getString(R.string.menu_rename_screen));
					Intent intent = getIntent();
					int ssid = intent.getIntExtra("EX_SSID", -1);
					if (screenId != ssid) {
						menu.add(runType, screenId, 4,
								getString(R.string.mab_general_delete_screen));
					}
					break;
				}
				case 3: {
					menu.setHeaderTitle(screenName);
					menu.add(runType, screenId, 0,
							getString(R.string.mab_hl_ctx_run));
					menu.add(runType, screenId, 1,
							getString(R.string.mab_hl_ctx_des));
					menu.add(runType, screenId, 2,
							getString(R.string.menu_screen_properties));

                    ArrayList<Integer> csp = b.getIntegerArrayList("C");
                    if (csp != null) {
                        for (Integer cPos : csp) {
                            MenuItem mi = menu.add(runType, screenId, 7, positionLabel(cPos));
                            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        }
                    }
					break;
				}
				case 5: {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCreateContextMenu(menu, v, menuInfo);

	}
	
	/**
	 * The position number is placed last, after a space, because parsePositionFromTitle reads it
	 * back from the item title. Example: "<clear> <position> 3".
	 */
	private String positionLabel(int pos) {
		return getString(R.string.mab_general_clear) + " " +
				getString(R.string.mab_general_position)
				+ " " + pos;
	}

	/**
	 * Collects the characters after the last space. "<clear> <position> 12" gives "12" and returns
	 * 12. A title with no space is read whole, and a non-integer tail returns 0, which
	 * onContextItemSelected treats as nothing to clear.
	 */
	private int parsePositionFromTitle(MenuItem item) {
		String title = item.getTitle().toString();
		String posStr = "";
		List<Character> chars = new ArrayList<Character>();

		for (int i = title.length() -1; i >= 0; i--) {
			char c = title.charAt(i);
			if (c == ' ') {
				break;
			} else {
				chars.add(0, c);
			}
		}
		for (char c : chars) {
			posStr = posStr + c;
		}

		if (DialogUtils.isInteger(posStr)) {
			return Integer.parseInt(posStr);
		} else {
			return 0;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		item.getGroupId();
		// The screen id travels as the item id and the action code as the order, as set up in
		// onCreateContextMenu.
		int screenId = item.getItemId();
		int choice = item.getOrder();
    	ListDatabase db = new ListDatabase(this);
    	AppUtils.openDatabase(db, null, null);

    	// Layout name and title are read once for the choices that need them: launch, property
    	// editor and subscreen manager.
    	String layoutResName = db.getScreenLayout(screenId);
		String screenName = db.getScreenTitle(screenId);
    	
    	switch (choice) {
			case 0: // -- run
			case 1: { // - run in des mode
				boolean runInDesignMode = choice == 1;
				// Launches with the "EX_SSID" screen as the start screen and clear-top flags.
				// Choice 1 sets the design-mode flag, and choice 0 runs normally.
				AppUtils.launchScreen(MabActivityHiLevel.this, iconResPath, maName,
						miniAppId,
						getIntent().getIntExtra("EX_SSID", -1),
						screenId, layoutResName,
						Intent.FLAG_ACTIVITY_CLEAR_TOP,
						-1, false, R.anim.fade_in,
						R.anim.fade_out, 0,
						-1, -1, null, false,
						getIntent().getStringExtra("EX_ICSTR"),
						false, runInDesignMode,
						false, false, -1,
						false, false, false, false);
			}
			break;
		case 2:
			openPropertyEditor(screenId, DialogUtils.getResourceId(this, layoutResName, "layout"));
			break;
		case 3:
			showRenameDialog(screenId);
			break;
		// Deletion is deferred: the confirm dialog carries action 6 and the screen id, and
		// onPositive performs the delete and refresh.
		case 4:
			// -- verify and delete
			ConfirmDialogBase f = new ConfirmDialogBase(getResources().getString(R.string.mab_general_delete_screen),
					db.getScreenTitle(screenId) + " - " + getResources().
							getString(R.string.mab_delete_screen_warning_dialog_message), this, 6, screenId, false);
			f.show(getSupportFragmentManager(), "");
			break;
		case 5: // -- manage menu items
			openSubscreenManager(screenName, screenId);
			break;
		case 6: // -- new subscreen from parent
			showNewScreenDialog(true, screenId);
			break;
        // Only clears when a module is mapped at that position. The toast appears only if rows
        // were removed, but the table is rebuilt whenever a module id was found.
        case 7: {
            // -- clear the module at this position
            int pinch = parsePositionFromTitle(item);
            if (pinch > 0) {
                try {
                    long modId = db.getModuleIdAt(screenId, pinch);
                    if (modId > 0) {
                        // -- there was something here before..
                        int removed = db.deleteModScreenAt(modId, screenId, pinch);
                        if (removed > 0) {
                            DialogUtils.showShortToast(this, getString(R.string.mab_general_position)
                                    + " " + pinch + " - " + getString(R.string.mab_general_clear));
                        }
                        refreshTable();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            break;
        }
    }
        // The connection opened at the top is closed for every choice. true is returned
        // regardless, so no other handler sees the item.
        db.closeDatabase();
        return true;
	}

	/**
	 * Keys are "T" run type, "I" id, "L" layout resource id, "M" module or module type, "S" name,
	 * "P" property id and "C" positions. Each bundle gets its own empty "C" list, so
	 * addChildPosition can append without a null check.
	 */
	Bundle buildTagBundle(int runType, int screenId, int layoutResId,
			int module, String name, int propertyId) {
		Bundle b = new Bundle();
		b.putInt("T", runType);
		b.putInt("I", screenId);
		b.putInt("L", layoutResId);
		b.putInt("M", module);
		b.putString("S", name);
		b.putInt("P", propertyId);
        b.putIntegerArrayList("C", new ArrayList<Integer>());
		return b;
	}

    /**
     * Expects a bundle from buildTagBundle. Any other bundle has no "C" list to append to.
     */
    private void addChildPosition(Bundle b, int mpos) {
        ArrayList<Integer> childrenPositions = b.getIntegerArrayList("C");
        childrenPositions.add(mpos);
    }
	
	private void showRenameDialog(int screenId) {
    	// Uses the same tag that onCreate searches after recreation, so the listener can be
    	// re-attached.
    	RenameScreenDialog rsd = new RenameScreenDialog(miniAppId, screenId);
    	rsd.setCancelable(true);
    	FragmentManager manager = getSupportFragmentManager();
		rsd.setListener(callback);
		rsd.show(manager, AppUtils.getRenameDialogTag());
	}

	@Override
	public void onPositive(final String hashKey, final int action, final long refId) {
		// Only action 6 (screen deletion from context choice 4) changes data, but the table is
		// rebuilt for any positive answer.
		switch (action) {
			case 6: {
				ListDatabase db = new ListDatabase(this);
				AppUtils.openDatabase(db, null, null);
				db.deleteScreen(refId);
				db.closeDatabase();
			}
				break;
		}
		refreshTable();
	}

	@Override
	public void onNegative(String hashKey, int action, long refId) {
	}

	/**
	 * The OK listener is attached after show() rather than through the builder. The dialog
	 * therefore stays open when a name is rejected, and it is dismissed by hand after a successful
	 * insert. A name already used in this mini app is rejected first, then an empty name. On a
	 * failed insert (-1) the link and property steps are skipped, but the table still refreshes
	 * and the dialog closes.
	 */
	void showNewScreenDialog(final boolean subScreen, final int parentScreenId) {
		LayoutInflater inflater =
				(LayoutInflater) LayoutInflater.from(this);
		final View dialogView =
				inflater.inflate(
						R.layout.mab_new_screen_title_dialog,
						(LinearLayout) findViewById(R.id.ll_ma_dialog_container));

		// -- hide the clone option
		TextView cloneTv = (TextView) dialogView.findViewById(R.id.tv_clone_screen);
		cloneTv.setVisibility(View.GONE);

		final AlertDialog.Builder dialog =
				new AlertDialog.
						Builder(this);
		dialog.setView(dialogView);
		String title = getResources().
				getString(subScreen ? R.string.mab_new_subscreen_name_dialog_title
						: R.string.mab_new_screen_name_dialog_title);
		dialog.setTitle(title);

		dialog.setPositiveButton
				(getResources().
						getString(R.string.general_ok), null);
		dialog.setNegativeButton
				(getResources().getString
						(R.string.general_cancel), null);

		newScreenDialog = dialog.show();

		newScreenDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.
						OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText et = (EditText) dialogView.
								findViewById(R.id.et_ma_new_screen_title);
						String dname = et.getText().toString();
						ListDatabase db = new ListDatabase(MabActivityHiLevel.this);
						AppUtils.openDatabase(db, null, null);
						if (db.screenTitleExists(dname, miniAppId)) {
							nameErrorDialog = DialogUtils.showConfirmDialog(
									getResources().
											getString(R.string.mab_new_screen_name_dialog_nameinuse_errmsg),
									MabActivityHiLevel.this, true, null, false);
							db.closeDatabase();
						} else {
							if (dname.equals("")) {
								nameErrorDialog = DialogUtils.showConfirmDialog
										(getResources().
												getString(R.string.mab_new_name_noname_errmsg),
												MabActivityHiLevel.this, true, null,
												false);
								db.closeDatabase();
							} else {

								InputMethodManager imm =
										(InputMethodManager) getSystemService
												(Context.INPUT_METHOD_SERVICE);
								// The keyboard is hidden before the dialog is dismissed, so it
								// does not stay up over the table.
								imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

								int screenId = (int) db.insertScreen(miniAppId, ListEngineConfig.DEFAULT_ACTIVITY_LAYOUT_NAME,
										dname, false);
								if (screenId != -1) {
									// -- make a new subscreen entry
									if (subScreen) {
										// Links the new screen as a child of parentScreenId, so
										// refreshTable lists it under that parent instead of as a
										// top-level screen.
										db.linkMenuScreen(Long.valueOf(screenId), parentScreenId, true);
									}
									// -- property 51 is on for top level screens only
									db.saveProperty(screenId, 51, !subScreen, 2);

								}
								db.closeDatabase();
								refreshTable();
								try {
									newScreenDialog.dismiss();
								} catch (Exception ex) {
								}
							}
						}
					}
				});
	}

    /**
     * Rename and screen-list dialogs report through this inner class. Both events simply rebuild
     * the table.
     */
    class ScreenDialogCallback implements RenameScreenDialog.RenameListener {

        public ScreenDialogCallback() {
        }

        @Override
        public void onRenamed() {
            refreshTable();
        }

        public void onScreensDialogClosed() {
            refreshTable();
        }

    }
	
	private void openScreenManager() {
		// Tagged with the screen list tag, so onCreate can re-attach callback after recreation.
		ScreenListFragment slf = new ScreenListFragment(miniAppId, maName);
		slf.setCancelable(true);
		slf.setListener(callback);
		FragmentManager manager = getSupportFragmentManager();
		slf.show(manager, AppUtils.getScreenListTag());
	}

	/**
	 * Unlike the screen manager, this fragment is shown without a listener.
	 */
	private void openSubscreenManager(String parentScreenName, int parentScreenId) {
		MenuItemListFragment mlf = new MenuItemListFragment(miniAppId, maName, 
				parentScreenName, parentScreenId, true);
		mlf.setCancelable(true);
		mlf.show(getSupportFragmentManager(), AppUtils.getMenuItemListTag());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismiss failures are ignored, for example when a dialog's window is already gone.
		if (newScreenDialog != null) {
			try {
				newScreenDialog.dismiss();
			} catch (Exception e) {
			}
		}
		if (nameErrorDialog != null) {
			try {
				nameErrorDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

    @Override
    void updateActionBarBackground() {
        super.updateActionBarBackground();
        if (backgroundColor != 0) {
            // -- set the drawerlist background colour
            if (drawerList != null) {
                AppUtils.setBackground(drawerList, new ColorDrawable(backgroundColor));
            }
        } else {
            // -- set drawerlist background to standard bg
            if (drawerList != null) {
                AppUtils.setBackground(drawerList, themeBackgroundDrawable(isLightTheme()));
            }
        }
    }

    /**
     * Rows whose menu-screen id is 0 are skipped. A value of 1 in the visibility column marks the
     * item as not visible here. DrawerLoadTask matches children to top-level screens through the
     * timestamp.
     */
    private List<MabScreen> loadMenuScreens(ListDatabase db) {
		List<MabScreen> result = new ArrayList<MabScreen>();
		Cursor c = db.queryMenuScreenJoins(Integer.valueOf((int) miniAppId));
		c.moveToFirst();
		while (!c.isAfterLast()) {
			long id = c.getLong(c.getColumnIndex("mapp_menuscreen_id"));
			if (id != 0) {
				MabScreen ms = new MabScreen();
				// As in MabActivity's menu screen list, the parent id holds the mini app and the
				// timestamp the parent screen.
				ms.setParentId(miniAppId);
				ms.setSubtitle(c.getString(c.getColumnIndex("mapp_screen_layout_screen")));
				ms.setScreenId((long) c.getInt(c.getColumnIndex("_id")));
				ms.setOrder(c.getInt(c.getColumnIndex("mapp_screen_seqnum")));
				ms.setTitle(c.getString(c.getColumnIndex("mapp_screen_title")));
				ms.setMenuItem(true);
				ms.setTimestamp(c.getLong(c.getColumnIndex("mapp_menuscreen_parent_screen_id")));
				int visibility = c.getInt(c.getColumnIndex("mapp_screen_property_boolean"));
				boolean hidden = visibility == 1;
				ms.setVisible(!hidden);
				result.add(ms);
			}
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Reuses convertView when the list supplies one. Rows are made non-clickable and
	 * non-focusable, so the expandable list keeps the touch. The icon comes from item.extra when
	 * it loads to a live bitmap; otherwise item.count is used as a drawable resource id, and 0
	 * leaves no icon.
	 */
	private View bindDrawerItem(int layoutResId, LayoutInflater inflater, DrawerItem item, int groupPos, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, null);
		}

		convertView.setClickable(false);
		convertView.setFocusable(false);
		convertView.setFocusableInTouchMode(false);

		TextView mabExUuid = (TextView)
				convertView.findViewById(R.id.tv_ma_drawer_item_mabex_uuid);
		if (item.key != null) {
			mabExUuid.setText(item.key);
			item.key.equals("MABEXS");
		} else {
			mabExUuid.setText("");
		}

		TextView txtListChild = (TextView)
				convertView.findViewById(R.id.tv_ma_drawer_item_display_text);
		txtListChild.setText(item.title);
		txtListChild.setFocusable(false);

		TextView screenId = (TextView)
				convertView.findViewById(R.id.tv_ma_drawer_item_screen_id);
		screenId.setText(Integer.toString(item.id));

		TextView layoutNameTv = (TextView)
				convertView.findViewById(R.id.tv_ma_drawer_item_layout_name);
		layoutNameTv.setText(item.subtitle);

		ImageView screenIcon = (ImageView)
				convertView.findViewById(R.id.iv_ma_drawer_item_icon);
		BitmapDrawable bmd = null;
		if (item.extra != null) {
			bmd = AppUtils.loadIconDrawable(MabActivityHiLevel.this, item.extra);
		}
		if (bmd == null || bmd.getBitmap() == null
				|| bmd.getBitmap().isRecycled()) {
			if (item.count != 0) {
				screenIcon.setImageDrawable(getResources().
						getDrawable(item.count));
			} else {
				screenIcon.setImageDrawable(null);
			}
		} else {
			screenIcon.setImageDrawable(bmd);
		}

		return convertView;
	}

	/**
	 * Offline gives no hint and "EX_UMAO" false. Online, a mini app with a shared database
	 * resource id shows the post-publish hint and passes true; one without shows the pre-publish
	 * hint and passes false.
	 */
	void openUserManagement() {
		ListDatabase db = new ListDatabase(this);
		AppUtils.openDatabase(db, null, null);
		String mess = "";
		boolean offl = !AppUtils.isOnline();
		boolean viaCache = false;
		if (!offl) {
			String uuid = db.getSharedDbResId(miniAppId);
			if (uuid != null) {
				mess = getString(R.string.mab_user_mgmnt_hint_post_publish);
				viaCache = true;
			} else {
				mess = getString(R.string.mab_user_mgmnt_hint_pre_publish);
			}
		}
		db.closeDatabase();

		if (!mess.equals("")) {
			DialogUtils.showLongToast(this, mess);
		}

		Intent intent = new Intent(this, MabActivityUserManagement.class);
		intent.putExtra("EX_MAID", miniAppId);
		intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
		intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
		intent.putExtra("EX_UMAO", viaCache);
		startActivity(intent);
	}

    /**
     * Group i in groupItems has its children at childItems index i. DrawerLoadTask adds both lists
     * in step to keep this pairing.
     */
    public class DrawerAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;

        private ArrayList<DrawerItem> groupItems;
        private ArrayList<DrawerItem> expandedItems;
        private ArrayList<ArrayList<DrawerItem>> childItems;

        public DrawerAdapter(
                ArrayList<DrawerItem> groupItems,
                ArrayList<ArrayList<DrawerItem>> childItems)
        {
            this.groupItems = groupItems;
            this.childItems = childItems;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
            expandedItems = (ArrayList<DrawerItem>) childItems.get(groupPos);
            final DrawerItem child = (DrawerItem) expandedItems.get(childPos);
            return bindDrawerItem(R.layout.mab_drawer_list_item, inflater, child, groupPos, convertView, parent);
        }

        @Override
        public View getGroupView(final int groupPos, final boolean isExpanded, View convertView, final ViewGroup parent) {

            final DrawerItem group = (DrawerItem) getGroup(groupPos);
            View result = bindDrawerItem
                    (R.layout.mab_drawer_expandable_list_item, inflater, group, groupPos, convertView, parent);

            ImageView indicator = (ImageView) result.findViewById(R.id.left_menu_list_header_arrow);
            indicator.setFocusable(false);

            // Only groups with children show the indicator. Its icon comes from the theme
            // attribute for the current expanded state, and tapping it toggles the group. This is
            // needed because the group click listener set in DrawerLoadTask swallows normal group
            // taps.
            if (getChildrenCount(groupPos) > 0) {
                indicator.setVisibility(View.VISIBLE);
                TypedArray indicators;
                if (isExpanded) {
                    indicators = getTheme().obtainStyledAttributes
                            (new int[] { R.attr.Clst_list_collapse_icon });
                } else {
                    indicators = getTheme().obtainStyledAttributes
                            (new int[] { R.attr.Clst_list_expand_icon });
                }
                int indicatorResId = indicators.getResourceId(0, 0);

                // The TypedArray is recycled as soon as the resource id has been read.
                indicators.recycle();
                indicator.setImageResource(indicatorResId);

                indicator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isExpanded) {
                            ((ExpandableListView) parent).collapseGroup(groupPos);
                        } else {
                            ((ExpandableListView) parent).expandGroup(groupPos, true);
                        }
                    }
                });
            } else {
                indicator.setVisibility(View.GONE);
            }

            return result;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childItems.get(groupPosition).get(childPosition);
        }
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childItems.get(groupPosition).get(childPosition).id;
        }
        @Override
        public int getChildrenCount(int groupPosition) {
            // A group index past the end of childItems reports no children instead of throwing.
            return groupPosition < childItems.size() ? childItems.get(groupPosition).size()
                    : 0;
        }
        @Override
        public Object getGroup(int groupPosition) {
            return groupItems.get(groupPosition);
        }
        @Override
        public int getGroupCount() {
            return groupItems.size();
        }
        @Override
        public long getGroupId(int groupPosition) {
            return groupItems.get(groupPosition).id;
        }
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }
        @Override
        public boolean hasStableIds() {
            // Ids are screen ids, which stay the same for a given screen across reloads.
            return true;
        }
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Builds the drawer groups and children off the main thread, then installs a new adapter.
     * showHidden decides whether hidden screens and menu items are included.
     */
    private class DrawerLoadTask extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<DrawerItem> drawerItems;
        private ArrayList<ArrayList<DrawerItem>> drawerChildren;
        private boolean showHidden;
        private String navTitle;

        public DrawerLoadTask(boolean showHidden) {
            drawerItems = new ArrayList<DrawerItem>();
            drawerChildren = new ArrayList<ArrayList<DrawerItem>>();
            this.showHidden = showHidden;
            navTitle = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = true;
            if (!isCancelled()) {

                ListDatabase db = new ListDatabase(MabActivityHiLevel.this);
                AppUtils.openDatabase(db, null, null);

                Cursor c = db.queryScreensWithProperties(Integer.valueOf((int) miniAppId), false);

                List<MabScreen> allMenuScreens = loadMenuScreens(db);

                // An app with no screens returns false, and onPostExecute then leaves the current
                // drawer as it is.
                if (c.moveToFirst()) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {

                        // visibility of the top level screen
                        Integer mvs = c.getInt(c.
                                getColumnIndex("mapp_screen_property_boolean"));

                        boolean webAction = db.getPropertyBoolean(c.getInt(c.
                                getColumnIndex("_id")), null, 168, 2);

                        // -- get nav title/description here so we can update the drawerlist
                        navTitle = db.getPropertyText(miniAppId, null, 266, 1);

                        // -- add drawer item if we're showing hidden or it's visible
                        boolean addToNav = (showHidden || (!webAction && (mvs.equals(null) || mvs.equals(1))));
                        if (addToNav) {
                            // -- get screen icon
                            String screenIconName = db.getScreenTextProperty(c.getInt(c.
                                    getColumnIndex("_id")));
                            int iconRes = getResources().
                                    getIdentifier(screenIconName, "drawable", getPackageName());

                            ArrayList<DrawerItem> childList = new ArrayList<>();
                            // Children are matched to this screen by comparing the timestamp field
                            // with the screen id. They are filtered by visibility unless hidden
                            // items are shown.
                            for (MabScreen screen : allMenuScreens) {
                                if (showHidden || screen.isVisible()) {
                                    if (screen.getTimestamp() == (c.
                                            getInt(c.getColumnIndex("_id")))) {
                                        // get icon for this menu item
                                        String itemIconName = db.getScreenTextProperty((int) screen.getScreenId());
                                        int itemIcon = getResources().
                                                getIdentifier(itemIconName, "drawable", getPackageName());
                                        DrawerItem di = new DrawerItem((int) screen.getScreenId(),
                                                screen.getTitle(), screen.getSubtitle(), itemIcon, true, true,
                                                null, null, (int) screen.getTimestamp());
                                        childList.add(di);
                                    }
                                }
                            }
                            DrawerItem di = new DrawerItem(
                                    c.getInt(c.getColumnIndex("_id")),
                                    c.getString(c.getColumnIndex("mapp_screen_title")),
                                    c.getString(c.getColumnIndex("mapp_screen_layout_screen")),
                                    iconRes, false, false, null, null, -1);
                            drawerItems.add(di);
                            drawerChildren.add(childList);
                        }
                        c.moveToNext();
                    }
                } else {
                    result = false;
                }
                c.close();
                db.closeDatabase();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                if (result) {

                    // -- set the nav title if there is one
                    if (drawerList != null) {
                        // The nav title is drawn like a watermark behind the drawer list. A
                        // semi-transparent filter lightens it on the light theme and darkens it
                        // otherwise.
                        if (navTitle != null && !navTitle.equals("")) {
                            // -- load the title like an in-list watermark
                            AppUtils.loadImage(MabActivityHiLevel.this, drawerList,
                                    navTitle, -1, null, null,
                                    null, null, false, null,
                                    false, -1, true, new PorterDuffColorFilter(
                                                    getResources().getColor
                                                            (isLightTheme() ? R.color.mab_std_semi_trans_bg_light_theme
                                                                    : R.color.mab_std_semi_trans_bg),
                                            isLightTheme() ? PorterDuff.Mode.LIGHTEN : PorterDuff.Mode.DARKEN), true);
                        }
                    }

                    DrawerAdapter adapter = new DrawerAdapter(drawerItems, drawerChildren);
                    drawerList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // -- group and child clicks are consumed
                    drawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                        @Override
                        public boolean onGroupClick(ExpandableListView parent, View v,
                                                    int groupPosition, long id) {
                            // no op
                            return true;
                        }
                    });
                    drawerList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            // no op
                            return true;
                        }
                    });

                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
		// Zoom is saved on every stop, so the next onCreate restores it through loadZoom.
		saveZoom();
		cancelAllTasks();
        // The broadcast is sent only when the activity is actually finishing, not when it is
        // merely stopped.
        if (isFinishing()) {
            // -- broadcast termination
            Intent in = new Intent();
            in.setAction(MabBaseActivity.actionHiLevel);
            sendBroadcast(in);
        }
    }

	private void saveZoom() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editPrefs = sharedPreferences.edit();
		// commit() writes synchronously, so the value is stored before onStop returns.
		editPrefs.putInt("hilevel_zoom", zoomLevel).commit();
	}

	private int loadZoom() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to the current zoomLevel, which is 3 on a first run with no stored value.
		int result = sharedPreferences.getInt("hilevel_zoom", zoomLevel);
		return result;
	}

	@Override
	int resolveDialogAction(boolean positive) {
		// Returns the constant 71 for both positive and negative answers.
		return 71;
	}
}
