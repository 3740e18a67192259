/*
 * getInstance creates one RecSysImpl on first use under the class lock. Every later call returns
 * that same object, and callers pass their events to trackEvent.
 */
package games.my.mrgs.recsys;

import games.my.mrgs.recsys.internal.RecSysImpl;

/**
 * Sends the game's recommendation events (MRGSRecSysEvent.create) to the tracker.
 */
public abstract class MRGSRecommendations {
    private static volatile MRGSRecommendations instance;

    public static MRGSRecommendations getInstance() {
        if (instance == null) {
            synchronized (MRGSRecommendations.class) {
                if (instance == null) {
                    instance = new RecSysImpl();
                }
            }
        }
        return instance;
    }

    public abstract void trackEvent(MRGSRecSysEvent event);
}
