// Stand-in for Huawei's OpenDevice API (not served): hands out the ODID client.
package com.huawei.hms.opendevice;

import android.content.Context;

public final class OpenDevice {

    public static OpenDeviceClient getOpenDeviceClient(Context context) {
        return new OpenDeviceClient(context);
    }
}
