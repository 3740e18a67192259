// Stand-in for the Fyber ads SDK's manager: keeps the US privacy string.
package com.fyber.inneractive.sdk.external;

public final class InneractiveAdManager {
    private static volatile String usPrivacy;

    private InneractiveAdManager() {
    }

    public static void setUSPrivacyString(String value) {
        usPrivacy = value;
    }

    public static String getUSPrivacyString() {
        return usPrivacy;
    }
}
