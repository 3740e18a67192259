/*
 * initialize must come before getToken; HuaweiPushMessaging, for one, reads the context saved
 * there. The handler may run on the calling thread or later on another, depending on the
 * implementation.
 */
package games.my.mrgs.notifications.internal;

import android.content.Context;

import games.my.mrgs.utils.optional.Consumer;

/**
 * A push service client: readies the service and hands out this install's push token.
 */
public interface PushMessaging {
    void initialize(Context context);

    /**
     * The handler gets exactly one call; null means no token could be had.
     */
    void getToken(Consumer<String> tokenHandler);
}
