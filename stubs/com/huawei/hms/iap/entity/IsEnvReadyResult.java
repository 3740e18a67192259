// Stand-in for Huawei HMS In-App Purchases (com.huawei.hms:iap), which is not on Maven Central.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

public class IsEnvReadyResult extends Result {
    private final int returnCode;
    private final String carrierId;

    public IsEnvReadyResult(int returnCode, String carrierId) {
        this.returnCode = returnCode;
        this.carrierId = carrierId;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getCarrierId() {
        return carrierId;
    }
}
