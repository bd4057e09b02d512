/*
 * Keeps one shared interstitial ad for the app and decides when to show it. getInstance creates
 * the single instance lazily, and its constructor builds and requests the first ad. When an ad
 * closes, the listener requests the next one at once and calls onAudioPrepared on the activity
 * last passed to setActivity, if that activity is still alive. showAdIfReady shows something only
 * for notepad type typeOne, with a loaded ad and an expired list session. It then either opens the
 * purchase screen or shows the ad, and resets the session timer.
 */
package uk.co.tellefen.listengine;

import android.content.Intent;
import android.os.Build;

import com.catalistapp.mab.R;
import com.google.android.gms.ads.AdListener;

public class AdManager {
    com.google.android.gms.ads.InterstitialAd interstitialAd;
    private MabBaseActivity activity;
    private static AdManager instance;

    /**
     * Synchronized, so callers racing on the first call still end up sharing one instance.
     */
    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Calling init rebuilds the ad object through loadAd, replacing the one the constructor
     * created, and starts a new request.
     */
    protected void init() {
        loadAd();
    }

    private void loadAd() {

        // The ad is built on the application context, not on the activity registered through
        // setActivity.
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(AppContextProvider.getAppContext());
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();


            }

            @Override
            public void onAdClosed() {
                // Load the next interstitialAd.
                requestAd();
                // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices
                // rely on the isFinishing check alone.
                if (activity != null && !activity.isFinishing()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (!activity.isDestroyed()) {
                            activity.onAudioPrepared();
                        }
                    } else {
                        activity.onAudioPrepared();
                    }
                }
            }
        });

        requestAd();
    }


    protected AdManager() {
        loadAd();
    }


    private void requestAd() {
        if (interstitialAd != null) {
            com.google.android.gms.ads.AdRequest.Builder adRequestBuilder = new com.google.android.gms.ads.AdRequest.Builder();

            DialogUtils.configureAdRequest(adRequestBuilder);

            com.google.android.gms.ads.AdRequest newRequest = adRequestBuilder.build();

            // The ad unit id is read from resources once, on the first request, and reused for
            // every later reload.
            if (interstitialAd.getAdUnitId() == null) {
                interstitialAd.setAdUnitId(AppContextProvider.getAppContext().getResources().
                    getString(R.string.admob_mab_interstitial_1));
            }

            interstitialAd.loadAd(newRequest);
        }
    }

    /**
     * Returns true only when all three conditions hold and a screen or ad was launched; callers
     * get false otherwise and nothing changes. The purchase screen is started from the activity
     * given to setActivity.
     */
    public boolean showAdIfReady() {
        if (AppContextProvider.getNotepadType() == AppContextProvider.typeOne &&
            interstitialAd.isLoaded() && ListSession.getInstance().isSessionExpired()) {
            if (ProductCatalog.isPurchaseScreenEnabled()) { // In-app purchase screen
                Intent intent = new Intent(activity, MabActivityIAB.class);
                intent.putExtra("EX_RE_NN", true);
                activity.startActivityForResult(intent, 15);
            }
            else {
                interstitialAd.show();                                // Popup ad
            }
            // The refresh time is reset on both branches, so the next ad or purchase prompt waits
            // for the session to expire again.
            ListSession.getInstance().resetRefreshTime();
            return true;
        }

        return false;
    }

    public void setActivity(MabBaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Ads are shown only for the ads notepad type, the same test that showAdIfReady makes.
     */
    public boolean isEnabled() {
        return AppContextProvider.getNotepadType() == AppContextProvider.typeOne;
    }
}
