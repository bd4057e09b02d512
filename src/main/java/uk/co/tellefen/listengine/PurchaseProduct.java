/*
 * Holds one product's store details and an in-memory purchase state. Separately, it reads and
 * writes a per-product boolean in the private "PurchaseFlags" preferences through the app context.
 * The static flag methods and the purchaseState field are not linked: setPurchaseState writes only
 * the stored flag, and setPurchased changes only the field.
 */
package uk.co.tellefen.listengine;

import android.content.Context;

/**
 * What the app knows of one in-app product: its store title and description, the user the
 * pending purchase was made for (ownerId), and whether it is purchased. purchaseState is 0 until
 * the store has answered, then 1 for purchased and 2 for not purchased. Apart from these states,
 * the app keeps one stored flag per product for when no store answer is at hand.
 */
public class PurchaseProduct {

    private static final String FLAG_PREFS = "PurchaseFlags";

    public String productId;
    public int purchaseState = 0;
    public String title;
    public String description;
    public String ownerId;

    public PurchaseProduct(String productId) {
        this.productId = productId;
    }

    /**
     * The stored flag of the product; false when none is stored.
     */
    public static boolean readFlag(String productId) {
        return AppContextProvider.getAppContext().getSharedPreferences(FLAG_PREFS, Context.MODE_PRIVATE)
                .getBoolean(productId, false);
    }

    public static void setPurchaseState(String productId, boolean purchased) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so readFlag sees the new value straight away.
        AppContextProvider.getAppContext().getSharedPreferences(FLAG_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(productId, purchased).apply();
    }

    public boolean isPurchased() {
        return purchaseState == 1;
    }

    public void setPurchased(Boolean purchased) {
        // false gives 2, not 0, so the state then reads as answered. A null argument throws
        // NullPointerException on unboxing.
        purchaseState = purchased ? 1 : 2;
    }
}
