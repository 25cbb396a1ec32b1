/*
 * Robolectric tests that build the app's activities in-process and check where each launch leads.
 * Each test reads the started Intent off the shadow activity and, where needed, builds the next
 * activity from it. The store's answers are set through Store before an activity is built, because
 * MainActivity picks Subc or its home tiles while setup() runs. The purchase tests swap
 * MainActivity's static billingClient or call its purchasesUpdatedListener directly, then check
 * the paid flag stored through DBCheck.
 */
package com.torrilia.mediaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Store;
import com.torrilia.mediaeditor.databinding.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The start and the subscription gate, through MainActivity, Subc and DBCheck as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Store is driven through static calls and MainActivity.p is a static field, so both are
     * cleared after every test instead of being left for the next one.
     */
    @After
    public void resetStore() {
        Store.reset();
        MainActivity.p = null;
    }

    /** The README's start command: launches the app as the launcher does and says which screen shows. */
    @Test
    public void unpaidLaunchShowsSubc() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.torrilia.mediaeditor");
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // No Store call was made, so the store answers unpaid, and setup() alone is expected to
        // queue a start of Subc and finish MainActivity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Subc.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        Subc subc = Robolectric.buildActivity(Subc.class, next).setup().get();
        System.out.println("Showing: " + subc.getClass().getSimpleName());
        assertNotNull(subc.findViewById(R.id.Continue));
    }

    @Test
    public void paidOpensHomeAndEachTileOpensItsScreen() {
        // The subscription has to exist before the activity is built, since the paid check happens
        // during setup(); a paid launch must not finish.
        Store.subscribe();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        Map<Integer, Class<?>> tiles = Map.of(R.id.cutter, Cutter.class, R.id.multimedia, Multimedia.class,
                R.id.flip, Flip.class, R.id.headphone, Headphone.class, R.id.gif, Gif.class,
                R.id.videoaudio, VideoAudio.class, R.id.convert, Convert.class, R.id.grab, Grab.class,
                R.id.resize, Resize.class);
        for (Map.Entry<Integer, Class<?>> tile : tiles.entrySet()) {
            // Each click queues one Intent and getNextStartedActivity removes it, so every pass
            // checks only the tile just clicked.
            main.findViewById(tile.getKey()).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(tile.getValue().getName(), next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) tile.getValue(), next).setup().get();
            assertFalse(tile.getValue().getSimpleName(), screen.isFinishing());
            // Drains every start the screen made while being set up; none may name a component, so
            // no screen sends a paid user to another activity.
            for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
                assertNull(started.getComponent()); // a permission request, not Subc
            }
        }
    }

    @Test
    public void continueWhileUnpaidLaunchesTheBillingFlowAndStays() {
        List<Integer> flowResults = new ArrayList<>();
        // Only create() runs; the billing client is then replaced with one whose listener records
        // each flow's response code, before Continue is clicked.
        Subc subc = Robolectric.buildActivity(Subc.class).create().get();
        MainActivity.billingClient = BillingClient.newBuilder(subc)
                .setListener((result, purchases) -> flowResults.add(result.getResponseCode())).build();
        subc.findViewById(R.id.Continue).performClick();
        // The offer token is the product id plus ":offer", as ProductDetails builds it, so this
        // shows the click queried "torrilia.subscription" and kept its details in MainActivity.p.
        assertEquals("torrilia.subscription:offer",
                MainActivity.p.get(0).getSubscriptionOfferDetails().get(0).getOfferToken());
        // A launched flow gets one USER_CANCELED callback, so exactly that code is recorded and
        // Subc stays open.
        assertEquals(List.of(BillingClient.BillingResponseCode.USER_CANCELED), flowResults);
        assertNull(shadowOf(subc).getNextStartedActivity());
        assertFalse(subc.isFinishing());
    }

    @Test
    public void completedPurchaseIsAcknowledgedStoredAndStartsMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Removes the Subc start of the unpaid launch, so the check at the end sees only what the
        // purchase callback started.
        shadowOf(main).getNextStartedActivity();
        Purchase purchase = Store.subscribe();
        main.purchasesUpdatedListener.onPurchasesUpdated(Store.ok(), List.of(purchase));
        assertTrue(purchase.isAcknowledged());
        DBCheck db = new DBCheck(main);
        // The stored flag may arrive later, so the read is polled every 50 ms up to 100 times,
        // about 5 seconds, before the final assertion.
        for (int i = 0; i < 100 && !"true".equals(db.read()); i++) Thread.sleep(50);
        assertEquals("true", db.read());
        db.close();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void offlineTheStoredStateDecides() {
        Store.goOffline();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Subc.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Clears the first launch's Subc start so the null check below can only reflect the second
        // launch, which the stored "true" keeps on the home tiles.
        shadowOf(main).clearNextStartedActivities();
        DBCheck db = new DBCheck(main);
        db.insert("true");
        db.close();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(main.findViewById(R.id.cutter));
    }

    @Test
    public void everyLayoutBindsThroughItsBindingClass() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        Class<?>[] bindings = {ActivityMainBinding.class, SubcBinding.class, HomeBinding.class,
                Home1Binding.class, Home2Binding.class, MultimediaBinding.class, CutterBinding.class,
                GifBinding.class, GrabBinding.class, AddBinding.class, RemoveBinding.class,
                VideoaudioBinding.class, HeadphoneBinding.class, ConvertBinding.class, FlipBinding.class,
                ResizeBinding.class};
        for (Class<?> binding : bindings) {
            // Each generated binding has a static inflate(LayoutInflater); a layout that fails to
            // inflate throws here, and a null root fails with the binding's name.
            Object bound = binding.getMethod("inflate", LayoutInflater.class).invoke(null, inflater);
            assertNotNull(binding.getSimpleName(), binding.getMethod("getRoot").invoke(bound));
        }
    }
}
