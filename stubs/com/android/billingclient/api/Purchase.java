// Stand-in for the Play Billing library type of this name: see BillingClient. Its store hands out
// only completed purchases of one product each.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Purchase {
    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String productId;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String originalJson;

    Purchase(String productId) {
        this.productId = productId;
        originalJson = "{\"productId\":" + JSONObject.quote(productId)
                + ",\"purchaseToken\":" + JSONObject.quote(purchaseToken) + "}";
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return Integer.toHexString(originalJson.hashCode());
    }
}
