/*
 * Stand-in for the Google Play Billing Library's Purchase (see BillingClient): one purchase the
 * stand-in store holds, with the signed data and signature the app verifies.
 */
package com.android.billingclient.api;

public class Purchase {

    private final String productId;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;

    /**
     * The library parses product id and token from the JSON; this stub takes them separately,
     * unchecked.
     */
    Purchase(String productId, String purchaseToken, String originalJson, String signature) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
