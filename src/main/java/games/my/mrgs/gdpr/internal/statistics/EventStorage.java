/*
 * Persists unsent events as a set of JSON strings in the "mrgs.gdpr" preferences under
 * "unsent_events". Events are keyed by action. write replaces any stored event with the same
 * action, and remove drops all events with that action, so at most one event per action is kept.
 * Each call reads the whole set, edits the list and writes it back.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.gdpr.internal.statistics.events.Event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class EventStorage {
    private final Context context;

    EventStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences getPref() {
        return context.getSharedPreferences("mrgs.gdpr", Context.MODE_PRIVATE);
    }

    void write(Event event) {
        // Dropping same-action events first makes a second write of a "mrgsgdpr" event replace the
        // first rather than add to it.
        List<Event> events = removeEventFromList(read(), event);

        events.add(event);

        write(events);
    }

    private void write(List<Event> events) {
        // A HashSet keeps no order, so read may return events in any order.
        Set<String> set = new HashSet<>();

        for (Event event : events) {
            set.add(event.toJson());
        }

        getPref().edit().putStringSet("unsent_events", set).apply();
    }

    List<Event> read() {
        List<Event> result = new ArrayList<>();

        // A missing key yields an empty list.
        for (String s : getPref().getStringSet("unsent_events", new HashSet<String>())) {
            result.add(Event.fromJson(s));
        }

        return result;
    }

    void remove(Event event) {
        write(removeEventFromList(read(), event));
    }

    private List<Event> removeEventFromList(List<Event> events, Event event) {
        List<Event> toRemove = new ArrayList<>();
        for (Event toDelete : events) {
            if (toDelete.getAction().equals(event.getAction())) {
                toRemove.add(toDelete);
            }
        }

        events.removeAll(toRemove);

        return events;
    }
}
