/*
 * Connects a Unity game to Google Play Billing. Init parses the product ids and opens a billing
 * connection. A successful setup then queries in-app product details, and after that BuyProduct
 * can launch the purchase flow. Purchase results arrive in onPurchasesUpdated, which records the
 * tokens of purchased products and reports each purchase as JSON through the registered callback;
 * ConsumeProduct later consumes a recorded token. Work is posted to the main looper. Failed
 * connections and failed detail queries both retry after one shared delay, which doubles up to one
 * minute. Set the listener before calling Init, because events sent while no listener is set are
 * dropped.
 */
package com.garvinex.google_billingv5;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance acts as both the purchase listener and the connection listener, because Init passes
 * this object to the client builder and to startConnection.
 */
public class GooglePlayPay implements PurchasesUpdatedListener, BillingClientStateListener {

    // region 初始化和释放相关
    public static final String LOG_TAG = "GooglePlayBillingV5";
    /**
     * Event names passed to the callback; the value is a short code such as PARAM_ERROR or
     * CANCELED, a product id, an empty string or a JSON string, depending on the event.
     */
    private static final String UNITY_EVENT_INIT_SUCCESS = "InitSuccess";
    private static final String UNITY_EVENT_INIT_FAILED = "InitFailed";
    private static final String UNITY_EVENT_PURCHASED_SUCCESS = "PurchasedSuccess";
    private static final String UNITY_EVENT_PURCHASED_FAILED = "PurchasedFailed";
    private static final String UNITY_EVENT_CONSUME_SUCCESS = "ConsumeSuccess";

    /**
     * The first retry waits one second; every later retry doubles the wait, up to the 60000 ms cap
     * below.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private static final long NETWORK_RETRY_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L;
    /**
     * Static, so it is shared by all instances; it runs the delayed retries on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Immediate work such as Init, buying, consuming and queries is posted here, also to the main
     * thread.
     */
    protected Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by Init and cleared by Dispose; retry lambdas read it when they fire and do nothing if
     * it is null.
     */
    private BillingClient billingClient;

    private GooglePayListenerCallBack payEventHandler;
    /**
     * Stays null until the first OK detail response, then is replaced by a new map on each OK
     * response; keys are product ids.
     */
    private Map<String, ProductDetails> productDetailsMap= null;

    // 未消耗的product

    private Map<String, String> needConsumeProducts = new HashMap<>();
    /**
     * Set true only by an OK setup result and cleared on disconnect and by Dispose.
     * RequireUnconfirmedPurchases does nothing while it is false.
     */
    private boolean billingSetupComplete =false;

    public void PrintLog(String message){
        Log.d(LOG_TAG, message);
    }

    public void ResetSetEventListener(GooglePayListenerCallBack eventListener){
        payEventHandler = eventListener;
    }

    /**
     * Does nothing when no listener is set, for example after Dispose. Listener exceptions are
     * caught and logged, so a throwing listener cannot break the billing callback that triggered
     * it.
     */
    public void SendMessageToUnity(String eventName , String value){
        PrintLog("SendMessageToUnity:" + (payEventHandler == null) + " eventName:" + eventName +" value:" + value);
        if(payEventHandler != null){
            try{
                payEventHandler.OnPayEventHappen(eventName,value);
            }
            catch (Exception e){
                PrintLog(e.getMessage());
            }
        }
    }

