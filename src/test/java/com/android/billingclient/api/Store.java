package com.android.billingclient.api;

/** Test-only access to the billing stand-in's store: the only way to make it answer paid. */
public final class Store {

    private Store() {
    }

    /** The user owns the subscription; returns that purchase. */
    public static Purchase subscribe() {
        Purchase purchase = new Purchase("torrilia.subscription", "token", Purchase.PurchaseState.PURCHASED);
        synchronized (BillingClient.purchases) {
            BillingClient.purchases.add(purchase);
        }
        return purchase;
    }

    /** Every billing call answers SERVICE_UNAVAILABLE. */
    public static void goOffline() {
        BillingClient.responseCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
    }

    public static BillingResult ok() {
        return new BillingResult(BillingClient.BillingResponseCode.OK);
    }

    public static void reset() {
        BillingClient.responseCode = BillingClient.BillingResponseCode.OK;
        synchronized (BillingClient.purchases) {
            BillingClient.purchases.clear();
        }
    }
}
