// Stand-in for the Samsung In-App Purchase library (Galaxy Store IAP), which is not on Maven Central.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo {
    private final String itemId;
    private final String purchaseId;
    private final String paymentId;
    private final String passThroughParam;

    public PurchaseVo(String itemId, String purchaseId, String paymentId, String passThroughParam) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.paymentId = paymentId;
        this.passThroughParam = passThroughParam;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }

    public String getVerifyUrl() {
        // Fixed empty value here; the library returns a verification URL from the store.
        return "";
    }
}
