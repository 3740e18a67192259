// Stand-in for Huawei HMS In-App Purchases (com.huawei.hms:iap), which is not on Maven Central.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

/**
 * Its status carries the resolution that opens the payment screen.
 */
public class PurchaseIntentResult extends Result {
}
