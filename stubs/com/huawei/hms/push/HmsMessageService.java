// Stand-in for Huawei Push Kit's service base (HMS is not served by Maven Central): the service the
// push service starts to hand messages and tokens to the app.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
