/*
 * Public entry point for the store billing client. Callers get a Builder from newBuilder, set the
 * RestClient, MRGSHost and purchase listener, and build a BillingClientImpl that connects,
 * launches purchases and queries products. The purchase listener is called only from the broadcast
 * receiver that startConnection registers, so startConnection should run before purchase for
 * updates to arrive.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

public abstract class BillingClient {

    /**
     * Returns builder of {@link BillingClient}.
     */
    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * In BillingClientImpl this registers the purchase update receiver, and later calls have no
     * further effect.
     */
    public abstract void startConnection();

    public abstract void purchase(Activity activity, PurchaseParams purchaseParams);

    public abstract void queryProducts(ProductsParams productsParams, OnProductResponseListener onProductResponseListener);

    public static class Builder {
        private final Context context;

        private RestClient client;
        private MRGSHost host;
        private OnPurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Each setter overwrites the earlier value; a null passes here and is rejected only by
         * build.
         */
        public Builder setRestClient(RestClient client) {
            this.client = client;
            return this;
        }

        public Builder setHost(MRGSHost host) {
            this.host = host;
            return this;
        }

        public Builder setListener(OnPurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Returns an instance of {@link BillingClient}.
         */
        public BillingClient build() {
            // All four inputs are required, so a missing one fails here instead of later inside
            // the client.
            if (this.context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            if (this.client == null) {
                throw new IllegalArgumentException("RestClient cannot be null.");
            }
            if (this.host == null) {
                throw new IllegalArgumentException("MRGSHost cannot be null.");
            }
            if (this.listener == null) {
                throw new IllegalArgumentException("OnPurchasesUpdatedListener cannot be null.");
            }

            return new BillingClientImpl(
                    context,
                    client,
                    host,
                    listener
            );
        }
    }
}
