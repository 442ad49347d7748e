/*
 * One test run as a console script: it stocks gems and coins, builds GooglePlayPay with a listener
 * that prints each event, then walks init, detail lookup, buy, replay, consume and dispose for the
 * -Did product. After each asynchronous call, runMainLooper lets the stub's posted answers reach
 * the plug-in and print before the next step.
 */
package com.garvinex.google_billingv5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part, under Robolectric and the stand-ins of stubs/: run it as the README shows,
 * with -Dids (Init's JSON) and -Did (a product id). The store stays unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingClient.putProduct(activity, "gems", "Gems", "A bag of 100 gems", "$0.99", "USD");
        BillingClient.putProduct(activity, "coins", "Coins", "A pile of 500 coins", "€1.99", "EUR");
        UnityPlayer.currentActivity = activity;

        // Without -Did this is null, and that null goes into every call below.
        String id = System.getProperty("id");
        GooglePlayPay pay = new GooglePlayPay();
        pay.ResetSetEventListener((name, value) -> System.out.println("event " + name + " " + value));
        pay.Init(System.getProperty("ids"));
        runMainLooper();
        System.out.println("IsReady " + pay.IsReady());
        System.out.println("GetProductDetail " + pay.GetProductDetail(id));
        pay.BuyProduct(id);
        runMainLooper();
        pay.RequireUnconfirmedPurchases();
        runMainLooper();
        pay.ConsumeProduct(id);
        runMainLooper();
        pay.Dispose();
        runMainLooper();
    }

    private static void runMainLooper() {
        // idle runs only work already due and does not advance the clock, so delayed retries stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
