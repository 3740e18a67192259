// Stand-in for the Facebook gaming services' cloud in-app purchases (not served). It answers as the
// cloud daemon would, synchronously: outside a cloud session (CloudGameLoginHandler) every call fails.
// The catalogue is what a test hands in (setCatalog); a purchase stays UNPAID and fails unless a test
// has called payNextPurchase() first, as the player paying would.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class InAppPurchaseLibrary {
    private static JSONArray catalog = new JSONArray();
    private static final List<JSONObject> purchases = new ArrayList<>();
    private static int paidPurchases;

    private InAppPurchaseLibrary() {
    }

    public static synchronized void setCatalog(JSONArray products) {
        catalog = products != null ? products : new JSONArray();
    }

    /** The player pays for the next purchase (one purchase per call). */
    public static synchronized void payNextPurchase() {
        paidPurchases++;
    }

    public static synchronized void reset() {
        catalog = new JSONArray();
        purchases.clear();
        paidPurchases = 0;
    }

    public static void onReady(Context context, JSONObject params, DaemonRequest.Callback callback) {
        answer(callback, () -> new JSONObject());
    }

    public static void getCatalog(Context context, JSONObject params, DaemonRequest.Callback callback) {
        answer(callback, () -> new JSONArray(catalog.toString()));
    }

    public static void getPurchases(Context context, JSONObject params, DaemonRequest.Callback callback) {
        answer(callback, () -> new JSONArray(purchases));
    }

    public static void purchase(Context context, JSONObject params, DaemonRequest.Callback callback) {
        answer(callback, () -> {
            String productId = params != null ? params.optString("productID") : "";
            JSONObject product = null;
            for (int i = 0; i < catalog.length(); i++) {
                if (productId.equals(catalog.getJSONObject(i).optString("productID"))) {
                    product = catalog.getJSONObject(i);
                }
            }
            if (product == null) {
                return new FacebookRequestError(-1, "unknown product: " + productId);
            }
            if (paidPurchases == 0) {
                return new FacebookRequestError(-1, "purchase not paid");
            }
            paidPurchases--;
            JSONObject purchase = new JSONObject()
                    .put("productID", productId)
                    .put("paymentID", UUID.randomUUID().toString())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseTime", System.currentTimeMillis() / 1000)
                    .put("developerPayload", params.optString("developerPayload"))
                    .put("isConsumed", false);
            if (product.has("price")) {
                purchase.put("purchasePrice", new JSONObject()
                        .put("amount", product.optString("priceAmount", product.optString("price")))
                        .put("currency", product.optString("priceCurrencyCode")));
            }
            purchase.put("signedRequest", signedRequest(purchase));
            purchases.add(purchase);
            return new JSONObject(purchase.toString());
        });
    }

    public static void consumePurchase(Context context, JSONObject params, DaemonRequest.Callback callback) {
        answer(callback, () -> {
            String token = params != null ? params.optString("purchaseToken") : "";
            for (JSONObject purchase : purchases) {
                if (token.equals(purchase.optString("purchaseToken")) && !purchase.optBoolean("isConsumed")) {
                    purchase.put("isConsumed", true);
                    return new JSONObject();
                }
            }
            return new FacebookRequestError(-1, "no unconsumed purchase with token: " + token);
        });
    }

    /**
     * The purchase signed by the store: "signature.payload", both URL-safe Base64, the signature a
     * digest of the payload.
     */
    private static String signedRequest(JSONObject purchase) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String payload = encoder.encodeToString(purchase.toString().getBytes(StandardCharsets.UTF_8));
        try {
            // An unkeyed SHA-256 of the payload; a Facebook signed request carries an HMAC-SHA256
            // keyed with the app secret, so this signature does not verify as one.
            return encoder.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(payload.getBytes(StandardCharsets.UTF_8))) + "." + payload;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Answer {
        Object get() throws JSONException;
    }

    private static void answer(DaemonRequest.Callback callback, Answer answer) {
        GraphResponse response;
        synchronized (InAppPurchaseLibrary.class) {
            Object result;
            try {
                result = CloudGameLoginHandler.isRunningInCloud()
                        ? answer.get() : new FacebookRequestError(-1, "not running in cloud");
            } catch (JSONException e) {
                result = new FacebookRequestError(-1, String.valueOf(e));
            }
            response = new GraphResponse(null,
                    result instanceof JSONObject ? (JSONObject) result : null,
                    result instanceof JSONArray ? (JSONArray) result : null,
                    result instanceof FacebookRequestError ? (FacebookRequestError) result : null);
        }
        callback.onCompleted(response);
    }
}
