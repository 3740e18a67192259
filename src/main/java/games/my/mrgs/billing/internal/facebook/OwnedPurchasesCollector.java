/*
 * Fetches the player's purchases from Facebook gaming services and keeps only those whose SKU is a
 * key of the supplied product map. Callers get the list or an error through ResultCallback. They
 * can also use the ResponseCallback form, which wraps either outcome into one
 * OwnedPurchasesResponse. The callback is stored in a field before the request starts and is read
 * when the reply arrives.
 */
package games.my.mrgs.billing.internal.facebook;

import android.content.Context;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.internal.Collector;

import java.util.ArrayList;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public final class OwnedPurchasesCollector implements games.my.mrgs.billing.internal.Collector<List<Purchase>> {

    private final Map<String, Product> availableProducts;
    private final Context context;
    /**
     * Overwritten by each collect call. The reply handler uses whichever callback is set when it
     * runs.
     */
    private Collector.ResultCallback<List<Purchase>> resultCallback;

    public OwnedPurchasesCollector(Context context, Map<String, Product> availableProducts) {
        this.context = context;
        this.availableProducts = availableProducts;
    }

    public void collect(ResultCallback<List<Purchase>> callback) {
        this.resultCallback = callback;
        collect();
    }

    /**
     * Reports the outcome as one {@link OwnedPurchasesResponse}.
     */
    public void collect(ResponseCallback<OwnedPurchasesResponse> callback) {
        collect(new ResultCallback<List<Purchase>>() {
            @Override
            public void onSuccess(List<Purchase> data) {
                callback.onResponse(new OwnedPurchasesResponse(data, null));
            }

            @Override
            public void onFailed(MRGSError error) {
                // Failure still yields a non-null, empty list alongside the error.
                callback.onResponse(new OwnedPurchasesResponse(new ArrayList<>(), error));
            }
        });
    }

    private void collect() {
        InAppPurchaseLibrary.getPurchases(context, null, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // A request error ends the call with onFailed only, and onSuccess is not called
                // for it.
                if (response.getError() != null) {
                    resultCallback.onFailed(MRGSBillingError.facebookError(response.getError().getErrorCode(), response.getError().getErrorMessage()));
                    return;
                }
                List<Purchase> owned = new ArrayList<>();
                JSONArray purchases = response.getJSONArray();
                // A null array counts as no purchases and gives an empty successful list.
                for (int i = 0; purchases != null && i < purchases.length(); i++) {
                    try {
                        Purchase purchase = Purchase.from(purchases.getJSONObject(i));
                        if (availableProducts.containsKey(purchase.getSku())) {
                            owned.add(purchase);
                        }
                    } catch (Exception e) {
                        MRGSLog.d("OwnedPurchasesCollector: skipped purchase: " + e);
                    }
                }
                resultCallback.onSuccess(owned);
            }
        });
    }
}
