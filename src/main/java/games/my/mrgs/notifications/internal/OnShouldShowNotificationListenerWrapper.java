/*
 * A mutable holder passed to both sides, so a listener set through setBase is seen by everyone
 * holding the wrapper. volatile makes a set on one thread visible to a read on another.
 */
package games.my.mrgs.notifications.internal;

import games.my.mrgs.notifications.MRGSPushNotificationHandler;

/**
 * Holds the game's show-listener, shared by the facade and the center it forwards to.
 */
final class OnShouldShowNotificationListenerWrapper {
    private volatile MRGSPushNotificationHandler.OnShouldShowNotificationListener base;

    MRGSPushNotificationHandler.OnShouldShowNotificationListener getBase() {
        return base;
    }

    void setBase(MRGSPushNotificationHandler.OnShouldShowNotificationListener listener) {
        base = listener;
    }
}
