/*
 * Persists pending metric events in a private SharedPreferences file as one JSON array string
 * under "events", with its length mirrored under "count". Each public method locks on the
 * instance, so within one storage object an add's read-append-write and a read-and-clear never
 * interleave.
 */
package games.my.mrgs.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MetricEventStorage {
    private final Context context;

    MetricEventStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE);
    }

    /**
     * Entries that fail to parse are logged and skipped, yet the whole array is cleared
     * afterwards, so they are not retried. Writing null for "events" removes the key, and the next
     * read falls back to "[]".
     */
    public List<MetricEvent> readAndClear() {
        synchronized (this) {
            List<MetricEvent> events = new ArrayList<>();

            JSONArray jEvents = readEvents();
            for (int i = 0; i < jEvents.length(); i++) {
                try {
                    JSONObject jEvent = jEvents.getJSONObject(i);
                    MetricEvent event = MetricEvent.fromJson(jEvent);

                    events.add(event);
                } catch (JSONException jsonException) {
                    MRGSLog.vp("MRGSMetrics readAndClear failed, cause: " + jsonException);
                }
            }

            getPrefs().edit()
                    .putString("events", null)
                    .putInt("count", 0)
                    .apply();

            return events;
        }
    }

    /**
     * A missing key or a corrupt string reads as an empty array, so the next add replaces the
     * stored value.
     */
    private JSONArray readEvents() {
        String json = getPrefs().getString("events", "[]");

        try {
            return new JSONArray(json);
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    /**
     * If the event cannot be converted to JSON, the stored array and count are left unchanged.
     */
    public void addEvent(MetricEvent event) {
        synchronized (this) {
            JSONArray jEvents = readEvents();

            try {
                JSONObject jEvent = event.toJson();
                jEvents.put(jEvent);

                getPrefs().edit()
                        .putString("events", jEvents.toString())
                        .putInt("count", jEvents.length())
                        .apply();

            } catch (JSONException jsonException) {
                MRGSLog.vp("MRGSMetrics addEvent failed, cause: " + jsonException);
            }
        }
    }

    /**
     * Reads the mirrored counter rather than parsing the array.
     */
    public int getCount() {
        synchronized (this) {
            return getPrefs().getInt("count", 0);
        }
    }
}
