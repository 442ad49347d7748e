/*
 * Holds one product's display fields while GetProductDetail turns them into JSON.
 */
package com.garvinex.google_billingv5;

public class ProductItem {
    public String productId;
    public String title;
    public String desc;
    public String price;
    public String formatPrice;
    public String priceCurrencyCode;
    public String productType;
}
