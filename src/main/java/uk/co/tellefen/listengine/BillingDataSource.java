/*
 * Wraps a BillingClient and turns its purchases into LiveData that screens observe. The
 * constructor records the known and auto-consume product ids, connects when billing is supported
 * and posts a first refresh to the main thread. refresh loads the owned purchases, postStates
 * publishes per-product flags and listing text, and owned products on the auto-consume list are
 * consumed at once. Later purchases arrive through onPurchasesUpdated and pass the same signature
 * check, state posting and auto-consume path. The owned map and pending list are the shared state
 * that every post is derived from.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-app billing as observable state: for each known product whether it is owned and can be
 * bought, plus its store title, description, price and details when the store gives them; the
 * owned, newly bought, consumed and pending product lists. Only purchases whose signature checks
 * out count as owned. Products in the auto-consume list are consumed as soon as they are owned.
 */
public class BillingDataSource implements BillingClient.PurchasesUpdatedListener {

    /**
     * Set only after the first refresh has posted states; stays false when billing is unavailable,
     * since no refresh is ever scheduled then.
     */
    boolean initialised = false;
    /**
     * True when the device reports no billing support; no connection is started in that case.
     */
    boolean unavailable = false;

    private final BillingClient store;
    /**
     * Products whose flags and listings are published, in-app ids first and then subscription ids.
     */
    private final List<String> knownProducts = new ArrayList<>();
    private final List<String> autoConsumeProducts = new ArrayList<>();
    /**
     * Product id to its signature-checked purchase. Insertion order fixes the order of
     * activeProducts and of the PurchaseProduct posts, and a second purchase of the same id
     * replaces the first.
     */
    private final Map<String, Purchase> owned = new LinkedHashMap<>();
    /**
     * Ids added by addPendingSku; an id leaves this list only when consume succeeds for it.
     */
    private final List<String> pending = new ArrayList<>();

    /**
     * Filled lazily by liveFor, so a screen that asks for a product before the first refresh still
     * gets the same instance that refresh later posts to.
     */
    private final Map<String, MutableLiveData<Boolean>> purchasedFlags = new HashMap<>();
    private final Map<String, MutableLiveData<Boolean>> canPurchaseFlags = new HashMap<>();
    private final Map<String, MutableLiveData<String>> titles = new HashMap<>();
    private final Map<String, MutableLiveData<String>> descriptions = new HashMap<>();
    private final Map<String, MutableLiveData<String>> prices = new HashMap<>();
    private final Map<String, MutableLiveData<String>> details = new HashMap<>();
    private final MutableLiveData<PurchaseProduct> products = new MutableLiveData<>();
    private final MutableLiveData<List<String>> activeProducts = new MutableLiveData<>();
    private final MutableLiveData<List<String>> pendingProducts = new MutableLiveData<>();
    private final SingleLiveEvent<List<String>> newPurchases = new SingleLiveEvent<>();
    private final SingleLiveEvent<List<String>> consumedProducts = new SingleLiveEvent<>();

