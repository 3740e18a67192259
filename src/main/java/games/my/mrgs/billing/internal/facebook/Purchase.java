/*
 * Immutable view of one Facebook purchase JSON object, parsed once in the constructor and read
 * through getters. The source object is kept for fields not parsed here. OwnedPurchasesCollector
 * builds these through from and filters them by SKU.
 */
package games.my.mrgs.billing.internal.facebook;

import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

public final class Purchase {
    private final JSONObject originalPurchase;
    private final String sku;
    private final String paymentId;
    private final String price;
    private final String currency;
    private final long purchaseTime;
    private final String purchaseToken;
    private final String signedRequest;
    private final String developerPayload;
    private final boolean isConsumed;
    private String type;

    /**
     * Throws IllegalArgumentException when productID is missing or empty, so every instance has a
     * non-empty SKU.
     */
    private Purchase(final JSONObject originalPurchase) {
        this.originalPurchase = originalPurchase;
        sku = originalPurchase.optString("productID", "");
        if (MRGSStringUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
        paymentId = MRGSJson.optString(originalPurchase, "paymentID");
        // A missing or non-numeric purchaseTime reads as 0.
        purchaseTime = originalPurchase.optLong("purchaseTime");
        purchaseToken = MRGSJson.optString(originalPurchase, "purchaseToken");
        signedRequest = MRGSJson.optString(originalPurchase, "signedRequest");
        developerPayload = MRGSJson.optString(originalPurchase, "developerPayload");
        // A missing isConsumed reads as false, the same as an unconsumed purchase.
        isConsumed = originalPurchase.optBoolean("isConsumed");
        // Price and currency come from a nested purchasePrice object. Without that object, both
        // are empty strings rather than null.
        final JSONObject purchasePrice = originalPurchase.optJSONObject("purchasePrice");
        price = purchasePrice != null? MRGSJson.optString(purchasePrice, "amount") : "";
        currency = purchasePrice != null? MRGSJson.optString(purchasePrice, "currency") : "";
    }

    /**
     * Static factory for the private constructor. It passes on the constructor's exception for an
     * empty SKU.
     */
    public static Purchase from(final JSONObject originalPurchase) {
        return new Purchase(originalPurchase);
    }

    public JSONObject getOriginalPurchase() {
        return originalPurchase;
    }

    public String getSku() {
        return sku;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignedRequest() {
        return signedRequest;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isConsumed() {
        return isConsumed;
    }

    /**
     * Includes the full original JSON, the token and the signed request, so the result can be
     * long.
     */
    @Override
    public String toString() {
        return "Purchase{" +
                "originalPurchase=" + originalPurchase +
                ", sku='" + sku + '\'' +
                ", paymentId='" + paymentId + '\'' +
                ", price='" + price + '\'' +
                ", currency='" + currency + '\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", signedRequest='" + signedRequest + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", isConsumed=" + isConsumed +
                ", type='" + type + '\'' +
                '}';
    }
}
