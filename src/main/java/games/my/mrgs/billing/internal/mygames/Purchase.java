/*
 * Wraps a purchase's JSON record and reads its order id, SKU and state by key; missing keys give
 * empty strings or a default state. Equality and hashing use the serialized JSON text.
 */
package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase
{
    private final JSONObject originalJson;

    /**
     * Throws JSONException if the string is not a JSON object; no fields are required.
     */
    Purchase(@NonNull String purchaseData) throws JSONException
    {
        originalJson = new JSONObject(purchaseData);
    }

    @NonNull
    public String getOrderId()
    {
        return originalJson.optString("orderId");
    }

    @NonNull
    public String getSku()
    {
        return originalJson.optString("productId");
    }

    public int getPurchaseState()
    {
        // Returns 1 when the record has no "purchaseState" key.
        return originalJson.optInt("purchaseState", 1);
    }

    @NonNull
    public String getOriginalJson()
    {
        return originalJson.toString();
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (!(other instanceof Purchase))
            return false;

        final Purchase that = (Purchase) other;
        return TextUtils.equals(originalJson.toString(), that.getOriginalJson());
    }

    @Override
    public int hashCode()
    {
        return originalJson.toString().hashCode();
    }

    @Override
    public String toString()
    {
        return "Purchase. Json: " + originalJson.toString();
    }
}
