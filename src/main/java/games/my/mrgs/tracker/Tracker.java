/*
 * Buffers tracker events per normalized endpoint and uploads them in size-limited batches.
 * trackEvent enriches an event asynchronously, and trackUserProfile builds a profile event
 * directly. Both reject oversized events, append to the endpoint's list under the events lock,
 * then call flushIfNeed. A flush happens when one endpoint holds 20 or more events, or when a
 * minute has passed since the last flush. flush does nothing until the service is initialized.
 * Otherwise it copies each non-empty list, splits the copy into batches of at most 131070 bytes,
 * hands each batch to the transfer manager and clears the list.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class Tracker {

    /**
     * volatile so the unlocked read in getInstance never sees a partly built Tracker.
     */
    private static volatile Tracker instance;
    /**
     * 60 seconds, compared against MRGS.timeUnix values.
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(1);

    /**
     * Keys are fixEndpoint results, so "a", "/a" and "/a/" share one list. Reads and writes happen
     * only while holding the lock on this map.
     */
    private final Map<String /* endpoint */, List<MRGSTrackerEvent>> events;
    /**
     * Time of the last flush in timeUnix units. Starting at 0 makes the first flushIfNeed call
     * flush, provided the service is initialized.
     */
    private long lastSentTime = 0;

    Tracker() {
        events = new HashMap<>();
    }

    /**
     * Double-checked locking: takes the class lock only while no instance exists, and re-checks
     * inside so only one Tracker is built.
     */
    public static Tracker getInstance() {
        Tracker localInstance = instance;
        if (localInstance == null) {
            synchronized (Tracker.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Tracker();
                }
            }
        }
        return localInstance;
    }

    public void trackEvent(MRGSTrackerEvent event) {
        MRGSLog.vp("MRGSTracker trackEvent: " + event);
        if (event == null) {
            MRGSLog.vp("MRGSTracker trackEvent, failed: event cannot be null");
            return;
        }

        if (MRGSStringUtils.isEmpty(event.endpoint)) {
            MRGSLog.vp("MRGSTracker trackEvent, failed: event's endpoint cannot be null or empty");
            return;
        }

        // The size check and buffering below run in the enrichment callback, possibly on another
        // thread and after trackEvent has returned.
        EventEnrichment.enrich(event, new Consumer<MRGSTrackerEvent>() {
            @Override
            public void accept(MRGSTrackerEvent event) {
                // Checked after enrichment, so the added parameters count toward the size limit.
                if (!canSendEvent(event)) {
                    return;
                }

                synchronized (events) {
                    // Normalized so that, for example, "event" and "/event/" go to the same list
                    // and upload endpoint.
                    String endpoint = TrackerUtils.fixEndpoint(event.endpoint);
                    List<MRGSTrackerEvent> endpointList = events.get(endpoint);
                    if (endpointList == null) {
                        endpointList = new ArrayList<>();
                        events.put(endpoint, endpointList);
                    }
                    endpointList.add(event);
                    // Passing the list lets the 20-event rule apply to this endpoint. The nested
                    // lock on events is the same monitor already held, which Java allows.
                    flushIfNeed(endpointList);
                }
            }
        });
    }

    public void trackUserProfile(MRGSTrackerUserProfile profile) {
        MRGSLog.vp("MRGSTracker trackUserProfile: " + profile);
        if (profile == null) {
            MRGSLog.vp("MRGSTracker trackUserProfile, failed: profile cannot be null");
            return;
        }

        // Profiles are dropped unless a current user id is set, because the id is written into the
        // profile.
        String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.vp("MRGSTracker trackUserProfile, failed: user id wasn't set with MRGSUsers");
            return;
        }

        profile.setUserId(userId);
        profile.setUpdateTime(MRGS.timeUnix());

        try {
            String json = profile.toJson().toString();

            // Construct new event
            MRGSTrackerEvent event = new MRGSTrackerEvent("/event/custom/profile/", json);
            // Same size rule as trackEvent. This endpoint already starts and ends with "/", so
            // fixEndpoint leaves it unchanged.
            if (!canSendEvent(event)) {
                return;
            }

            synchronized (events) {
                String endpoint = TrackerUtils.fixEndpoint(event.endpoint);
                List<MRGSTrackerEvent> endpointList = events.get(endpoint);
                if (endpointList == null) {
                    endpointList = new ArrayList<>();
                    events.put(endpoint, endpointList);
                }
                endpointList.add(event);
                flushIfNeed(endpointList);
            }
        } catch (Exception e) {
            // Any failure from setting fields, serializing or buffering is logged and the profile
            // event is dropped.
            MRGSLog.vp("MRGSTracker trackUserProfile, failed: " + e);
        }
    }

    /**
     * Rejects an event whose UTF-8 JSON is over 131070 bytes, the same limit sendSafety packs to,
     * or whose serialization throws.
     */
    private boolean canSendEvent(MRGSTrackerEvent event) {
        try {
            int bytes = TrackerUtils.getEventSize(event);
            if (bytes > 131070) {
                MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, case event size over 128kb");
                MRGSLog.vp("MRGSTracker trackEvent, didn't send event: " + event.toJson());
                return false;
            }
        } catch (Throwable exception) {
            MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, cause: " + exception);
            return false;
        }

        return true;
    }

    public void flushIfNeed() {
        flushIfNeed(null);
    }

    /**
     * A null list, from the public overload, leaves only the time rule.
     */
    private void flushIfNeed(List<MRGSTrackerEvent> endpointList) {
        synchronized (events) {
            // For example, the 20th event on one endpoint flushes at once. With lastSentTime 1000,
            // any call at 1060 or later flushes.
            if ((endpointList != null && endpointList.size() >= 20) ||
                MRGS.timeUnix() >= (lastSentTime + MAX_TIME_TO_SENDING)) {
                flush();
            }
        }
    }

    public void flush() {
        // Returns before lastSentTime is updated, so events stay buffered and the time rule keeps
        // firing on later calls.
        if (!MRGService.getInstance().isInitialized()) {
            return;
        }

        synchronized (events) {
            // Stamped even when nothing is sent, which restarts the one-minute window.
            lastSentTime = MRGS.timeUnix();

            // True only when no endpoint was ever added; endpoints whose lists are empty are
            // skipped in the loop.
            if (events.values().isEmpty()) {
                return;
            }

            for (Map.Entry<String, List<MRGSTrackerEvent>> entry : events.entrySet()) {
                List<MRGSTrackerEvent> endpointList = entry.getValue();
                if (!endpointList.isEmpty()) {
                    String endpoint = entry.getKey();
                    // Sends a copy because the buffered list is cleared on the next line, while
                    // the transfer call keeps its own list.
                    List<MRGSTrackerEvent> eventsToSend = new ArrayList<>(endpointList);
                    sendSafety(endpoint, eventsToSend);
                    // The list stays in the map under its key, so later events for this endpoint
                    // reuse it.
                    endpointList.clear();
                }
            }
        }
    }

    private void sendSafety(String endpoint, List<MRGSTrackerEvent> events) {
        int limitBytes = 131070;
        // Packing uses the same limit as canSendEvent, so any event that passed that check fits in
        // a batch of its own.
        List<List<MRGSTrackerEvent>> batches = separateEventsByBytes(events, limitBytes);
        for (List<MRGSTrackerEvent> batch : batches) {
            TransferManager.serviceApi().events(endpoint, batch);
        }
    }

    /**
     * Greedy packing in input order. For example, with limit 10 and three events of 4 bytes: 0+4 ≤
     * 10 adds the first, 1+8 ≤ 10 adds the second, 2+12 > 10 starts a new packet whose count
     * restarts at 4, giving [[e1,e2],[e3]]. An event whose size can't be computed is logged and
     * left out of every packet. An empty input returns one empty packet.
     */
    List<List<MRGSTrackerEvent>> separateEventsByBytes(List<MRGSTrackerEvent> eventsList, int limit) {
        List<List<MRGSTrackerEvent>> packetsList = new ArrayList<>();
        List<MRGSTrackerEvent> packet = new ArrayList<>();
        packetsList.add(packet);

        int bytesInPacket = 0;
        for (MRGSTrackerEvent eachEvent : eventsList) {
            try {
                int bytes = TrackerUtils.getEventSize(eachEvent);
                bytesInPacket += bytes;
                // one separator byte per event already in the packet
                int jsonSizeWithComma = packet.size() + bytesInPacket;
                if (jsonSizeWithComma <= limit) {
                    packet.add(eachEvent);
                } else {
                    packet = new ArrayList<>();
                    packetsList.add(packet);
                    packet.add(eachEvent);
                    bytesInPacket = bytes;
                }
            } catch (Throwable exception) {
                MRGSLog.vp("MRGSTracker sendSafety, separate event by limit exception: " + exception);
            }
        }

        return packetsList;
    }

}
