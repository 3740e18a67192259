/*
 * Converts raw billing data into OperationResult, Purchase and JSON forms. retrieveResult and
 * retrievePurchases read the extras of a purchase update intent, and purchaseOperationResult turns
 * the store's JSON result into a response code and message. createPurchaseResultJson merges that
 * JSON with the product bundle. Code 0 with "OK" marks success, 5 carries a failed purchase's
 * detail, and 6 covers missing, malformed or unexpected input; both JSON readers use the status
 * constants at the end.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.Intent;
import android.os.Bundle;

import games.my.mrgs.MRGSLog;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class BillingHelper {

    public static OperationResult retrieveResult(Intent intent) {
        // A null intent gives code 6 with the internal error message.
        if (intent == null) {
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("An internal error occurred.")
                    .build();
        }

        OperationResult.Builder oprBuilder = OperationResult.newBuilder();
        // The extras are read twice; when they are null the result is code 6 with an empty
        // message.
        return oprBuilder
                .setResponseCode(retrieveResultCode(intent.getExtras()))
                .setResponseMessage(retrieveResultMessage(intent.getExtras()))
                .build();
    }

    /**
     * Retrieves the response code from the bundle, or 0 if it is not present.
     */
    private static int retrieveResultCode(Bundle bundle) {
        if (bundle == null) {
            MRGSLog.d("BillingHelper#retrieveResultCode: bundle is null.");
            return 6;
        }
        final Object code = bundle.get("response_code");
        // A bundle without "response_code" counts as 0, so an intent that carries only purchase
        // data reads as success.
        if (code == null) {
            return 0;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        } else {
            final String message = "Unexpected type for bundle response code: " + code.getClass().getName();
            MRGSLog.d("BillingHelper#retrieveResultCode: " + message);
            return 6;
        }
    }

    /**
     * Retrieves the response message from the bundle, or an empty string if it is not present.
     */
    public static String retrieveResultMessage(Bundle bundle) {
        if (bundle == null) {
            MRGSLog.d("BillingHelper#retrieveResultMessage: bundle is null.");
            return "";
        }
        final Object message = bundle.get("response_message");
        // A missing message and a value that is not a String both yield "", so this method never
        // returns null.
        if (message == null) {
            return "";
        }
        if (message instanceof String) {
            return (String) message;
        } else {
            final String messagetext = "Unexpected type for message: " + message.getClass().getName();
            MRGSLog.d("BillingHelper#retrieveResultMessage: " + messagetext);
            return "";
        }
    }

    /**
     * Returns null, not an empty list, when the bundle is null or the purchase data is missing or
     * cannot be parsed; otherwise it returns an immutable one-element list.
     */
    public static List<Purchase> retrievePurchases(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        // get purchase
        final Purchase purchase = toPurchase(bundle.getString("inapp_purchase_data"));
        if (purchase == null) {
            MRGSLog.d("BillingHelper#retrievePurchases: couldn't retrieve purchase");
            return null;
        }

        return Collections.singletonList(purchase);
    }

    private static Purchase toPurchase(String data) {
        if (data == null || data.length() == 0) {
            MRGSLog.d("BillingHelper#toPurchase: Received a bad purchase data.");
            return null;
        }
        try {
            return new Purchase(data);
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#toPurchase: Received an invalid purchase data: " + data);
            return null;
        }
    }

    public static OperationResult purchaseOperationResult(String data) {
        if (data == null || data.length() == 0) {
            return OperationResult.newBuilder()
                    .setResponseCode(6)
                    .setResponseMessage("Purchase result is empty.")
                    .build();
        }

        OperationResult.Builder oprBuilder = OperationResult.newBuilder();
        try {
            JSONObject purchaseResultJSONObject = new JSONObject(data);
            // Example: {"status":"failedPurchase"} gives code 5 with "An internal error
            // occurred.", while a missing or unknown status gives code 6.
            if (SUCCESSFUL_PURCHASE.equals(purchaseResultJSONObject.optString("status"))) {
                return oprBuilder
                        .setResponseCode(0)
                        .setResponseMessage("OK")
                        .build();
            } else if (FAILED_PURCHASE.equals(purchaseResultJSONObject.optString("status"))) {
                String detail = purchaseResultJSONObject.optString("detail");
                // optString returns "" for a missing key, so an absent detail falls back to the
                // generic message.
                if (detail == null || detail.length() == 0) {
                    detail = "An internal error occurred.";
                }
                return oprBuilder
                        .setResponseCode(5)
                        .setResponseMessage(detail)
                        .build();
            } else {
                return oprBuilder
                        .setResponseCode(6)
                        .setResponseMessage("An internal error occurred.")
                        .build();
            }
        } catch (JSONException e) {
            // Input that is not a JSON object is logged and reported as code 6.
            MRGSLog.d("BillingHelper#purchaseResult: Received an invalid purchase data: " + data);
            return oprBuilder
                    .setResponseCode(6)
                    .setResponseMessage("Received an invalid purchase data.")
                    .build();
        }
    }

    /**
     * Builds the MyGames purchase JSON from the product data and the purchase result.
     *
     * @param productData    product data of the purchase.
     * @param purchaseResult result data from API.
     * @return MyGames Purchase JSON.
     */
    public static String createPurchaseResultJson(Bundle productData, String purchaseResult) {
        // Returns null for an empty bundle, an empty result string or JSON that cannot be parsed,
        // and logs the reason.
        if (productData == null || productData.isEmpty()) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: productData is empty");
            return null;
        }
        if (purchaseResult == null || purchaseResult.length() == 0) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: purchaseResult is empty");
            return null;
        }

        try {
            JSONObject resultJsonObject = new JSONObject(purchaseResult);

            boolean isPurchaseSuccessful = SUCCESSFUL_PURCHASE.equals(resultJsonObject.optString("status"));
            // Example: {"status":"successfulPurchase","orderId":"a"} with product_id "gem" becomes
            // {"orderId":"a","purchaseState":1,"productId":"gem","developerPayload":...}; any
            // other status gives purchaseState 0.
            resultJsonObject.put("purchaseState", isPurchaseSuccessful ? 1 : 0);
            resultJsonObject.put("productId", productData.getString("product_id"));
            // A bundle without product_id or developer_payload yields null, and put with a null
            // value removes the key, so that field is left out of the JSON.
            resultJsonObject.put("developerPayload", productData.getString("developer_payload"));

            // purchaseState replaces status, so status is dropped from the output.
            resultJsonObject.remove("status");

            return resultJsonObject.toString();
        } catch (JSONException e) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: Received an invalid purchase data: " + purchaseResult);
            return null;
        }
    }

    /**
     * Both JSON readers compare the status field with these exact strings, and any other value
     * takes their fallback path.
     */
    static final String SUCCESSFUL_PURCHASE = "successfulPurchase";
    static final String FAILED_PURCHASE = "failedPurchase";
}
