/*
 * Handles the server's reply to a receipt-check upload and, when the purchase is confirmed as new,
 * passes it to analytics purchase tracking for the store whose data was sent. uploadFinished
 * parses the JSON reply and drops it if it has no action or carries an error text. It then asks
 * isAlreadySent whether the purchase was reported before. For a new purchase it reads the original
 * request's SENDING_PARAMS map and tries the Google, Samsung and Huawei trackers in that order.
 * The first tracker whose data is present handles it, and a map none of them accepts is logged as
 * an error.
 */
package games.my.mrgs.analytics.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

final class BillingCheckHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    @Override
    public void uploadFinished(String aResult, MRGSMap aParams) {
        // Without the request parameters the store data cannot be recovered, so nothing is
        // tracked.
        if (null == aParams) {
            return;
        }

        MRGSMap result = MRGSJson.mapWithString(aResult);
        if (null == result || null == result.valueForKey("action")) {
            return;
        }

        if (null != result.valueForKey("errorText")) {
            return;
        }

        if (isAlreadySent(result)) {
            MRGSLog.vp("MRGSAnalytics trackPurchase was sent before: " + result);
            return;
        }

        MRGSLog.vp("MRGSAnalytics trackPurchase: " + result);
        // The store data comes from the original request, not from the server reply; the reply
        // only decides whether to track.
        MRGSMap params = (MRGSMap) aParams.get("SENDING_PARAMS");
        if (params == null) {
            return;
        }

        if (trackGooglePurchase(params)) {
            return;
        }

        if (trackSamsungPurchase(params)) {
            return;
        }

        if (trackHuaweiPurchase(params)) {
            return;
        }

        MRGSLog.error("MRGSAnalytics unknown params: " + params);
    }

    /**
     * Starts from true, so a missing or negative status never leads to tracking. When
     * isFirstClientValidation is present it overrides the status: status 0 with the flag false
     * still counts as sent. Without the flag, status 0 gives false (track it) and status 1 gives
     * true (skip it).
     */
    private boolean isAlreadySent(MRGSMap aResult) {
        boolean alreadySent = true;
        int status = (int) aResult.get("status", -1);
        MRGSLog.vp("MRGSAnalytics status: " + status);
        if (status >= 0) {
            if (aResult.containsKey("isFirstClientValidation")) {
                boolean firstValidation = (boolean) aResult.get("isFirstClientValidation", false);
                MRGSLog.vp("MRGSAnalytics isFirstClientValidation: " + firstValidation);
                alreadySent = !firstValidation;
            } else {
                alreadySent = status != 0;
            }
        }

        return alreadySent;
    }

    private boolean trackGooglePurchase(MRGSMap aParams) {
        String sku = (String) aParams.get("GOOGLE_ITEM");
        String purchaseData = (String) aParams.get("GOOGLE_DATA");
        String signature = (String) aParams.get("GOOGLE_SIGNATURE");
        // A missing quantity counts as a single item.
        int quantity = (int) aParams.get("quantity", 1);
        if (checkGooglePurchaseParams(sku, purchaseData, signature)) {
            // Assumes the analytics singleton is an AnalyticsImpl; another implementation would
            // fail this cast.
            AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
            analytics.trackPurchase(sku, purchaseData, signature, quantity);
            return true;
        }

        return false;
    }

    /**
     * All three values must be non-empty. The first empty one is logged and false is returned, so
     * the caller goes on to try the Samsung data.
     */
    private boolean checkGooglePurchaseParams(String skuDetails, String purchaseData, String signature) {
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(signature)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }

        return true;
    }

    private boolean trackSamsungPurchase(MRGSMap aParams) {
        // The presence of the item map alone selects this store; its contents are not checked
        // here.
        MRGSMap item = (MRGSMap) aParams.get("SAMSUNG_ITEM");
        if (item != null) {
            AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
            analytics.trackSamsungPurchase(item);
            return true;
        }

        return false;
    }

    private boolean trackHuaweiPurchase(MRGSMap aParams) {
        // Same rule as the Samsung case: any non-null item map is tracked as is.
        MRGSMap item = (MRGSMap) aParams.get("HUAWEI_ITEM");
        if (item != null) {
            AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
            analytics.trackHuaweiPurchase(item);
            return true;
        }

        return false;
    }
    /**
     * A failed upload tracks nothing.
     */
    @Override
    public void uploadFailed(MRGSMap aSendingParams, String aResponseBody, MRGSMap aHeaders) {}
}
