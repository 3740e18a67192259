// Stand-in for Huawei HMS In-App Purchases (com.huawei.hms:iap), which is not on Maven Central.
package com.huawei.hms.iap.util;

import android.content.Intent;

import com.huawei.hms.iap.entity.OrderStatusCode;

public final class IapClientHelper {
    private IapClientHelper() {
    }

    public static int parseRespCodeFromIntent(Intent data) {
        return data != null ? data.getIntExtra("returnCode", OrderStatusCode.ORDER_STATE_FAILED) : OrderStatusCode.ORDER_STATE_FAILED;
    }
}
