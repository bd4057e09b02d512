/*
 * Drives the store for the screens through a callback listener rather than observable state.
 * Construction posts a task to the main thread that connects and records readiness. When the store
 * is ready, the task loads the owned purchases and calls onSetupDone and then onRestored;
 * otherwise it calls onUnavailable. The owned map backs the ownership queries, transaction details
 * and consume. The owner fills the pending and consumed lists through finishSetup and consume, and
 * empties them with reset. Purchase results arrive in onPurchasesUpdated, which reports each
 * purchase to the listener separately.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-app billing for the activities and the application: connects to the store, keeps the
 * products owned with a valid signature, buys and consumes them, and tells its listener. A
 * purchase counts only when the licence key is set and the purchase's signature checks out.
 */
public class BillingHelper implements BillingClient.PurchasesUpdatedListener {

    public interface BillingListener {
        /** The store is connected and the owned products are loaded. */
        void onSetupDone();

        /** The owned products were loaded again from the store. */
        default void onRestored() {
        }

        /** The store could not be reached, so billing stays off. */
        default void onUnavailable() {
        }

        void onPurchase(String productId, MabIABTransactionDetails details);

        void onError(int errorCode, Throwable error);
    }

    private final BillingClient store;
    private final String licenseKey;
    private final BillingListener listener;
    /**
     * Product id to signature-checked purchase. queryInventory rebuilds it from scratch, and
     * onPurchasesUpdated adds to it.
     */
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    /**
     * Owned products not yet consumed, as of the last finishSetup.
     */
    private final ArrayList<String> pending = new ArrayList<>();
    /**
     * Every product consumed since the last reset; consuming the same id twice lists it twice.
     */
    private final ArrayList<String> consumed = new ArrayList<>();
    /**
     * Set from the store right after connecting and cleared by release; the store is not asked
     * again later.
     */
    private boolean ready = false;