    /**
     * Expects JSON such as {"productIds":["coin_pack","gem_pack"]}. If parsing fails it sends
     * InitFailed with PARAM_ERROR and creates no client. Each call builds a new client and
     * replaces the field.
     */
    public void Init(String ids){
        PrintLog("begin init");
        uiHandler.post(new Runnable() {
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(ids);
                    JSONArray array = jsonObject.getJSONArray("productIds");
                    // The array is replaced as a whole; _RequestProduct reads it once setup
                    // succeeds.
                    requiredProductIds = new String[array.length()];
                    for(int i=0;i< array.length(); i++){
                        requiredProductIds[i]=array.getString(i);
                    }

                }catch (Exception e){
                    SendMessageToUnity(UNITY_EVENT_INIT_FAILED, "PARAM_ERROR");
                    PrintLog("Init Parse Failed:" + e.getMessage());
                    return;
                }

                // The purchase UI is bound to Unity's current activity, and pending purchases are
                // allowed.
                BillingClient client = BillingClient.newBuilder(UnityPlayer.currentActivity)
                        .setListener(GooglePlayPay.this)
                        .enablePendingPurchases()
                        .build();
                billingClient = client;
                // The outcome arrives later in onBillingSetupFinished or
                // onBillingServiceDisconnected.
                client.startConnection(GooglePlayPay.this);
            }
        });

    }

    /**
     * Becomes false again after a disconnect or Dispose, even though the loaded details remain.
     */
    public boolean IsReady(){
        return billingSetupComplete && productDetailsMap != null;
    }

    /**
     * Runs on the caller's thread and returns null when details are not loaded or the id is
     * unknown. Otherwise it returns JSON such as
     * {"productId":"coin_pack","title":"...","desc":"...","price":"$0.99","formatPrice":"$0.99","priceCurrencyCode":"USD","skuType":"inapp"}.
     */
    public String GetProductDetail(String productId){
        PrintLog("GetProductDetail:" + productId + " " + (productDetailsMap == null) + " " + (productDetailsMap != null && productDetailsMap.containsKey(productId)));
        if(productDetailsMap != null && productDetailsMap.containsKey(productId)){
            ProductDetails productDetails = productDetailsMap.get(productId);
            if(productDetails == null){
                return null;
            }
            // Both price fields stay empty when the product type has no matching offer details.
            String originPrice = "";
            String priceCurrencyCode ="";
            if( "inapp".equals(productDetails.getProductType()) && productDetails.getOneTimePurchaseOfferDetails()!=null) {
                originPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                priceCurrencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            }
            else{
                // For subscriptions, the price comes from the first pricing phase of the first
                // offer.
                if("subs".equals(productDetails.getProductType()) && productDetails.getSubscriptionOfferDetails()!= null) {
                    originPrice = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                    priceCurrencyCode = productDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
                }
            }

            ProductItem productDetail = new ProductItem();
            productDetail.productId =productId;
            productDetail.title = productDetails.getTitle();
            productDetail.desc = productDetails.getDescription();
            productDetail.price = originPrice;
            // price and formatPrice both hold the formatted, localized string; no raw numeric
            // amount is exposed.
            productDetail.formatPrice = originPrice;
            productDetail.priceCurrencyCode = priceCurrencyCode;
            productDetail.productType = productDetails.getProductType();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("productId", productDetail.productId);
                jsonObject.put("title", productDetail.title);
                jsonObject.put("desc", productDetail.desc);
                jsonObject.put("price", productDetail.price);
                jsonObject.put("formatPrice", productDetail.formatPrice);
                jsonObject.put("priceCurrencyCode", productDetail.priceCurrencyCode);
                // The product type is sent under the key skuType.
                jsonObject.put("skuType", productDetail.productType);
            } catch (JSONException e) {
                return null;
            }
            PrintLog("GetProductDetail with:"+ jsonObject.toString());
            return jsonObject.toString();
        }
        return null;
    }

    /**
     * Reports ERROR before details are loaded or when there is no client, NOT_EXIST for an id
     * missing from the loaded map, and START_ERROR when the flow cannot launch. Success is never
     * reported here; it arrives through onPurchasesUpdated.
     */
    final public void BuyProduct(final String productId){
        PrintLog("Invoke BuyProduct:"+productId);
        uiHandler.post(new Runnable() {
            public void run() {
                try{
                    if(productDetailsMap == null || billingClient == null){
                        SendMessageToUnity(UNITY_EVENT_PURCHASED_FAILED, "ERROR");
                        return;
                    }
                    ProductDetails productDetails = productDetailsMap.get(productId);
                    if(productDetails == null){
                        SendMessageToUnity(UNITY_EVENT_PURCHASED_FAILED, "NOT_EXIST");
                        return;
                    }

                    PrintLog("Start BuyProduct:"+productId);
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

                    productDetailsParamsList.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    );

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();
                    // A launched flow ends in onPurchasesUpdated, where cancellation and errors
                    // are also reported.
                    BillingResult billingResult = billingClient.launchBillingFlow(UnityPlayer.currentActivity,billingFlowParams);
                    if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                        SendMessageToUnity(UNITY_EVENT_PURCHASED_FAILED, "START_ERROR");
                    }
                }
                catch (Exception e){
                    PrintLog("BuyProduct Failed" + e.getMessage());
                    SendMessageToUnity(UNITY_EVENT_PURCHASED_FAILED, "ERROR");
                }
            }
        });
    }

    /**
     * Clearing the client stops pending reconnect timers from reconnecting, and clearing the
     * listener silences later events. The loaded product details and any unconsumed tokens are
     * kept.
     */
    final public void Dispose(){
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        billingSetupComplete = false;
        payEventHandler = null;
    }

    /**
     * Queries the in-app purchases the user already owns and passes them through
     * _OnPurchaseSuccess. As a result, each PURCHASED item is reported again as PurchasedSuccess,
     * and its token is recorded so ConsumeProduct can act on it.
     */
    public void  RequireUnconfirmedPurchases(){
        uiHandler.post(new Runnable() {
            public void run() {
                // Read once, as Dispose may clear the field from the game thread meanwhile.
                BillingClient client = billingClient;
                if(client == null || !billingSetupComplete){
                    return ;
                }

                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();

                PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        int responseCode = billingResult.getResponseCode();
                        // Logs the state once per product of each purchase, whatever the response
                        // code.
                        for(Purchase purchase:list){
                            for(String productId : purchase.getProducts()){
                                PrintLog("Unconfirmed Purchases:" + purchase.getPurchaseState());
                            }
                        }
                        // Only an OK response is delivered to the purchase handling.
                        if(responseCode == BillingClient.BillingResponseCode.OK){
                            _OnPurchaseSuccess(list);
                        }
                    }
                };
                client.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
            }
        });
    }

    /**
     * Does nothing when no token is recorded for the id. The entry is removed before the request
     * is sent, so a repeat call does nothing until a purchase for that id is recorded again, for
     * example by RequireUnconfirmedPurchases.
     */
    final public void ConsumeProduct(final String productId){
        uiHandler.post(new Runnable() {
            public void run() {
                if(billingClient == null) return;
                try{
                    if(needConsumeProducts.containsKey(productId)){
                        String purchaseToken = needConsumeProducts.get(productId);
                        needConsumeProducts.remove(productId);
                        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                        billingClient.consumeAsync(params,(billingResult, outToken)->{
                            int responseCode = billingResult.getResponseCode();
                            if(responseCode == BillingClient.BillingResponseCode.OK) {
                                // ConsumeSuccess carries the product id; non-OK consume results
                                // send no event.
                                SendMessageToUnity(UNITY_EVENT_CONSUME_SUCCESS, productId);
                            }
                        });
                    }
                }
                catch (Exception e){
                    PrintLog("ConsumeProduct Failed" + e.getMessage());
                }
            }
        });
    }



    @Override
    public void onBillingServiceDisconnected() {
        PrintLog("onBillingServiceDisconnected");
        billingSetupComplete = false;
        _RetryBillingServiceConnectionWithExponentialBackoff();
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        final int responseCode = result.getResponseCode();
        String debugMessage = result.getDebugMessage();
        PrintLog("onBillingSetupFinished: " + debugMessage + "(" + _GetResponseText(responseCode) + ")");
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // The billing client is ready. You can query purchases here.
                networkRetryMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                billingSetupComplete = true;
                _RequestProduct();
                break;

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                PrintLog("Billing Service Unavailable:" + debugMessage);
                break;

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.ERROR:
            default:
                _RetryBillingServiceConnectionWithExponentialBackoff();
                break;

        }
    }

    /**
     * The current retry delay, shared by reconnects and detail retries and reset only by a
     * successful setup. Successive delays run 1000, 2000, 4000, 8000, 16000, 32000, then 60000 ms
     * for every later retry.
     */
    private long networkRetryMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    // Reconnects after a delay that doubles on each attempt, capped at one minute.
    private void _RetryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(
            () -> {
            BillingClient client = billingClient;
            if (client != null) {
                client.startConnection(this);
            }
        },
            networkRetryMilliseconds);
        networkRetryMilliseconds = Math.min(networkRetryMilliseconds * 2,NETWORK_RETRY_TIMER_MAX_TIME_MILLISECONDS);
    }

