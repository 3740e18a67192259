/*
 * Static entry points that pass events and user profiles straight to the shared Tracker instance;
 * no state is kept here.
 */
package games.my.mrgs.tracker;

/**
 * Sends the game's events and user profile to the tracker endpoints in batches.
 */
public final class MRGSTracker {

    private MRGSTracker() {
    }

    public static void trackEvent(MRGSTrackerEvent event) {
        Tracker.getInstance().trackEvent(event);
    }

    public static void trackUserProfile(MRGSTrackerUserProfile profile) {
        Tracker.getInstance().trackUserProfile(profile);
    }
}
