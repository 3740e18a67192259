// Stand-in for the myTarget ads SDK's privacy class: keeps the CCPA user consent.
package com.my.target.common;

public final class MyTargetPrivacy {
    private static volatile Boolean ccpaUserConsent;

    private MyTargetPrivacy() {
    }

    public static void setCcpaUserConsent(boolean consent) {
        ccpaUserConsent = consent;
    }

    public static Boolean getCcpaUserConsent() {
        return ccpaUserConsent;
    }
}
