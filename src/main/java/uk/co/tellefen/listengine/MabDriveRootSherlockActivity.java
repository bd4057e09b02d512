/*
 * Serves as the base activity for the app's screens. On creation it installs a crash reporter and
 * picks a light or dark theme from an intent override or a preference, then sets up the action bar
 * icon and may start a contacts permission check and a Drive sync. On resume it connects a Google
 * Drive API client, resumes the banner ad and registers a purchase broadcast receiver, and onPause
 * undoes these steps. Help dialogs are shown per action code unless a "PUH_" preference marks that
 * action as dismissed, with subclasses supplying the codes and options through overridable hooks.
 * A purchase broadcast opens a confirmation dialog whose choice reaches onPidSelected, which
 * writes the purchase to the database and refreshes the ad banner for ad-removal products.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract because each subclass must supply resolveDialogAction. The other hooks default to empty
 * values or base behaviour, such as no subtitle, no banner and billing checks on.
 */
public abstract class MabDriveRootSherlockActivity extends AppCompatActivity
 	implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, DriveHelper.DriveCallback,
		PidConfirmDialog.PidSelectListener {
	
	/**
	 * Read from the EX_MANAME intent extra in onCreate and passed to ProductCatalog.buildMessage
	 * for the purchase toast.
	 */
	public String maName;
	protected GoogleApiClient driveClient;
	protected ActionBar actionBar;
	public AlertDialog primaryDialog;
	public AlertDialog secondaryDialog;
	LinearLayout bannerAdContainer;
	String adUnitId;
	AdView adView;
	AlertDialog alertDialog;
	AlertDialog infoDialog;
	private boolean lightTheme;
	/**
	 * Tasks are added by trackAsyncTask and removed by untrackAsyncTask, and cancelAllTasks
	 * cancels and clears them together.
	 */
	volatile List<AsyncTask<?, ?, ?>> asyncTaskList = new ArrayList<AsyncTask<?, ?, ?>>();
	/**
	 * Set true in onStop and false in onStart.
	 */
	boolean stopped = false;
	/**
	 * Set when the contacts permission is not yet held at creation, saved across recreation, and
	 * cleared in onRequestPermissionsResult once a permission is granted.
	 */
	boolean waitingForFilePermission = false;
	/**
	 * Passed as the orientation value by launchRequestIntent; it stays -1 unless it is assigned
	 * elsewhere.
	 */
	public int requestCode = -1;
	private boolean driveEnabled = true;
	/**
	 * Written by the DriveHelper callbacks onError2 and onConnected, and set to OK by
	 * shouldRequestContacts when Drive is disabled.
	 */
	public int permissionStatus = DriveHelper.STATUS_INITIAL;
	protected DriveHelper permissionRequester = new DriveHelper(false);
	/**
	 * Zero means no icon resource was resolved from the intent, and the action bar then falls back
	 * to app_logo.
	 */
	int iconResId = 0;
	String iconResPath;
	boolean adsHidden = false;
	int pageIndicatorUnselectedColor;
	int pageIndicatorSelectedColor;
	boolean themeChanged = false;
	String iconText;
	/**
	 * Row id passed to saveProperty when the account-wide no-ads product is recorded in
	 * onPidSelected.
	 */
	public long lastPurchaseId;
	int pendingTaskId = -1;
	/**
	 * Next id handed out by assignViewId, kept in the range 1 to 1048575.
	 */
	protected int nextViewId = 1;
	/**
	 * Registered in onResume and unregistered in onPause, so purchase broadcasts only reach a
	 * screen in the foreground.
	 */
	private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			// Purchase broadcasts are handled only while an app runs, and a confirmation is shown
			// only when the product's owner id is non-empty and equals the current user id.
			if (AppContextProvider.getInstance().isRunningAnyApp()) {
				// Any other action is ignored, even though the receiver only registers for this
				// one.
				if (pIntent.getAction().equals(MabBaseActivity.actionMabPurchase)) {
					String prod = pIntent.getStringExtra("PROD");
					PurchaseProduct product = AppContextProvider.getInstance().getProductFlag(prod, false);
					if (product.ownerId != null
							&& !product.ownerId.equals("")
							&& product.ownerId.equals(AppContextProvider.getInstance().getCurrentUserId())) { 
						PidConfirmDialog dialog = new PidConfirmDialog();
						Bundle args = new Bundle();
						args.putBoolean("CNCL", false);
						args.putBoolean("FW", false);
						args.putString("PID", prod);
						// Only the two ad-removal products get the "remove ads" label in the PTX
						// argument; other products use the dialog's default text.
						if (prod.equals("mab_iab_prod_id_no_ads_user_mabex")
								|| prod.equals("mab_iab_prod_id_no_ads_mabex")) {
							args.putString("PTX", getString(R.string.mab_general_remove_ads));
						}
						dialog.setArguments(args);
						// The callback is chosen in priority order: first a "UPROF_CHG" fragment
						// that implements the listener, then the first BaseFragment that
						// implements it, and otherwise this activity.
						DialogFragment dialog2 = (DialogFragment) getSupportFragmentManager().findFragmentByTag("UPROF_CHG");
						PidConfirmDialog.PidSelectListener callback;
						if (dialog2 != null && dialog2 instanceof PidConfirmDialog.PidSelectListener) {
							callback = (PidConfirmDialog.PidSelectListener) dialog2;
							dialog.setCallback(callback);
						}
						else {
							callback = findPidSelectListener();
							if (callback != null) {
								dialog.setCallback(callback);
							}
							else {
								dialog.setCallback(MabDriveRootSherlockActivity.this);
							}
						}
						// The "USR_PCH" tag lets onResume find this dialog after recreation and
						// attach a callback to it again.
						dialog.show(getSupportFragmentManager(), "USR_PCH");
					}
				}
			}
		}
	};
	
	/**
	 * The theme is set before super.onCreate so that it applies when the window and views are
	 * created.
	 */
	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		
		// Installed first so that any exception thrown during the setup below is reported by
		// CrashReporter.
		installCrashHandler();
		
		try {
			
			// Only logs the launching intent's URI, and only in dev mode.
			onDetached(1);
			
			loadThemePreference();
			applyTheme();
			
			iconResPath = this.getIntent().getStringExtra("EX_ICRESPTH");
			iconText = this.getIntent().getStringExtra("EX_ICSTR");
			if (iconResPath != null) {
				// Resolves the drawable by its resource name, taken from the path in the extra. A
				// result of 0 means the name was not found.
				iconResId = DialogUtils.getResourceId(this,
						DialogUtils.resourceNameFromUri(iconResPath), "drawable");
			}
			// The base class returns false, so the action bar is configured unless a subclass
			// marks itself standalone.
			if (!isStandaloneMode()) {
				actionBar = getSupportActionBar();
				actionBar.setDisplayShowHomeEnabled(true);
				updateActionBarBackground();
				if (iconResId != 0) {
					actionBar.setIcon(iconResId);
					AppUtils.loadImage(this, null, iconText, 80,
							null, actionBar, null, null,
							false, null, false, -1, true, null, false);
				}
				else {
					actionBar.setIcon(R.drawable.app_logo);
				}
			}
			super.onCreate(pSavedInstanceState);
			
			if (AppUtils.isDriveDisabled(this)) {
				setDriveEnabled(false);
			}
			
			if (pSavedInstanceState != null) {
				waitingForFilePermission = pSavedInstanceState
						.getBoolean("mWaitingForFilePermission", false);
				boolean appDown = pSavedInstanceState.getBoolean("isRunningAnyApp", false);
				// The saved state says an app was running, but none is running now. In that case
				// every screen except the main screen marks the session dirty and closes.
				if (appDown && !AppContextProvider.getInstance().isRunningAnyApp()) {
					
					if (!(this instanceof MabActivityMainScreen)) {
						ListSession.getInstance().setDirty(true);
						this.finish();
					}
				}
			}
			
			maName = this.getIntent().getStringExtra("EX_MANAME");
			
			// Runs only on a first creation, not on a restore; the base implementation does
			// nothing.
			if (pSavedInstanceState == null) {
				onFreshStart();
			}
			
			DriveUtils.init();
			
			// When the EX_RE_NN extra is true, the contacts check and Drive sync below are
			// skipped.
			boolean skipPermissionCheck = getIntent().getBooleanExtra("EX_RE_NN", false);
			
			if (!skipPermissionCheck && shouldRequestContacts()) {
				
				PermissionHelper permHelper = new PermissionHelper();
				
				// When the permission is held, the Drive helper is set up with the stored account
				// name and synced. Otherwise the screen waits, and onRequestPermissionsResult
				// recreates it once the permission is granted.
				if (permHelper.checkPermission(this, "android.permission.READ_CONTACTS", 0)) {
					
					permissionRequester.initFromCallback(this,
							((DriveUtils.AccountStore) null).loadAccountName());
					
					permissionRequester.sync();
				}
				else {
					waitingForFilePermission = true;
				}
			}
			
			// The primary dialog is offered before the secondary; each call applies its own
			// dismissal and first-run checks.
			if (shouldShowStartupDialogs()) {
				
				maybeShowDialog(true, false);
				maybeShowDialog(true, true);
			}
			
		}
		catch (Exception e) {
			
			// Any failure during setup is shown as a toast with its message, and the screen closes
			// instead of crashing.
			e.printStackTrace();
			DialogUtils.showLongToast(
					AppContextProvider.getAppContext(),
					"Sorry, something went wrong - closing screen"
							+ AppUtils.MESSAGE_SEPARATOR + e.getMessage());
			this.finish();
		}
		
	}
	
	/**
	 * When the default handler is already a CrashReporter, it is reattached to this activity;
	 * otherwise a new one is installed. Calling this from both onCreate and onResume keeps the
	 * reporter pointed at the foreground screen.
	 */
	protected void installCrashHandler() {
		
		if (Thread.getDefaultUncaughtExceptionHandler() != null
				&& Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter) {
			CrashReporter reporter = (CrashReporter) Thread
					.getDefaultUncaughtExceptionHandler();
			reporter.attach(this, this.getLocalClassName());
		}
		else {
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,
					this.getLocalClassName()));
		}
		
	}
	
	/**
	 * Does nothing when the layout has no banner container. The ad is set up only when the layout
	 * also has an R.id.ad view and shouldHideAds is false.
	 */
	void refreshAdBanner() {
		
		findAdContainer();
		
		if (bannerAdContainer != null) {
			if (shouldHideAds()) {
				bannerAdContainer.setVisibility(View.GONE);
			}
			else {
				bannerAdContainer.setVisibility(View.VISIBLE);
				adView = (AdView) this.findViewById(R.id.ad);
				if (adView != null) {
					setupAds(adView, bannerAdContainer);
					
				}
				
			}
		}
	}
	
	void findAdContainer() {
		
		bannerAdContainer = (LinearLayout) this.findViewById(R.id.ll_banner_ad_container);
	}

	void hideAdContainer() {
		
		bannerAdContainer = (LinearLayout) this.findViewById(R.id.ll_banner_ad_container);
		if (bannerAdContainer != null) {
			bannerAdContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reads the EX_LT_THM_OVRIDE extra, which defaults to MODE_THIRD. MODE_THIRD defers to the
	 * "LightTheme" preference, which defaults to false (dark). MODE_FIRST forces light, and any
	 * other value forces dark.
	 */
	public void loadThemePreference() {
		
		int forcedOverride = this.getIntent().getIntExtra(
				"EX_LT_THM_OVRIDE", ListEngineConfig.MODE_THIRD);
		if (forcedOverride == ListEngineConfig.MODE_THIRD) {
			lightTheme = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean("LightTheme", false);
		}
		else {
			lightTheme = forcedOverride == ListEngineConfig.MODE_FIRST;
		}
	}
	
	void applyTheme() {
		
		if (lightTheme) {
			this.setTheme(R.style.clst_light_theme);
		}
		else {
			this.setTheme(R.style.clst_dark_theme);
		}
		
	}
	
	/**
	 * Returns white for a light theme and black for a dark one.
	 */
	ColorDrawable themeBackgroundDrawable(boolean pLight) {
		return pLight ? new ColorDrawable(this.getResources().getColor(R.color.white))
				: new ColorDrawable(this.getResources().getColor(R.color.black));
	}
	
	void updateActionBarBackground() {
		
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(themeBackgroundDrawable(this.isLightTheme()));
		}
	}
	
	/**
	 * The client is built once, with Drive file and app-folder scopes and this activity as both
	 * its connection and failure listener. It is then connected on every call, because onPause
	 * disconnects it.
	 */
	protected void connectDriveClient() {
		
		if (driveClient == null) {
			driveClient = new GoogleApiClient.Builder(this)
					.addApi(Drive.API)
					.addScope(Drive.SCOPE_FILE)
					.addScope(Drive.SCOPE_APPFOLDER)
					.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
					.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this).build();
		}
		driveClient.connect();
		
	}
	
	@Override
	protected void onResume() {
		
		installCrashHandler();
		
		super.onResume();
		// Both the global Drive setting and this screen's own flag must be on.
		if (DialogUtils.isDriveEnabled(this) && isDriveEnabled()) {
			connectDriveClient();
		}
		if (adView != null) {
			adView.resume();
		}
		// A confirmation dialog restored after recreation has lost its callback. It is rewired to
		// this activity, but only when no "UPROF_CHG" fragment exists to take it.
		Fragment f = getSupportFragmentManager().findFragmentByTag("USR_PCH");
		if (f != null && f instanceof PidConfirmDialog) {
			PidConfirmDialog dialog = (PidConfirmDialog) f;
			Fragment g = getSupportFragmentManager().findFragmentByTag("UPROF_CHG");
			if (g == null) {
				PidConfirmDialog.PidSelectListener listener = (PidConfirmDialog.PidSelectListener) this;
				dialog.setCallback(listener);
			}
		}
		registerPurchaseReceiver();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Code 3 is the request code passed to startResolutionForResult in onConnectionFailed.
			// A successful resolution triggers a fresh connect attempt.
			case 3:
				if (resultCode == RESULT_OK) {
					if (driveClient != null) {
						driveClient.connect();
					}
				}
				break;
		}
		
	}
	
	@Override
	protected void onPause() {
		
		// These steps mirror onResume: Drive disconnects, the ad pauses and the purchase receiver
		// is removed.
		if (driveClient != null) {
			driveClient.disconnect();
		}
		if (adView != null) {
			adView.pause();
		}
		unregisterPurchaseReceiver();
		super.onPause();
	}
	
	/**
	 * GoogleApiClient callback, separate from the no-argument DriveHelper onConnected below.
	 */
	@Override
	public void onConnected(Bundle pConnectionHint) {
		
		AppUtils.onDriveConnected();
	}
	
	@Override
	public void onConnectionSuspended(int pCause) {
		
		Log.i("BaseDriveActivity", "Drive connection suspended");
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult pResult) {
		
		// When the failure cannot be resolved, the Play services error dialog is shown if one
		// exists, and nothing else is done.
		if (!pResult.hasResolution()) {
			// show the localized error dialog.
			android.app.Dialog errorDialog = com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(pResult.getErrorCode(), this, 0);
			if (errorDialog != null) errorDialog.show();
			return;
		}
		try {
			// Starts the resolution screen; its result returns to onActivityResult with code 3.
			pResult.startResolutionForResult(this, 3);
		}
		catch (IntentSender.SendIntentException e) {
			Log.e("BaseDriveActivity",
					"Error starting Drive problem resolution activity", e);
		}
	}
	
	@Override
	public void onClick(View pView) {
		
	}
	
	public boolean isLightTheme() {
		
		return lightTheme;
	}
	
	public void setLightTheme(boolean pLightTheme) {
		
		this.lightTheme = pLightTheme;
	}
	
	/**
	 * Open dialogs are dismissed so that their windows do not stay attached to a destroyed
	 * activity. A RuntimeException from super.onDestroy is printed rather than thrown.
	 */
	@Override
	protected void onDestroy() {
		
		if (adView != null) {
			adView.destroy();
		}
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		if (infoDialog != null) {
			infoDialog.dismiss();
		}
		dismissDialogs();
		try {
			super.onDestroy();
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isDriveEnabled() {
		
		return driveEnabled;
	}
	
	public void setDriveEnabled(boolean pDriveEnabled) {
		
		this.driveEnabled = pDriveEnabled;
	}
	
	/**
	 * Any DriveHelper error sets the error status, whatever its arguments.
	 */
	@Override
	public void onError2(Intent intent, com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException pError,
			int permissionStatus,
			String task) {
		
		setPermissionStatus(DriveHelper.STATUS_ERROR.intValue());
	}
	
	/**
	 * DriveHelper success callback; it only records the OK status.
	 */
	@Override
	public void onConnected() {
		
		setPermissionStatus(DriveHelper.STATUS_OK.intValue());
	}
	
	public int getPermissionStatus() {
		
		return permissionStatus;
	}
	
	public void setPermissionStatus(int mPermissionStatus) {
		
		this.permissionStatus = mPermissionStatus;
	}
	
	protected void launchRequestIntent() {
		
		OrientationUtils
				.setOrientation(this, requestCode);
		
	}
	
	protected void launchDefaultIntent() {
		
		OrientationUtils.lockOrientationToRotation(this);
	}
	
	/**
	 * Gives the help action code for the primary or secondary dialog. In maybeShowDialog, -1 stops
	 * the first-run path from showing a dialog.
	 */
	abstract int resolveDialogAction(boolean secondary);
	
	String getPrimaryProductId() {
		
		return null;
	}
	
	/**
	 * A missing preference counts as not dismissed.
	 */
	boolean isDismissed(boolean secondary) {
		
		int action = resolveDialogAction(secondary);
		boolean isDismissed = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(
						dismissKeyFor(action), false);
		return isDismissed;
	}
	
	/**
	 * Several codes share a key: 44 and 58, 45 and 59, and 56 and 63. Every unmapped code uses
	 * "unknown", so all unmapped codes share one key. For example, 43 gives
	 * "PUH_mab_create_dismissed" plus a suffix, which is empty in the base class.
	 */
	String dismissKeyFor(int pAction) {
		
		String actionStr = "unknown";
		
		switch (pAction) {
		
			case 43:
				actionStr = "mab_create_dismissed";
				break;
			case 44:
			case 58:
				actionStr = "mab_screen_dismissed";
				break;
			case 45:
			case 59:
				actionStr = "mab_no_screen_dismissed";
				break;
			case 46:
				actionStr = "mab_screen_design_dismissed";
				break;
			case 47:
				actionStr = "mab_delete_dismissed";
				break;
			case 48:
				actionStr = "mab_layout_dismissed";
				break;
			case 49:
				actionStr = "mab_publish_dismissed";
				break;
			case 50:
				actionStr = "mab_install_dismissed";
				break;
			case 51:
				actionStr = "mab_dr_set_dismissed";
				break;
			case 52:
				actionStr = "mab_umgmt_dismissed";
				break;
			case 53:
				actionStr = "mab_notifs_dismissed";
				break;
			case 54:
				actionStr = "mab_ugroups_dismissed";
				break;
			case 56:
			case 63:
				actionStr = "mab_nav_dismissed";
				break;
			case 60:
				actionStr = "mab_share_dismissed";
				break;
			case 61:
				actionStr = "mab_mod_reuse_dismissed";
				break;
			case 62:
				actionStr = "mab_salone_new_dismissed";
				break;
			case 55:
				actionStr = "mab_mod_select_dismissed";
				break;
			case 64:
				actionStr = "mab_screen_custom_dismissed";
				break;
			case 66:
				actionStr = "mab_mod_qs_dismissed";
				break;
			case 42:
				actionStr = "mab_main_dismissed";
				break;
			case 67:
				actionStr = "mab_create_basics_dismissed";
				break;
			case 71:
				actionStr = "mab_hl_dismissed";
				break;
			case 72:
				actionStr = "mab_apk_dismissed";
				break;
			case 73:
				actionStr = "mab_apkpre_dismissed";
				break;
		}
		
		return "PUH_" + actionStr + getDismissSuffix(pAction);
	}
	
	/**
	 * Subclasses can return a suffix to keep separate dismissal keys for one action.
	 */
	String getDismissSuffix(int pAction) {
		
		return "";
	}
	
	void onDismissRequested(boolean pSecondary) {
		
	}
	
	/**
	 * With all set, every existing "PUH_" key is overwritten first. The listed keys are then
	 * written explicitly, so keys never stored before are created too. Each write commits on its
	 * own.
	 */
	void dismissIntro(boolean value, boolean all, boolean pSecondary) {
		
		if (all) {
			
			for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(this)
					.getAll()
					.entrySet()) {
				
				// The key must be longer than the prefix, so a key of exactly "PUH_" is left
				// alone.
				if (entry.getKey().length() > "PUH_".length()
						&& entry.getKey()
								.substring(0, "PUH_".length())
								.equals("PUH_")) {
					PreferenceManager.getDefaultSharedPreferences(this).edit()
							.putBoolean(entry.getKey(), value).commit();
				}
			}
			
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(71), value).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(43), value).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(47), value).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(51), value).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(50), value).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(62), value).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(48), value)
					.commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(42), value).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(72), value).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(73), value).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(56), value).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(45), value)
					.commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(44), value)
					.commit();
			
			// Key 64, used by the secondary dialog, is only written on a reset. Dismissing all
			// therefore leaves its state as it was.
			if (!value) {
				
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean(dismissKeyFor(64), value)
						.commit();
			}
			
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(53), value)
					.commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(49), value).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(60), value).commit();
			
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(46), value).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(54), value).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(52), value).commit();
			
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(61), value).commit();
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(55), value).commit();
			// Code 25 is not mapped in dismissKeyFor, so this writes the shared "unknown" key.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(25), value).commit();
		}
		else {
			
			// Without all, only the key for this screen's current action is written.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(dismissKeyFor(resolveDialogAction(pSecondary)), value).commit();
		}
	}
	
	/**
	 * The outer gate passes in three cases: Drive is disabled, billing is checked and help (5, 65)
	 * was shown, or help is enabled while billing is not checked.
	 */
	void maybeShowDialog(boolean dismissable, boolean pSecondary) {
		
		if ((!DialogUtils.isDriveEnabled(this)
				|| (shouldCheckBilling()
				&& DialogUtils.wasHelpShown(5, 65)) || (AppUtils.shouldShowHelp(
				(Context) this, false) && !shouldCheckBilling()))) {
			
			int action = resolveDialogAction(pSecondary);
			// Java's precedence reads this as ((primary and first run not done) or action == -1) ?
			// false : true. For example, a secondary dialog with action 10 gives true, and a
			// primary dialog before the first run is done gives false.
			boolean isFirstRunDone = (!pSecondary && !isFirstRunDone())
					|| action == -1 ? false : true;
			boolean isDismissed = isDismissed(pSecondary);
			
			// A banner-enabled screen shows its primary dialog whenever it is not dismissed,
			// whatever the first-run state.
			boolean show = isBannerEnabled()
					&& !pSecondary && !isDismissed ? true : false;
			
			if (show
					|| (isFirstRunDone && !isDismissed)) {
				
				// Equivalent to not (dismissable and purchase pending). A dismissable dialog is
				// therefore held back while a purchase is pending.
				if (!dismissable || (dismissable && !isPurchasePending())) {
					
					showDialog(6, action, false, pSecondary);
				}
			}
		}
	}
	
	private void dismissDialogs() {
		
		if (primaryDialog != null) {
			primaryDialog.dismiss();
		}
		if (secondaryDialog != null) {
			secondaryDialog.dismiss();
		}
	}
	
	/**
	 * With visibleFlagsOnly set, a subclass's selected ids and property names are collected and
	 * passed to the help dialog.
	 */
	void showDialog(int callerId, int action, boolean visibleFlagsOnly, boolean pSecondary) {
		
		int[] checkedItems = null;
		ArrayList<String> selectedProperties = null;
		if (visibleFlagsOnly) {
			selectedProperties = new ArrayList<String>();
			checkedItems = collectSelectedIds(selectedProperties);
		}
		
		// The primary path closes any earlier primary dialog before replacing it.
		if (!pSecondary) {
			if (primaryDialog != null) {
				primaryDialog.dismiss();
			}
			primaryDialog = DialogUtils.showHelpDialog(callerId, action,
					this, getDefaultIds(), checkedItems,
					selectedProperties, getPrimaryProductId(), false, null, null,
					pSecondary, isReadOnlyMode());
			
		}
		else {
			// A secondary dialog is shown only for a non-empty subtitle. It always uses action 64
			// and the subtitle text, whatever action was passed, and is never read-only.
			if (getSubtitle() != null && !getSubtitle().equals("")) {
				if (secondaryDialog != null) {
					secondaryDialog.dismiss();
				}
				secondaryDialog = DialogUtils
						.showHelpDialog(callerId,
								64,
								this, null, null,
								null, getPrimaryProductId(),
								false, null, getSubtitle(), pSecondary, false);
			}
		}
	}
	
	int[] getDefaultIds() {
		
		return new int[0];
	}
	
	boolean isReadOnlyMode() {
		
		return false;
	}
	
	/**
	 * Clears every dismissal and marks the first run as done, so both dialogs become eligible
	 * again. While a purchase is pending, the primary call passes dismissable=false, so the
	 * pending purchase does not hold it back.
	 */
	void resetDismissedState() {
		
		dismissIntro(false, true, false);
		setFirstRunDone(true);
		
		maybeShowDialog(!isPurchasePending(), false);
		maybeShowDialog(true, true);
		
	}
	
	void setFirstRunDone(boolean pValue) {
		
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean(AppUtils.getFirstRunKey(), pValue).commit();
		
	}
	
	/**
	 * Defaults to true when the first-run key has never been written.
	 */
	private boolean isFirstRunDone() {
		
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				AppUtils.getFirstRunKey(), true);
	}
	
	public boolean isStandaloneMode() {
		
		return false;
	}
	
	/**
	 * An ad-free standalone build, which carries the database of its own app and opens it.
	 */
	boolean hasAdFreeAccess() {
		
		return AppUtils.isStandaloneBuild(this);
	}
	
	void checkForUpdateDialog(boolean fromMenu) {
		
	}

	/** Whether a side panel of the screen is open; a screen without one has none open. */
	boolean isPanelOpen(boolean animate) {
		return false;
	}

	/** Shows the menu so that the user can pick the menu choice (e.g. 7, a module's options). */
	void showMenuChoice(int choice, int position, boolean animate, boolean fromUser) {
		openOptionsMenu();
	}
	
	/**
	 * Besides answering, it sets permissionStatus to OK when Drive is disabled, which is how a
	 * disabled Drive counts as ready.
	 */
	boolean shouldRequestContacts() {
		
		if (AppUtils.isDriveDisabled(this)) {
			permissionStatus = DriveHelper.STATUS_OK;
			return false;
		}
		
		return DialogUtils.isDriveEnabled(this);
	}
	
	boolean shouldCheckBilling() {
		
		return true;
	}
	
	boolean isBannerEnabled() {
		
		return false;
	}
	
	boolean isPurchasePending() {
		
		return false;
	}
	
	boolean isWideLayout() {
		
		return AppUtils.isWideLayout(this);
	}
	
	int getScreenMode() {
		
		return AppUtils.getScreenMode(this);
	}
	
	/**
	 * The theme's indicator colours are read with grey and blue as fallbacks. The typed array is
	 * recycled after use.
	 */
	void loadIndicatorColors() {
		
		TypedArray a = getTheme().obtainStyledAttributes(
				new int[] { R.attr.Mab_page_title_indicator_unselected_color,
						R.attr.Mab_page_title_indicator_selected_color,
						R.attr.Mab_bg_frame });
		
		pageIndicatorUnselectedColor = a.getColor(0, Color.GRAY);
		pageIndicatorSelectedColor = a.getColor(1, Color.BLUE);
		a.recycle();
		
	}
	
	/**
	 * Hands out the current counter and advances it. For example, when the counter is 1048575 that
	 * id is returned, the counter becomes 1048576, which is over the limit, and is reset to 1.
	 */
	public int assignViewId(View pView) {
		
		int id = nextViewId;
		pView.setId(id);
		nextViewId += 1;
		if (nextViewId > 1048575) {
			nextViewId = 1;
		}
		return id;
	}
	
	boolean shouldShowStartupDialogs() {
		
		return true;
	}
	
	boolean shouldHideAds() {
		
		// Ads are hidden for purchase 0, limited to role 0 when a user is signed in, or, while an
		// app runs, with flag X2, with no user, or for an active user.
		boolean pSpecialStatus = AppContextProvider.getInstance().hasPurchase(Integer.valueOf(0));
		
		// The role restriction applies only while an app runs with a signed-in user. For example,
		// with purchase 0 owned, role 2, the flag off and an inactive user, both terms are false
		// and ads stay visible.
		if (AppContextProvider.getInstance().isRunningAnyApp() && AppContextProvider.getInstance().getCurrentUser() != null) {
			pSpecialStatus = pSpecialStatus && AppContextProvider.getInstance().getCurrentUser().getEffectiveRole() == 0;
		}
		
		boolean pUserStatus = AppContextProvider.getInstance().isRunningAnyApp()
				&& (AppContextProvider.getInstance().isFlagX2() || AppContextProvider
						.getInstance().getCurrentUser() == null
				|| AppContextProvider.getInstance().getCurrentUser().isActive());
		
		return pSpecialStatus || pUserStatus;
	}
	
	int[] collectSelectedIds(ArrayList<String> arrayList) {
		
		return new int[0];
	}
	
	/**
	 * These two values are read back in onCreate to restore the wait state and detect that no app
	 * is running any more.
	 */
	@Override
	protected void onSaveInstanceState(Bundle pOutState) {
		
		super.onSaveInstanceState(pOutState);
		pOutState.putBoolean("mWaitingForFilePermission",
				waitingForFilePermission);
		pOutState.putBoolean("isRunningAnyApp",
				AppContextProvider.getInstance().isRunningAnyApp());
	}
	
	/**
	 * Only the first matching permission is checked, in the order contacts, accounts, location, so
	 * flags ends as 0 or 1. A grant recreates the screen, so onCreate runs its permission check
	 * again and starts the sync.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
		PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults);
		
		int flags = 0;
		if (ArrayUtils.contains(permissions, "android.permission.READ_CONTACTS")) {
			PermissionHelper permHelper = new PermissionHelper();
			boolean permDenied = !permHelper.isPermissionGranted(this,
					"android.permission.READ_CONTACTS");
			flags = permDenied ? 0
					: flags + 1;
		}
		else if (ArrayUtils.contains(permissions, "android.permission.GET_ACCOUNTS")) {
			PermissionHelper permHelper = new PermissionHelper();
			boolean permDenied = !permHelper.isPermissionGranted(this,
					"android.permission.GET_ACCOUNTS");
			flags = permDenied ? 0
					: flags
							+ 1;
		}
		else if (ArrayUtils.contains(permissions, "android.permission.ACCESS_FINE_LOCATION")) {
			PermissionHelper permHelper = new PermissionHelper();
			boolean permDenied = !permHelper.isPermissionGranted(this,
					"android.permission.ACCESS_FINE_LOCATION");
			flags = permDenied ? flags : flags + 1;
		}
		boolean permsGranted = flags != 0;
		
		if (permsGranted) {
			waitingForFilePermission = false;
			this.recreate();
		}
	}
	
	@Override
	protected void onStop() {
		
		// The stop is logged as lifecycle type 1, and the start below as type 0.
		super.onStop();
		stopped = true;
		logLifecycle(1, "");
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		stopped = false;
		logLifecycle(0, "");
	}
	
	/**
	 * The message is the short class name, a space, the suffix, and then ": " with the extra. With
	 * an empty extra the text still ends in ": "; a null extra leaves that part out.
	 */
	protected void logLifecycle(int type, String extra) {
		
		AuditLog
				.logItem(type,
						0,
						AppUtils.shortClassName(this.getLocalClassName()) + " "
								+ getLogSuffix()
								+ (extra == null ? "" : ": " + extra), false);
	}
	
	String getLogSuffix() {
		
		return "";
	}
	
	/**
	 * By default the title is the app version string.
	 */
	protected String getScreenTitle() {
		
		return MabActivityHiLevel.getAppVersion(this);
	}
	
	/**
	 * The error dialog cannot be cancelled and is added under the tag "ERRDLG", so the user must
	 * answer through the listener.
	 */
	void showErrorDialog(ConfirmDialogBase.ConfirmListener pCallback) {
		
		ConfirmDialogBase dialog = new ConfirmDialogBase(
				this.getString(R.string.general_input_error_title),
				this.getString(R.string.mab_general_error_msg),
				pCallback,
				21, 0L, false);
		Bundle args = new Bundle();
		args.putBoolean("CNCL", false);
		dialog.setArguments(args);
		dialog.setCancelable(false);
		this.getSupportFragmentManager().beginTransaction().add(dialog, "ERRDLG").commit();
	}
	
	/**
	 * Has no effect if the list is null; each addition is logged together with this activity.
	 */
	void trackAsyncTask(AsyncTask<?, ?, ?> pTask) {
		
		if (asyncTaskList != null) {
			Log.d("mAsyncTaskList", this.toString() + " Root - add "
					+ pTask.toString());
			asyncTaskList.add(pTask);
		}
	}
	
	void untrackAsyncTask(AsyncTask<?, ?, ?> task) {
		
		if (asyncTaskList != null) {
			asyncTaskList.remove(task);
		}
	}
	
	/**
	 * Each task not already cancelled is cancelled with interruption allowed, and the list is then
	 * emptied, even of tasks that had already finished.
	 */
	void cancelAllTasks() {
		
		if (asyncTaskList != null) {
			for (AsyncTask<?, ?, ?> task : asyncTaskList) {
				if (task != null && !task.isCancelled()) {
					task.cancel(true);
				}
			}
			Log.d("mAsyncTaskList", "Cancelled all tasks - clearing async list");
			asyncTaskList.clear();
		}
	}
	
	/**
	 * Ads load only for the typeOne notepad type; for any other type the ad view and its container
	 * are hidden. Exceptions while building or loading the request are printed and the banner is
	 * left as it is.
	 */
	void setupAds(final AdView pView, final LinearLayout pContainer) {
		
		if (AppContextProvider.getNotepadType() == AppContextProvider.typeOne) {
			
			try {
				
				AdRequest.Builder req = new AdRequest.Builder();
				DialogUtils.configureAdRequest(req);
				AdRequest adRequest = req.build();
				
				pView.setAdListener(new AdListener() {
					
					@Override
					public void onAdFailedToLoad(int pErrorCode) {
						
						super.onAdFailedToLoad(pErrorCode);
						// In dev mode a failed load shows its error code as a toast.
						if (AppUtils.isDevMode(AppContextProvider.getAppContext())) {
							DialogUtils.showLongToast(
									AppContextProvider.getAppContext(),
									"Dev - ad fail (Error " + pErrorCode
											+ "; 3 = inventory");
						}
					}
					
					@Override
					public void onAdLoaded() {
						
						super.onAdLoaded();
						if (bannerAdContainer != null) {
							// A layout listener waits until the loaded banner has been laid out,
							// then calls onAdLayoutReady once.
							bannerAdContainer.getViewTreeObserver()
									.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											
											// runs once after the banner has been laid out
											if (bannerAdContainer != null) {
												onAdLayoutReady();
												
												// The older method name is used below API 16, where
												// the newer removal method does not exist.
												if (Build.VERSION.SDK_INT < 16) {
													bannerAdContainer
															.getViewTreeObserver()
															.removeGlobalOnLayoutListener(this);
												}
												else {
													bannerAdContainer
															.getViewTreeObserver()
															.removeOnGlobalLayoutListener(this);
												}
											}
										}
									});
						}
					}
					
				});
				
				pView.loadAd(adRequest);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		else {
			pView.setVisibility(View.GONE);
			pContainer.setVisibility(View.GONE);
		}
		
	}
	
	void onAdLayoutReady() {
		
	}
	
	private void onDetached(int pCaller) {
		
		if (AppUtils.isDevMode(this)) {
			Log.d("INTENTDUMP", getIntent().toUri(0));
		}
		
	}
	
	/**
	 * Returns the first fragment that is both a BaseFragment and a listener, or null when there is
	 * none.
	 */
	private PidConfirmDialog.PidSelectListener findPidSelectListener() {
		
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof BaseFragment) {
				if (f instanceof PidConfirmDialog.PidSelectListener) {
					BaseFragment frag = (BaseFragment) f;
					PidConfirmDialog.PidSelectListener callback = (PidConfirmDialog.PidSelectListener) frag;
					return callback;
				}
			}
		}
		return null;
	}
	
	/**
	 * Opens the database and then records one of three known products. Unknown ids close the
	 * database and call onBillingReady. A product index of -1 returns at once.
	 */
	@Override
	public void onPidSelected(String pId) {

		ListDatabase helper = new ListDatabase(AppContextProvider.getAppContext());
		AppUtils.openDatabase(helper, null, null);

		int option = ProductCatalog.productIndex(pId);
		if (option == -1) {
			return;
		}
		else {
			boolean result = false;
			if (pId.equals("mab_iab_prod_id_no_ads_user_mabex")) {
				// The user-level no-ads product is saved against the current user's remote id, and
				// counts as a success only when the call returns 1.
				result =
						helper.setNoAdsPurchased(
								AppContextProvider.getInstance().getCurrentUser().getRemoteId(),
								true) == 1;
			}
			else if (pId.equals("mab_iab_prod_id_no_ads_mabex")) {
				result =
						helper.saveProperty(
								this.lastPurchaseId,
								ProductCatalog.columnFor(pId),
								true,
								1);
			}
			else if (pId.equals("mab_iab_prod_id_enhanced_listing")) {
				// The enhanced listing product loads the user's stored profile JSON, or starts
				// from an empty AdUnit when there is none. It enables the unit and writes it back.
				// A JSONException leaves result false, so the error dialog is shown.
				String profileJson = helper.getUserProfile(AppContextProvider.getInstance()
						.getCurrentUser().getRemoteId());
				AdUnit adUnit;
				try {
					if (profileJson != null && !profileJson.equals("")) {
						adUnit = AdUnit.fromJson(new JSONObject(profileJson));
					}
					else {
						adUnit = AdUnit.empty();
					}
					adUnit.setEnabled(true);
					String flagString = AdUnit.toJson(adUnit).toString();
					result = helper.setUserProfile(AppContextProvider
							.getInstance().getCurrentUser().getRemoteId(), flagString,
							false);

				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				// unknown product
				helper.closeDatabase();
				this.onBillingReady();
				return;
			}
			// On success the purchase index is recorded and a message is shown. For the two
			// ad-removal products, flag X2 is set, which lets shouldHideAds hide the banner while
			// an app runs.
			if (result) {
				AppContextProvider.getInstance().addPurchase(option);
				DialogUtils.showLongToast(this, ProductCatalog.buildMessage(this,
						pId, maName));
				if (pId
						.equals("mab_iab_prod_id_no_ads_user_mabex")
						|| pId.equals("mab_iab_prod_id_no_ads_mabex")) {
					AppContextProvider.getInstance().setFlagX2(true);
					refreshAdBanner(); // ad removal purchase
				}
			}
			else {
				DialogUtils
						.showErrorDialog(
								this,
								"Sorry - error updating database. Purchase was not consumed. Please close this screen and try again.");
			}
		}
		helper.closeDatabase();
	}
	
	void onBillingReady() {
		// do nothing here
	}
	
	/**
	 * Registers only while an app runs. The registration is recorded in AppContextProvider so that
	 * unregisterPurchaseReceiver knows whether to remove it. From API 33 on, the receiver is
	 * marked not exported, so other apps' broadcasts are not delivered to it.
	 */
	void registerPurchaseReceiver() {
		if (AppContextProvider.getInstance().isRunningAnyApp()) {
			AppContextProvider.getInstance().setPurchaseReceiverRegistered(true);
			IntentFilter filter = new IntentFilter();
			filter.addAction(MabBaseActivity.actionMabPurchase);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(purchaseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else {
				registerReceiver(purchaseReceiver, filter);
			}
		}
	}
	
	/**
	 * The shared flag is cleared whether or not an unregister took place.
	 */
	void unregisterPurchaseReceiver() {
		if (AppContextProvider.getInstance().isPurchaseReceiverRegistered()) {
			this.unregisterReceiver(purchaseReceiver);
		}
		AppContextProvider.getInstance().setPurchaseReceiverRegistered(false);
	}
	
	private void onFreshStart() {
		
	}
	
	String getBannerMessage() {
		
		return "";
	}
	
	/**
	 * A null or empty subtitle means the secondary help dialog is never shown.
	 */
	String getSubtitle() {
		
		return null;
	}
}
