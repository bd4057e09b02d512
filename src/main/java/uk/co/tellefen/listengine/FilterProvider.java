/*
 * Package-private pairing of a transaction-listener match test with the BillingHelper it supplies.
 */
package uk.co.tellefen.listengine;

interface FilterProvider {
    boolean matches(TransactionListener transactionListener);
    BillingHelper getFilter();
}
