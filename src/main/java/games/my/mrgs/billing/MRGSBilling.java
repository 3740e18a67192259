/*
 * An abstract billing API with a lazily created singleton. getInstance builds one BillingWrapper
 * on first use, and every operation is an abstract method that the wrapper forwards to its current
 * backend.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

/**
 * Public billing API. {@link #getInstance()} hands out the one wrapper that forwards to the store
 * chosen at SDK start.
 */
public abstract class MRGSBilling {

    /**
     * Volatile, so the double-checked locking in getInstance hands a fully built wrapper to other
     * threads.
     */
    private static volatile MRGSBilling instance;

    /**
     * Receipts found by a restore are sent to the server for verification.
     */
    boolean receiptVerificationEnabled = true;

    protected MRGSBilling() {
    }

    public static MRGSBilling getInstance() {
        // Once the wrapper exists, reading the field into a local means each call costs one
        // volatile read and takes no lock. The second check inside the lock stops two racing
        // threads from building two wrappers.
        MRGSBilling localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSBilling.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new BillingWrapper();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public interface MRGSBillingAvailableCallback {
        /**
         * Receives whether billing is available; BillingStub always passes false.
         */
        void onAvailable(boolean available);
    }

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    public abstract MRGSBillingProduct getProductInfo(String sku);

    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request);

    public abstract void buyItem(String sku);

    public abstract void buyItem(String sku, String developerPayload);

    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request);

    public abstract void autoRestoreTransactions(boolean enable);

    public abstract void restoreTransaction();

    public abstract boolean isBillingAvailable(Context context);

    public abstract void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);

    public abstract void openSubscriptionManager(Activity activity);

    public abstract void redeemPromoCode(String promoCode);

    public abstract String getBillingName();
}
