package games.my.mrgs.notifications.internal;

import com.huawei.hms.push.HmsMessageService;

/**
 * Huawei push service with no overrides; it relies on the base class behaviour.
 */
public class MRGSHuaweiPushMessageService extends HmsMessageService {
    private static final String TAG = "MRGSHuaweiPushMessageService";
}
