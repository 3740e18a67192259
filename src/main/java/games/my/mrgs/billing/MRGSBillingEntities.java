/*
 * Groups the value types passed between games and billing backends: two request builders, response
 * and result interfaces, the receipt and the purchase status enum. Requests are built with chained
 * setters, and receipts can only be created inside this package.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests, results and receipts of the billing API.
 */
public final class MRGSBillingEntities {

    private MRGSBillingEntities() {
    }

    /**
     * Products to load: sku with its type, "cons", "noncons" or "subs".
     */
    public static class MRGSBankProductsRequest {
        /**
         * Duplicate skus are kept as added; BankProductsResponse drops repeated skus when it lists
         * invalid ids.
         */
        private final List<MRGSPair<String, String>> items = new ArrayList<>();

        /**
         * Returns this request so calls chain; for example, addItem("a", "cons").addItem("b",
         * "subs") adds two items in that order.
         */
        public MRGSBankProductsRequest addItem(String sku, String type) {
            items.add(new MRGSPair<>(sku, type));
            return this;
        }

        public List<MRGSPair<String, String>> getItems() {
            // Returns the live list rather than a copy, so items added after this call show up in
            // it.
            return items;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }
    }

    public static class MRGSBankPurchaseRequest {
        private final String productId;
        private final String developerPayload;
        private String oldSubscriptionId;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;

        /**
         * The product id and payload are fixed here. The subscription and account fields stay null
         * unless they are set through the chained setters.
         */
        public MRGSBankPurchaseRequest(String productId, String developerPayload) {
            this.productId = productId;
            this.developerPayload = developerPayload;
        }

        /**
         * Replaces the owned subscription with this product (Google Play).
         */
        public MRGSBankPurchaseRequest setOldSubscriptionId(String oldSubscriptionId) {
            this.oldSubscriptionId = oldSubscriptionId;
            return this;
        }

        /**
         * Each of these setters returns the request, so optional fields can be chained after the
         * constructor.
         */
        public MRGSBankPurchaseRequest setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public MRGSBankPurchaseRequest setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public String getProductId() {
            return productId;
        }

        public Optional<String> getDeveloperPayload() {
            // A missing payload comes back as an empty Optional; hasDeveloperPayload gives the
            // same answer without the wrapping.
            return Optional.ofNullable(developerPayload);
        }

        public boolean hasDeveloperPayload() {
            return developerPayload != null;
        }

        public String getOldSubscriptionId() {
            return oldSubscriptionId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }
    }

    public interface MRGSBankProductsResponse {
        List<MRGSBillingProduct> getValidProducts();

        List<String> getInvalidProductIds();

        /**
         * The error of a failed load, else null.
         */
        MRGSError getError();
    }

    public interface MRGSBankPurchaseResult {
        String getProductId();

        MRGSBankPurchaseStatus getStatus();

        MRGSBillingProduct getProduct();

        MRGSBankTransaction getTransaction();

        MRGSError getError();

        String getDeveloperPayload();

        MRGSBankReceipt getReceipt();
    }

    public interface MRGSBankTransaction {
        String getTransactionIdentifier();

        String getRawPurchaseResult();

        String getSignature();

        boolean isFirstForUser();

        boolean isFirstForDevice();

        boolean isFirstForApplication();

        int getQuantity();
    }

    /**
     * Store receipt sent to the server for verification.
     */
    public static class MRGSBankReceipt {
        /**
         * The fields are package-visible, and productType has no getter, so outside this package
         * it cannot be read.
         */
        final String receiptId;
        final String sku;
        final String productType;
        final String rawReceipt;

        /**
         * Package-private, so only billing code in this package creates receipts.
         */
        MRGSBankReceipt(String receiptId, String sku, String productType, String rawReceipt) {
            this.receiptId = receiptId;
            this.sku = sku;
            this.productType = productType;
            this.rawReceipt = rawReceipt;
        }

        public String getReceiptId() {
            return receiptId;
        }

        public String getSku() {
            return sku;
        }

        public String getRawReceipt() {
            return rawReceipt;
        }
    }

    /**
     * In BankPurchaseResult.newInstance, Purchased is the only status that leaves the result's
     * error null.
     */
    public enum MRGSBankPurchaseStatus {
        MRGSBankPurchasePurchased,
        MRGSBankPurchaseFailed,
        MRGSBankPurchaseInvalidProduct
    }
}
