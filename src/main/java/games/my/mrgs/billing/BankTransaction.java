/*
 * Wraps one store payment as a record of transaction id, raw store JSON, signature and quantity.
 * It is built either from a billing-library Purchase through fromPurchase, or field by field
 * through the setters that BillingUtils calls. The three first-purchase flags have no writer in
 * this class, so they always read false.
 */
package games.my.mrgs.billing;

import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Payment transaction.
 */
public final class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {

    private String signature;
    private String transactionId;
    private String rawStoreResult;
    private boolean isFirstForUser;
    private boolean isFirstForDevice;
    private boolean isFirstForApplication;
    /**
     * Defaults to one, so transactions built through the setters, which have no quantity setter,
     * report a single unit.
     */
    private int quantity = 1;

    public static BankTransaction fromPurchase(Purchase purchase) {
        BankTransaction transaction = new BankTransaction();
        transaction.transactionId = getTransactionId(purchase);
        transaction.rawStoreResult = purchase.getOriginalJson();
        transaction.signature = purchase.getSignature();
        transaction.quantity = purchase.getQuantity();
        return transaction;
    }

    /**
     * Picks the id in three tiers. Test SKUs get a fresh unique id plus the current unix time, so
     * every call differs. Purchases without an order id get an md5 of sku, purchase time and
     * token. All others use the store order id.
     */
    public static String getTransactionId(Purchase purchase) {
        // Precondition: the purchase lists at least one sku; only the first is considered.
        String sku = purchase.getSkus().get(0);
        // Test SKUs get a locally generated unique id
        if ("android.test.purchased".equals(sku) || "android.test.reward".equals(sku)) {
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        }
        if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
            // Deterministic, so the same order-less purchase seen twice maps to the same id.
            return MRGS.md5(sku + purchase.getPurchaseTime() + purchase.getPurchaseToken());
        }
        return purchase.getOrderId();
    }

    @Override
    public String getTransactionIdentifier() {
        return transactionId;
    }

    public void setTransactionId(String value) {
        transactionId = value;
    }

    @Override
    public String getRawPurchaseResult() {
        return rawStoreResult;
    }

    public void setRawPurchaseResult(String value) {
        rawStoreResult = value;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    public void setSignature(String value) {
        signature = value;
    }

    @Override
    public boolean isFirstForUser() {
        return isFirstForUser;
    }

    @Override
    public boolean isFirstForDevice() {
        return isFirstForDevice;
    }

    @Override
    public boolean isFirstForApplication() {
        return isFirstForApplication;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }
}
