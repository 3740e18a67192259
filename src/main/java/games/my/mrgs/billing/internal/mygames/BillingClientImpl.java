/*
 * Default BillingClient that splits the work between helpers. BillingApi handles product queries
 * over the REST client and host, BillingManager owns the purchase update receiver, and purchases
 * open MyGamesBillingActivity with the given parameters.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

final class BillingClientImpl extends BillingClient {

    private final BillingApi api;
    private final BillingManager billingManager;

    BillingClientImpl(Context context, RestClient client, MRGSHost host, OnPurchasesUpdatedListener listener) {
        this.api = new BillingApi(client, host);
        this.billingManager = new BillingManager(context, listener);
    }

    @Override
    public void startConnection() {
        billingManager.connect();
    }

    @Override
    public void purchase(Activity activity, PurchaseParams params) {
        MyGamesBillingActivity.launchBilling(activity, params);
    }

    @Override
    public void queryProducts(ProductsParams params, OnProductResponseListener listener) {
        // The query response goes to the listener passed here, not to the purchase listener held
        // by BillingManager.
        api.products(params, listener);
    }
}
