/*
 * Holds one AppsFlyerImpl for the process and feeds it. init configures it from params, start
 * passes it an Activity, and every purchase path ends in send. send reads product id, price micros
 * and currency from a map and reports the total revenue.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;

import games.my.mrgs.MRGSExternalSDKParams.AppsFlyerParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.utils.MRGSJson;

/**
 * Starts AppsFlyer from its params and turns validated purchases into AppsFlyer purchase events.
 */
public final class AnalyticsImpl extends MRGSAnalytics {
    private final AppsFlyerImpl appsFlyer = new AppsFlyerImpl();

    /**
     * False when no AppsFlyer params are given, i.e. AppsFlyer is off.
     */
    boolean init(MRGServiceParams serviceParams, AppsFlyerParams params) {
        if (params == null) {
            MRGSLog.d("MRGSAnalytics AppsFlyer is disabled by config");
            return false;
        }
        // OAID collection is turned on only when the platform is HUAWEI.
        appsFlyer.setCollectOaid(serviceParams.getPlatform() == MRGSPlatform.HUAWEI);
        appsFlyer.init(MRGService.getAppContext(), params);
        return true;
    }

    void start(Activity activity) {
        appsFlyer.start(activity);
    }

    @Override
    public MRGSAppsFlyer getAppsFlyer() {
        return appsFlyer;
    }

    /**
     * skuDetails is the store's product JSON (productId, price_amount_micros, price_currency_code);
     * the order id comes from the purchase JSON.
     */
    void trackPurchase(String skuDetails, String purchaseData, String signature, int quantity) {
        MRGSMap details = MRGSJson.mapWithString(skuDetails);
        MRGSMap purchase = MRGSJson.mapWithString(purchaseData);
        // The purchase JSON is optional: if it fails to parse, only the order id is lost.
        // Unparsable skuDetails stops tracking.
        if (details == null) {
            MRGSLog.error("MRGSAnalytics trackPurchase: wrong skuDetails " + skuDetails);
            return;
        }
        Object orderId = purchase != null ? purchase.get("orderId") : null;
        send(details, orderId, quantity);
    }

    void trackSamsungPurchase(MRGSMap item) {
        // Samsung and Huawei items already carry the keys send reads. Their order id is
        // transaction_id and the quantity is always 1.
        send(item, item.get("transaction_id"), 1);
    }

    void trackHuaweiPurchase(MRGSMap item) {
        send(item, item.get("transaction_id"), 1);
    }

    private void send(MRGSMap item, Object orderId, int quantity) {
        Object sku = item.get("productId");
        Object micros = item.get("price_amount_micros");
        Object currency = item.get("price_currency_code");
        // All three keys must be present; if any is missing, the call logs and sends nothing.
        if (sku == null || micros == null || currency == null) {
            MRGSLog.error("MRGSAnalytics trackPurchase: incomplete item " + item);
            return;
        }
        // Micros become currency units, and revenue is unit price times quantity. For example,
        // 1990000 micros with quantity 3 gives price 1.99 and revenue about 5.97.
        double price = Double.parseDouble(micros.toString()) * 1e-6;
        // A missing order id is sent as an empty string.
        appsFlyer.sendPurchase(sku.toString(), orderId != null ? orderId.toString() : "",
                currency.toString(), quantity, price * quantity);
    }
}
