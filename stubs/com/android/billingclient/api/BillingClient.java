/*
 * Stand-in for the Google Play Billing Library's client (com.android.billingclient:billing, which
 * Maven Central does not serve), with only what the app's BillingHelper and BillingDataSource
 * call. There is no store behind it: nothing is owned and no purchase flow takes payment, so every
 * purchase ends cancelled. Only a test's own call to setPurchased puts a purchase in the store,
 * signed as the test chooses, so the app's signature check still decides whether it counts.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_NOT_OWNED = 8;

    public static final String INAPP = "inapp";
    public static final String SUBS = "subs";

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    /** The store's purchases by product id, shared by every client as one store is. */
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    /**
     * The context is ignored here. The library's client is not built with a public constructor; it
     * is made with BillingClient.newBuilder(context).setListener(...).build().
     */
    public BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** The stand-in store is always there to answer (unpaid). */
    public static boolean isBillingSupported(Context context) {
        return true;
    }

    public void startConnection() {
        // This marks the client ready at once. The library's startConnection takes a
        // BillingClientStateListener and reports the connection later through it.
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public List<Purchase> queryPurchases() {
        synchronized (purchases) {
            return new ArrayList<>(purchases.values());
        }
    }

    /**
     * The product's store listing as JSON: the stand-in store lists each product asked about
     * under its own id, with no description and no price.
     */
    public String getProductDetails(String productId) {
        return "{\"productId\":" + JSONObject.quote(productId) + ",\"title\":" + JSONObject.quote(productId)
                + ",\"description\":\"\"}";
    }

    /** Nobody can pay here, so the flow ends as cancelled by the user. */
    public int launchBillingFlow(Activity activity, String productId) {
        // The listener is called at once, on the calling thread, with a null list. The library's
        // client opens the Play purchase screen and reports the result afterwards.
        listener.onPurchasesUpdated(USER_CANCELED, null);
        return USER_CANCELED;
    }

    public int consume(String purchaseToken) {
        synchronized (purchases) {
            Iterator<Purchase> it = purchases.values().iterator();
            while (it.hasNext()) {
                if (it.next().getPurchaseToken().equals(purchaseToken)) {
                    it.remove();
                    return OK;
                }
            }
        }
        return ITEM_NOT_OWNED;
    }

    /** For tests only: records a purchase of the product in the store. */
    public static void setPurchased(String productId, String originalJson, String signature) {
        synchronized (purchases) {
            purchases.put(productId, new Purchase(productId, "token-" + productId, originalJson, signature));
        }
    }
}
