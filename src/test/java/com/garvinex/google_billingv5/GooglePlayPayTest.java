/*
 * Tests drive GooglePlayPay under Robolectric against the billing stub, log every event its
 * listener gets as "name:value" in events, and compare that list with what each scenario expects.
 * setUp gives UnityPlayer a fresh activity and stocks the store with gems only, so sword, though
 * listed in IDS, is an id the store never finds. The stub answers by posting to the main looper,
 * so each call is followed by runFor to run those answers, including delayed reconnects.
 */
package com.garvinex.google_billingv5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Drives GooglePlayPay as Unity does, through the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPayTest {
    /**
     * Init's argument; after init only gems has details, since sword is never put in the store.
     */
    private static final String IDS = "{\"productIds\":[\"gems\",\"sword\"]}";

    /**
     * Compared as whole lists, so an extra event fails a test as surely as a missing one.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private GooglePlayPay pay;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The stub keys stores by application context, so this product is seen by clients built
        // from the same app.
        BillingClient.putProduct(activity, "gems", "Gems", "A bag of gems", "$0.99", "USD");
        pay = new GooglePlayPay();
        pay.ResetSetEventListener((name, value) -> events.add(name + ":" + value));
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs posted work due by then;
     * runFor(0) runs only work already due.
     */
    private static void runFor(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private void init() {
        pay.Init(IDS);
        runFor(0);
    }

    private void buyPaid() {
        // Makes the stub answer this one flow OK with a new owned purchase; without it an unowned
        // product is answered USER_CANCELED.
        BillingClient.payNextFlow(activity);
        pay.BuyProduct("gems");
        runFor(0);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * The event value is JSON whose Payload field is itself JSON text, holding the purchase's
     * original json and its signature.
     */
    private void assertPurchasedGems(String event) throws Exception {
        assertTrue(event, event.startsWith("PurchasedSuccess:"));
        JSONObject info = new JSONObject(event.substring("PurchasedSuccess:".length()));
        assertEquals("GooglePlay", info.getString("Store"));
        assertEquals("gems", info.getString("ProductID"));
        JSONObject payload = new JSONObject(info.getString("Payload"));
        assertEquals("gems", new JSONObject(payload.getString("json")).getString("productId"));
        assertFalse(payload.getString("signature").isEmpty());
    }

    @Test
    public void initLoadsProductsAndBecomesReady() {
        assertFalse(pay.IsReady());
        init();
        assertEquals(Collections.singletonList("InitSuccess:"), events);
        assertTrue(pay.IsReady());
    }

    @Test
    public void getProductDetailGivesLoadedProductsOnly() throws Exception {
        assertNull(pay.GetProductDetail("gems"));
        init();
        JSONObject detail = new JSONObject(pay.GetProductDetail("gems"));
        assertEquals("gems", detail.getString("productId"));
        assertEquals("Gems", detail.getString("title"));
        assertEquals("A bag of gems", detail.getString("desc"));
        assertEquals("$0.99", detail.getString("price"));
        assertEquals("$0.99", detail.getString("formatPrice"));
        assertEquals("USD", detail.getString("priceCurrencyCode"));
        assertEquals("inapp", detail.getString("skuType"));
        // sword is asked for but not stocked; the stub returns only products it finds, so no
        // details exist.
        assertNull(pay.GetProductDetail("sword"));
    }

    @Test
    public void paidBuyGivesPurchasedSuccess() throws Exception {
        init();
        buyPaid();
        assertEquals(2, events.size());
        assertPurchasedGems(events.get(1));
    }

    @Test
    public void ownedPurchasesAreReplayedAndCanBeConsumed() throws Exception {
        init();
        buyPaid();
        // The game starts again: a new plug-in learns of the purchase only from the replay.
        pay.Dispose();
        pay = new GooglePlayPay();
        pay.ResetSetEventListener((name, value) -> events.add(name + ":" + value));
        init();
        // Drops the first game's two events and the second InitSuccess, so only the replay
        // remains.
        events.clear();
        pay.RequireUnconfirmedPurchases();
        runFor(0);
        assertEquals(1, events.size());
        assertPurchasedGems(events.get(0));
        pay.ConsumeProduct("gems");
        runFor(0);
        assertEquals("ConsumeSuccess:gems", events.get(1));
    }

    @Test
    public void consumeEndsOwnershipAndUnknownIdsSendNothing() {
        init();
        // Nothing is owned yet; the expected list shows this consume sends no event.
        pay.ConsumeProduct("gems");
        runFor(0);
        assertEquals(Collections.singletonList("InitSuccess:"), events);
        buyPaid();
        pay.ConsumeProduct("gems");
        runFor(0);
        assertEquals("ConsumeSuccess:gems", events.get(2));
        pay.RequireUnconfirmedPurchases();
        runFor(0);
        // The consume emptied the store's owned purchases, so the replay adds nothing and three
        // events remain.
        assertEquals(3, events.size());
    }

    @Test
    public void disposeEndsEvents() {
        init();
        pay.Dispose();
        pay.BuyProduct("gems");
        pay.ConsumeProduct("gems");
        // A minute of looper time lets all posted and delayed work run; only the event from before
        // Dispose may appear.
        runFor(60_000);
        assertEquals(Collections.singletonList("InitSuccess:"), events);
    }

    @Test
    public void badJsonFailsInit() {
        pay.Init("{productIds:");
        runFor(60_000);
        assertEquals(Collections.singletonList("InitFailed:PARAM_ERROR"), events);
        assertFalse(pay.IsReady());
    }

    @Test
    public void buyFailuresAreReported() {
        pay.BuyProduct("gems");
        runFor(0);
        init();
        pay.BuyProduct("sword");
        // No payNextFlow, so the stub answers USER_CANCELED, which is expected as CANCELED.
        pay.BuyProduct("gems");
        runFor(0);
        BillingClient.dropConnection(activity);
        // With the connection dropped, launchBillingFlow returns SERVICE_DISCONNECTED at once,
        // which is expected as START_ERROR.
        pay.BuyProduct("gems");
        runFor(0);
        assertEquals(Arrays.asList("PurchasedFailed:ERROR", "InitSuccess:", "PurchasedFailed:NOT_EXIST",
                "PurchasedFailed:CANCELED", "PurchasedFailed:START_ERROR"), events);
    }

    @Test
    public void alreadyOwnedReplaysTheOwnedPurchase() throws Exception {
        init();
        buyPaid();
        events.clear();
        // The stub answers ITEM_ALREADY_OWNED; the expected event is the same PurchasedSuccess a
        // paid buy gives.
        pay.BuyProduct("gems");
        runFor(0);
        assertEquals(1, events.size());
        assertPurchasedGems(events.get(0));
    }

    @Test
    public void droppedConnectionReconnectsAfterBackoff() {
        init();
        BillingClient.dropConnection(activity);
        // The disconnect callback runs at once; the expected reconnect is due 1000 ms later, so
        // readiness returns only at 999 + 1 ms, with a second InitSuccess.
        runFor(999);
        assertFalse(pay.IsReady());
        runFor(1);
        assertTrue(pay.IsReady());
        assertEquals(Arrays.asList("InitSuccess:", "InitSuccess:"), events);
    }

    @Test
    public void setupErrorsRetryWithDoublingDelaysButUnavailableDoesNot() {
        init();
        // Called directly, as the billing client would; BILLING_UNAVAILABLE must bring neither a
        // retry nor an event within a minute.
        pay.onBillingSetupFinished(result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
        runFor(60_000);
        assertEquals(1, events.size());
        pay.onBillingSetupFinished(result(BillingClient.BillingResponseCode.ERROR));
        // Both ERRORs are sent at time 0; the expected retries fall at 1000 and 2000 ms, each
        // adding an InitSuccess, so the count is 2 at 1000, 2 at 1999 and 3 at 2000.
        pay.onBillingSetupFinished(result(BillingClient.BillingResponseCode.ERROR));
        runFor(1000);
        assertEquals(2, events.size());
        runFor(999);
        assertEquals(2, events.size());
        runFor(1);
        assertEquals(3, events.size());
    }

    @Test
    public void listenerFailuresAndNoListenerDoNotStopTheFlow() {
        pay.ResetSetEventListener((name, value) -> {
            events.add(name + ":" + value);
            throw new IllegalStateException("listener failed");
        });
        init();
        pay.BuyProduct("sword");
        runFor(0);
        // The listener threw on both events, yet init and the failed buy both reached it.
        assertEquals(Arrays.asList("InitSuccess:", "PurchasedFailed:NOT_EXIST"), events);
        // With no listener the buy must still run without throwing.
        pay.ResetSetEventListener(null);
        pay.BuyProduct("sword");
        runFor(0);
        assertTrue(pay.IsReady());
    }
}
