/*
 * Reads a product listing from its store JSON into four immutable strings. Any absent key becomes
 * an empty string rather than null.
 */
package uk.co.tellefen.listengine;

import org.json.JSONObject;

import java.util.Locale;

/**
 * A product's store listing: its id, title, description and price text.
 */
public class MabIABSkuDetails {

    public final String productId;
    public final String title;
    public final String description;
    public final String price;

    public MabIABSkuDetails(JSONObject listing) {
        this.productId = listing.optString("productId", "");
        this.title = listing.optString("title", "");
        this.description = listing.optString("description", "");
        this.price = listing.optString("price", "");
    }

    @Override
    public String toString() {
        // Gives, for example, gold: Gold (All levels) 1.99 when productId is gold, the title is
        // Gold, the description is All levels and the price is 1.99.
        return String.format(Locale.US, "%s: %s (%s) %s", productId, title, description, price);
    }
}
