// Stand-in for the Google Play Billing Library 4.x (com.android.billingclient:billing), which is not on Maven Central.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
