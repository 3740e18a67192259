/*
 * Requests the Facebook catalogue and keeps the entries whose SKU was listed in the products
 * request, tagging each with the type given for it there. Results reach a ResultCallback. They can
 * instead reach a ResponseCallback, which receives one ProductsResponse carrying either the list
 * or the error with an empty list. The callback is stored in a field before the catalogue request
 * starts and is used when its reply arrives.
 */
package games.my.mrgs.billing.internal.facebook;

import android.content.Context;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;

public final class ProductCollector implements games.my.mrgs.billing.internal.Collector<List<Product>> {

    private final Context context;
    private ResultCallback<List<Product>> resultCallback;
    /**
     * Keyed by SKU, so if the request lists a SKU twice, the later type wins. Each pair's first
     * and second values must be strings, or the constructor throws ClassCastException.
     */
    private final Map<String, String> skusWithTypes = new TreeMap<>();
    private final List<Product> validItems;

    public ProductCollector(Context context, MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.context = context;

        this.validItems = new ArrayList<>(request.getItems().size());
        for (MRGSPair pair: request.getItems()) {
            skusWithTypes.put((String) pair.first, (String) pair.second);
        }
    }

    public void collect(ResultCallback<List<Product>> callback) {
        this.resultCallback = callback;
        collect();
    }

    /**
     * Reports the outcome as one {@link ProductsResponse}.
     */
    public void collect(ResponseCallback<ProductsResponse> callback) {
        collect(new ResultCallback<List<Product>>() {
            @Override
            public void onSuccess(List<Product> data) {
                callback.onResponse(new ProductsResponse(data, null));
            }

            @Override
            public void onFailed(MRGSError error) {
                callback.onResponse(new ProductsResponse(new ArrayList<>(), error));
            }
        });
    }

    /**
     * Reads resultCallback when the reply arrives, so a callback must already be set through one
     * of the public overloads.
     */
    void collect () {
        InAppPurchaseLibrary.getCatalog(context, null, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    resultCallback.onFailed(MRGSBillingError.facebookError(response.getError().getErrorCode(), response.getError().getErrorMessage()));
                    return;
                }
                JSONArray catalog = response.getJSONArray();
                for (int i = 0; catalog != null && i < catalog.length(); i++) {
                    try {
                        // Product.from throws for an entry with an empty productID, and a
                        // non-object entry throws too. Either case is logged and skipped.
                        Product product = Product.from(catalog.getJSONObject(i));
                        if (skusWithTypes.containsKey(product.getSku())) {
                            // The type from the request is what makes isConsumable true for "cons"
                            // entries.
                            product.setType(skusWithTypes.get(product.getSku()));
                            validItems.add(product);
                        }
                    } catch (Exception e) {
                        MRGSLog.d("ProductCollector: skipped catalog entry: " + e);
                    }
                }
                resultCallback.onSuccess(validItems);
            }
        });
    }
}
