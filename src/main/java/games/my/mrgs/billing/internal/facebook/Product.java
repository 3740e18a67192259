/*
 * Builds a billing product from one Facebook catalogue JSON entry and lets the collector attach
 * the product type later. A type of "cons" marks the product consumable.
 */
package games.my.mrgs.billing.internal.facebook;

import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONObject;

public final class Product extends BillingProduct {

    /**
     * Reads one catalogue entry; an entry without productID throws.
     */
    static Product from(JSONObject json) {
        Product product = new Product();
        product.sku = json.optString("productID", "");
        if (product.sku.isEmpty()) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
        product.title = MRGSJson.optString(json, "title");
        product.description = MRGSJson.optString(json, "description");
        product.price = MRGSJson.optString(json, "price");
        product.currency = MRGSJson.optString(json, "priceCurrencyCode");
        if (json.has("priceAmount")) {
            // The amount is scaled to micros and rounded: 0.99 becomes 990000, with rounding
            // absorbing floating-point error. Without priceAmount, priceMicros is left unset.
            product.priceMicros = String.valueOf(Math.round(json.optDouble("priceAmount") * 1000000));
        }
        product.rawPurchaseInfo = json.toString();
        return product;
    }

    void setType(String type) {
        this.type = type;
    }

    public boolean isConsumable() {
        return "cons".equals(type);
    }
}
