// Stand-in for Google Play Billing's BillingClient (v5 API), which no registry here serves: a
// billing service, not rebuilt, and left out of the plug-in's jar. It has only the members that
// GooglePlayPay calls, and three stand-in calls for the host or a test: putProduct stocks the
// store, payNextFlow makes the next billing flow paid (else the store answers unpaid) and
// dropConnection drops the service. Each app has its own store. Answers come later, on the main
// looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * The library's ProductType also has SUBS for subscriptions; this stub offers INAPP only.
     */
    public @interface ProductType {
        String INAPP = "inapp";
    }

    private static final class Store {
        final Map<String, ProductDetails> products = new LinkedHashMap<>();
        /** Owned purchases by product id. */
        final Map<String, Purchase> owned = new LinkedHashMap<>();
        final List<BillingClient> clients = new ArrayList<>();
        boolean payNextFlow;
    }

    private static final Map<Context, Store> stores = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Store store;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClientStateListener stateListener;
    private boolean connected;
    private boolean ended;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        store = storeOf(context);
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private static Store storeOf(Context context) {
        Context app = context.getApplicationContext();
        if (!stores.containsKey(app)) {
            stores.put(app, new Store());
        }
        return stores.get(app);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private BillingResult connectionResult() {
        return result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /** Stand-in call: puts an in-app product in the store of context's app. */
    public static void putProduct(Context context, String productId, String title, String description,
                                  String formattedPrice, String priceCurrencyCode) {
        storeOf(context).products.put(productId, new ProductDetails(productId, ProductType.INAPP, title,
                description, new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceCurrencyCode)));
    }

    /** Stand-in call, for a test's own use: the next billing flow of context's app is paid. */
    public static void payNextFlow(Context context) {
        storeOf(context).payNextFlow = true;
    }

    /** Stand-in call: the service drops every connection of context's app, as when it dies. */
    public static void dropConnection(Context context) {
        for (BillingClient client : storeOf(context).clients) {
            if (client.connected) {
                client.connected = false;
                client.mainHandler.post(client.stateListener::onBillingServiceDisconnected);
            }
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Has no effect in this stub; in the library it turns on support for pending purchases,
         * and build throws without it.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no checks here, whereas the library's build throws when no purchases
         * listener is set or pending purchases are not enabled.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        connected = !ended;
        if (connected && !store.clients.contains(this)) {
            store.clients.add(this);
        }
        BillingResult answer = connectionResult();
        mainHandler.post(() -> listener.onBillingSetupFinished(answer));
    }

    public void endConnection() {
        ended = true;
        connected = false;
        store.clients.remove(this);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : params.productList) {
            ProductDetails details = store.products.get(asked.productId);
            if (connected && details != null && details.getProductType().equals(asked.productType)) {
                found.add(details);
            }
        }
        BillingResult answer = connectionResult();
        mainHandler.post(() -> listener.onProductDetailsResponse(answer, found));
    }

    /**
     * The activity is ignored and no purchase screen appears, unlike the library; the answer is
     * decided at once from the store, and only the first listed product is bought.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        BillingResult answer;
        List<Purchase> purchases = null;
        if (store.owned.containsKey(productId)) {
            answer = result(BillingResponseCode.ITEM_ALREADY_OWNED);
        } else if (store.payNextFlow) {
            store.payNextFlow = false;
            Purchase purchase = new Purchase(productId);
            store.owned.put(productId, purchase);
            purchases = Collections.singletonList(purchase);
            answer = result(BillingResponseCode.OK);
        } else {
            answer = result(BillingResponseCode.USER_CANCELED);
        }
        List<Purchase> updated = purchases;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(answer, updated));
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : store.owned.values()) {
            if (connected && store.products.get(purchase.getProducts().get(0)).getProductType().equals(params.productType)) {
                owned.add(purchase);
            }
        }
        BillingResult answer = connectionResult();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(answer, owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int responseCode = BillingResponseCode.SERVICE_DISCONNECTED;
        if (connected) {
            responseCode = store.owned.values().removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken))
                    ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        BillingResult answer = result(responseCode);
        mainHandler.post(() -> listener.onConsumeResponse(answer, params.purchaseToken));
    }
}
