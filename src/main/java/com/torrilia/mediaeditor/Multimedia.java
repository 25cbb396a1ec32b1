/*
 * Gates the multimedia screen's add-audio and remove-audio actions behind a Google Play
 * subscription check, and sends users without one to Subc. check() first calls billing() to start
 * the shared MainActivity.billingClient connection and load the subscription product details into
 * MainActivity.p. It then queries subscription purchases and blocks until the callback sets its
 * result. Each successful query saves the outcome as "true" or "false" through DBCheck. A failed
 * query reads that saved value back, so the last known state is reused when the billing service
 * cannot answer.
 */
package com.torrilia.mediaeditor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class Multimedia extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.multimedia);
        // requireNonNull throws a NullPointerException if the activity's theme provides no action
        // bar, rather than failing later on hide().
        Objects.requireNonNull(getSupportActionBar()).hide();

    }

    /**
     * When check() passes, Add opens on top and this screen stays on the back stack. Otherwise
     * Subc opens and finish() removes this screen, so pressing back cannot return to the gated
     * actions.
     */
    public void add(View view){
        if (check()){
            startActivity(new Intent(this, Add.class));
        } else{
            startActivity(new Intent(this, Subc.class));
            finish();
        }

    }
    public void remove(View view){
        if (check()){
            startActivity(new Intent(this, Remove.class));
        } else{
            startActivity(new Intent(this, Subc.class));
            finish();
        }

    }

    /**
     * This runs on every resume, including the first display after onCreate, so an unsubscribed
     * user is redirected before any button can be pressed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (check()==false){
            startActivity(new Intent(this, Subc.class));
            finish();
        }
    }

    /**
     * Static so the listener and query callbacks can call it again to retry. It reuses the single
     * client held in MainActivity.
     */
    static void billing(){

        MainActivity.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // The BillingClient is ready. You can query purchases here.
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(
                                            List.of(
                                                    QueryProductDetailsParams.Product.newBuilder()
                                                            .setProductId("torrilia.subscription")
                                                            .setProductType(BillingClient.ProductType.SUBS)
                                                            .build()))
                                    .build();

                    // An empty product list causes billing() to start a new connection and query.
                    // This repeats until at least one product detail arrives and is stored in
                    // MainActivity.p.
                    MainActivity.billingClient.queryProductDetailsAsync(
                            queryProductDetailsParams,
                            (billingResult1, productDetailsList) -> {

                                // Retry until the product details are available
                                if (productDetailsList.size() == 0) {
                                    billing();
                                } else {
                                    MainActivity.p = productDetailsList;

                                }

                            }
                    );
                }

            }

            // The listener waits 5000 ms before reconnecting. An interruption is only printed, and
            // the reconnect still happens.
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
     * Returns true in two cases: the query succeeds and the first returned purchase is PURCHASED,
     * or the query fails and the stored value equals "true". Every other path returns false.
     */
    boolean check() {

        billing();
        // The latch starts at one and is counted down once at the end of the callback. await()
        // blocks the calling thread until that happens.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Boolean> result = new AtomicReference<>();


        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        MainActivity.billingClient.queryPurchasesAsync(
                queryPurchasesParams,
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        // Only the first purchase in the list is examined. For example, a single
                        // purchase in the PENDING state yields false.
                        if (list.size()>0){
                            if(list.get(0).getPurchaseState()==Purchase.PurchaseState.PURCHASED){
                                result.set(true);

                                // The write runs on a new thread, so the callback and the waiting
                                // caller do not wait on it. A null read means no row exists yet,
                                // so the code inserts; otherwise it updates the existing value.
                                new Thread(() -> {DBCheck dbOpenHelper=new DBCheck(Multimedia.this);
                                    if(dbOpenHelper.read()==null){
                                        dbOpenHelper.insert("true");
                                    } else{
                                        dbOpenHelper.update("true");
                                    }
                                    dbOpenHelper.close();}

                                ).start();

                            } else{
                                result.set(false);

                                new Thread(() -> {DBCheck dbOpenHelper=new DBCheck(Multimedia.this);
                                    if(dbOpenHelper.read()==null){
                                        dbOpenHelper.insert("false");
                                    } else{
                                        dbOpenHelper.update("false");
                                    }
                                    dbOpenHelper.close();}

                                ).start();
                            }
                        } else{
                            // An OK response with no subscription purchases counts as
                            // unsubscribed, and "false" is saved.
                            result.set(false);

                            new Thread(() -> {DBCheck dbOpenHelper=new DBCheck(Multimedia.this);
                                if(dbOpenHelper.read()==null){
                                    dbOpenHelper.insert("false");
                                } else{
                                    dbOpenHelper.update("false");
                                }
                                dbOpenHelper.close();}

                            ).start();
                        }
                    } else {

                        // Fall back to the last stored subscription state
                        DBCheck dbOpenHelper = new DBCheck(this);
                        // When no value was ever saved, the result is false. Any saved value other
                        // than "true" also yields false.
                        if (dbOpenHelper.read() != null) {
                            if (dbOpenHelper.read().equals("true")) {
                                result.set(true);
                            } else {
                                result.set(false);
                            }

                        } else {
                            result.set(false);
                        }
                        dbOpenHelper.close();
                    }

                    // Every branch sets result before this line, so the waiting caller always sees
                    // a value once await() returns.
                    latch.countDown();
                }
        );
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result.get();
    }

}