// endregion

// region 购买和查询

    private String[] requiredProductIds = null;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        PrintLog("BillingResult [" + _GetResponseText(responseCode) + "]: " + billingResult.getDebugMessage());

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    return;
                }
                _OnPurchaseSuccess(purchases);
                return;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                SendMessageToUnity(UNITY_EVENT_PURCHASED_FAILED, "CANCELED");
                return;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                RequireUnconfirmedPurchases();
                return;
            default:
                SendMessageToUnity(UNITY_EVENT_PURCHASED_FAILED, "ERROR");
        }
    }

    /**
     * Only purchases in the PURCHASED state are handled; pending ones are neither recorded nor
     * reported. The first loop records every token before the second loop sends any event. A
     * purchase with several products sends one event per product id.
     */
    private void _OnPurchaseSuccess(List<Purchase> purchases){
        if(purchases == null) return;
        for(Purchase purchase : purchases){
            for(String productId : purchase.getProducts()){
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    // When an id already has a token, the earlier token is kept.
                    if(!needConsumeProducts.containsKey(productId)){
                        needConsumeProducts.put(productId,purchase.getPurchaseToken());
                    }
                }
            }
        }

        for(Purchase purchase : purchases){
            for(String productId :purchase.getProducts()){
                PrintLog("CheckPurchaseState:"+ purchase.getPurchaseState());
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    try {
                        JSONObject json = new JSONObject();
                        json.put("json", purchase.getOriginalJson());
                        json.put("signature", purchase.getSignature());

                        JSONObject info = new JSONObject();
                        // Payload is itself a JSON string, for example
                        // "{\"json\":\"...\",\"signature\":\"...\"}", nested inside the outer
                        // object.
                        info.put("Payload", json.toString());
                        info.put("Store", "GooglePlay");
                        info.put("ProductID", productId);
                        SendMessageToUnity(UNITY_EVENT_PURCHASED_SUCCESS, info.toString());
                    } catch (Exception e) {
                        SendMessageToUnity(UNITY_EVENT_PURCHASED_FAILED, "ERROR");
                    }
                }
            }
        }
    }



    /**
     * Sends InitFailed with INVOKE_ERROR when no ids were parsed or there is no client, which is
     * also what happens after Dispose. An OK response sends InitSuccess with an empty value. Any
     * other code retries using the shared backoff and sends no failure event.
     */
    private void _RequestProduct(){
        uiHandler.post(new Runnable() {
            public void run() {
                BillingClient client = billingClient;
                if(requiredProductIds == null || client == null){
                    SendMessageToUnity(UNITY_EVENT_INIT_FAILED, "INVOKE_ERROR");
                    return;
                }
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

                for(String productId : requiredProductIds){
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.INAPP).build());
                    PrintLog("Require product:"+productId);
                }

                QueryProductDetailsParams queryProductDetailsParams =  QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

                client.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener(){
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        int responseCode = billingResult.getResponseCode();
                        PrintLog("onProductDetailsResponse:" + billingResult + " code:" + _GetResponseText(responseCode));
                        switch (responseCode) {
                            case BillingClient.BillingResponseCode.OK:
                                // Ids that Play does not recognize are left out, so BuyProduct
                                // later reports NOT_EXIST for them. An empty result still counts
                                // as success.
                                productDetailsMap = new HashMap<>();
                                for (ProductDetails productDetails : list) {
                                    String productId = productDetails.getProductId();
                                    productDetailsMap.put(productId,productDetails);
                                    PrintLog("Gutted Product Detail:"+productId);
                                }
                                SendMessageToUnity(UNITY_EVENT_INIT_SUCCESS, "");
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                            case BillingClient.BillingResponseCode.ERROR:
                            default:
                                PrintLog("Failed to query inventory: " + billingResult.getDebugMessage());
                                _RetryBillingServiceGetProductDetail();
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlike a reconnect, this retry does not check the client first; _RequestProduct itself stops
     * when the client is gone.
     */
    private void _RetryBillingServiceGetProductDetail(){
        handler.postDelayed(
                () -> _RequestProduct(),
                networkRetryMilliseconds);
        networkRetryMilliseconds = Math.min(networkRetryMilliseconds * 2,NETWORK_RETRY_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Used only for log text; codes not listed below come out as "UnKnown".
     */
    private String _GetResponseText(int responseCode) {
        String text;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                text = "BILLING_UNAVAILABLE"; break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                text = "DEVELOPER_ERROR"; break;
            case BillingClient.BillingResponseCode.ERROR:
                text = "ERROR"; break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                text = "FEATURE_NOT_SUPPORTED"; break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                text = "ITEM_ALREADY_OWNED"; break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                text = "ITEM_NOT_OWNED"; break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                text = "ITEM_UNAVAILABLE"; break;
            case BillingClient.BillingResponseCode.OK:
                text = "OK"; break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                text = "SERVICE_DISCONNECTED"; break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                text = "SERVICE_TIMEOUT"; break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                text = "SERVICE_UNAVAILABLE"; break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                text = "USER_CANCELED"; break;
            default:
                text = "UnKnown";
        }
        return text;
    }
}
