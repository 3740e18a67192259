/*
 * Implements PushMessaging with no service behind it. initialize only logs, and getToken calls the
 * handler at once, on the calling thread, with null.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Used when the platform's push library is missing: there is no push token.
 */
final class FakePushMessaging implements PushMessaging {
    @Override
    public void initialize(Context context) {
        MRGSLog.d("MRGSPushMessaging push service is not available");
    }

    @Override
    public void getToken(Consumer<String> tokenHandler) {
        tokenHandler.accept(null);
    }
}
