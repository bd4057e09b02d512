/*
 * Describes the in-app products through parallel arrays indexed by catalogue id: allProductIds
 * names them, KINDS gives each one's kind and LISTED says whether the purchase screen shows it.
 * The static lookups turn a product id into its index with productIndex and then read those
 * arrays, answering -1, false or "" for an unknown id. The text getters use the same index into
 * the resource arrays. An instance separately holds the set of catalogue ids the app has bought.
 */
package uk.co.tellefen.listengine;

import android.content.Context;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * The app's in-app products. A product's catalogue id is its index in allProductIds, and the
 * product arrays of the resources (titles, labels, price labels) follow the same order. Kinds:
 * <ul>
 * <li>owned: bought once and kept by the store (no ads for this device);</li>
 * <li>consumable: recorded on a mini app (property columnFor) and then consumed;</li>
 * <li>user: recorded on the signed-in user and then consumed;</li>
 * <li>subscription: kept by the store while it runs, for the signed-in user;</li>
 * <li>item: paid for one item (an entry fee, a month of member advert) and consumed by it.</li>
 * </ul>
 * An object of this class is the set of catalogue ids of the purchases the app holds.
 * The key getters stand for keys that the app keeps hidden; they give "", so the purchase and
 * signature checks built on them refuse.
 */
public class ProductCatalog {

    private static final int KIND_OWNED = 0;
    private static final int KIND_CONSUMABLE = 1;
    private static final int KIND_USER = 2;
    private static final int KIND_SUBSCRIPTION = 3;
    private static final int KIND_ITEM = 4;

    /** The mini app property that records the per-app no-ads purchase. */
    private static final int NO_ADS_APP_PROPERTY = 199;

    /**
     * A product's position here is its catalogue id, which getSkuCode stores as text. Adding a
     * product at the end keeps the other ids; inserting or reordering changes them, and KINDS,
     * LISTED and the resource arrays must follow the same order.
     */
    public static final String[] allProductIds = {
            "mab_iab_prod_id_no_ads_personal",
            "mab_iab_prod_id_no_ads_mabex",
            "mab_iab_prod_id_no_ads_user_mabex",
            "mab_iab_prod_id_enhanced_listing",
            "mab_iab_prod_id_subs_enhanced",
            "mab_iab_prod_id_entry_fee_1",
            "mab_iab_prod_id_mbr_ad_1_mth",
    };
    /**
     * Needs one entry per product, because idsOfKinds reads KINDS[i] for each index of
     * allProductIds. The id lists below are built during class initialisation, which runs in text
     * order, so they must stay below the arrays they read.
     */
    private static final int[] KINDS = {
            KIND_OWNED, KIND_CONSUMABLE, KIND_USER, KIND_USER, KIND_SUBSCRIPTION, KIND_ITEM, KIND_ITEM,
    };
    /** Shown on the purchase screen. */
    private static final boolean[] LISTED = {true, true, true, false, false, false, false};

    /** The products bought once (every kind but subscription). */
    public static final String[] productIds = idsOfKinds(KIND_OWNED, KIND_CONSUMABLE, KIND_USER, KIND_ITEM);
    /** The products recorded on the user and then consumed. */
    public static final String[] subscriptionIds = idsOfKinds(KIND_USER);
    /** The products recorded on a mini app and then consumed. */
    public static final String[] ownedIds = idsOfKinds(KIND_CONSUMABLE);

    /**
     * A TreeSet holds each catalogue id once, and buildPurchaseList gives titles in ascending id
     * order.
     */
    private final TreeSet<Integer> purchases = new TreeSet<Integer>();

