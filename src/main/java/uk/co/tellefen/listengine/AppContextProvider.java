/*
 * Process-wide Application object that other code reaches through getInstance and getAppContext
 * once onCreate has stored them. onCreate registers the lifecycle callbacks and the receivers,
 * sets up billing, and reads or creates the notepad-updated datetime. The activity start and stop
 * counts then turn a return from the background into an actionToFore broadcast. Audio playback
 * runs through one AsyncAudioPlayer kept here, with MabAudioForegroundService behind it when flagP
 * is set; broadcast actions control the player, and any loss of audio focus pauses it. Billing
 * state flows from BillingDataSource LiveData observers into the skuStates list and
 * purchaseCatalog, and consumePurchase writes a consumed product into its owner's app database.
 * Static lists cache entries, records and states by ActivityArgs.keyFor, and most remaining fields
 * are session switches with plain accessors.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.lifecycle.Observer;
import androidx.multidex.MultiDex;

import com.catalistapp.mab.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate registers this object for its own activity lifecycle callbacks, so the start and stop
 * counters below see the activities of the whole process.
 */
public class AppContextProvider
        extends Application
        implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate, so getInstance returns null until then; the billing observers and
     * consumePurchase reach this object through it.
     */
    public static AppContextProvider instance;

    /**
     * Stored in onCreate. Static helpers such as getNotepadType dereference it, so they must not
     * run before onCreate.
     */
    private static Context appContext;

    // In-memory caches, looked up by ActivityArgs.keyFor(id)
    private static ArrayList<ActivityArgs> primaryEntries;
    /**
     * The primary flag of the entry helpers picks this list or the one above. The two lists are
     * separate, so the same key can sit in both with different values.
     */
    private static ArrayList<ActivityArgs> secondaryEntries;
    private static ArrayList<NoteItem> cachedRecords;
    private static ArrayList<FlagItem> cachedStates;

    public static synchronized AppContextProvider getInstance() {
        return instance;
    }

    public static final Integer typeOne = 1;
    public static final Integer typeTwo = 2;
    static boolean flagF = true;
    static boolean flagG = true;
    public static boolean flagI = false;
    public static boolean flagJ = true;
    public static boolean flagK = false;
    public static boolean flagL = true;
    public static boolean flagN = false;
    /**
     * Picks the billing path in onCreate. While it is set, only billingReceiver is registered and
     * no BillingHelper is built; while it is off, initBillingHelper runs.
     */
    static boolean billingDisabled = true;
    public static boolean flagQ = true;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Before Lollipop the runtime loads only the primary dex file, so MultiDex has to install
        // the secondary ones here, before other classes are used. From 5.0 on, the runtime loads
        // them itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this);
        }
    }

    private boolean flagV = false;
    private boolean flagW = false;
    private boolean flagX = false;
    private boolean inForeground = false;
    private boolean flagZ = false;
    /**
     * Holds the notepad-updated datetime text that onCreate reads from ListDatabase;
     * getNotepadUpdated and setNotepadUpdated read and replace it.
     */
    private String deviceId = null;

    /**
     * Returns purchased states whose product id ProductCatalog tracks. Null entries are skipped, and
     * the result is a new list.
     */
    ArrayList<PurchaseProduct> getActiveSkuStates() {
        ArrayList<PurchaseProduct> actives = new ArrayList<>();
        for (PurchaseProduct st : skuStates) {
            if (null != st && st.isPurchased()) {
                if (ProductCatalog.isTrackedProduct(st.productId))
                    actives.add(st);
            }
        }
        return actives;
    }
    /**
     * 10000 is the not-loaded marker that getDisplayAreaPixels tests for, unlike the other display
     * fields below, which use 0.
     */
    private int displayAreaPixels = 10000;
    /**
     * 0 means not loaded yet. The matching getter fills the field from the default
     * SharedPreferences on the first read.
     */
    private int systemBarsHeight = 0;
    private int displayLong = 0;
    private int displayShort = 0;
    private boolean flagH = false;
    /**
     * setFlagJ2(false) empties this message.
     */
    private String consumeMessage = "";
    private boolean flagJ2 = false;
    private boolean flagK2 = false;
    private String currentUserId = "";
    private String lastUserId = "";
    private long maxAdsMillis = 0;
    private long listingTimestamp = 0L;
    private boolean flagQ2 = false;
    private int userType = 0;
    private boolean sharingEnabled = false;
    /**
     * startedActivityCount counts activities between onActivityStarted and onActivityStopped.
     * pendingBackground marks that the count fell to 0 without a configuration change, and
     * pendingForeground marks that the next start brought it back to 1.
     */
    private int startedActivityCount = 0;
    private boolean pendingBackground = false;
    private boolean pendingForeground = false;
    private boolean flagX2 = false;
    private boolean flagAd = false;
    public boolean flagReady = true;
    private AudioManager audioManager;
    boolean flagM = false;
    private volatile List<PositionedItem> billingItems;
    /**
     * setCurrentScreen uses this as an ordered stack of keys: addConsumedSku appends only keys not
     * already present, and the last entry is the top.
     */
    private volatile ArrayList<String> consumedSkus = new ArrayList<String>();
    /**
     * collectPendingAfter fills this with the keys above a repeated one; callers test and pop its
     * last entry through isLastPendingSku and removeLastPendingSku.
     */
    private volatile ArrayList<String> pendingSkus = new ArrayList<String>();
    /**
     * Registered in onCreate only while billingDisabled is set.
     */
    private BroadcastReceiver billingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("uk.co.tellefen.listengine.BDS")) {
            }
        }
    };
    private boolean purchaseReceiverRegistered = false;
    /**
     * Filled when the bind made in startPlayback connects.
     */
    private MabAudioForegroundService foregroundService;
    /** Set while MabAudioForegroundService runs in the foreground. */
    public boolean foregroundServiceActive = false;
    /**
     * registerActivityReceivers registers this for the pause, play, next and track-changed
     * actions. Pause and play also send the artist and title through broadcastTrackInfo; next does
     * not.
     */
    private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The id extra is parsed as a long and the value is not kept. A non-numeric id throws
            // NumberFormatException here, before any action runs.
            if (null != intent.getStringExtra(MabAudioNotifsReceiver.idExtraKey))
                Long.valueOf(intent.getStringExtra(MabAudioNotifsReceiver.idExtraKey)).longValue();

            // Each branch does nothing while no player exists, so these actions have no effect
            // before startPlayback or after clearAudioPlayer.
            if (action.equals(MabBaseActivity.actionAudioPause)) {
                if (null != audioPlayer) {
                    audioPlayer.pause2();
                    broadcastTrackInfo();

                }
            } else if (action.equals(MabBaseActivity.actionAudioPlay)) {
                if (null != audioPlayer) {
                    audioPlayer.resume();
                    broadcastTrackInfo();
                }
            } else if (action.equals(MabBaseActivity.actionAudioNext)) {
                if (null != audioPlayer) {
                    audioPlayer.skipNext();
                }
            }
        }
    };

    /**
     * Builds the BillingHelper only while billingDisabled is off. The key passed in is joined by
     * AppUtils.buildKey from the catalog's key name and value. The listener fills purchaseCatalog
     * once setup completes and then sets billingReady.
     */
    void initBillingHelper() {
        if (!billingDisabled) {
            billingHelper = new BillingHelper(
                    this,
                    AppUtils.buildKey(ProductCatalog.getKeyName(appContext), ProductCatalog.getKeyValue()),
                    new BillingHelper.BillingListener() {
                        @Override
                        public void onSetupDone() {
                            // The catalog is rebuilt from scratch on each setup, then filled from
                            // the helper. Purchased and consumed ids are looked up in the product
                            // index. An id missing from the index gives -1 and is skipped.
                            purchaseCatalog = new ProductCatalog();
                            billingHelper.reset();
                            for (int i = 0; i < ProductCatalog.productIds.length; i++) {
                                int catalogId = 0;
                                if (billingHelper.isPurchased(ProductCatalog.productIds[i])) {
                                    catalogId = ProductCatalog.productIndex(ProductCatalog.productIds[i]);
                                    if (catalogId != -1)
                                        addPurchase(catalogId);
                                }
                                if (billingHelper.isConsumed(ProductCatalog.productIds[i])) {
                                    catalogId = ProductCatalog.productIndex(ProductCatalog.productIds[i]);
                                    if (catalogId != -1)
                                        addPurchase(catalogId);
                                }
                            }
                            // billingReady is set only after the loop and finishSetup, so on this
                            // path code that tests it finds the catalog already filled.
                            billingHelper.finishSetup();
                            billingReady = true;
                        }

                        @Override
                        public void onRestored() {
                            ArrayList<String> purchases = billingHelper.getPendingPurchases();
                            for (String p : purchases) {
                            }

                            ArrayList<String> consumes = billingHelper.getConsumedPurchases();
                            for (String p : consumes) {
                            }
                        }

                        @Override
                        public void onPurchase(String productId, MabIABTransactionDetails transaction) {
                        }

                        @Override
                        public void onError(int message, Throwable ex) {
                        }
                    }
            );
        }
    }

    /**
     * Gives one of three results: an empty string when the catalog has nothing to list, the
     * heading resource followed by two line breaks and the list, or a fixed error text while
     * purchaseCatalog has not been built.
     */
    String getPurchaseListText() {
        String list = "";
        if (null != purchaseCatalog) {
            list = purchaseCatalog.buildPurchaseList(appContext);
            if (list.equals(""))
                return "";
            else
                return getResources().getString(R.string.mab_iab_purchases_list_text)
                        + AppUtils.LINE_BREAK + AppUtils.LINE_BREAK + list;
        }
        return "Sorry, error getting purchase list!";
    }

    /**
     * With a catalog, the catalog answers. Without one, only catalog id 0 has a fallback, a stored
     * flag read through PurchaseProduct.readFlag, so that product counts before billing has
     * started; every other id gives false.
     */
    public boolean hasPurchase(Integer catalogId) {
        boolean has = false;
        if (null != purchaseCatalog) {
            has = purchaseCatalog.hasPurchase(catalogId);
            if (has)
                return true;
        } else {
            if (catalogId == 0) {
                return PurchaseProduct.readFlag("mab_iab_prod_id_no_ads_personal");
            }
            return false;
        }
        return false;
    }

    /**
     * Gives one of three states: 0 while no catalog exists, so the answer is unknown; 1 when the
     * id is purchased; 2 when the catalog exists but does not hold the id.
     */
    public int purchaseStateOf(Integer catalogId) {
        if (null != purchaseCatalog) {
            if (purchaseCatalog.hasPurchase(catalogId)) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Checks each numeric product id in turn and stops at the first purchased one.
     * numericProductIds is called again for the bound and for each index, so it has to return the
     * same contents every time.
     */
    public boolean hasAnyPurchase() {
        if (null != purchaseCatalog) {
            for (int i = 0; i < ProductCatalog.numericProductIds().length; i++) {
                if (purchaseCatalog.hasPurchase(ProductCatalog.numericProductIds()[i]))
                    return true;
            }
        }
        return false;
    }

    /**
     * -1 is what ProductCatalog.productIndex gives for an unknown id, so callers can pass its
     * result straight in. Nothing is stored while the catalog is null.
     */
    public void addPurchase(Integer catalogId) {
        if (null != purchaseCatalog) {
            if (catalogId != -1) {
                purchaseCatalog.addPurchase(catalogId);
            }
        }
    }

    /**
     * Uses the same guards as addPurchase. consumePurchase calls it once a consumed product's
     * effect has been saved.
     */
    public void removePurchase(Integer catalogId) {
        if (null != purchaseCatalog) {
            if (catalogId != -1) {
                purchaseCatalog.removePurchase(catalogId);
            }
        }
    }

    private ProductCatalog purchaseCatalog;
    private BillingHelper billingHelper;

    /**
     * Returns the context stored in onCreate; it is null before then.
     */
    public static Context getAppContext() {
        return AppContextProvider.appContext;
    }

    /**
     * The type comes from the app_notepad_type string resource. A value that is not a plain
     * integer throws NumberFormatException.
     */
    public static int getNotepadType() {
        return Integer.parseInt(appContext.getResources().getString(R.string.app_notepad_type));
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Both static references are set before anything else, because initBillingHelper below
        // reads appContext for the key name.
        instance = this;
        appContext = getApplicationContext();
        AppUtils.isLoggingEnabled(appContext);
        // Only one billing path runs. With billingDisabled, only billingReceiver is registered;
        // otherwise the helper is built, with a second attempt when the first left it null and
        // BillingHelper.isAvailable reports true.
        if (billingDisabled) {
            registerAppReceiver(billingReceiver, new IntentFilter("uk.co.tellefen.listengine.BDS"));
        }
        registerActivityLifecycleCallbacks(this);
        registerActivityReceivers();
        if (!billingDisabled) {
            initBillingHelper();
            if (null == billingHelper && BillingHelper.isAvailable(this))
                initBillingHelper();
        }
        {
            // Creates the AppPrefs singleton before the database is opened.
            initRuntime();
            ListDatabase db = new ListDatabase(getApplicationContext());
            db.openDatabase();
            // The stored datetime is read once for each process start. When there is none, the
            // current time is written in ListDatabase.DATETIME_FORMAT and read back, so deviceId
            // holds exactly the stored text.
            deviceId = db.getNotepadUpdatedDatetime();
            if (null == deviceId) {
                db.setNotepadUpdatedDatetime((new SimpleDateFormat(ListDatabase.DATETIME_FORMAT)).format(new Date()));
                deviceId = db.getNotepadUpdatedDatetime();
            }
            db.closeDatabase();
        }
        AuditLog.trimItems();
    }

    /**
     * Asks BillingDataSource.create for a source on every call. Observers are attached only when
     * there was no earlier source or the earlier one reports initialised; a call made while the
     * previous source is still initialising skips observeBillingStates.
     */
    public BillingDataSource getBillingDataSource() {
        boolean nonInitialising = false;
        if (billingDataSource != null && !billingDataSource.initialised)
            nonInitialising = true;
        billingDataSource = BillingDataSource.create(this, ProductCatalog.allProductIds,
                null, ArrayUtils.concat(ProductCatalog.subscriptionIds, ProductCatalog.ownedIds));
        if (!nonInitialising)
            observeBillingStates();
        return billingDataSource;
    }

    private BillingDataSource billingDataSource;


    public void clearPendingSkus() {
        pendingSkus.clear();
    }

    public void clearConsumedSkus() {
        consumedSkus.clear();
    }

    /**
     * Appends to pendingSkus, in order, every consumed key after the first match of sku, and keeps
     * the pending entries already there. Example: consumed [A, B, C] with sku A appends B and C;
     * sku C or an unknown sku appends nothing.
     */
    public void collectPendingAfter(String sku) {
        if (null == consumedSkus)
            return;
        boolean collectable = false;
        for (int i = 0; i < consumedSkus.size(); i++) {
            // The add comes before the match test, so the matching key itself is never copied,
            // only the keys after it.
            if (collectable) {
                pendingSkus.add(consumedSkus.get(i));
            }
            if (consumedSkus.get(i).equals(sku))
                collectable = true;
        }
    }

    /**
     * Pops the top of pendingSkus, and does nothing when the list is empty.
     */
    public void removeLastPendingSku() {

        if (pendingSkus.size() > 0)
            pendingSkus.remove(pendingSkus.size() - 1);
    }

    /**
     * Compares only the last pending key, the one removeLastPendingSku would pop. An empty list
     * gives false.
     */
    public Boolean isLastPendingSku(String sku) {

        if (pendingSkus.size() > 0)
            return pendingSkus.get(pendingSkus.size() - 1).equals(sku);
        return false;

    }

    /**
     * Pops the top of the consumed-key stack, and does nothing when the stack is empty.
     */
    public void removeLastConsumedSku() {

        if (consumedSkus.size() > 0)
            consumedSkus.remove(consumedSkus.size() - 1);

    }

    /**
     * Compares only the top of the consumed-key stack. An empty stack gives false.
     */
    public Boolean isLastConsumedSku(String sku) {

        if (consumedSkus.size() > 0)
            return consumedSkus.get(consumedSkus.size() - 1).equals(sku);
        return false;

    }

    /**
     * Keeps each key in consumedSkus once, so collectPendingAfter finds a single position for it.
     */
    public void addConsumedSku(String sku) {
        if (!containsConsumedSku(sku))
            consumedSkus.add(sku);

    }

    public boolean containsConsumedSku(String sku) {
        boolean contained = false;
        if (consumedSkus.contains(sku))
            contained = true;
        return contained;
    }

    /**
     * Holds one PurchaseProduct per product id. getProductFlag matches entries ignoring case and
     * appends new ones on auto-create, and the billing observers fill in the owner, title,
     * description and purchased flag. Readers here skip null entries.
     */
    volatile ArrayList<PurchaseProduct> skuStates = new ArrayList<>();

    /**
     * onCreate calls this before it opens the database. It creates or fetches the AppPrefs
     * singleton, and a subclass can override it.
     */
    protected void initRuntime() {
        AppPrefs.getInstance();
    }

    public List<PositionedItem> getBillingItems() {
        return billingItems;
    }

    public void setBillingItems(List<PositionedItem> billingItems) {
        this.billingItems = billingItems;
    }

    /**
     * 0 also serves as the not-loaded marker, so a stored or set height of 0 sends every call back
     * to preferences. With nothing stored, the default is 100.
     */
    public int getSystemBarsHeight() {
        if (systemBarsHeight == 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            systemBarsHeight = prefs.getInt("SystemBarsHeight", 100);
        }
        return systemBarsHeight;
    }

    public void setSystemBarsHeight(int systemBarsHeight) {
        this.systemBarsHeight = systemBarsHeight;
    }

    /**
     * Follows the same lazy pattern as the height. The default is 320 for the long side, and
     * getDisplayShort falls back to 240.
     */
    public int getDisplayLong() {
        if (displayLong == 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            displayLong = prefs.getInt("DisplayDimensionLong", 320);
        }
        return displayLong;
    }

    public void setDisplayLong(int displayLong) {
        this.displayLong = displayLong;
    }

    public int getDisplayShort() {
        if (displayShort == 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            displayShort = prefs.getInt("DisplayDimensionShort", 240);
        }
        return displayShort;
    }

    public void setDisplayShort(int displayShort) {
        this.displayShort = displayShort;
    }

    /**
     * Here the not-loaded marker is 10000, not 0, and the fallback is 320. After a first read with
     * nothing stored, later calls return 320 from the field without reading preferences.
     */
    public int getDisplayAreaPixels() {
        if (displayAreaPixels == 10000) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            displayAreaPixels = prefs.getInt("DisplayAreaDimensionInPixels", 320);
        }
        return displayAreaPixels;
    }

    public void setDisplayAreaPixels(int displayAreaPixels) {
        this.displayAreaPixels = displayAreaPixels;
    }

    public List<ListItem> getAudioTracks() {
        return audioTracks;
    }

    public void setFlagZ(boolean flagZ) {
        this.flagZ = flagZ;
    }


    /**
     * Starts as an empty list, while audioTrackList starts as null. setAudioTracks replaces both
     * with the same list, so the two getters differ only before the first set.
     */
    List<ListItem> audioTracks = new ArrayList<>();

    public String getNotepadUpdated() {
        return deviceId;
    }

    public void setNotepadUpdated(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isFlagH() {
        return flagH;
    }

    public void setFlagH(boolean flagH) {
        this.flagH = flagH;
    }


    public String getConsumeProdMessage() {
        return consumeMessage;
    }

    public void setConsumeProdMessage(String consumeProdMessage) {
        this.consumeMessage = consumeProdMessage;
    }

    public boolean isFlagAd() {
        return flagAd;
    }

    public void setFlagAd(boolean flagAd) {
        this.flagAd = flagAd;
    }
    public boolean isFlagJ2() {
        return flagJ2;
    }

    /**
     * Turning the flag off also empties the consume message; turning it on leaves the message as
     * it is.
     */
    public void setFlagJ2(boolean flagJ2) {
        if (!flagJ2)
            setConsumeProdMessage("");
        this.flagJ2 = flagJ2;
    }

    public boolean isFlagK2() {
        return flagK2;
    }

    public void setFlagK2(boolean flagK2) {
        this.flagK2 = flagK2;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    @Deprecated
    public long getMaxAdsMillis() {
        return maxAdsMillis;
    }

    @Deprecated
    public void setMaxAdsMillis(long maxAdsMillis) {
        this.maxAdsMillis = maxAdsMillis;
    }

    /**
     * Sets the five login fields in one call, with the timestamp going to the deprecated
     * maxAdsMillis. setLoginStateNoId does the same but leaves maxAdsMillis alone, and
     * clearLoginState resets everything through this method.
     */
    public void setLoginState(String userId, long timestamp, MabUser currentUser, int userType, boolean flagX2) {
        setCurrentUserId(userId);
        setMaxAdsMillis(timestamp);
        setCurrentUser(currentUser);
        setUserType(userType);
        setFlagX2(flagX2);
    }

    public void setLoginStateNoId(String userId, MabUser currentUser, int userType, boolean flagX2) {
        setCurrentUserId(userId);
        setCurrentUser(currentUser);
        setUserType(userType);
        setFlagX2(flagX2);
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getUserType() {
        return userType;
    }

    /**
     * Records which user made the listing and when. isCurrentUserListing compares that user with
     * currentUserId.
     */
    public void setListingStamp(String currentUserId, long listingTimestamp) {
        setLastUserId(currentUserId);
        setListingTimestamp(listingTimestamp);
    }

    public String getLastUserId() {
        return lastUserId;
    }

    public void setLastUserId(String lastUserId) {
        this.lastUserId = lastUserId;
    }

    public long getListingTimestamp() {
        return listingTimestamp;
    }

    public void setListingTimestamp(long listingTimestamp) {
        this.listingTimestamp = listingTimestamp;
    }

    public MabUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(MabUser currentUser) {
        this.currentUser = currentUser;
    }
    public boolean flagE = false;

    public boolean isFlagQ2() {
        return flagQ2;
    }

    public void setFlagQ2(boolean flagQ2) {
        this.flagQ2 = flagQ2;
    }

    private MabUser currentUser;

    /**
     * True only for a non-empty current id equal to the last listing id. Example: current "u1" and
     * last "u1" give true; after clearLoginState the current id is "", so the result is false even
     * though lastUserId is kept.
     */
    public boolean isCurrentUserListing() {
        return (null != currentUserId && !currentUserId.equals("") && currentUserId.equals(lastUserId));
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }
    /**
     * Example: the user leaves the only visible activity, so its stop takes the count to 0 and
     * sets pendingBackground. On return, the start takes the count to 1 and sets
     * pendingForeground, and the resume then broadcasts actionToFore. Moving between two
     * activities starts the new one before the old one stops, so the count never reaches 0.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        if (startedActivityCount == 1 && pendingBackground) {
            pendingForeground = true;
        }
        // Cleared on every start, so only the first start after going to the background can raise
        // pendingForeground.
        pendingBackground = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The foreground broadcast is sent on resume, after onActivityStarted has set the flag, so
        // that the activity receiving it is already resumed. It is sent only while inForeground is set,
        // but the pending flag is cleared either way.
        if (pendingForeground && isInForeground()) {
            Intent intent = new Intent();
            intent.setAction(MabBaseActivity.actionToFore);
            sendBroadcast(intent);
        }
        pendingForeground = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        // A stop caused by rotation or another configuration change is followed by a start of the
        // recreated activity, so it does not count as leaving the app.
        if (startedActivityCount == 0 && !activity.isChangingConfigurations()) {
            pendingBackground = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Only setInForeground changes this; the lifecycle counters never do. The actionToFore
     * broadcast therefore also depends on whoever calls the setter.
     */
    public boolean isInForeground() {
        return inForeground;
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }

    /**
     * While set, the active-id and consumed-id observers broadcast actionMabPurchase in the cases
     * they cover, where they would otherwise act on their own.
     */
    public boolean isPurchaseReceiverRegistered() {
        return purchaseReceiverRegistered;
    }

    public void setPurchaseReceiverRegistered(boolean purchaseReceiverRegistered) {
        this.purchaseReceiverRegistered = purchaseReceiverRegistered;
    }

    public boolean isFlagX() {
        return flagX;
    }

    public void setFlagX(boolean flagX) {
        this.flagX = flagX;
    }

    public boolean isFlagX2() {
        return flagX2;
    }

    public void setFlagX2(boolean flagX2) {
          this.flagX2 = flagX2;
    }

    /**
     * A linear search by the key from ActivityArgs.keyFor. The list is created on first use, so the
     * result is null, never an exception, when nothing is cached.
     */
    static ActivityArgs findCachedEntry(long id, boolean primary) {
        ensureEntries(primary);
        ArrayList<ActivityArgs> entries = primary ? primaryEntries : secondaryEntries;
        String key = ActivityArgs.keyFor(id);
        for (ActivityArgs entry : entries) {
            if (entry.getKey().equals(key))
                return entry;
        }
        return null;
    }

    /**
     * Performs the same linear lookup as findCachedEntry over the state list; the first state
     * whose key matches wins, and the result is null when none matches.
     */
    static FlagItem findCachedState(long id) {
        ensureStates();
        String key = ActivityArgs.keyFor(id);
        for (FlagItem state : cachedStates) {
            if (state.getKey().equals(key))
                return state;
        }
        return null;
    }

    /**
     * Looks up records the same way. The list is created first, so an empty cache gives null
     * rather than an exception.
     */
    static NoteItem findCachedRecord(long id) {
        ensureRecords();
        String key = ActivityArgs.keyFor(id);
        for (NoteItem record : cachedRecords) {
            if (record.getKey().equals(key))
                return record;
        }
        return null;
    }

    /**
     * Lazy creation keeps each cache null until a find or put reaches it.
     */
    private static void ensureRecords() {
        if (null == cachedRecords)
            cachedRecords = new ArrayList<>();
    }

    private static void ensureStates() {
        if (null == cachedStates)
            cachedStates = new ArrayList<>();
    }

    /**
     * Creates only the list named by primary and leaves the other one as it is.
     */
    private static void ensureEntries(boolean primary) {
        if (primary) {
            if (null == primaryEntries)
                primaryEntries = new ArrayList<>();
        } else if (null == secondaryEntries) {
            secondaryEntries = new ArrayList<>();
        }
    }

    /**
     * The match is found first and removed after the loop, because removing from an ArrayList
     * inside its own for-each throws ConcurrentModificationException on the next step. Only the
     * first record with the key goes. This method does not call ensureRecords, so cachedRecords
     * has to exist already.
     */
    public static void removeCachedRecord(long id) {
        NoteItem found = null;
        for (NoteItem record : cachedRecords) {
            if (record.getKey().equals(ActivityArgs.keyFor(id))) {
                found = record;
                break;
            }
        }
        if (null != found)
            cachedRecords.remove(found);
    }

    /**
     * Uses the same find-then-remove order as removeCachedRecord. cachedStates has to exist
     * already, since ensureStates is not called.
     */
    public static void removeCachedState(long id) {
        FlagItem found = null;
        for (FlagItem state : cachedStates) {
            if (state.getKey().equals(ActivityArgs.keyFor(id))) {
                found = state;
                break;
            }
        }
        if (null != found)
            cachedStates.remove(found);
    }

    /**
     * Inserts when no record has the key. Otherwise it copies type, body and title into the
     * record already there, so callers holding that record see the change.
     */
    static void putCachedRecord(NoteItem record) {
        ensureRecords();
        NoteItem found = null;
        for (NoteItem existing : cachedRecords) {
            if (existing.getKey().equals(record.getKey())) {
                found = existing;
                break;
            }
        }
        if (null == found) {
            cachedRecords.add(record);
        } else {
            found.setType(record.getType());
            found.setBody(record.getBody());
            found.setTitle(record.getTitle());
        }
    }

    /**
     * Keeps one state per key. A state already stored gets the new type and checked value in
     * place, so references handed out before see the change; otherwise the given object itself is
     * stored.
     */
    static void putCachedState(FlagItem state) {
        ensureStates();
        FlagItem found = null;
        for (FlagItem existing : cachedStates) {
            if (existing.getKey().equals(state.getKey())) {
                found = existing;
                break;
            }
        }
        if (null == found) {
            cachedStates.add(state);
        } else {
            found.setType(state.getType());
            found.setChecked(state.isChecked());
        }
    }

    /**
     * Only the value is copied into an entry already stored with the same key, and only within the
     * chosen list, so a key in the other list is untouched.
     */
    static void putCachedEntry(ActivityArgs entry, boolean primary) {
        ensureEntries(primary);
        ArrayList<ActivityArgs> entries;
        if (primary) {
            entries = primaryEntries;
        } else {
            entries = secondaryEntries;
        }
        ActivityArgs found = null;
        for (ActivityArgs existing : entries) {
            if (existing.getKey().equals(entry.getKey())) {
                found = existing;
                break;
            }
        }
        if (null == found) {
            entries.add(entry);
        } else {
            found.setValue(entry.getValue());
        }
    }

    /**
     * Decides how startPlayback runs. When true, the first player also starts and binds
     * MabAudioForegroundService; when false, only the player object is built.
     */
    boolean flagP = true;

    public void refreshLogging(String apiKey, String apiKey2) {
        AppUtils.isLoggingEnabled(this);
    }

    /**
     * On Android 13 and later the receiver is registered as not exported, so only this app and the
     * system can deliver to it. Earlier releases have no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Registers a one-shot receiver. On the first oreo_scut broadcast it sets a boolean to true in
     * the preferences file named by the OREO_SCUT_ID extra, under the key from
     * OREO_SCUT_PREFS_KEY, and then unregisters itself. Each call adds one more receiver.
     */
    public void registerOreoShortcutReceiver() {
        registerAppReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String cid = intent.getStringExtra("OREO_SCUT_ID");
                String prefsKey = intent.getStringExtra("OREO_SCUT_PREFS_KEY");
                SharedPreferences prefs = getSharedPreferences(cid, Context.MODE_PRIVATE);
                // commit writes synchronously, so the flag is stored before the receiver goes
                // away.
                prefs.edit().putBoolean(prefsKey, true).commit();
                context.unregisterReceiver(this);
            }
        }, new IntentFilter("uk.co.tellefen.listengine.oreo_scut"));
    }

    /**
     * Requests are kept in the MABSYNCREQ preferences file, keyed by id. Clearing removes the key
     * rather than storing false, and isSyncRequested reads a missing key as false; both methods
     * ignore a null id.
     */
    public void setSyncRequested(String id, boolean requested) {
        if (null != id) {
            SharedPreferences prefs = getSharedPreferences("MABSYNCREQ", MODE_PRIVATE);
            if (requested) {
                prefs.edit().putBoolean(id, true).commit();
            } else {
                prefs.edit().remove(id).commit();
            }
        }
    }

    public boolean isSyncRequested(String notepadId) {
        boolean requested = false;
        if (null != notepadId) {
            SharedPreferences prefs = getSharedPreferences("MABSYNCREQ", MODE_PRIVATE);
            requested = prefs.getBoolean(notepadId, false);
        }
        return requested;
    }
    private AsyncAudioPlayer audioPlayer;

    public AsyncAudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    /**
     * Posts under id 101, so each call replaces the notification posted earlier this way. The
     * foreground service's notification uses its own id and is replaced only through
     * updateForegroundNotification.
     */
    public void showNotification(Notification notification) {
        NotificationManager mNotificationManager =
                (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(101, notification);
    }

    /**
     * Replaces the notification of the running foreground audio service.
     */
    public void updateForegroundNotification(Notification notification) {
        NotificationManager mNotificationManager =
                (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(MabAudioForegroundService.NOTIFICATION_ID, notification);
    }

    /**
     * Keeps one player for the process: the first call builds it, and later calls reconfigure it
     * through setupPlayback, which takes title last, unlike the constructor. Audio focus for music
     * is requested on every call with the shared audioFocusListener.
     */
    public void startPlayback(String idList, String kind, long host, String itemIdList, String itemTitle, String title, boolean repeat, List<ListItem> audioTracks, boolean noNotif) {

        if (flagP) {

            if (audioPlayer == null) {
                this.audioPlayer = new AsyncAudioPlayer(idList, kind, host, itemIdList, itemTitle, title, repeat, audioTracks, noNotif);
                Intent intent = new Intent(appContext, MabAudioForegroundService.class);
                intent.setAction("uk.co.tellefen.listengine..action.startforeground");
                startService(intent);
                // The callback gives this player to the service when the service has none;
                // otherwise it reconfigures the service's own player with this call's arguments.
                // The arguments are captured from this first call, so a reconnect applies them
                // again rather than those of later calls.
                bindService(intent, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        foregroundService = ((MabAudioForegroundService.LocalBinder) service).getService();
                        if (null == foregroundService.playback)
                            foregroundService.playback = audioPlayer;
                        else
                            foregroundService.playback.setupPlayback(idList, kind, host, itemIdList, itemTitle, repeat, audioTracks, noNotif, title);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {

                    }
                }, Context.BIND_AUTO_CREATE);
            } else
                audioPlayer.setupPlayback(idList, kind, host, itemIdList, itemTitle, repeat, audioTracks, noNotif, title);
        } else {
            if (audioPlayer == null)
                this.audioPlayer = new AsyncAudioPlayer(idList, kind, host, itemIdList, itemTitle, title, repeat, audioTracks, noNotif);
            else
                audioPlayer.setupPlayback(idList, kind, host, itemIdList, itemTitle, repeat, audioTracks, noNotif, title);
        }
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Only drops the reference. The player is not stopped, and the service keeps its own
     * reference; the next startPlayback builds a new player and, with flagP, starts and binds the
     * service again.
     */
    public void clearAudioPlayer() {
        if (null != audioPlayer)
            audioPlayer = null;
    }

    /**
     * Called from onCreate, so playback actions are received for the whole life of the process,
     * not for one activity.
     */
    void registerActivityReceivers() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(MabBaseActivity.actionAudioPause);
        filter.addAction(MabBaseActivity.actionAudioPlay);
        filter.addAction(MabBaseActivity.actionAudioNext);
        filter.addAction(MabBaseActivity.actionTrackChanged);
        registerAppReceiver(playbackReceiver, filter);
    }

    /**
     * Every focus loss pauses the player, whether permanent, transient or one that allows ducking.
     * Regaining focus does nothing, so playback stays paused until a play action arrives.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        // Called upon audio focus changes
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Take action according to new focus state
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (null != audioPlayer) {
                        audioPlayer.pause2();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (null != audioPlayer) {
                        audioPlayer.pause2();
                    }
                    break;
            }
        }
    };

    public boolean isFlagV() {
        return flagV;
    }

    public void setFlagV(boolean flagV) {
        this.flagV = flagV;
    }


    public boolean isFlagW() {
        return flagW;
    }

    public void setFlagW(boolean flagW) {
        this.flagW = flagW;
    }

    /**
     * Sends actionTrackChanged with the artist under ART and the title under TRK. It reads
     * audioPlayer without a null check, so callers test it first, as the playback receiver does.
     */
    private void broadcastTrackInfo() {
        Intent intent = new Intent();
        intent.setAction(MabBaseActivity.actionTrackChanged);
        intent.putExtra("ART", audioPlayer.getArtistName());
        intent.putExtra("TRK", audioPlayer.getTrackTitle());
        getAppContext().sendBroadcast(intent);
    }


    private List<ListItem> audioTrackList;

    public List<ListItem> getAudioTrackList() {
        return audioTrackList;
    }

    /**
     * Both fields get the same list object, so a change made through either getter shows in the
     * other.
     */
    public void setAudioTracks(List<ListItem> audioTrackList) {
        this.audioTrackList = audioTrackList;
        this.audioTracks = audioTrackList;
    }

    /**
     * Resets the login fields through setLoginState, including maxAdsMillis to 0. lastUserId and
     * listingTimestamp are kept.
     */
    public void clearLoginState() {

        setLoginState("", 0L, null, 0, false);

    }

    public boolean flagS = true;

    /**
     * True only when skuStates holds at least one entry per product id and every entry is
     * non-null, has a purchaseState other than 0, and has both a title and a description. Example:
     * with 5 product ids and 4 states the result is false at once; with 5 states where one lacks a
     * title, it is false at that entry.
     */
    boolean isStatComplete() {
        if (skuStates == null)
            return false;
        if (skuStates.size() < ProductCatalog.allProductIds.length)
            return false;

        for (PurchaseProduct st : skuStates) {
            if (null == st)
                return false;
            if (st.purchaseState == 0)
                return false;
            if (st.title == null)
                return false;
            if (st.description == null)
                return false;
        }
        Log.d("ASPECIAL", "stat complete");
        return true;
    }

    /**
     * Looks the state up without auto-create, so an id that no observer has seen reads as not
     * purchased.
     */
    boolean isPurchased(String sku) {
        PurchaseProduct st = getProductFlag(sku, false);
        return st != null && st.isPurchased();
    }

    /**
     * Unlike getActiveSkuStates, counts every purchased state, whether ProductCatalog tracks its
     * id or not.
     */
    boolean hasActiveSku() {
        for (PurchaseProduct st : skuStates) {
            if (st != null && st.isPurchased())
                return true;
        }
        return false;
    }

    /**
     * Matching ignores case, so "ABC" finds a state stored as "abc". With autoCreate, a missing id
     * gets a new PurchaseProduct, which is appended to skuStates and returned; the billing
     * observers create their states this way. Without it the result is null.
     */
    PurchaseProduct getProductFlag(String sku, boolean autoCreate) {
        for (PurchaseProduct st : skuStates) {
            if (st != null && st.productId.equalsIgnoreCase(sku))
                return st;
        }
        if (autoCreate) {
            PurchaseProduct st = new PurchaseProduct(sku);
            skuStates.add(st);
            return st;
        }
        return null;
    }

    /**
     * Starts from an empty ProductCatalog. For each product id it attaches observers for the
     * product, description, title, detail and purchased flag, then adds one observer each for the
     * active and consumed id lists. observeForever has no lifecycle owner, so these observers stay
     * until removed, and each call adds another set.
     */
    void observeBillingStates() {
        purchaseCatalog = new ProductCatalog();
        for (int i = 0; i < ProductCatalog.allProductIds.length; i++) {
            if (null != getBillingDataSource()) {
                String sku = ProductCatalog.allProductIds[i];
                getInstance().getBillingDataSource().getProductsLiveData().observeForever(new Observer() {
                    @Override
                    public void onChanged(Object p) {
                        updateProduct((PurchaseProduct) p);
                    }

                    // The update carries its own product id, so the owner goes to the state for
                    // p.productId, which need not be the loop's sku.
                    public void updateProduct(PurchaseProduct p) {
                        String productId = p.productId;
                        String ownerId = p.ownerId;
                        PurchaseProduct st = getInstance().getProductFlag(productId, true);
                        if (st != null) {
                            st.ownerId = ownerId;
                        }
                    }


                });
                getBillingDataSource().getSkuDescriptionLive(sku).observeForever(new Observer() {
                    @Override
                    public void onChanged(Object d) {
                        updateDescription((String) d);
                    }

                    public void updateDescription(String d) {

                        // Auto-create makes the state even when the description is null; only a
                        // non-null value replaces the stored description.
                        PurchaseProduct st = getInstance().getProductFlag(sku, true);
                        if (st != null) {
                            if (null != d) {
                                st.description = d;
                            }
                        }
                    }
                });


                getBillingDataSource().getSkuTitleLive(sku).observeForever(new Observer() {
                    @Override
                    public void onChanged(Object c) {
                        updateTitle((String) c);
                    }

                    public void updateTitle(String c) {

                        // Works like the description observer: the state is created either way,
                        // and a null title leaves the earlier one in place.
                        PurchaseProduct st = getInstance().getProductFlag(sku, true);
                        if (st != null) {

                            if (null != c) {
                                st.title = c;
                            }
                        }
                    }
                });

                // The detail text is only logged; nothing is stored.
                getBillingDataSource().getSkuDetailLive(sku).observeForever(new Observer() {
                    @Override
                    public void onChanged(Object s) {
                        logDescription((String) s);
                    }

                    public void logDescription(String s) {
                        Log.d("ASPECIAL", "sku desc observer " + s);
                    }

                });

                getBillingDataSource().getSkuPurchasedLive(sku).observeForever(new Observer() {
                    @Override
                    public void onChanged(Object b) {
                        updatePurchased((Boolean) b);
                    }

                    // A true value also adds the product to the catalog, and an unknown id gives
                    // -1, which addPurchase skips. A false value clears the state's flag but
                    // leaves the catalog as it was.
                    public void updatePurchased(Boolean b) {

                        PurchaseProduct st = getProductFlag(sku, true);
                        if (st != null) {
                            if (null != b) {
                                if (b) {
                                    addPurchase(ProductCatalog.productIndex(sku));
                                }
                                st.setPurchased(b);
                            }
                        }
                    }

                });
            }

        }
        // This observer and the consumed-id one are attached once per call, outside the product
        // loop.
        getInstance().getBillingDataSource().getActiveSkusLiveData().observeForever(new Observer() {
            @Override
            public void onChanged(Object s) {
                updatePurchases((List<String>) s);
            }

            // Each active id is added to the catalog first. For user-scoped and consumable ids the
            // state's flag changes only while flagJ2 is on, and then it follows ownership: true
            // when ownerId equals the current user id, false otherwise. Other ids are marked
            // purchased every time.
            public void updatePurchases(List<String> s) {
                for (String pid : s) {
                    int catalogId = ProductCatalog.productIndex(pid);
                    addPurchase(catalogId);
                    PurchaseProduct st = getProductFlag(pid, true);
                    if (st != null) {
                        if (ProductCatalog.isUserScoped(pid) || ProductCatalog.isConsumable(pid)) {
                            if (AppContextProvider.this.isFlagJ2()) {
                                if (getCurrentUserId().equals(st.ownerId)) {
                                    st.setPurchased(true);
                                } else {
                                    st.setPurchased(false);
                                }
                            }
                        } else {
                            // Only these two product ids send actionMabPurchase from here, and
                            // only while purchaseReceiverRegistered is set.
                            if (pid.equals("mab_iab_prod_id_entry_fee_1") || pid.equals("mab_iab_prod_id_mbr_ad_1_mth")) {
                                if (AppContextProvider.this.isPurchaseReceiverRegistered()) {
                                    Intent intent = new Intent();
                                    intent.putExtra("PROD", pid);
                                    intent.setAction(MabBaseActivity.actionMabPurchase);
                                    sendBroadcast(intent);
                                }
                            }
                            st.setPurchased(true);
                        }
                    }
                }

            }

        });
        getInstance().getBillingDataSource().getConsumedSkusLiveData().observeForever(new Observer() {
            @Override
            public void onChanged(Object s) {
                consumePending((List<String>) s);
            }

            // A consumable or subscription with no owner id stops the whole loop, not just this
            // entry, so the remaining ids in the list are left until the next change. For a
            // product owned by someone other than the current user, consumePurchase runs at once.
            // For one owned by the current user, it runs here only when purchaseReceiverRegistered is off; otherwise
            // actionMabPurchase is broadcast instead.
            public void consumePending(List<String> s) {
                for (String pid : s) {
                    // Only consumable and user-scoped ids are handled; other ids in the list are
                    // passed over.
                    if (ProductCatalog.isConsumable(pid) || ProductCatalog.isUserScoped(pid)) {
                        // getProductFlag is called without auto-create, so st is null for an id that
                        // no observer has seen yet.
                        PurchaseProduct st = AppContextProvider.this.getProductFlag(pid, false);
                        String userId = st.ownerId;
                        if (null == userId || userId.equals("")) {
                            Log.d("ASPECIAL", "NO ID FOR CONSUME!!!");
                            return;
                        }
                        if (!getCurrentUserId().equals(userId)) {
                            consumePurchase(pid, userId, st);
                        } else {
                            if (AppContextProvider.this.isPurchaseReceiverRegistered()) {
                                Intent intent = new Intent();
                                intent.putExtra("PROD", pid);
                                intent.setAction(MabBaseActivity.actionMabPurchase);
                                sendBroadcast(intent);
                            } else {
                                consumePurchase(pid, userId, st);
                            }
                        }
                    }
                }
            }

        });

    }

    /**
     * Applies a consumed product to the data of the app owned by userId. It opens that user's app
     * database file and works on the first mini app row: a consumable sets the product's column,
     * and a user-scoped product updates the user found by the account name. After the work, the
     * cursor and database are closed and the owner is cleared, so getPendingPurchases no longer
     * lists the product.
     */
    private void consumePurchase(String pid, String userId, PurchaseProduct pp) {
        ListDatabase db = new ListDatabase(AppContextProvider.getAppContext());
        String selection = AppUtils.mabexFileName(AppContextProvider.getAppContext(), userId);
        AppUtils.openDatabase(db, selection, true);
        Cursor c = db.getAllMiniApps();
        boolean saveOK = false;
        if (c.moveToFirst()) {
            int catalogId = ProductCatalog.productIndex(pid);
            long remoteMiniAppId = c.getLong(c.getColumnIndex("_id"));
            // The text read here is passed to ProductCatalog.buildMessage for the confirmation
            // toast.
            String remoteMiniAppKey = db.getPropertyText(remoteMiniAppId, null, 4, 1);
            if (ProductCatalog.isConsumable(pid)) {
                // The write is checked by reading the same column back. Only a true read-back
                // counts as saved; otherwise an error dialog is shown and the catalog keeps the
                // purchase.
                db.saveProperty(remoteMiniAppId, ProductCatalog.columnFor(pid), true, 1);
                if (!db.getPropertyBoolean(remoteMiniAppId, null, ProductCatalog.columnFor(pid), 1))
                    DialogUtils.showErrorDialog(AppContextProvider.getAppContext(), "Sorry - error updating database. Purchase was not consumed. Please contact support@company.example");
                else
                    saveOK = true;
            } else if (ProductCatalog.isUserScoped(pid)) {
                MabUser u = db.findUserByEmail(((DriveUtils.AccountStore) null).loadAccountName(), remoteMiniAppId, false);
                boolean userSaved = false;
                if (pid.equals("mab_iab_prod_id_no_ads_user_mabex")) {
                    if (db.setNoAdsPurchased(u.getRemoteId(), true) == 1) {
                        userSaved = true;
                    }
                } else if (pid.equals("mab_iab_prod_id_enhanced_listing")) {
                    String userJson = db.getUserProfile(u.getRemoteId());
                    try {
                        // The stored profile JSON is parsed into an AdUnit, enabled and written
                        // back; a profile that fails to parse is only printed.
                        AdUnit ud = AdUnit.fromJson(new JSONObject(userJson));
                        ud.setEnabled(true);
                        db.setUserProfile(u.getRemoteId(), ud.toString(), false);
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }
                if (!userSaved)
                    DialogUtils.showErrorDialog(AppContextProvider.getAppContext(), "Sorry - error updating database. Purchase was not consumed. Please close this screen and try again.");
                else
                    saveOK = true;
            } else {
                // Products that are neither consumable nor user-scoped need no database change and
                // count as saved.
                saveOK = true;
            }
            if (saveOK) {
                // Removing the catalog entry makes hasPurchase report false for this product until
                // it is bought again.
                getInstance().removePurchase(catalogId);
                String msg = ProductCatalog.buildMessage(AppContextProvider.getAppContext(), pid, remoteMiniAppKey);
                DialogUtils.showLongToast(AppContextProvider.getAppContext(), msg);
            }
            // Caching is switched back on whenever the app has a mini app row, whether or not the
            // save succeeded.
            AppPrefs.getInstance().setCacheEnabled(true);
        }
        c.close();
        db.closeDatabase();
        pp.ownerId = null;
    }

    /**
     * When no id is stored, a random UUID is generated and stored, so later calls return the same
     * id. The id goes to the audit log only while logging is enabled.
     */
    static String getDeviceIdOrCreate() {
        String dId = AppUtils.PathPreferences.getString(AppUtils.PathPreferences.deviceIdKey, "");
        if (dId.equals("")) {
            dId = UUID.randomUUID().toString();
            AppUtils.PathPreferences.putString(AppUtils.PathPreferences.deviceIdKey, dId);
        }
        if (AppUtils.isLoggingEnabled(appContext))
            AuditLog.logItemIfEnabled(2, -1, "dId = " + dId, false);
        return dId;
    }

    public int getVersionCode() {
        return 0;
    }

    // The mini app that the main screen opens, and the session it runs in.
    static boolean legacyAccount = false;
    /**
     * The BillingHelper setup callback sets this once the catalog has been filled.
     */
    static boolean billingReady = false;
    static boolean pushEnabled = true;
    public boolean versionChecked = false;
    private boolean mabexOpen = false;
    private boolean mabexPending = false;
    private String mabexFileName = "";
    private boolean openedFromNotification = false;

    public void setMabexOpen(boolean mabexOpen) {
        this.mabexOpen = mabexOpen;
    }

    /**
     * True while an app is open. It is not kept across a process restart.
     */
    public boolean isRunningAnyApp() {
        return mabexOpen;
    }

    /**
     * An app to open is pending; the main screen opens the database file getMabexFileName()
     * when it resumes.
     */
    public boolean isMabexPending() {
        return mabexPending;
    }

    public void setMabexPending(boolean mabexPending) {
        this.mabexPending = mabexPending;
    }

    public String getMabexFileName() {
        return mabexFileName;
    }

    public void setMabexFileName(String mabexFileName) {
        this.mabexFileName = mabexFileName;
    }

    public void setOpenedFromNotification(boolean openedFromNotification) {
        this.openedFromNotification = openedFromNotification;
    }

    /**
     * The app can't be opened when this device's user has no account in it, or one whose role
     * may not move to a member (the banned role).
     */
    public boolean isMabexUnavailable() {
        return currentUser == null || !MabUser.isAllowedTransition(currentUser.getEffectiveRole(), 2);
    }

    /**
     * A user of the open app is set.
     */
    public boolean isSignedIn() {
        return currentUser != null;
    }

    public BillingHelper getBillingClient() {
        return billingHelper;
    }

    /**
     * Products bought for an app (ownerId) that are not consumed yet; consumePurchase clears the
     * owner.
     */
    public ArrayList<PurchaseProduct> getPendingPurchases() {
        ArrayList<PurchaseProduct> pending = new ArrayList<>();
        for (PurchaseProduct st : skuStates) {
            if (st != null && st.ownerId != null && !st.ownerId.equals(""))
                pending.add(st);
        }
        return pending;
    }

    public boolean hasPendingPurchases() {
        return !getPendingPurchases().isEmpty();
    }

    /**
     * The master list service stops, then builds the list again.
     */
    public void pauseServices() {
        DialogUtils.releaseResources(this);
    }

    public void resumeServices() {
        DialogUtils.refreshMasterList(this);
    }

    // Switches that the module layouts and screens read; values as their code paths need them.
    /** The button and toolbar modules that read this have a layout (the "_r" ones) only with it. */
    static boolean largeLayout = true;
    /** VerticalToolbarModule and HorizontalToolbarModule have a layout only with it. */
    static boolean useStyledLayouts = true;
    /** FluidButtonModuleFragment has a layout only with it. */
    static boolean useFluidLayout = true;
    /** A screen that closes goes back to the activity below it, not to a new main screen. */
    static boolean launchMainScreen = false;
    /** Adding users asks for the contacts permission first. */
    static boolean skipContactsPermission = false;
    // Set from the open app's properties 248 and 249 (MabActivity.setFlag).
    static boolean purchaseFlag = false;
    static boolean consumeProdMessage = false;
    /** The pages show their menu layouts; without it a page that is not wrapped has no toolbar. */
    public boolean menuEnabled = true;
    /** Slideshows prepare their track with prepareAudio rather than prepareAudioTrack. */
    public boolean useAlternatePlayer = false;
    /** A list row started creating its sub-list. */
    public boolean sublistPending = false;
    private boolean backgroundSyncDue = false;
    private boolean autoSyncEnabled = true;
    private boolean onboardingDone = false;

    public boolean isRefreshPending() {
        return refreshPending;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    /**
     * Makes the screen with this key the current one. A screen that is already on the stack
     * becomes the top again: the screens above it are marked, and each closes when it resumes
     * (MabActivity.onResume). A new screen is pushed.
     */
    public void setCurrentScreen(String key) {
        // Example: with [A, B, C] recorded, setCurrentScreen(A) copies B and C to pendingSkus and
        // leaves the recorded list as it is; setCurrentScreen(D) appends D, giving [A, B, C, D].
        if (containsConsumedSku(key))
            collectPendingAfter(key);
        else
            addConsumedSku(key);
    }

    public boolean isBackgroundSyncDue() {
        return backgroundSyncDue;
    }

    public void setBackgroundSyncDue(boolean backgroundSyncDue) {
        this.backgroundSyncDue = backgroundSyncDue;
    }

    public void setAutoSyncEnabled(boolean autoSyncEnabled) {
        this.autoSyncEnabled = autoSyncEnabled;
    }

    public void setOnboardingDone(boolean onboardingDone) {
        this.onboardingDone = onboardingDone;
    }

    /**
     * The device's account is a user of the open app: it has a row there, where a user made up
     * for an unknown account has id -1.
     */
    public boolean isUserLoggedIn() {
        return currentUser != null && currentUser.getRemoteId() > 0;
    }

    /**
     * The current user owns the open app (role 0).
     */
    public boolean isMaster() {
        return currentUser != null && currentUser.getEffectiveRole() == 0;
    }

    /**
     * Marks the product state (see isPurchased) purchased or not. An unknown product is ignored.
     */
    public void markPurchase(String sku, boolean purchased) {
        PurchaseProduct st = getProductFlag(sku, false);
        if (st != null)
            st.setPurchased(purchased);
    }

    /**
     * The open app's database is shared with other users (share types 2 and 3).
     */
    public boolean isSharedDbEnabled() {
        return AppUtils.isShareableType(userType);
    }

    /** A sharing run of the open app's merge is on; nothing on this device starts one, so a sync keeps the merged copy. */
    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    // Settings and state that the sync, import, purchase and builder screens read and set.
    /** Sync versions are kept per app (its miniApp row) instead of for the account. */
    static boolean localMode = false;
    /**
     * List items carry UTC created and updated columns. On: the upgrade to version 43 adds those
     * columns to every existing database and fills them, so new databases get them too.
     */
    static boolean utcTimestampsEnabled = true;
    static boolean useTestServer = false;
    /** Pushed list updates start MabPreloadService. On: nothing else starts that service. */
    static boolean preloadEnabled = true;
    /** A downloaded file may be taken from a local copy of the same version. */
    static boolean fileRenameEnabled = false;
    /** New apps are marked as developer apps (property 276). */
    static boolean developerMode = false;
    /**
     * The purchase screen works through BillingDataSource rather than its own BillingHelper: the
     * same switch as billingDisabled, which leaves the BillingHelpers off.
     */
    static boolean useBillingSource = billingDisabled;
    /** Purchasable items register with their host only while this is off. */
    static boolean purchasesDisabled = true;
    /** Read-only dialogs register with their activity only while this is off. */
    static boolean initialized = true;
    public boolean customIconsEnabled = false;
    private boolean active = false;
    private boolean finishOnBackPressed = false;
    private boolean refreshOnReturn = false;
    private boolean firstRunPending = false;

    /**
     * The notifications screen is showing.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFinishOnBackPressed(boolean finishOnBackPressed) {
        this.finishOnBackPressed = finishOnBackPressed;
    }

    public void setRefreshOnReturn(boolean refreshOnReturn) {
        this.refreshOnReturn = refreshOnReturn;
    }

    public void setFirstRunPending(boolean firstRunPending) {
        this.firstRunPending = firstRunPending;
    }

    public void setPurchaseFlag(boolean purchaseFlag) {
        AppContextProvider.purchaseFlag = purchaseFlag;
    }

    /**
     * Analytics are not part of this build, so an event goes to the log.
     */
    public void trackEvent(String action, String category) {
        Log.d("MABEVENT", category + ": " + action);
    }

    /** A pro user holds the enhanced listing subscription. */
    public boolean isProUser() {
        // Goes through hasPurchase. Before a catalog exists, the answer is false unless this
        // product's index is 0.
        return hasPurchase(ProductCatalog.productIndex("mab_iab_prod_id_subs_enhanced"));
    }

    /** The runtime debug switches are on (see AppUtils.isLoggingEnabled). */
    public boolean isDebugEnabled() {
        return AppUtils.isLoggingEnabled(appContext);
    }

    public boolean isCloudSyncEnabled() {
        return AppUtils.isDriveSyncEnabled(appContext, false);
    }

    /**
     * Appends without a duplicate check, unlike addConsumedSku, so the same key can be pending
     * twice.
     */
    public void addPendingSku(String sku) {
        pendingSkus.add(sku);
    }

    // State that the list queue, the shortcuts, the help dialog and the listing check set or read.
    /** Rows were queued for MasterListService to load again. */
    public boolean refreshPending = false;
    /** Listings are written under the NT/ND keys as well as MT/MD. */
    public boolean useNewKeys = false;
    private boolean introShown = false;
    private String sessionKey = null;

    /**
     * A standalone build runs its one app from the default database, so shortcuts take the app's
     * icon and title from there; otherwise from the app's own file.
     */
    public boolean isDefaultMode() {
        return AppUtils.isStandaloneBuild(getAppContext());
    }

    public void setIntroShown(boolean introShown) {
        this.introShown = introShown;
    }

    public boolean hasSessionKey() {
        return sessionKey != null;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
}
