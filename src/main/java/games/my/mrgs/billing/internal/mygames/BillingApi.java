/*
 * Fetches store products on a background thread: it POSTs the skus as JSON to the app's product
 * URL, parses the reply into Product objects and a store title, and finishes with one call to the
 * listener on that same background thread. A non-success HTTP status passes its code and message
 * through; any exception becomes code 6.
 */
package games.my.mrgs.billing.internal.mygames;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Store catalogue from the SDK backend: POSTs the wanted skus, answered with
 * {"response": {"title": .., "products": [..]}}.
 */
final class BillingApi {

    private final RestClient client;
    private final MRGSHost host;

    BillingApi(RestClient client, MRGSHost host) {
        this.client = client;
        this.host = host;
    }

    void products(ProductsParams params, OnProductResponseListener listener) {
        MRGSThreadUtil.invokeInBackground(() -> {
            OperationResult.Builder result = OperationResult.newBuilder();
            List<Product> products = new ArrayList<>();
            String title = "";
            try {
                // The body is {"products": [sku, ...]} built from the params' skus.
                JSONObject body = new JSONObject().put("products", new JSONArray(params.getSkus()));
                HttpRequest request = new HttpRequest.Builder()
                        .url(host.mygamesProducts(params.getAppId()))
                        .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
                        .build();
                HttpResponse response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    // A missing "response" object throws and ends in the catch; a missing
                    // "products" array gives an empty list with code 0, and a missing title leaves
                    // it empty.
                    JSONObject json = new JSONObject(response.body()).getJSONObject("response");
                    title = json.optString("title");
                    JSONArray items = json.optJSONArray("products");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        products.add(new Product(items.getJSONObject(i).toString()));
                    }
                    result.setResponseCode(0);
                } else {
                    result.setResponseCode(response.code()).setResponseMessage(response.message());
                }
            } catch (Exception e) {
                MRGSLog.error("MyGamesBilling products failed: " + e);
                result.setResponseCode(6).setResponseMessage(String.valueOf(e));
            }
            // Runs after both paths, so the listener is called even after an exception; title and
            // products keep whatever was set before the failure.
            listener.onProductsResponse(result.build(), title, products);
        });
    }
}