    /**
     * Products come out in catalogue order, not in the order the kinds are given.
     * idsOfKinds(KIND_USER) gives the products at indices 2 and 3, and productIds gives every
     * index but 4. A kind passed twice adds its products twice.
     */
    private static String[] idsOfKinds(int... kinds) {
        ArrayList<String> ids = new ArrayList<String>();
        for (int i = 0; i < allProductIds.length; i++) {
            for (int kind : kinds) {
                if (KINDS[i] == kind) {
                    ids.add(allProductIds[i]);
                }
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    /**
     * The catalogue id of the product, or -1 for an unknown product.
     */
    public static int productIndex(String productId) {
        // A linear search with exact, case-sensitive matching; a null id matches nothing and gives
        // -1.
        for (int i = 0; i < allProductIds.length; i++) {
            if (allProductIds[i].equals(productId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The catalogue id as text, the form the lists of pending and consumed products keep.
     */
    public static String getSkuCode(String productId) {
        // An unknown product gives "-1".
        return String.valueOf(productIndex(productId));
    }

    /**
     * Every catalogue id.
     */
    public static int[] numericProductIds() {
        // Since ids are positions, this is 0 to 6 for the seven products.
        int[] ids = new int[allProductIds.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        return ids;
    }

    /**
     * The product id as given, trimmed; "" for none.
     */
    public static String normalizePid(String productId) {
        return productId == null ? "" : productId.trim();
    }

    private static int kindOf(String productId) {
        int index = productIndex(productId);
        return index == -1 ? -1 : KINDS[index];
    }

    public static boolean isConsumable(String productId) {
        return kindOf(productId) == KIND_CONSUMABLE;
    }

    /**
     * Bought for the signed-in user: a user product or a subscription.
     */
    public static boolean isUserScoped(String productId) {
        // True for the products at indices 2, 3 and 4.
        int kind = kindOf(productId);
        return kind == KIND_USER || kind == KIND_SUBSCRIPTION;
    }

    public static boolean isListed(String productId) {
        int index = productIndex(productId);
        return index != -1 && LISTED[index];
    }

    /**
     * Whether a purchase of the product still has to be applied to something (a mini app, the
     * user or an item); only the device's no-ads product needs nothing.
     */
    public static boolean isTrackedProduct(String productId) {
        int kind = kindOf(productId);
        // False for index 0, the owned kind, and for an unknown id, which kindOf gives as -1.
        return kind != -1 && kind != KIND_OWNED;
    }

    /**
     * The purchase screen is offered in place of a popup ad while it lists something to buy.
     */
    public static boolean isPurchaseScreenEnabled() {
        // True while any LISTED entry is true, as the first three entries make it.
        for (boolean listed : LISTED) {
            if (listed) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mini app property that records a consumable purchase, or -1 for other products.
     */
    public static int columnFor(String productId) {
        // Only the consumable product at index 1 gets property 199; every other id, known or not,
        // gets -1.
        return isConsumable(productId) ? NO_ADS_APP_PROPERTY : -1;
    }

    public static String getProductTitle(Context context, int index) {
        return textAt(context, R.array.mab_iab_product_titles, index);
    }

    public static String getProductTitle(Context context, String productId) {
        return getProductTitle(context, productIndex(productId));
    }

    /**
     * What a bought product gives, as shown once it is owned.
     */
    public static String getProductLabel(Context context, int index) {
        return textAt(context, R.array.mab_iab_product_labels, index);
    }

    /**
     * What the price is for ("per mini app", ...), shown after the price.
     */
    public static String getPriceLabel(Context context, int index) {
        return textAt(context, R.array.mab_iab_price_labels, index);
    }

    /**
     * The question that confirms applying a purchase of the product.
     */
    public static String getMessage(Context context, String productId) {
        return context.getString(R.string.mab_iab_confirm_apply_msg, getProductTitle(context, productId));
    }

    /**
     * The thanks shown once a purchase of the product has been applied to target.
     */
    public static String buildMessage(Context context, String productId, String target) {
        return context.getString(R.string.mab_iab_applied_msg, getProductTitle(context, productId),
                target == null ? "" : target);
    }

    private static String textAt(Context context, int arrayId, int index) {
        String[] texts = context.getResources().getStringArray(arrayId);
        // An index out of range, including the -1 of an unknown product, gives "" rather than an
        // exception.
        return index >= 0 && index < texts.length ? texts[index] : "";
    }

    // Hidden keys: none is kept in the code, so each is "".

    public static String getKey() {
        return "";
    }

    public static String getKeyPart(Context context) {
        return "";
    }

    public static String getKeySeed() {
        return "";
    }

    public static String getKeyMask() {
        return "";
    }

    public static String getKeyName(Context context) {
        return "";
    }

    public static String getKeyValue() {
        return "";
    }

    public static String getEncryptedKey(Context context) {
        return "";
    }

    public static String getEncodedKey(Context context) {
        return "";
    }

    public static String getAccessKey() {
        return "";
    }

    public boolean hasPurchase(Integer catalogId) {
        return purchases.contains(catalogId);
    }

    public void addPurchase(Integer catalogId) {
        purchases.add(catalogId);
    }

    public void removePurchase(Integer catalogId) {
        purchases.remove(catalogId);
    }

    /**
     * The titles of the purchases held, one a line; "" when there are none.
     */
    public String buildPurchaseList(Context context) {
        // Titles are joined by line breaks with none before the first. With purchases {3, 0}, the
        // text is title 0, a line break, then title 3.
        StringBuilder list = new StringBuilder();
        for (Integer id : purchases) {
            if (list.length() > 0) {
                list.append('\n');
            }
            list.append(getProductTitle(context, id.intValue()));
        }
        return list.toString();
    }
}
