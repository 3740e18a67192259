// Stand-in for the Tapjoy SDK's privacy policy: keeps the US privacy string.
package com.tapjoy;

public final class TJPrivacyPolicy {
    private static final TJPrivacyPolicy INSTANCE = new TJPrivacyPolicy();
    private volatile String usPrivacy;

    public static TJPrivacyPolicy getInstance() {
        return INSTANCE;
    }

    public void setUSPrivacy(String value) {
        usPrivacy = value;
    }

    public String getUSPrivacy() {
        return usPrivacy;
    }
}