    private BillingDataSource(Context context, String[] inAppProducts, String[] subscriptionProducts,
                              String[] autoConsume) {
        // Null arrays are allowed and add nothing.
        if (inAppProducts != null) {
            knownProducts.addAll(Arrays.asList(inAppProducts));
        }
        if (subscriptionProducts != null) {
            knownProducts.addAll(Arrays.asList(subscriptionProducts));
        }
        if (autoConsume != null) {
            autoConsumeProducts.addAll(Arrays.asList(autoConsume));
        }
        unavailable = !BillingClient.isBillingSupported(context);
        store = new BillingClient(context, this);
        if (!unavailable) {
            store.startConnection();
            // The store answers the connection later, as Play does, so the source stays
            // initialising until then.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        }
    }

    /**
     * The only way to build a source from outside, since the constructor is private.
     */
    static BillingDataSource create(Context context, String[] inAppProducts, String[] subscriptionProducts,
                                    String[] autoConsume) {
        return new BillingDataSource(context, inAppProducts, subscriptionProducts, autoConsume);
    }

    static String getInAppType() {
        return BillingClient.INAPP;
    }

    static String getPurchaseMode() {
        return BillingClient.INAPP;
    }

    static String getProductType() {
        return BillingClient.SUBS;
    }

    private boolean isValid(Purchase purchase) {
        return SignatureVerifier.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    /** Reads the owned products from the store and posts every product's state. */
    private void refresh() {
        // Cleared first, so a purchase the store no longer reports stops counting as owned.
        owned.clear();
        for (Purchase purchase : store.queryPurchases()) {
            // A purchase whose signature fails is left out, so its product is posted as not owned
            // and buyable.
            if (isValid(purchase)) {
                owned.put(purchase.getProductId(), purchase);
            }
        }
        // States are posted before auto-consume, so a consumable product is first posted as owned
        // and then, by consume, as not owned.
        postStates();
        initialised = true;
        // Iterates a copy because consume removes entries from owned while the loop runs.
        for (String productId : new ArrayList<>(owned.keySet())) {
            if (autoConsumeProducts.contains(productId)) {
                consume(productId);
            }
        }
    }

    /**
     * Republishes everything from owned. For each known product, owned and can-purchase are exact
     * opposites: owned {A} posts A as true/false and every other known id as false/true.
     */
    private void postStates() {
        for (String productId : knownProducts) {
            liveFor(purchasedFlags, productId).postValue(owned.containsKey(productId));
            liveFor(canPurchaseFlags, productId).postValue(!owned.containsKey(productId));
            // Listing values are posted only when the store returns a listing; a null or
            // unparseable listing leaves that product's previous title, description, price and
            // details in place.
            String listing = store.getProductDetails(productId);
            if (listing != null) {
                try {
                    JSONObject json = new JSONObject(listing);
                    // A missing JSON key posts an empty string rather than null.
                    liveFor(titles, productId).postValue(json.optString("title", ""));
                    liveFor(descriptions, productId).postValue(json.optString("description", ""));
                    liveFor(prices, productId).postValue(json.optString("price", ""));
                    liveFor(details, productId).postValue(listing);
                } catch (JSONException e) {
                }
            }
        }
        // Owned products that are not in knownProducts still appear here and in activeProducts.
        for (String productId : owned.keySet()) {
            products.postValue(new PurchaseProduct(productId));
        }
        // A copy is posted, so observers never hold the live key set.
        activeProducts.postValue(new ArrayList<>(owned.keySet()));
    }

    /**
     * Get-or-create: every caller asking for the same product in the same map shares one
     * MutableLiveData.
     */
    private static <T> MutableLiveData<T> liveFor(Map<String, MutableLiveData<T>> map, String productId) {
        MutableLiveData<T> live = map.get(productId);
        if (live == null) {
            live = new MutableLiveData<>();
            map.put(productId, live);
        }
        return live;
    }

    /**
     * Only the product id reaches the store; the result comes back later through
     * onPurchasesUpdated.
     */
    void purchase(Activity activity, String productType, String productId, String[] replacedProducts) {
        store.launchBillingFlow(activity, productId);
    }

    void startPurchase(Activity activity, String productType, String productId) {
        purchase(activity, productType, productId, null);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A failed response, or a null list, is dropped without any post.
        if (responseCode != BillingClient.OK || purchases == null) {
            return;
        }
        // Only purchases with a valid signature are collected. For example, [A valid, B invalid]
        // posts [A] as new and leaves B unowned.
        List<String> bought = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (isValid(purchase)) {
                owned.put(purchase.getProductId(), purchase);
                bought.add(purchase.getProductId());
            }
        }
        // Nothing is posted when no purchase passed the check.
        if (!bought.isEmpty()) {
            postStates();
            newPurchases.postValue(bought);
            // Auto-consume runs after newPurchases is posted, so a consumable purchase is reported
            // first as new and then as consumed.
            for (String productId : bought) {
                if (autoConsumeProducts.contains(productId)) {
                    consume(productId);
                }
            }
        }
    }

    /**
     * Does nothing if the product is not owned or the store answers anything but OK; the product
     * then stays owned.
     */
    void consume(String productId) {
        Purchase purchase = owned.get(productId);
        if (purchase != null && store.consume(purchase.getPurchaseToken()) == BillingClient.OK) {
            owned.remove(productId);
            // The pending list is reposted even if the product was never pending.
            pending.remove(productId);
            pendingProducts.postValue(new ArrayList<>(pending));
            postStates();
            consumedProducts.postValue(Collections.singletonList(productId));
        }
    }

    void consumePurchase(String productId) {
        consume(productId);
    }

    /** Marks an owned product as waiting to be consumed. */
    void addPendingSku(String productId) {
        // A duplicate id is ignored, but the list is reposted either way.
        if (!pending.contains(productId)) {
            pending.add(productId);
        }
        pendingProducts.postValue(new ArrayList<>(pending));
    }

    LiveData<PurchaseProduct> getProductsLiveData() {
        return products;
    }

    LiveData<List<String>> getActiveSkusLiveData() {
        return activeProducts;
    }

    LiveData<List<String>> getNewPurchases() {
        return newPurchases;
    }

    LiveData<List<String>> getConsumedSkusLiveData() {
        return consumedProducts;
    }

    LiveData<List<String>> getPendingPurchases() {
        return pendingProducts;
    }

    LiveData<Boolean> getSkuPurchasedLive(String productId) {
        return liveFor(purchasedFlags, productId);
    }

    LiveData<Boolean> getOwnedFlag(String productId) {
        return getSkuPurchasedLive(productId);
    }

    LiveData<Boolean> getCanPurchase(String productId) {
        return liveFor(canPurchaseFlags, productId);
    }

    LiveData<String> getSkuTitleLive(String productId) {
        return liveFor(titles, productId);
    }

    LiveData<String> getTitle(String productId) {
        return getSkuTitleLive(productId);
    }

    LiveData<String> getSkuDescriptionLive(String productId) {
        return liveFor(descriptions, productId);
    }

    LiveData<String> getSkuDetailLive(String productId) {
        return liveFor(details, productId);
    }

    LiveData<String> getPrice(String productId) {
        return liveFor(prices, productId);
    }
}
