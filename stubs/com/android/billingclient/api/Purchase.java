// Stand-in for Google Play Billing (not served by the registry): a purchase the store holds.
package com.android.billingclient.api;

public class Purchase {

    private final String productId;
    private final String purchaseToken;
    private final int purchaseState;
    private volatile boolean acknowledged;

    Purchase(String productId, String purchaseToken, int purchaseState) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
    }

    String getProductId() {
        return productId;
    }

    /**
     * Acknowledging changes this object here; a library Purchase keeps the state it was parsed
     * with.
     */
    void setAcknowledged() {
        acknowledged = true;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class PurchaseState {

        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
