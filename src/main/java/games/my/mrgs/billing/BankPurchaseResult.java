/*
 * Holds one purchase's product id, product, transaction, payload and error, and optionally a
 * receipt and an explicit status. The public constructors leave the status unset, so getStatus
 * derives it from the error. The package newInstance does the reverse: it sets the status and
 * receipt and derives the error from the status.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

/**
 * Outcome of one purchase. Without an explicit status, a result with an error is failed and one
 * without is purchased.
 */
public class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {

    private final String productId;
    private final MRGSBillingProduct product;
    private final MRGSBillingEntities.MRGSBankTransaction transaction;
    private final String developerPayload;
    private MRGSBillingEntities.MRGSBankReceipt receipt;
    private MRGSBillingEntities.MRGSBankPurchaseStatus status;
    /**
     * Package-visible and not final, so code in this package can replace the error after
     * construction; getStatus follows it whenever no explicit status was set.
     */
    MRGSError error;

    public BankPurchaseResult(String productId, MRGSBillingProduct product, MRGSBillingEntities.MRGSBankTransaction transaction, String developerPayload) {
        this(productId, product, transaction, null, developerPayload);
    }

    public BankPurchaseResult(String productId, MRGSBillingProduct product, MRGSError error, String developerPayload) {
        this(productId, product, null, error, developerPayload);
    }

    public BankPurchaseResult(String productId, MRGSBillingProduct product, MRGSBillingEntities.MRGSBankTransaction transaction, MRGSError error, String developerPayload) {
        this.productId = productId;
        this.product = product;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    static MRGSBillingEntities.MRGSBankPurchaseResult newInstance(String requestId, MRGSBillingProduct product,
                                                                 MRGSBillingEntities.MRGSBankTransaction transaction,
                                                                 MRGSBillingEntities.MRGSBankReceipt receipt,
                                                                 MRGSBillingEntities.MRGSBankPurchaseStatus status,
                                                                 String errorMessage, String developerPayload) {
        // Only the purchased status leaves the error null. Every other status gets a billing error
        // with code 1 that carries errorMessage.
        MRGSError error = status == MRGSBillingEntities.MRGSBankPurchaseStatus.MRGSBankPurchasePurchased
                ? null : MRGSBillingError.MRGSBillingError(1, errorMessage);
        // The product's sku is used when the product is known; otherwise requestId fills in, so
        // the result still names the requested id when there is no product.
        BankPurchaseResult result = new BankPurchaseResult(product != null ? product.getSku() : requestId,
                product, transaction, error, developerPayload);
        // Receipt and status are set after construction because no constructor takes them. They
        // stay null for results built with the public constructors.
        result.receipt = receipt;
        result.status = status;
        return result;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public MRGSBillingEntities.MRGSBankPurchaseStatus getStatus() {
        // Example: a result from newInstance with MRGSBankPurchaseInvalidProduct returns that
        // status here. A result from the error constructor has a null status and a non-null error,
        // so it reports MRGSBankPurchaseFailed.
        if (status != null) {
            return status;
        }
        return error != null ? MRGSBillingEntities.MRGSBankPurchaseStatus.MRGSBankPurchaseFailed
                : MRGSBillingEntities.MRGSBankPurchaseStatus.MRGSBankPurchasePurchased;
    }

    @Override
    public MRGSBillingProduct getProduct() {
        return product;
    }

    @Override
    public MRGSBillingEntities.MRGSBankTransaction getTransaction() {
        return transaction;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public MRGSBillingEntities.MRGSBankReceipt getReceipt() {
        return receipt;
    }

    @Override
    public String toString() {
        return "BankPurchaseResult{productId=" + productId + ", status=" + getStatus() + ", error=" + error + '}';
    }
}
