/*
 * Holds a metric event as a flat map of string keys to values. Public code creates events only
 * through Builder, which seeds defaults and stamps eventTime at build. Events round-trip to JSON
 * for storage via toJson and fromJson. newBuilder lets package code copy an event and add fields
 * before rebuilding.
 */
package games.my.mrgs.metrics;

import games.my.mrgs.MRGS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public final class MetricEvent {
    final Map<String, Object> params;

    /**
     * The event keeps the builder's own map rather than a copy, so setters called on that builder
     * after build also change this event.
     */
    private MetricEvent(Builder builder) {
        this.params = builder.params;
    }

    /**
     * Copies every key with a non-null value; unlike Builder, it adds no defaults and no fresh
     * eventTime, so a stored event keeps its original time.
     */
    private MetricEvent(JSONObject json) throws JSONException {
        params = new HashMap<>();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);

            if (key != null && value != null) {
                params.put(key, value);
            }
        }
    }

    public static Builder newEvent(String metricCode) {
        return new Builder(metricCode);
    }

    public static Builder newEvent(int metricId) {
        return new Builder(metricId);
    }

    static MetricEvent fromJson(JSONObject json) throws JSONException {
        return new MetricEvent(json);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            json.putOpt(param.getKey(), param.getValue());
        }

        return json;
    }

    Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {
        private final Map<String, Object> params = new HashMap<>();

        private Builder() {
            params.put("value", 1);
            params.put("level", 0);
            params.put("objectId", 0);
        }

        /**
         * Copies all fields, including eventTime, and skips the defaults; build then overwrites
         * eventTime with the current time.
         */
        private Builder(MetricEvent event) {
            params.putAll(event.params);
        }

        private Builder(String metricCode) {
            this();
            params.put("metricCode", metricCode);
        }

        private Builder(int metricId) {
            this();
            params.put("metricId", metricId);
        }

        public Builder setValue(int value) {
            params.put("value", value);
            return this;
        }

        public Builder setLevel(int level) {
            params.put("level", level);
            return this;
        }

        public Builder setObjectId(int objectId) {
            params.put("objectId", objectId);
            return this;
        }

        /**
         * Unlike the public setters, this ignores a null key or value instead of storing it.
         */
        Builder putOpt(String key, Object value) {
            if (key != null && value != null) {
                params.put(key, value);
            }
            return this;
        }

        public MetricEvent build() {
            params.put("eventTime", MRGS.timeUnix());

            return new MetricEvent(this);
        }
    }
}
