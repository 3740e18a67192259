/*
 * Holds the SKU list and app id for a products request, built only through the nested Builder,
 * which validates them.
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class ProductsParams
{
    private final List<String> skus;
    private final String appId;
    @SuppressWarnings("FieldCanBeLocal")
    private final String myGamesAuthToken;

    /**
     * Private, so instances come only from Builder.build() and always carry a non-null SKU list
     * and a non-empty app id.
     */
    private ProductsParams(List<String> skus, String appId, String authToken)
    {
        this.skus = skus;
        this.appId = appId;
        this.myGamesAuthToken = authToken;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public List<String> getSkus()
    {
        return skus;
    }

    public String getAppId()
    {
        return appId;
    }

    public static class Builder
    {
        private List<String> skus;
        private String appId;
        private String myGamesAuthToken;

        private Builder() {}

        public Builder setSkus(@NonNull List<String> list)
        {
            // Copies the list, so later changes to the caller's list do not change the built
            // params.
            skus = new ArrayList<>(list);
            return this;
        }

        public Builder setAppId(@NonNull String appId)
        {
            this.appId = appId;
            return this;
        }

        public ProductsParams build()
        {
            // An empty list passes this check; only a list that was never set is rejected.
            if (skus == null)
                throw new IllegalArgumentException("Sku cannot be null");
            if (appId == null || appId.length() == 0)
                throw new IllegalArgumentException("Application id cannot be null or empty");
            return new ProductsParams(skus, appId, myGamesAuthToken);
        }
    }
}
