/*
 * Home screen that builds the shared billing client, gates access on an active subscription, and
 * opens one editing activity per tapped tile. onCreate must build billingClient before check or
 * billing runs, here or in any class that reads MainActivity.billingClient. check blocks on a
 * purchase query and, when billing does not answer OK, falls back to a flag kept through DBCheck.
 * Completed purchases arrive through purchasesUpdatedListener, are acknowledged when needed, and
 * store true. They then relaunch this activity so the gate passes.
 */
package com.torrilia.mediaeditor;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.torrilia.mediaeditor.databinding.ActivityMainBinding;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class MainActivity extends AppCompatActivity {
    /**
     * Starts as true and is set to false by check once its purchase query has been issued.
     */
    static boolean checkCase=true;
    /**
     * Static so other activities can use it; replaced by each onCreate of this activity.
     */
    static BillingClient billingClient;
    /**
     * Runs for each acknowledge response whatever its code. On a new thread it stores true and
     * then relaunches this activity so check runs again.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> new Thread(()->{
        DBCheck dbCheck=new DBCheck(this);
        if(dbCheck.read()==null){
            dbCheck.insert("true");
        } else {
            dbCheck.update("true");
        }
        dbCheck.close();
        startActivity(new Intent(this,MainActivity.class));
    }).start();
    /**
     * Subscription product details, set by billing once a query returns a non-empty list; null
     * until then.
     */
    static List<ProductDetails> p;

    /**
     * Only an OK result with a non-null list is processed, so failed or cancelled purchase flows
     * leave the stored flag as it was.
     */
    PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built before check below, which connects and queries this client; updated purchases are
        // routed to purchasesUpdatedListener.
        billingClient=BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        if(check()) {
            ActivityMainBinding binding=ActivityMainBinding.inflate(getLayoutInflater());
            // Each feature has two views, a plain id and its T-suffixed twin, and both open the
            // same activity.
            setContentView(binding.getRoot());
            (findViewById(R.id.cutter)).setOnClickListener(view -> startActivity(new Intent(this, Cutter.class)));
            (findViewById(R.id.multimedia)).setOnClickListener(view -> startActivity(new Intent(this, Multimedia.class)));
            (findViewById(R.id.multimediaT)).setOnClickListener(view -> startActivity(new Intent(this, Multimedia.class)));
            (findViewById(R.id.cutterT)).setOnClickListener(view -> startActivity(new Intent(this, Cutter.class)));
            (findViewById(R.id.flipT)).setOnClickListener(view -> startActivity(new Intent(this, Flip.class)));
            (findViewById(R.id.flip)).setOnClickListener(view -> startActivity(new Intent(this, Flip.class)));
            (findViewById(R.id.headphone)).setOnClickListener(view -> startActivity(new Intent(this, Headphone.class)));
            (findViewById(R.id.headphoneT)).setOnClickListener(view -> startActivity(new Intent(this, Headphone.class)));
            (findViewById(R.id.gif)).setOnClickListener(view -> startActivity(new Intent(this, Gif.class)));
            (findViewById(R.id.gifT)).setOnClickListener(view -> startActivity(new Intent(this, Gif.class)));
            (findViewById(R.id.videoaudio)).setOnClickListener(view -> startActivity(new Intent(this, VideoAudio.class)));
            (findViewById(R.id.videoaudioT)).setOnClickListener(view -> startActivity(new Intent(this, VideoAudio.class)));
            (findViewById(R.id.convert)).setOnClickListener(view -> startActivity(new Intent(this,Convert.class)));
            (findViewById(R.id.convertT)).setOnClickListener(view -> startActivity(new Intent(this,Convert.class)));
            (findViewById(R.id.grab)).setOnClickListener(view -> startActivity(new Intent(this,Grab.class)));
            (findViewById(R.id.grabT)).setOnClickListener(view -> startActivity(new Intent(this,Grab.class)));
            (findViewById(R.id.resize)).setOnClickListener(view -> startActivity(new Intent(this,Resize.class)));
            (findViewById(R.id.resizeT)).setOnClickListener(view -> startActivity(new Intent(this,Resize.class)));
        } else {
            startActivity(new Intent(this,Subc.class));
            finish();
        }
    }
    /**
     * Only purchases in the PURCHASED state count, so pending ones wait for a later update. An
     * unacknowledged purchase is sent for acknowledgement, but true is stored without waiting for
     * that response.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
            new Thread(()->{
                DBCheck dbCheck=new DBCheck(this);
                if(dbCheck.read()==null){
                    dbCheck.insert("true");
                } else {
                    dbCheck.update("true");
                }
                dbCheck.close();
            }).start();
            // Relaunches this activity so check runs again and now finds the purchase.
            startActivity(new Intent(this,MainActivity.class));
        }
    }
    /**
     * Static connection loop shared by both activities through the static client. After an OK
     * setup, an empty product list reconnects and a non-empty one is kept in p. A disconnect
     * sleeps five seconds on the callback thread and then reconnects.
     */
    static void billing(){
        MainActivity.billingClient.startConnection(new BillingClientStateListener(){
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            List.of(QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId("torrilia.subscription")
                                                    .setProductType(BillingClient.ProductType.SUBS)
                                                    .build()))
                                    .build();
                    billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            (billingResult1, productDetailsList) -> {
                                if(productDetailsList.size()==0){
                                    billing();
                                } else {
                                    p=productDetailsList;
                                }
                            }
                    );
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                billing();
            }
        });
    }
    /**
     * Starts the connection loop and immediately issues the purchase query, then blocks the caller
     * until the callback has set the verdict. OK responses decide from purchase index 0 only and
     * persist the verdict on a separate thread. Any other code reads the stored flag, where
     * anything but true, including no value, means not subscribed.
     */
    boolean check(){
        billing();
        CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Boolean> b=new AtomicReference<>();
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();
        billingClient.queryPurchasesAsync(
                queryPurchasesParams,
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Zero purchases is treated like an unpurchased one: verdict false, and
                        // false overwrites any stored value.
                        if (purchases.size() > 0) {
                            if(purchases.get(0).getPurchaseState()== Purchase.PurchaseState.PURCHASED){
                                b.set(true);
                                new Thread(()->{
                                    DBCheck dbCheck=new DBCheck(this);
                                    if(dbCheck.read()==null){
                                        dbCheck.insert("true");
                                    } else {
                                        dbCheck.update("true");
                                    }
                                    dbCheck.close();
                                }).start();
                            } else {
                                b.set(false);
                                new Thread(()->{
                                    DBCheck dbCheck=new DBCheck(this);
                                    if(dbCheck.read()==null){
                                        dbCheck.insert("false");
                                    } else {
                                        dbCheck.update("false");
                                    }
                                    dbCheck.close();
                                }).start();
                            }
                        } else {
                            b.set(false);
                            new Thread(()->{
                                DBCheck dbCheck=new DBCheck(this);
                                if(dbCheck.read()==null){
                                    dbCheck.insert("false");
                                } else {
                                    dbCheck.update("false");
                                }
                                dbCheck.close();
                            }).start();
                        }
                    } else {
                        // Billing unavailable: fall back to the locally stored state
                        DBCheck dbCheck=new DBCheck(this);
                        if(dbCheck.read()!=null) {
                            if (dbCheck.read().equals("true")) {
                                b.set(true);
                            } else {
                                b.set(false);
                            }
                        } else {
                            b.set(false);
                        }
                        dbCheck.close();
                    }
                    // Counted down on every branch, so the await below always returns once the
                    // callback has run.
                    latch.countDown();
                }
        );
        // Cleared before the wait, so it is already false by the time the first check returns.
        checkCase=false;
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return b.get();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the gate whenever the activity comes back to the foreground, so a subscription
        // that lapsed meanwhile leads to Subc and this screen finishes.
        if(!check()){
            startActivity(new Intent(this,Subc.class));
            finish();
        }
    }
}
