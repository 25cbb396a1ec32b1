// Stand-in for Google Play Billing (not served by the registry): a store that sells one
// subscription, "torrilia.subscription", and answers every call on the calling thread before the
// method returns. Its user never buys, so it answers unpaid; only tests in this package can change
// what it holds through the package-private static state below.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** The response code the store gives for every call. */
    static int responseCode = BillingResponseCode.OK;

    /** The purchases the store holds for the user. */
    static final List<Purchase> purchases = new ArrayList<>();

    private static final List<ProductDetails> products =
            List.of(new ProductDetails("torrilia.subscription", ProductType.SUBS));

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub; the library's builder keeps it to bind to the Play
     * Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(new BillingResult(responseCode));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener listener) {
        int code = responseCode;
        List<ProductDetails> found = new ArrayList<>();
        if (code == BillingResponseCode.OK) {
            for (QueryProductDetailsParams.Product product : params.getProductList()) {
                for (ProductDetails details : products) {
                    if (details.getProductId().equals(product.getProductId())
                            && details.getProductType().equals(product.getProductType())) {
                        found.add(details);
                    }
                }
            }
        }
        listener.onProductDetailsResponse(new BillingResult(code), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        int code = responseCode;
        List<Purchase> found = new ArrayList<>();
        if (code == BillingResponseCode.OK) {
            synchronized (purchases) {
                for (Purchase purchase : purchases) {
                    if (params.getProductType().equals(productType(purchase.getProductId()))) {
                        found.add(purchase);
                    }
                }
            }
        }
        listener.onQueryPurchasesResponse(new BillingResult(code), found);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        int code = responseCode;
        if (code == BillingResponseCode.OK) {
            synchronized (purchases) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        purchase.setAcknowledged();
                    }
                }
            }
        }
        listener.onAcknowledgePurchaseResponse(new BillingResult(code));
    }

    /** The flow opens and its user cancels it, so nothing is bought. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = responseCode;
        if (code == BillingResponseCode.OK) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        }
        return new BillingResult(code);
    }

    private static String productType(String productId) {
        for (ProductDetails details : products) {
            if (details.getProductId().equals(productId)) {
                return details.getProductType();
            }
        }
        return null;
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This stub builds a client even with no listener set, while the library's builder throws
         * IllegalArgumentException without one.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {

        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {

        public static final String SUBS = "subs";

        private ProductType() {
        }
    }
}
