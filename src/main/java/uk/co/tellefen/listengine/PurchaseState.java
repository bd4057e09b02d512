/*
 * Lists the four purchase record states, whose ordinals match the store's numbers.
 */
package uk.co.tellefen.listengine;

/**
 * The state of a purchase record. The order follows the store's purchaseState numbers (0 to 3),
 * and parcels keep the ordinal, so it must not change.
 */
public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED,
    SUBSCRIPTION_EXPIRED
}
