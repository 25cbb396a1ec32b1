// Stand-in for Google Play Billing (not served by the registry): a product the store sells, with its offers.
package com.android.billingclient.api;

import java.util.List;

public class ProductDetails {

    private final String productId;
    private final String productType;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        // Every product gets one offer whose token is its id plus ":offer"; the library reads real
        // offers from Play.
        this.subscriptionOfferDetails = List.of(new SubscriptionOfferDetails(productId + ":offer"));
    }

    String getProductId() {
        return productId;
    }

    String getProductType() {
        return productType;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static class SubscriptionOfferDetails {

        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
