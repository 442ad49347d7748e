/*
 * Receives billing events from GooglePlayPay as an event name plus a string value.
 */
package com.garvinex.google_billingv5;

public interface GooglePayListenerCallBack {
   void OnPayEventHappen(String eventName,String value);
}
