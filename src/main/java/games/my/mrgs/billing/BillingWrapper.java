/*
 * Starts on a BillingStub, so calls made before setBase only log. setBase installs the chosen
 * store and re-applies the stored delegate and auto-restore flag. Ordinary calls go straight to
 * the base without locking, while connection-start, lifecycle and purchase-validation events reach
 * the base only when it implements the matching interface.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

/**
 * The instance {@link MRGSBilling#getInstance()} hands out. It forwards every call to its current
 * base backend and keeps the delegate and auto-restore flag, so a base swapped in later gets them.
 */
public final class BillingWrapper extends MRGSBilling implements BillingStarter, OnLifecycleListener, OnPurchaseValidationListener {

    /**
     * Volatile, so the unsynchronised forwarding methods read the most recently set base.
     */
    private volatile MRGSBilling base = BillingStub.newInstance();
    private MRGSBillingDelegate delegate;
    private boolean autoRestoreTransactions;

    /**
     * Package-private, so outside code can only get the wrapper through MRGSBilling.getInstance.
     */
    BillingWrapper() {
    }

    /**
     * Synchronised with setDelegate and autoRestoreTransactions, so a delegate or flag set while
     * the base is being swapped is applied to the new base either here or by that call afterwards.
     * Example: setDelegate(d) called before setBase(store) stores d, and setBase then gives d to
     * store.
     */
    synchronized void setBase(MRGSBilling base) {
        MRGSLog.d("MRGSBilling: base is " + base.getBillingName());
        this.base = base;
        base.setDelegate(delegate);
        base.autoRestoreTransactions(autoRestoreTransactions);
    }

    public MRGSBilling getBase() {
        return base;
    }

    @Override
    public void startConnection() {
        // A base without the matching interface ignores the event; the lifecycle and validation
        // callbacks below follow the same pattern.
        if (base instanceof BillingStarter) {
            ((BillingStarter) base).startConnection();
        }
    }

    @Override
    public void onStart() {
        if (base instanceof OnLifecycleListener) {
            ((OnLifecycleListener) base).onStart();
        }
    }

    @Override
    public void onStop() {
        if (base instanceof OnLifecycleListener) {
            ((OnLifecycleListener) base).onStop();
        }
    }

    @Override
    public void requestSuccess(String serverResponse, String sku, MRGSMap sendingParams) {
        if (base instanceof OnPurchaseValidationListener) {
            ((OnPurchaseValidationListener) base).requestSuccess(serverResponse, sku, sendingParams);
        }
    }

    @Override
    public void requestFail(int code, String message, String sku, MRGSMap sendingParams) {
        if (base instanceof OnPurchaseValidationListener) {
            ((OnPurchaseValidationListener) base).requestFail(code, message, sku, sendingParams);
        }
    }

    @Override
    public synchronized void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
        // The delegate is kept even while the stub, which discards it, is the base, so it is still
        // there when a real base is set.
        base.setDelegate(delegate);
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return base.getProductInfo(sku);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        base.requestProductsInfo(request);
    }

    @Override
    public void buyItem(String sku) {
        base.buyItem(sku);
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        base.buyItem(sku, developerPayload);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        base.buyItem(request);
    }

    @Override
    public synchronized void autoRestoreTransactions(boolean enable) {
        autoRestoreTransactions = enable;
        base.autoRestoreTransactions(enable);
    }

    @Override
    public void restoreTransaction() {
        base.restoreTransaction();
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return base.isBillingAvailable(context);
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        base.isBillingAvailable(context, callback);
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        base.openSubscriptionManager(activity);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        base.redeemPromoCode(promoCode);
    }

    @Override
    public String getBillingName() {
        return base.getBillingName();
    }
}
