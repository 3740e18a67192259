// Stand-in for the Google Play Billing Library 4.x (com.android.billingclient:billing), which is not on Maven Central.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to {@link PlayStore}, the stand-in store app. Answers come on the main thread, as the
 * library's do.
 */
public class BillingClient {

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = PlayStore.installed;
            stateListener.onBillingSetupFinished(ready ? ok() : result(BillingResponseCode.BILLING_UNAVAILABLE, "Play Store is not installed"));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Opens the purchase screen; the buyer's answer comes later through the purchases listener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        String oldToken = params.subscriptionUpdateParams != null ? params.subscriptionUpdateParams.oldSkuPurchaseToken : null;
        Purchase purchase = PlayStore.answerPurchaseScreen(params.skuDetails, params.obfuscatedAccountId, oldToken);
        main.post(() -> {
            if (purchase == null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "The buyer left without paying"), null);
            } else {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(ok(), purchases);
            }
        });
        return ok();
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected"), null);
        }
        return new Purchase.PurchasesResult(ok(), PlayStore.owned(skuType));
    }

    /**
     * This method does not check readiness, and neither do consumeAsync and acknowledgePurchase.
     * Play Billing answers SERVICE_DISCONNECTED when the client is not ready.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = PlayStore.details(params.skus, params.type);
        main.post(() -> detailsListener.onSkuDetailsResponse(ok(), details));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean consumed = PlayStore.consume(params.purchaseToken);
        main.post(() -> consumeListener.onConsumeResponse(consumed ? ok()
                : result(BillingResponseCode.ITEM_NOT_OWNED, "not owned"), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        boolean acknowledged = PlayStore.acknowledge(params.purchaseToken);
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(acknowledged ? ok()
                : result(BillingResponseCode.ITEM_NOT_OWNED, "not owned")));
    }

    private static BillingResult ok() {
        return result(BillingResponseCode.OK, "");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * This does nothing in the stub. In Play Billing 4, build() throws
         * IllegalArgumentException unless it was called first.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null listener is accepted here, and the given Context is dropped by newBuilder. Play
         * Billing's build() throws IllegalArgumentException for a missing Context or listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
