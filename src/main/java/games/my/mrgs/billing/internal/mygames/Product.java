/*
 * Wraps a product's JSON description and reads its fields by key; a missing key gives an empty
 * string or a default number rather than an exception. Two products are equal when their
 * serialized JSON strings match.
 */
package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class Product
{
    private final JSONObject originalJson;

    Product(String productJson) throws JSONException
    {
        originalJson = new JSONObject(productJson);
        // A product without a non-empty "productId" is rejected, so getSku never returns an empty
        // string for a constructed object.
        if (TextUtils.isEmpty(originalJson.optString("productId")))
            throw new IllegalArgumentException("SKU cannot be empty.");
    }

    @NonNull
    public String getOriginalJson()
    {
        return originalJson.toString();
    }

    @NonNull
    public String getSku()
    {
        return originalJson.optString("productId");
    }

    @NonNull
    public String getPrice()
    {
        return originalJson.optString("localizedPrice");
    }

    public long getPriceAmountMicros()
    {
        // The price is multiplied by one million and truncated, so "priceAmount": 2.5 gives
        // 2500000. A missing key yields NaN, which the cast turns into 0.
        return (long) (originalJson.optDouble("priceAmount") * 1000000L);
    }

    @NonNull
    public String getPriceCurrencyCode()
    {
        return originalJson.optString("priceCurrency");
    }

    @NonNull
    public String getTitle()
    {
        return originalJson.optString("title");
    }

    @NonNull
    public String getDescription()
    {
        return originalJson.optString("description");
    }

    @NonNull
    final String getMarketLink()
    {
        return originalJson.optString("linkToMarket");
    }

    @Override
    public String toString()
    {
        return "Product: " + originalJson.toString();
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (!(other instanceof Product))
            return false;

        final Product that = (Product)other;
        // Equality depends on the JSON text, so two objects with the same fields serialized in a
        // different order are not equal.
        return TextUtils.equals(this.getOriginalJson(), that.getOriginalJson());
    }

    @Override
    public int hashCode()
    {
        return getOriginalJson().hashCode();
    }
}
