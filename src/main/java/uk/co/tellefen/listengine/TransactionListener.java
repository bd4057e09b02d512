/*
 * Package-private callback receiving a purchase for an SKU and exposing which SKU it handles.
 */
package uk.co.tellefen.listengine;

interface TransactionListener {
    void onPurchase(String sku, MabIABTransactionDetails purchase);
    String getSku();
}
