// Stand-in for the Amazon Appstore In-App Purchasing API (com.amazon.device.iap), which is not on
// Maven Central. Requests go to AmazonAppstore; answers reach the registered listener on the main
// thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;

import java.util.Set;

public final class PurchasingService {

    private static PurchasingListener listener;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        main.post(() -> listener.onUserDataResponse(AmazonAppstore.userData(id)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        main.post(() -> listener.onProductDataResponse(AmazonAppstore.productData(id, skus)));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        main.post(() -> listener.onPurchaseResponse(AmazonAppstore.answerPurchaseScreen(id, sku)));
        return id;
    }

    /**
     * Ignores reset and always returns every open receipt. In Amazon's API, reset chooses between
     * the full purchase history and only the updates since the previous call.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        main.post(() -> listener.onPurchaseUpdatesResponse(AmazonAppstore.purchaseUpdates(id)));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        AmazonAppstore.fulfill(receiptId, result);
    }
}
