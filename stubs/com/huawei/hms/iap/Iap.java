// Stand-in for Huawei HMS In-App Purchases (com.huawei.hms:iap), which is not on Maven Central.
package com.huawei.hms.iap;

import android.content.Context;

public final class Iap {
    private Iap() {
    }

    /**
     * Backed by AppGallery, not HMS Core.
     */
    public static IapClient getIapClient(Context context) {
        return new AppGallery.Client(context);
    }
}
