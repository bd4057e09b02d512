/*
 * Process-wide app state held in one lazily created instance that screens and background tasks
 * share through getInstance. It holds simple flags, the audio playback position, the tab pages and
 * a placeholder bitmap, plus values built on first use: the time zone lists, the cache map, the
 * settings list and the sync helper. Of all this, only getInstance is synchronized and only the
 * cache map field is volatile, so the other fields have no cross-thread guarantees.
 */
package uk.co.tellefen.listengine;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AppPrefs {
	
	private static AppPrefs instance;
	
	// The main screen builds its pages when it resumes while this is set, so a new process starts
	// with it set.
	private boolean restartRequired = true;
	
	private ArrayList<String> timeZoneIds;
	private ArrayList<String> timeZoneNames;
	
	private boolean loading;

	private Bitmap placeholderBitmap = null;
	
	private boolean cacheEnabled = true;
	
	private volatile HashMap<String,IntStringPair> cacheMap;

	/** Where the audio player stopped, in ms; 0 when there is nothing to resume. */
	private int playbackPosition;

	private List<ListItem> tabItems = new ArrayList<ListItem>();

	/** When the last interstitial ad was shown. */
	private long interstitialShownAt = 0;

	/** Interstitial ads are shown at most once in this many ms. */
	private static final long INTERSTITIAL_INTERVAL = 600000L;

	private boolean syncPending;
	private boolean backgrounded;
	private boolean resuming;
	
	protected AppPrefs() {
	}
	
	/**
	 * Returns the shared instance
	 * @return AppPrefs
	 */
	public static synchronized AppPrefs getInstance() {
		// Creation happens inside the synchronized method, so concurrent first calls still share
		// one instance; the protected constructor leaves this as the normal way in.
		if(instance == null) {
			instance = new AppPrefs();
		}
		return instance;
	}
	
    public void reset() {
    	// nothing to reset
    }

	public boolean isLoading() {
		return loading;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public ArrayList<String> getTimeZoneIds() {
		if (timeZoneIds==null) {
			timeZoneIds = new ArrayList<String>(Arrays.asList(TimeZone.getAvailableIDs()));
		}
		return timeZoneIds;
	}

	/**
	 * The names are built once, on the first call, and each entry reads "<id>-<display name>" in
	 * the same order as getTimeZoneIds. Any later call returns that list even when it passes a
	 * different Locale.
	 */
	public ArrayList<String> getTimeZoneNames(Locale l) {
		getTimeZoneIds();
		if (timeZoneNames==null) {
			timeZoneNames = new ArrayList<String>();
			for (int timeZone=0;timeZone<timeZoneIds.size();timeZone++) {
				TimeZone tz = TimeZone.getTimeZone(timeZoneIds.get(timeZone));
				timeZoneNames.add(timeZoneIds.get(timeZone).toString() + "-" + tz.getDisplayName(l));
			}
		}
		return timeZoneNames;
	}

	public Bitmap getPlaceholderBitmap() {
		return placeholderBitmap;
	}

	public void setPlaceholderBitmap(Bitmap placeholderBitmap) {
		this.placeholderBitmap = placeholderBitmap;
	}

	public HashMap<String,IntStringPair> getCache() {
		// A null map triggers a restore attempt on every call until a map is set. When
		// restoreCacheMap reports failure, an empty map is created. Otherwise the field is
		// returned as it stands after the restore.
		if (cacheMap==null) {
			// make an empty map when none could be restored
			if (!MABREST_DriveFileCacheService.restoreCacheMap()) {
				cacheMap = new HashMap<String,IntStringPair>();
			}
		}
		return cacheMap;
	}

	public void setCache(HashMap<String,IntStringPair> cacheMap) {
		this.cacheMap = cacheMap;
	}
	
	public void clearCache() {
		// The map is persisted before the reference is dropped, and the following getCache call
		// goes through the restore path again.
		MABREST_DriveFileCacheService.persistCacheMap(true);
		cacheMap = null;
	}
	
	public boolean isRestartRequired() {
		return restartRequired;
	}

	public void setRestartRequired(boolean restartRequired) {
		this.restartRequired = restartRequired;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}
	
	private PageNumberList settingsStore;
	
	public PageNumberList getSettingsStore() {
		if (settingsStore==null)
			settingsStore = new PageNumberList();
		return settingsStore;
	}
	
	private DriveHelper syncState;
	public DriveHelper getSyncState() {
		// The helper is kept only while its isLocalMode() equals isCloudLibraryEnabled() for the
		// app context; otherwise a fresh DriveHelper replaces it, so callers should fetch it again
		// rather than hold on to it.
		if (syncState==null || syncState.isLocalMode() != AppUtils.isCloudLibraryEnabled(AppContextProvider.getAppContext())) {
			syncState = new DriveHelper();
		}
		return syncState;
	}
	
	public int getPlaybackPosition() {
		return playbackPosition;
	}

	public void setPlaybackPosition(int playbackPosition) {
		this.playbackPosition = playbackPosition;
	}

	/** The pages of the tabbed browser. */
	public List<ListItem> getTabItems() {
		return tabItems;
	}

	public boolean isInterstitialDue() {
		// The interval is 600000 ms, which is ten minutes, and the test is strict. Because
		// interstitialShownAt starts at 0, the first check in a process is true until
		// resetInterstitialTimer is called.
		return System.currentTimeMillis() - interstitialShownAt > INTERSTITIAL_INTERVAL;
	}

	public void resetInterstitialTimer() {
		interstitialShownAt = System.currentTimeMillis();
	}

	public boolean isSyncPending() {
		return syncPending;
	}

	public void setSyncPending(boolean syncPending) {
		this.syncPending = syncPending;
	}

	public void setBackgrounded(boolean backgrounded) {
		this.backgrounded = backgrounded;
	}

	public void setResuming(boolean resuming) {
		this.resuming = resuming;
	}

	private boolean hasStoredFolder = false;

	public boolean hasStoredFolder() { return hasStoredFolder; }
	public void setHasStoredFolder(boolean hasStoredFolder) { this.hasStoredFolder = hasStoredFolder; }
	
}
