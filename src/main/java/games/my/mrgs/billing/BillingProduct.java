/*
 * Holds a store product's display and pricing strings. Sibling billing code fills them either
 * directly through the protected fields or by parsing a purchase JSON string in
 * createWithPurchaseInfoWithType. The parsed JSON is kept in the deprecated dictionary, which
 * getCurrency and getPriceMicros fall back to when their own fields are empty. Equality and
 * hashing use only the sku, so two products with the same sku are equal whatever their price or
 * type.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Basic product.
 */
public class BillingProduct implements MRGSBillingProduct {

    /**
     * Empty-string defaults; the JSON parse path overwrites several of them with whatever the map
     * lookup returns, which is why toString checks for null.
     */
    protected String price = "";
    /**
     * Default type for products not typed otherwise; both the parse path and the Amazon conversion
     * in BillingUtils overwrite it.
     */
    protected String type = "cons";
    protected String title = "";
    protected String currency = "";
    protected String description = "";

    protected String sku = "";
    protected String priceMicros = "";
    protected String originalPrice = "";
    protected String originalPriceMicros = "";
    protected String introductoryPrice = "";
    protected String introductoryPriceCycles = "";
    protected String introductoryPriceMicros = "";
    protected String introductoryPeriod = "";

    /**
     * Raw JSON that createWithPurchaseInfoWithType parsed; BillingUtils.toTransaction copies it
     * into the transaction's raw purchase result.
     */
    protected String rawPurchaseInfo = "";

    /**
     * Parsed form of rawPurchaseInfo, read by getCurrency and getPriceMicros as a fallback source.
     */
    @Deprecated
    protected MRGSMap dictionary = new MRGSMap();
    @Deprecated
    protected String purchaseToken = "";
    /**
     * Written by BillingUtils.setTransactionId and read back by BillingUtils.toTransaction as the
     * transaction id.
     */
    @Deprecated
    protected String transactionId = "";
    @Deprecated
    protected String transactionReceipt = "";
    @Deprecated
    protected String developerPayload = "";

    public BillingProduct() {
    }

    public BillingProduct(String productId) {
        this.sku = productId;
    }

    public static MRGSBillingProduct createWithPurchaseInfo(String rawInfo) {
        return createWithPurchaseInfoWithType(rawInfo, null);
    }

    /**
     * A null type takes the value of the JSON's "type" key, while a non-null type overrides it;
     * createWithPurchaseInfo always passes null.
     */
    public static MRGSBillingProduct createWithPurchaseInfoWithType(String rawInfo, String type) {
        BillingProduct product = new BillingProduct();

        product.rawPurchaseInfo = rawInfo;
        product.dictionary = MRGSJson.mapWithString(rawInfo);

        product.sku = (String) product.dictionary.valueForKey("productId");
        product.price = (String) product.dictionary.valueForKey("price");
        product.type = type == null ? (String) product.dictionary.valueForKey("type") : type;
        product.title = (String) product.dictionary.valueForKey("title");
        product.description = (String) product.dictionary.valueForKey("description");
        product.purchaseToken = (String) product.dictionary.valueForKey("purchaseToken");
        // The developer payload is itself a JSON string stored under the same key name; only the
        // inner developerPayload value is kept, and a payload that does not parse to a map leaves
        // the field as an empty string.
        if (product.dictionary.containsKey("developerPayload")) {
            MRGSMap payloadMap = MRGSJson.mapWithString((String) product.dictionary.valueForKey("developerPayload"));
            if (payloadMap != null) {
                product.developerPayload = (String) payloadMap.objectForKey("developerPayload");
            }
        }

        return product;
    }

    @Override
    public String getSku() {
        return sku;
    }

    @Override
    public String getPrice() {
        return price;
    }

    @Override
    public String getOriginalPrice() {
        return originalPrice;
    }

    @Override
    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    @Override
    public String getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    @Override
    public String getIntroductoryPeriod() {
        return introductoryPeriod;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getCurrency() {
        // An explicitly set currency wins. Otherwise the price_currency_code value from the parsed
        // JSON is turned into a string, and with neither source the result is an empty string.
        if (!MRGSStringUtils.isEmpty(currency)) {
            return currency;
        }
        if (dictionary != null) {
            Object value = dictionary.get("price_currency_code");
            if (value != null) {
                return value.toString();
            }
        }
        return "";
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getOriginalPriceMicros() {
        return originalPriceMicros;
    }

    @Override
    public String getPriceMicros() {
        // Same fallback order as getCurrency, using price_amount_micros; a numeric JSON value such
        // as 990000 is returned as the string "990000".
        if (!MRGSStringUtils.isEmpty(priceMicros)) {
            return priceMicros;
        }
        if (dictionary != null) {
            Object value = dictionary.get("price_amount_micros");
            if (value != null) {
                return value.toString();
            }
        }
        return "";
    }

    @Override
    public String getIntroductoryPriceMicros() {
        return introductoryPriceMicros;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Null fields are skipped rather than printed; micro prices, currency and the deprecated
        // fields are never included.
        sb.append("MRGSBankProduct = {");
        if (sku != null) {
            sb.append("  sku = ");
            sb.append(sku);
            sb.append(";\n");
        }
        if (price != null) {
            sb.append("  price = ");
            sb.append(price);
            sb.append(";\n");
        }
        if (originalPrice != null) {
            sb.append("  originalPrice = ");
            sb.append(originalPrice);
            sb.append(";\n");
        }
        if (introductoryPrice != null) {
            sb.append("  introductoryPrice = ");
            sb.append(introductoryPrice);
            sb.append(";\n");
        }
        if (introductoryPeriod != null) {
            sb.append("  introductoryPeriod = ");
            sb.append(introductoryPeriod);
            sb.append(";\n");
        }
        if (title != null) {
            sb.append("  title = ");
            sb.append(title);
            sb.append(";\n");
        }
        if (type != null) {
            sb.append("  type = ");
            sb.append(type);
            sb.append(";\n");
        }
        if (description != null) {
            sb.append("  description = ");
            sb.append(description);
            sb.append(";\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals a plain
        // BillingProduct with the same sku.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BillingProduct that = (BillingProduct) o;
        // Only the sku decides equality, in step with hashCode, so products with different prices
        // or types but one sku compare equal.
        return sku != null ? sku.equals(that.sku) : that.sku == null;
    }

    @Override
    public int hashCode() {
        return sku != null ? sku.hashCode() : 0;
    }
}
