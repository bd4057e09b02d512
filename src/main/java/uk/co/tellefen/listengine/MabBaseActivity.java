/*
 * Base activity that routes playback broadcasts and audio-focus changes to its fragments, loads
 * the theme choice from the list database and creates a billing helper on request.
 * registerPlaybackReceiver in onResume and unregisterPlaybackReceiver in onPause keep
 * playbackReceiver live only while the activity is in front, and only for MabActivity and
 * MabActivitySearch. Received intents go to handleBroadcast, which turns actions into numeric
 * commands for dispatchPlaybackCommand; the audio-focus listener sends commands the same way.
 * matches stores a BillingHelper that onActivityResult, getFilter and onDestroy then use.
 */
package uk.co.tellefen.listengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.util.List;

public abstract class MabBaseActivity extends MabDriveRootSherlockActivity implements FilterProvider {

    /**
     * Action strings share one prefix; registerPlaybackReceiver adds some of them to its filter,
     * and handleBroadcast compares incoming actions against them.
     */
    private static String actionPrefix = "uk.co.tellefen.listengine.";
    public static String actionNotifsFound = actionPrefix + "NOTIFS_FOUND";
    public static String actionSyncSuggest = actionPrefix + "SYNC_SUGGEST";
    public static String actionToFore = actionPrefix + "TO_FORE";
    public static String actionAudioPause = actionPrefix + "AUDIO_PAUSE";
    public static String actionAudioPlay = actionPrefix + "AUDIO_PLAY";
    public static String actionAudioNext = actionPrefix + "AUDIO_NEXT";
    public static String actionTrackChanged = actionPrefix + "TRK_CHG";
    public static String actionChatNotif = actionPrefix + "CHAT_NOTIF";
    public static String actionHiLevel = actionPrefix + "HILEVEL";
    public static String actionNewBuildSuggest = actionPrefix + "NEWBUILD_SUGGEST";
    public static String actionMabPurchase = actionPrefix + "MAB_PCHS";
    
    /**
     * Set by loadThemePreference; light theme is chosen when it equals
     * ListEngineConfig.MODE_FIRST.
     */
    public int displayMode;
    
    /**
     * Forwards every intent to onSyncBroadcast, whose body here is empty, so any handling must
     * come from a subclass override.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onSyncBroadcast(intent);
        }
    };

    /**
     * Sends every intent to handleBroadcast; it is registered and unregistered with the activity's
     * resume and pause.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };
    private AudioManager am;
    public boolean audioFocusRequested = false;
    boolean audioFocusLost = false;
    /**
     * A transient loss, including the can-duck case, sends command 2 and a gain sends command 1. A
     * permanent loss abandons focus through am and sends command 3. The gain and permanent-loss
     * branches act only while audioFocusLost is false, and am must already be set in onCreate.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                dispatchPlaybackCommand(2, -1);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (!audioFocusLost) {
                    dispatchPlaybackCommand(1, -1);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (!audioFocusLost) {
                    am.abandonAudioFocus(this);
                    dispatchPlaybackCommand(3, -1);
                    audioFocusLost = false;
                }
            }
        }
    };
    protected boolean hasOptionsMenu = false;
    protected boolean actionBarShown = false;
    protected boolean actionBarHidden = false;
    /**
     * Applied by setupWindow and changed through setSoftInputMode2; 0 is its starting value.
     */
    private int softInputMode = 0;
    /**
     * Zero means no custom colour, so updateActionBarBackground defers to the superclass.
     */
    int backgroundColor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Read before super.onCreate so the value is already in place for code reached from the
        // superclass; loadThemePreference also reads it. It is -1 when the intent has no EX_MAID
        // extra.
        lastPurchaseId = this.getIntent().getLongExtra("EX_MAID", -1);

        super.onCreate(savedInstanceState);
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        registerWithSession();

