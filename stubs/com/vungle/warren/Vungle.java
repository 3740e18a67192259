// Stand-in for the Vungle ads SDK's entry class: keeps the CCPA status.
package com.vungle.warren;

public final class Vungle {
    public enum Consent { OPTED_IN, OPTED_OUT }

    private static volatile Consent ccpaStatus = Consent.OPTED_IN;

    private Vungle() {
    }

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }

    public static Consent getCCPAStatus() {
        return ccpaStatus;
    }
}
