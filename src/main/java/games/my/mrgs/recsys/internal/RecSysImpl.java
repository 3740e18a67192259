/*
 * Sends recommendation events by handing each one unchanged to the shared tracker.
 */
package games.my.mrgs.recsys.internal;

import games.my.mrgs.recsys.MRGSRecSysEvent;
import games.my.mrgs.recsys.MRGSRecommendations;
import games.my.mrgs.tracker.MRGSTracker;

public final class RecSysImpl extends MRGSRecommendations {

    @Override
    public void trackEvent(MRGSRecSysEvent event) {
        MRGSTracker.trackEvent(event);
    }
}