        // Only a fresh start sets up the window; on re-creation from saved state the ad manager is
        // initialised again instead.
        if (savedInstanceState == null) {
            setupWindow();
        } else {
            AdManager.getInstance().init();
        }
    }

    void registerWithSession() {
        AdManager.getInstance().setActivity(this);
    }

    protected void setupWindow() {
        // The stored soft input mode is applied only when window adjustment is allowed, ads are
        // not hidden and the ad manager is enabled.
        if (shouldAdjustWindow() && !this.shouldHideAds()) {
            if (AdManager.getInstance().isEnabled()) {
                getWindow().setSoftInputMode(softInputMode);
            }
        }
    }

    protected boolean canShowActionBar() {
        return actionBarShown && !actionBarHidden;
    }

    @Override
    public void loadThemePreference() {
        // Each call opens its own database and closes it after one read. Property 35 defaults to 1
        // and passes through getOptionValue before deciding the theme.
        ListDatabase dataSource = new ListDatabase(this);
        AppUtils.openDatabase(dataSource, null, null);
        displayMode = ListEngineConfig.getOptionValue(35, dataSource
                .getPropertyInteger(this.lastPurchaseId, null, 35, 1));
        dataSource.closeDatabase();

        setLightTheme(displayMode == ListEngineConfig.MODE_FIRST);
    }
    
    /**
     * Kept in the field so a later setupWindow applies the same mode, and also applied at once.
     */
    void setSoftInputMode2(int mode){
        softInputMode = mode;
        getWindow().setSoftInputMode(softInputMode);
    }
    
    void onSyncBroadcast(Intent broadcastIntent) {
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterPlaybackReceiver();
        
        boolean test = AppContextProvider.billingDisabled;
    }

    @Override
    void updateActionBarBackground() {
        if (actionBar != null) {
            if (backgroundColor != 0) {
                actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
            }
            else {
                super.updateActionBarBackground();
            }
        }
    }

    /**
     * Continues only if the current user's effective role passes isAllowedTransition with 1;
     * otherwise a member-only toast is shown. The group extra is added only for a positive id, so
     * 0 or -1 leaves it out.
     */
    void openNotificationsTab(int tabIndex, long selectedGroupId) {
        if (MabUser.isAllowedTransition(AppContextProvider.getInstance().getCurrentUser().getEffectiveRole(), 1)){
            Intent intent = new Intent(this, MabActivityNotifications.class);
            intent.putExtra("EX_MAID", lastPurchaseId);
            intent.putExtra("STARTTAB", tabIndex);
            intent.putExtra("EX_ICRESPTH", getIntent().getStringExtra("EX_ICRESPTH"));
            intent.putExtra("EX_ICSTR", getIntent().getStringExtra("EX_ICSTR"));
            if (selectedGroupId > 0){
                intent.putExtra("EX_UGROUPID", selectedGroupId);
            }
            startActivity(intent);
        }
        else{
            DialogUtils.showLongToast(this,
                this.getResources().getString(R.string.mab_general_member_access_only_message));
        }
    }

    @Override
    protected void onResume() {

        // Registration happens before super.onResume.
        registerPlaybackReceiver();

        super.onResume();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * the catch absorbs that.
     */
    void unregisterPlaybackReceiver() {
        if (onComplete()) {
            AppContextProvider.getInstance().setInForeground(false);
            try {
                unregisterReceiver(playbackReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only for instances of MabActivity or MabActivitySearch, including their subclasses,
     * which gates both receiver methods.
     */
    private boolean onComplete() {
        return this instanceof MabActivity || this instanceof MabActivitySearch;
    }

    void registerPlaybackReceiver() {
        if (onComplete()) {

            AppContextProvider.getInstance().setInForeground(true);
            
            IntentFilter filter = new IntentFilter();
            // Notification actions are added only while notifications are enabled; the level,
            // track-change, pause and play actions are always added.
            if (AppUtils.isFcmEnabled(this)) {
                filter.addAction(actionNotifsFound);
                filter.addAction(actionChatNotif);
                filter.addAction(actionToFore);
            }
            filter.addAction(actionHiLevel);
            filter.addAction(actionTrackChanged);
            filter.addAction(actionAudioPause);
            filter.addAction(actionAudioPlay);

            registerReceiver(playbackReceiver, filter);
        }
    }

    /**
     * Looks only at fragments attached directly to this activity's fragment manager. A null list
     * gives false.
     */
    boolean hasPlaybackFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof MabActivity.ItemListener || fragment instanceof MabActivity.SimpleCallback
                        || fragment instanceof TextResultListener) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * ART, TRK and IMG extras go to every TextResultListener fragment; missing extras arrive as
     * null.
     */
    void updateNowPlaying(Intent intent) {
        if (hasPlaybackFragment()) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof TextResultListener) {
                    ((TextResultListener) fragment).onResult(intent.getStringExtra("ART"),
                            intent.getStringExtra("TRK"), intent.getStringExtra("IMG"));
                }
            }
        }
    }

    void onAudioPrepared() {
    }
    
    /**
     * Pause maps to command 2, play to command 5 and track change to updateNowPlaying. The other
     * registered actions have no branch here and are ignored.
     */
    void handleBroadcast(Intent broadcastIntent) {
        String action = broadcastIntent.getAction();

        if (action.equals(actionAudioPause)) {
            if (hasPlaybackFragment()) {
                dispatchPlaybackCommand(2, -1);
            }
        }
        else if(action.equals(actionTrackChanged)){
            updateNowPlaying(broadcastIntent);
        }
        else if (action.equals(actionAudioPlay)) {
            if (hasPlaybackFragment()) {
                dispatchPlaybackCommand(5, -1);
            }
        }
    }

    /**
     * For ItemListener fragments, 1 calls onCancelled2, 2 onItemSelected, 3 onCancel2, 4 onCancel
     * and 5 onItemRemoved, with itemId used only by 2 and 5. SimpleCallback fragments react only
     * to 2. Unknown commands do nothing.
     */
    void dispatchPlaybackCommand(int command, long itemId) {
        if (hasPlaybackFragment()) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MabActivity.ItemListener) {
                    switch (command) {
                    case 1:
                        ((MabActivity.ItemListener) fragment).onCancelled2();
                        break;
                    case 2:
                        ((MabActivity.ItemListener) fragment).onItemSelected(itemId);
                        break;
                    case 3:
                        ((MabActivity.ItemListener) fragment).onCancel2();
                        break;
                    case 4:
                        ((MabActivity.ItemListener) fragment).onCancel();
                        break;
                    case 5:
                        ((MabActivity.ItemListener) fragment).onItemRemoved(itemId);
                        break;
                    }
                } else if (fragment instanceof MabActivity.SimpleCallback) {
                    if (command == 2) {
                        ((MabActivity.SimpleCallback) fragment).onConfirm();
                    }
                }
            }
        }
    }
    
    /**
     * Stays null until matches runs with billing enabled and the service available.
     */
    private BillingHelper billingHelper;
    
    /**
     * With billing disabled it returns true and creates no helper. With the service unavailable it
     * shows a toast and returns false. Otherwise it builds a helper whose purchase callback
     * records the product index before passing the purchase on to the listener.
     */
    @Override
    public boolean matches(final TransactionListener listener) {
        if (!AppContextProvider.billingDisabled) {
            if (!BillingHelper.isServiceAvailable(this)) {
                DialogUtils.showLongToast(this, this.getString(R.string.mab_iab_unavailable_msg));
                return false;
            }

            billingHelper = new BillingHelper(this,
                    AppUtils.buildLicenseKey(ProductCatalog.getKeyPart(this), ProductCatalog.getKeySeed()),
                    new BillingHelper.BillingListener() {

                        @Override
                        public void onPurchase(String purchasedSKU, MabIABTransactionDetails details) {
                            AppContextProvider.getInstance().addPurchase(ProductCatalog.productIndex(purchasedSKU));
                            listener.onPurchase(purchasedSKU, details);
                        }

                        @Override
                        public void onError(int errorCode, Throwable t) {
                            DialogUtils.showLongToast(MabBaseActivity.this, "onBillingError: " + Integer.toString(errorCode));
                        }

                        @Override
                        public void onRestored() {
                            // When restored, the listener's SKU is reported again as a purchase if
                            // the helper says it is owned.
                            if (billingHelper.isPurchased(listener.getSku())) {
                                listener.onPurchase(listener.getSku(), billingHelper.getTransactionDetails(listener.getSku()));
                            }
                        }

                        @Override
                        public void onSetupDone() {
                        }

                    });
        }

        return true;
    }

    boolean shouldAdjustWindow() {
        return true;
    }
    
    @Override
    int resolveDialogAction(boolean hasListener){
        return -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The helper is released only if matches created one.
        if (this.billingHelper != null) {
            this.billingHelper.release();
        }
        
        this.playbackReceiver = null;
        this.notificationReceiver = null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        // The billing helper gets the result first; the superclass sees it only when no helper
        // exists or the helper does not handle it.
        if (this.billingHelper != null && this.billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            handled = true;
        }
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns null when matches has not created a helper.
     */
    @Override
    public BillingHelper getFilter() {
        return billingHelper;
    }

}