    public BillingHelper(Context context, String licenseKey, BillingListener listener) {
        this.licenseKey = licenseKey;
        this.listener = listener;
        store = new BillingClient(context, this);
        // Posted, so the caller has its reference to this helper before the listener runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                store.startConnection();
                // Readiness is read immediately after startConnection, so a store that connects
                // only later leaves the helper reporting unavailable.
                ready = store.isReady();
                if (ready) {
                    queryInventory();
                    BillingHelper.this.listener.onSetupDone();
                    BillingHelper.this.listener.onRestored();
                } else {
                    BillingHelper.this.listener.onUnavailable();
                }
            }
        });
    }

    /**
     * Asks whether the device supports billing at all. The instance isAvailable differs: it tells
     * whether this helper is connected.
     */
    static boolean isAvailable(Context context) {
        return BillingClient.isBillingSupported(context);
    }

    static boolean isServiceAvailable(Context context) {
        return isAvailable(context);
    }

    boolean isAvailable() {
        return ready;
    }

    boolean isReady() {
        return ready;
    }

    private boolean isValid(Purchase purchase) {
        // A null or empty licence key makes every purchase invalid. Nothing is then ever owned,
        // and each bought item is reported as an error.
        return !TextUtils.isEmpty(licenseKey)
                && SignatureVerifier.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    /** Loads the owned products from the store again. */
    void queryInventory() {
        // Clearing first drops purchases the store no longer reports.
        owned.clear();
        for (Purchase purchase : store.queryPurchases()) {
            if (isValid(purchase)) {
                owned.put(purchase.getProductId(), purchase);
            }
        }
    }

    boolean isPurchased(String productId) {
        return owned.containsKey(productId);
    }

    boolean isOwned(String productId) {
        return isPurchased(productId);
    }

    boolean hasSubscription(String productId) {
        return isPurchased(productId);
    }

    boolean isConsumed(String productId) {
        return consumed.contains(productId);
    }

    ArrayList<String> getOwnedSkus() {
        // A copy, in the order purchases were added.
        return new ArrayList<>(owned.keySet());
    }

    /** Clears the pending and consumed lists before the owner takes stock. */
    void reset() {
        pending.clear();
        consumed.clear();
    }

    /** Reloads the owned products; those not yet consumed become the pending list. */
    void finishSetup() {
        queryInventory();
        pending.clear();
        // For example, owned {A, B} after the reload makes pending exactly [A, B], whatever it
        // held before.
        pending.addAll(owned.keySet());
    }

    ArrayList<String> getPendingPurchases() {
        // Returns the helper's own list, not a copy, so a caller's edits change the helper's
        // state.
        return pending;
    }

    ArrayList<String> getPendingSkus() {
        return getPendingPurchases();
    }

    ArrayList<String> getConsumedPurchases() {
        // Also the helper's own list rather than a copy.
        return consumed;
    }

    /**
     * Null when the product is not owned; otherwise built from the purchase's original JSON and
     * signature.
     */
    MabIABTransactionDetails getTransactionDetails(String productId) {
        Purchase purchase = owned.get(productId);
        if (purchase == null) {
            return null;
        }
        return new MabIABTransactionDetails(new MabIABPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature()));
    }

    void launchPurchase(Activity activity, String productId) {
        store.launchBillingFlow(activity, productId);
    }

    void subscribe(Activity activity, String productId) {
        launchPurchase(activity, productId);
    }

    boolean isSubscribed(String productId) {
        return isPurchased(productId);
    }

    /** Loads the owned products, subscriptions among them, again. */
    boolean updateSubscriptions() {
        queryInventory();
        // Always true; the reload reports no failure.
        return true;
    }

    /** The product's store listing, or null when the store lists it not. */
    MabIABSkuDetails getSkuDetails(String productId) {
        String listing = store.getProductDetails(productId);
        if (listing == null) {
            return null;
        }
        try {
            return new MabIABSkuDetails(new JSONObject(listing));
        } catch (JSONException e) {
            return null;
        }
    }

    MabIABSkuDetails getSubsDetails(String productId) {
        return getSkuDetails(productId);
    }

    /** The product's price text from its store listing, or "" when there is none. */
    String getPrice(String productId) {
        String listing = store.getProductDetails(productId);
        if (listing == null) {
            return "";
        }
        try {
            return new JSONObject(listing).optString("price", "");
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Any non-OK response, or OK with no purchase list, gives one onError with no throwable.
        if (responseCode != BillingClient.OK || purchases == null) {
            listener.onError(responseCode, null);
            return;
        }
        // Each purchase gets its own callback. For example, [A valid, B invalid] calls onPurchase
        // for A and onError with ITEM_NOT_OWNED for B.
        for (Purchase purchase : purchases) {
            if (isValid(purchase)) {
                owned.put(purchase.getProductId(), purchase);
                // The details are read after the put, so they are never null here.
                listener.onPurchase(purchase.getProductId(), getTransactionDetails(purchase.getProductId()));
            } else {
                listener.onError(BillingClient.ITEM_NOT_OWNED, null);
            }
        }
    }

    /** Uses up an owned product so that it can be bought again. */
    boolean consume(String productId) {
        Purchase purchase = owned.get(productId);
        // Fails without any change when the product is not owned or the store does not answer OK.
        if (purchase == null || store.consume(purchase.getPurchaseToken()) != BillingClient.OK) {
            return false;
        }
        // On success the id moves from owned and pending to consumed, and the product can be
        // bought again.
        owned.remove(productId);
        pending.remove(productId);
        consumed.add(productId);
        return true;
    }

    boolean consumePurchase(String productId) {
        return consume(productId);
    }

    /**
     * The store answers a purchase in launchPurchase itself, so no activity result is the
     * helper's.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    void release() {
        // Afterwards isReady and isAvailable report false; nothing reconnects this same helper.
        store.endConnection();
        ready = false;
    }

    void dispose() {
        release();
    }
}
