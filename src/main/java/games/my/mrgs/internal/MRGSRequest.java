/*
 * Describes a backend request as three maps that build() nests under "GET", "POST" and
 * "SENDING_PARAMS". Subclasses fill the maps in their constructor and setters. BankCheckReceipt
 * also keeps a product map in POST and an "offers" list inside it, and both are filled in place.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

/**
 * A request to the SDK's backend: GET (with the action), POST and sending flags.
 */
public class MRGSRequest {

    /**
     * The query part; it carries the "action" that names the backend method.
     */
    protected final MRGSMap mGet = new MRGSMap();
    protected final MRGSMap mPost = new MRGSMap();
    /**
     * Flags and data for sending the request and handling its reply.
     */
    protected final MRGSMap mSendingParams = new MRGSMap();

    protected MRGSRequest() {
    }

    public MRGSMap build() {
        MRGSMap request = new MRGSMap();
        request.put("GET", mGet);
        request.put("POST", mPost);
        request.put("SENDING_PARAMS", mSendingParams);
        return request;
    }

    /**
     * Receipt check of a purchase, in the shape of the hand-built store requests: the product goes
     * in POST "product", the store's purchase data in the sending params for the reply handlers.
     */
    public static class BankCheckReceipt extends MRGSRequest {

        /**
         * Put in POST under "product" at construction; the product setters below add to this same
         * map.
         */
        private final MRGSMap product = new MRGSMap();

        public BankCheckReceipt(boolean paymentStatOnly) {
            mGet.put("action", "BankCheckReceipt");
            mPost.put("platform", "Android");
            mPost.put("product", product);
            // Every receipt check asks to be sent at once and secured; PAYMENT_STAT_ONLY passes
            // the caller's flag on.
            mSendingParams.put("SEND_NOW", true);
            mSendingParams.put("SECURE", true);
            mSendingParams.put("PAYMENT_STAT_ONLY", paymentStatOnly);
        }

        public BankCheckReceipt setProductDescription(String description) {
            product.put("localizedDescription", description);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            product.put("localizedTitle", title);
            return this;
        }

        /**
         * The SKU goes to three places: the product's "productIdentifier", GET "sq" and POST
         * "transactionIdentifier".
         */
        public BankCheckReceipt setProductSku(String sku) {
            product.put("productIdentifier", sku);
            mGet.put("sq", sku);
            mPost.put("transactionIdentifier", sku);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            mPost.put("transactionReceipt", receipt);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            mPost.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            // A null or empty payload is left out instead of being sent empty.
            if (developerPayload != null && !developerPayload.isEmpty()) {
                mPost.put("developerPayload", developerPayload);
            }
            return this;
        }

        public BankCheckReceipt setQuantity(int quantity) {
            // Quantity is written both to POST and to the sending params.
            mPost.put("quantity", quantity);
            mSendingParams.put("quantity", quantity);
            return this;
        }

        public BankCheckReceipt setBilling(String billing) {
            mPost.put("billing", billing);
            return this;
        }

        /**
         * Unlike the setters above, this setter and the ones after it return nothing and cannot be
         * chained.
         */
        public void setUserId(String userId) {
            mPost.put("userId", userId);
        }

        public void setProductType(String type) {
            product.put("type", type);
        }

        public void setCarrierId(String carrierId) {
            mPost.put("carrierId", carrierId);
        }

        public void setPromoFlag(boolean promo) {
            // Sent as 1 or 0.
            mPost.put("promo", promo ? 1 : 0);
        }

        /**
         * Takes one of two price forms: a number with its currency under "localeIdentifier", or a
         * formatted string alone. A later call overwrites "price".
         */
        public void setPrice(double amount, String currency) {
            product.put("price", amount);
            product.put("localeIdentifier", currency);
        }

        public void setPrice(String formattedPrice) {
            product.put("price", formattedPrice);
        }

        /**
         * Each offer price appends one map to the product's "offers" list.
         */
        public void addOfferPrice(double amount, String currency) {
            offers().add(new MRGSMap("price", amount).addObject("localeIdentifier", currency));
        }

        public void addOfferPrice(String formattedPrice) {
            offers().add(new MRGSMap("price", formattedPrice));
        }

        private MRGSList offers() {
            MRGSList offers = (MRGSList) product.get("offers");
            // The list is created with the first offer, so a product without offers has no
            // "offers" key.
            if (offers == null) {
                offers = new MRGSList();
                product.put("offers", offers);
            }
            return offers;
        }

        public void setGooglePurchaseInfo(String skuDetails, String purchaseData, String signature) {
            // The raw Google purchase strings go only into the sending params, not into the POST
            // body.
            mSendingParams.put("GOOGLE_ITEM", skuDetails);
            mSendingParams.put("GOOGLE_DATA", purchaseData);
            mSendingParams.put("GOOGLE_SIGNATURE", signature);
        }

        public void setHuaweiPurchaseInfo(String sku, String orderId, String type, int priceMicros, String currency) {
            // The Huawei details are grouped in one map under HUAWEI_ITEM; the price is in micros,
            // for example 1990000 for 1.99.
            MRGSMap item = new MRGSMap();
            item.put("productId", sku);
            item.put("transaction_id", orderId);
            item.put("type", type);
            item.put("price_amount_micros", priceMicros);
            item.put("price_currency_code", currency);
            mSendingParams.put("HUAWEI_ITEM", item);
        }
    }
}
