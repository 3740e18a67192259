// Stand-in for the Huawei AppGallery / HMS Core app behind the IAP library: the catalogue, the
// purchases the buyer owns and the payment screen. The buyer cancels the payment screen unless a
// test calls payNextPurchase(), as a buyer paying would.
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AppGallery {

    public static final String ACTION_PAY = "com.huawei.hms.iap.action.PAY";
    public static final String ACTION_SUBSCRIPTIONS = "com.huawei.hms.iap.action.SUBSCRIPTIONS";

    private static final Map<String, ProductInfo> catalogue = new LinkedHashMap<>();
    private static final List<JSONObject> owned = new ArrayList<>();
    private static boolean payNext;
    private static boolean signedIn = true;
    private static int orders;

    private AppGallery() {
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        payNext = false;
        signedIn = true;
    }

    public static synchronized void addProduct(String productId, int priceType, String price, long microsPrice, String currency, String name) {
        catalogue.put(productId, new ProductInfo(productId, priceType, price, microsPrice, currency, name, name));
    }

    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /**
     * A purchase the buyer made earlier and still owns.
     */
    public static synchronized void addOwnedPurchase(String productId) {
        newPurchase(productId);
    }

    public static synchronized int ownedCount() {
        return owned.size();
    }

    /**
     * The payment screen opened with the given intent: the result data it returns to its caller.
     */
    public static synchronized Intent answerPayScreen(Intent payIntent) {
        Intent data = new Intent();
        String productId = payIntent.getStringExtra("productId");
        if (!payNext || !catalogue.containsKey(productId)) {
            return data.putExtra("returnCode", OrderStatusCode.ORDER_STATE_CANCEL).putExtra("errMsg", "payment cancelled");
        }
        if (catalogue.get(productId).getPriceType() != IapClient.PriceType.IN_APP_CONSUMABLE && owns(productId)) {
            return data.putExtra("returnCode", OrderStatusCode.ORDER_PRODUCT_OWNED).putExtra("errMsg", "product already owned");
        }
        // Only a successful payment clears payNext, so a refusal for an owned product leaves it
        // set for the next pay screen, unlike a buyer, who decides on each screen.
        payNext = false;
        JSONObject purchase = newPurchase(productId);
        try {
            purchase.put("developerPayload", payIntent.getStringExtra("developerPayload"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The purchase data carries an empty signature here, where the real payment screen returns
        // one signed by Huawei.
        return data.putExtra("returnCode", OrderStatusCode.ORDER_STATE_SUCCESS)
                .putExtra("inAppPurchaseData", purchase.toString()).putExtra("inAppDataSignature", "");
    }

    private static boolean owns(String productId) {
        for (JSONObject json : owned) {
            if (json.optString("productId").equals(productId)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject newPurchase(String productId) {
        try {
            JSONObject json = new JSONObject().put("orderId", "HW" + (++orders)).put("productId", productId)
                    .put("purchaseToken", UUID.randomUUID().toString()).put("purchaseState", 0)
                    .put("kind", catalogue.get(productId).getPriceType());
            owned.add(json);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> Task<T> success(T value) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(value);
        return source.getTask();
    }

    private static <T> Task<T> failure(int code, String message) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(new IapApiException(new Status(code, message)));
        return source.getTask();
    }

    static final class Client implements IapClient {

        /**
         * The context is ignored; nothing here reaches HMS Core.
         */
        Client(Context context) {
        }

        @Override
        public Task<IsEnvReadyResult> isEnvReady(boolean showLogin) {
            synchronized (AppGallery.class) {
                return signedIn ? success(new IsEnvReadyResult(OrderStatusCode.ORDER_STATE_SUCCESS, ""))
                        : failure(OrderStatusCode.ORDER_HWID_NOT_LOGIN, "HUAWEI ID not signed in");
            }
        }

        @Override
        public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
            synchronized (AppGallery.class) {
                if (!catalogue.containsKey(req.getProductId())) {
                    return failure(OrderStatusCode.ORDER_STATE_FAILED, "unknown product " + req.getProductId());
                }
                Intent pay = new Intent(ACTION_PAY).putExtra("productId", req.getProductId())
                        .putExtra("developerPayload", req.getDeveloperPayload());
                PurchaseIntentResult result = new PurchaseIntentResult();
                result.setStatus(new Status(0, "", null, pay));
                return success(result);
            }
        }

        @Override
        public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
            synchronized (AppGallery.class) {
                OwnedPurchasesResult result = new OwnedPurchasesResult();
                // Every matching purchase comes in one result with empty signatures and no
                // continuation token, whereas the real call may page its results.
                for (JSONObject json : owned) {
                    if (json.optInt("kind") == req.getPriceType()) {
                        result.add(json.toString(), json.optString("productId"), "");
                    }
                }
                return success(result);
            }
        }

        @Override
        public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
            synchronized (AppGallery.class) {
                for (JSONObject json : owned) {
                    if (json.optString("purchaseToken").equals(req.getPurchaseToken())) {
                        owned.remove(json);
                        return success(new ConsumeOwnedPurchaseResult());
                    }
                }
                return failure(OrderStatusCode.ORDER_PRODUCT_NOT_OWNED, "not owned");
            }
        }

        @Override
        public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
            synchronized (AppGallery.class) {
                List<ProductInfo> list = new ArrayList<>();
                for (String id : req.getProductIds()) {
                    ProductInfo info = catalogue.get(id);
                    if (info != null && info.getPriceType() == req.getPriceType()) {
                        list.add(info);
                    }
                }
                return success(new ProductInfoResult(list));
            }
        }

        @Override
        public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
            return success(new StartIapActivityResult(new Intent(ACTION_SUBSCRIPTIONS).putExtra("type", req.getType())));
        }

        @Override
        public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
            PurchaseResultInfo info = new PurchaseResultInfo();
            if (data != null) {
                info.setReturnCode(data.getIntExtra("returnCode", OrderStatusCode.ORDER_STATE_FAILED));
                info.setInAppPurchaseData(data.getStringExtra("inAppPurchaseData"));
                info.setInAppDataSignature(data.getStringExtra("inAppDataSignature"));
                info.setErrMsg(data.getStringExtra("errMsg"));
            } else {
                info.setReturnCode(OrderStatusCode.ORDER_STATE_FAILED);
            }
            return info;
        }
    }
}
