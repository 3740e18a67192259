// Stand-in for the Facebook SDK's entry class: keeps the data processing options (CCPA limited data use).
package com.facebook;

public final class FacebookSdk {
    private static volatile String[] dataProcessingOptions = new String[0];

    private FacebookSdk() {
    }

    /**
     * Ignores country and state, which the SDK stores alongside the options.
     */
    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options == null ? new String[0] : options.clone();
    }

    public static String[] getDataProcessingOptions() {
        return dataProcessingOptions.clone();
    }
}
