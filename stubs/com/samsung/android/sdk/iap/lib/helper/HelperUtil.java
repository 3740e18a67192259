// Stand-in for the Samsung In-App Purchase library (Galaxy Store IAP), which is not on Maven Central.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

public final class HelperUtil {
    private HelperUtil() {
    }

    /**
     * IAP_ERROR_NONE when the Galaxy Store app is there to take payments.
     */
    public static int checkAppsPackage(Context context) {
        // The context argument is ignored. This stub reads a flag that GalaxyStore sets, where the
        // library checks the device's installed packages.
        return GalaxyStore.installed ? IapHelper.IAP_ERROR_NONE : IapHelper.IAP_ERROR_NEED_APP_UPGRADE;
    }
}
