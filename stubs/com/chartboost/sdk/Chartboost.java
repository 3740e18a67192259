// Stand-in for the Chartboost SDK's entry class: keeps the personal-data use consent.
package com.chartboost.sdk;

import android.content.Context;

public final class Chartboost {
    public enum CBPIDataUseConsent { UNKNOWN, NO_BEHAVIORAL, YES_BEHAVIORAL }

    private static volatile CBPIDataUseConsent consent = CBPIDataUseConsent.UNKNOWN;

    private Chartboost() {
    }

    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent value) {
        consent = value;
    }

    public static CBPIDataUseConsent getPIDataUseConsent() {
        return consent;
    }
}
