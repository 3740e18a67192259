package games.my.mrgs.billing.internal.facebook;

import android.content.Context;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.billing.internal.Collector;

import java.util.List;
import java.util.Map;

/**
 * Collects the purchases owned by the user. The product map is kept as it was passed in.
 */
public final class OwnedPurchasesCollector implements games.my.mrgs.billing.internal.Collector<List<Purchase>> {

    private final Map<String, Product> availableProducts;
    private final Context context;
    private Collector.ResultCallback<List<Purchase>> resultCallback;

    public OwnedPurchasesCollector(Context context, Map<String, Product> availableProducts) {
        this.context = context;
        this.availableProducts = availableProducts;
    }

    /**
     * Each call replaces the stored callback, so only the most recent caller is tracked.
     */
    public void collect(ResultCallback<List<Purchase>> callback) {
        this.resultCallback = callback;
        collect();
    }

    private void collect() {
        // No parameters are passed with the purchases request.
        InAppPurchaseLibrary.getPurchases(context, null, new DaemonRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
            }
        });
    }
}
