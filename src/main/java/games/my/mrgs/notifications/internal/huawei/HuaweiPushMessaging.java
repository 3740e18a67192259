/*
 * getToken runs on the calling thread. It reads the app id, strips its prefix, asks HmsInstanceId
 * for an "HCM" token, and passes the token or null to the handler.
 */
package games.my.mrgs.notifications.internal.huawei;

import android.content.Context;
import android.content.pm.PackageManager;

import com.huawei.hms.aaid.HmsInstanceId;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.notifications.internal.PushMessaging;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Push tokens from Huawei Push Kit. The app id is the manifest's "com.huawei.hms.client.appid"
 * meta-data ("appid=..."). The token call blocks, so callers run it off the main thread.
 */
public final class HuaweiPushMessaging implements PushMessaging {
    private static final String TAG = "HuaweiPushMessaging";
    /**
     * Set by initialize to the application context; getToken uses it, so initialize must run
     * first.
     */
    private Context context;

    @Override
    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void getToken(Consumer<String> tokenHandler) {
        String token = null;
        try {
            // String.valueOf turns an absent entry into the text "null" rather than throwing, so a
            // token request is still made with that id.
            String appId = String.valueOf(context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.get("com.huawei.hms.client.appid")).replace("appid=", "");
            token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
        } catch (Throwable e) {
            MRGSLog.vp(TAG + " getToken, failed: " + e);
        }
        tokenHandler.accept(token);
    }
}
