/*
 * A read-only view of a builder: build() checks that a product is set, then wraps the builder
 * itself, and every getter reads from it. Only the product is required; any other field left unset
 * reads as null, except the version code, which reads as 0.
 */
package games.my.mrgs.billing.internal.mygames;

/**
 * Everything the web checkout needs for one purchase.
 */
public final class PurchaseParams {

    /**
     * The builder is kept rather than copied, so setter calls made after build() also change what
     * this object, and any other built from the same builder, returns.
     */
    private final Builder b;

    private PurchaseParams(Builder builder) {
        b = builder;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Product getProduct() {
        return b.product;
    }

    public String getAppId() {
        return b.appId;
    }

    public String getUserId() {
        return b.userId;
    }

    public String getDeveloperPayload() {
        return b.developerPayload;
    }

    public String getMyGamesAuthToken() {
        return b.myGamesAuthToken;
    }

    public String getDeviceId() {
        return b.deviceId;
    }

    public String getCountry() {
        return b.country;
    }

    public String getLanguage() {
        return b.language;
    }

    public String getAppVersionName() {
        return b.appVersionName;
    }

    /**
     * The int code is returned as decimal text, for example 42 gives "42", and "0" when it was
     * never set.
     */
    public String getAppVersionCode() {
        return String.valueOf(b.appVersionCode);
    }

    public String getStoreTitle() {
        return b.storeTitle;
    }

    /**
     * Each setter stores one value and returns the builder, so calls chain; setting a field twice
     * keeps the last value.
     */
    public static final class Builder {
        private Product product;
        private String appId;
        private String userId;
        private String developerPayload;
        private String myGamesAuthToken;
        private String deviceId;
        private String country;
        private String language;
        private String appVersionName;
        /**
         * A primitive, so unlike the string fields it has no unset state and starts at 0.
         */
        private int appVersionCode;
        private String storeTitle;

        private Builder() {
        }

        public Builder setProduct(Product product) {
            this.product = product;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setMyGameAuthToken(String myGamesAuthToken) {
            this.myGamesAuthToken = myGamesAuthToken;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setAppVersionName(String appVersionName) {
            this.appVersionName = appVersionName;
            return this;
        }

        public Builder setAppVersionCode(int appVersionCode) {
            this.appVersionCode = appVersionCode;
            return this;
        }

        public Builder setStoreTitle(String storeTitle) {
            this.storeTitle = storeTitle;
            return this;
        }

        public PurchaseParams build() {
            // A missing product fails here with IllegalArgumentException, before any object
            // exists.
            if (product == null) {
                throw new IllegalArgumentException("Product cannot be null");
            }
            return new PurchaseParams(this);
        }
    }
}
