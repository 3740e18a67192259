// Stand-in for Huawei HMS In-App Purchases (com.huawei.hms:iap), which is not on Maven Central.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

public class ConsumeOwnedPurchaseResult extends Result {
}
