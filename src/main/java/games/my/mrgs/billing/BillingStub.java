/*
 * An inert MRGSBilling backend. Setters and restore calls do nothing, queries report nothing
 * available, and every purchase path ends in one debug log line, so no delegate callback is ever
 * made.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;

/**
 * Backend for a platform with no store: nothing can be loaded or bought.
 */
final class BillingStub extends MRGSBilling {

    /**
     * BillingWrapper starts on an instance made here and keeps it until setBase installs a real
     * store.
     */
    static MRGSBilling newInstance() {
        return new BillingStub();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return null;
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.d("MRGSBilling: no billing on this platform");
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.d("MRGSBilling: no billing on this platform");
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        // Both other buyItem overloads funnel into the single-sku one, so the payload and the
        // request contents are dropped.
        buyItem(sku);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        buyItem((String) null);
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
    }

    @Override
    public void restoreTransaction() {
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return false;
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        // Answers at once on the calling thread, and a null callback is skipped instead of causing
        // a failure.
        if (callback != null) {
            callback.onAvailable(false);
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
    }

    @Override
    public void redeemPromoCode(String promoCode) {
    }

    @Override
    public String getBillingName() {
        // This name shows up in BillingWrapper's log line when a base is set.
        return "stub";
    }
}
