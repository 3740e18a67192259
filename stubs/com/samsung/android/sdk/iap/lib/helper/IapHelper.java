// Stand-in for the Samsung In-App Purchase library (Galaxy Store IAP), which is not on Maven Central.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

/**
 * Talks to {@link GalaxyStore}; answers come on the main thread. In test-failure mode every call
 * fails.
 */
public class IapHelper {
    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_COMMON = -1002;
    public static final int IAP_ERROR_NEED_APP_UPGRADE = -1001;

    private static IapHelper instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private HelperDefine.OperationMode mode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    private IapHelper() {
    }

    /**
     * The context argument is ignored here; the library uses it to reach the Galaxy Store app.
     */
    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        this.mode = mode;
    }

    private ErrorVo error() {
        // Only test-failure mode changes the results in this stub. Test mode acts like production,
        // so a payment still needs GalaxyStore.payNextPurchase(). In the library, test mode
        // returns success without charging.
        if (mode == HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE) {
            return new ErrorVo(IAP_ERROR_COMMON, "test failure mode");
        }
        return GalaxyStore.installed ? new ErrorVo(IAP_ERROR_NONE, "") : new ErrorVo(IAP_ERROR_NEED_APP_UPGRADE, "Galaxy Store is not installed");
    }

    public boolean getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        ErrorVo error = error();
        main.post(() -> listener.onGetProducts(error, GalaxyStore.products(itemIds)));
        return true;
    }

    public boolean startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, OnPaymentListener listener) {
        ErrorVo error = error();
        if (error.getErrorCode() != IAP_ERROR_NONE) {
            main.post(() -> listener.onPayment(error, null));
        } else {
            com.samsung.android.sdk.iap.lib.vo.PurchaseVo purchase = GalaxyStore.answerPaymentScreen(itemId, passThroughParam);
            main.post(() -> listener.onPayment(purchase != null ? error : new ErrorVo(IAP_PAYMENT_IS_CANCELED, "payment canceled"), purchase));
        }
        return true;
    }

    public boolean getOwnedList(String productType, OnGetOwnedListListener listener) {
        ErrorVo error = error();
        main.post(() -> listener.onGetOwnedProducts(error, GalaxyStore.owned(productType)));
        return true;
    }

    public boolean consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        ErrorVo error = error();
        main.post(() -> listener.onConsumePurchasedItems(error, GalaxyStore.consume(purchaseIds)));
        return true;
    }
}
