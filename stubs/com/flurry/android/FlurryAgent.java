// Stand-in for the Flurry analytics SDK's entry class: keeps the data-sale opt-out.
package com.flurry.android;

public final class FlurryAgent {
    private static volatile boolean dataSaleOptOut;

    private FlurryAgent() {
    }

    public static void setDataSaleOptOut(boolean value) {
        dataSaleOptOut = value;
    }

    public static boolean isDataSaleOptOut() {
        return dataSaleOptOut;
    }
}
