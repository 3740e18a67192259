/*
 * Chooses one push provider by platform and forwards every PushMessaging call to it. init must run
 * before getInstance is used, and each call to init replaces the shared instance. Huawei and
 * Facebook Cloud get their own providers, and every other platform gets the Google one. If
 * constructing the provider throws, a FakePushMessaging takes its place, so callers always get a
 * non-null delegate.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.notifications.internal.facebook.FacebookPushMessaging;
import games.my.mrgs.notifications.internal.google.GooglePushMessaging;
import games.my.mrgs.notifications.internal.huawei.HuaweiPushMessaging;
import games.my.mrgs.utils.optional.Consumer;

public class MRGSPushMessaging implements PushMessaging {
    private static final String TAG = "MRGSPushMessaging";
    private static MRGSPushMessaging instance = null;
    private final PushMessaging pushMessaging;

    private MRGSPushMessaging(PushMessaging pushMessaging) {
        this.pushMessaging = pushMessaging;
    }

    /**
     * Returns null until init has been called.
     */
    public static PushMessaging getInstance() {
        return instance;
    }

    public static void init(MRGSPlatform platform) {
        MRGSLog.function();
        instance = new MRGSPushMessaging(createInstance(platform));
    }

    /**
     * Catching Throwable also covers linkage errors from a provider's constructor, not only
     * exceptions.
     */
    private static PushMessaging createInstance(MRGSPlatform platform) {
        try {
            if (platform == MRGSPlatform.HUAWEI) {
                return new HuaweiPushMessaging();
            } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
                return new FacebookPushMessaging();
            } else {
                return new GooglePushMessaging();
            }
        } catch (Throwable e) {
            MRGSLog.vp(TAG + " createInstance, failed: " + e);
            return new FakePushMessaging();
        }
    }

    /**
     * Pure delegation, and any exception from the provider propagates to the caller.
     */
    @Override
    public void initialize(Context context) {
        pushMessaging.initialize(context);
    }

    @Override
    public void getToken(Consumer<String> tokenHandler) {
        pushMessaging.getToken(tokenHandler);
    }
}
