/*
 * Holds public event subtypes; ComposableEvent builds an event from an endpoint and a parameter
 * map and exposes the endpoint.
 */
package games.my.mrgs.tracker;

import java.util.Map;

public final class MRGSTrackerEvents {

    public static class ComposableEvent extends MRGSTrackerEvent {

        public ComposableEvent(String endpoint, Map<String, Object> params) {
            super(endpoint, params);
        }

        public String getEndpoint() {
            return endpoint;
        }

    }

}
