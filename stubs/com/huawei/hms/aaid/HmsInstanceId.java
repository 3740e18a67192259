// Stand-in for Huawei's instance-id client (HMS is not served by Maven Central). Tokens are issued
// by the HMS push service, which can't be had here, so none is ever held: getToken gives the empty
// string the real client returns while no token has been issued yet.
package com.huawei.hms.aaid;

import android.content.Context;

public final class HmsInstanceId {
    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /**
     * No ApiException is declared here, unlike the HMS method.
     */
    public String getToken(String appId, String scope) {
        return "";
    }
}
