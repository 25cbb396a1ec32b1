/*
 * Paywall screen shown when the subscription check fails. Its Continue button re-runs check(), the
 * same blocking purchase query with a DBCheck fallback that Remove uses, and opens MainActivity
 * when it passes. Otherwise it launches the Play Billing purchase flow from the details cached in
 * MainActivity.p, or calls billing() to fetch them when none are loaded yet. Both billing() and
 * check() work on the static MainActivity.billingClient and MainActivity.p shared with other
 * screens.
 */
package com.torrilia.mediaeditor;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class Subc extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subc);
        Objects.requireNonNull(this.getSupportActionBar()).hide();
        findViewById(R.id.Continue).setOnClickListener(view -> {
            // The check blocks this click until the purchase query answers.
            if (check()) {
                startActivity(new Intent(this, MainActivity.class));

            } else {
                // Product details arrive asynchronously through billing(). Until they do, a tap
                // only starts fetching them, and a later tap can launch the purchase flow.
                if (MainActivity.p != null) {

                    // The first loaded product and its first subscription offer are used;
                    // requireNonNull throws if that product carries no subscription offers.
                    ProductDetails productDetails = MainActivity.p.get(0);
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = List.of(

                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails).setOfferToken(Objects.requireNonNull(MainActivity.p.get(0).getSubscriptionOfferDetails()).get(0).getOfferToken())
                                    .build()
                    );
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList).build();
                    // The purchase flow opens over this activity.
                    MainActivity.billingClient.launchBillingFlow(this, billingFlowParams);
                } else {
                    billing();
                }
            }
        });
    }

    /**
     * Same connect-and-load cycle as in Remove. It stores the subscription's product details in
     * MainActivity.p, retries without limit on an empty list, and reconnects five seconds after a
     * disconnect.
     */
    static void billing() {
        MainActivity.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready.
                    QueryProductDetailsParams queryProductDetailsParams =

                            QueryProductDetailsParams.newBuilder().setProductList(List.of(QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId("torrilia.subscription")
                                            .setProductType("subs")
                                            .build()))
                                    .build();
                    MainActivity.billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult1, productDetailsList) -> {
                        if (productDetailsList.size() == 0) {
                            Subc.billing();
                        } else {
                            // Process the result.
                            MainActivity.p = productDetailsList;
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Retry the connection after a short delay.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Subc.billing();
            }
        });
    }

    /**
     * Blocks until the subscription purchase query answers and returns whether the first purchase
     * is PURCHASED. A successful query also records the answer through DBCheck, and a failed query
     * falls back to the recorded answer, with a missing row meaning false.
     */
    boolean check() {
        Subc.billing();
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Boolean> returnVal = new AtomicReference<>();
        MainActivity.billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (list.size() > 0) {
                    if (list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        returnVal.set(true);
                        new Thread(() -> {
                            // Inside the lambda 'this' is the Subc activity, which DBCheck
                            // receives as its context; the write runs on its own thread, so the
                            // check returns without waiting for it.
                            DBCheck dbCheck = new DBCheck(this);
                            if (dbCheck.read() == null) {
                                dbCheck.insert("true");
                            } else {
                                dbCheck.update("true");
                            }
                            dbCheck.close();
                        }).start();
                    } else {
                        returnVal.set(false);
                        new Thread(() -> {
                            DBCheck dbCheck = new DBCheck(this);
                            if (dbCheck.read() == null) {
                                dbCheck.insert("false");
                            } else {
                                dbCheck.update("false");
                            }
                            dbCheck.close();
                        }).start();
                    }
                } else {
                    returnVal.set(false);
                    new Thread(() -> {
                        DBCheck dbCheck = new DBCheck(this);
                        if (dbCheck.read() == null) {
                            dbCheck.insert("false");
                        } else {
                            dbCheck.update("false");
                        }
                        dbCheck.close();
                    }).start();
                }
            } else {
                // The cached value is read on the callback's own thread, before the latch is
                // released.
                DBCheck dbCheck = new DBCheck(this);
                if (dbCheck.read() != null) {
                    if (dbCheck.read().equals("true")) {
                        returnVal.set(true);
                    } else {
                        returnVal.set(false);
                    }
                } else {
                    returnVal.set(false);
                }
                dbCheck.close();
            }
            latch.countDown();
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Returns only after the callback has counted the latch down.
        return returnVal.get();
    }
}
