// Stand-in for the Play Store app behind the Play Billing Library: its catalogue, the purchases a
// buyer owns, and the buyer's answer on the purchase screen. The buyer leaves without paying
// unless a test calls payNextPurchase(), as a buyer would.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayStore {

    static volatile boolean installed = true;
    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private static final List<JSONObject> owned = new ArrayList<>();
    private static boolean payNext;
    private static int orders;

    private PlayStore() {
    }

    public static synchronized void reset() {
        installed = true;
        catalogue.clear();
        owned.clear();
        payNext = false;
    }

    public static void setInstalled(boolean value) {
        installed = value;
    }

    public static synchronized void addProduct(String sku, String type, String price, long priceMicros, String currency, String title) {
        try {
            catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currency)
                    .put("title", title).put("description", title));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The buyer pays on the next purchase screen.
     */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /**
     * A purchase the buyer made earlier (e.g. on another device), still owned.
     */
    public static synchronized Purchase addOwnedPurchase(String sku) {
        return toPurchase(newPurchase(sku, null));
    }

    public static synchronized List<Purchase> ownedPurchases() {
        List<Purchase> out = new ArrayList<>();
        for (JSONObject json : owned) {
            out.add(toPurchase(json));
        }
        return out;
    }

    static synchronized Purchase answerPurchaseScreen(SkuDetails details, String accountId, String oldToken) {
        if (!payNext || details == null || !catalogue.containsKey(details.getSku())) {
            return null;
        }
        payNext = false;
        if (oldToken != null) {
            consume(oldToken);
        }
        return toPurchase(newPurchase(details.getSku(), accountId));
    }

    static synchronized List<Purchase> owned(String type) {
        List<Purchase> out = new ArrayList<>();
        for (JSONObject json : owned) {
            JSONObject product = catalogue.get(json.optJSONArray("productIds").optString(0));
            if (product != null && type.equals(product.optString("type"))) {
                out.add(toPurchase(json));
            }
        }
        return out;
    }

    static synchronized List<SkuDetails> details(List<String> skus, String type) {
        List<SkuDetails> out = new ArrayList<>();
        for (String sku : skus) {
            JSONObject json = catalogue.get(sku);
            if (json != null && json.optString("type").equals(type)) {
                try {
                    out.add(new SkuDetails(json.toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return out;
    }

    static synchronized boolean consume(String token) {
        return owned.remove(find(token));
    }

    static synchronized boolean acknowledge(String token) {
        JSONObject json = find(token);
        if (json == null) {
            return false;
        }
        try {
            json.put("acknowledged", true);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    private static JSONObject find(String token) {
        for (JSONObject json : owned) {
            if (json.optString("purchaseToken").equals(token)) {
                return json;
            }
        }
        return null;
    }

    private static JSONObject newPurchase(String sku, String accountId) {
        try {
            JSONObject json = new JSONObject().put("orderId", "GPA.0000-" + (++orders))
                    .put("productIds", new JSONArray().put(sku)).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED).put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1).put("acknowledged", false);
            if (accountId != null) {
                json.put("obfuscatedAccountId", accountId);
            }
            owned.add(json);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase toPurchase(JSONObject json) {
        try {
            String data = json.toString();
            return new Purchase(data, sign(data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The store's signature of a purchase: a digest of the purchase's own data.
     */
    private static String sign(String data) {
        try {
            // This is a plain SHA-256 of the data, where Google Play signs purchase data with the
            // developer's RSA key. A check against the app's Play public key fails on these
            // signatures.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
