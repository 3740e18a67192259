/*
 * A HashMap with untyped keys and values that the SDK passes around as requests, replies and
 * parsed JSON objects. It adds typed reads with a default, a walk through nested maps, chained
 * puts and JSON output.
 */
package games.my.mrgs;

import java.util.HashMap;

import games.my.mrgs.utils.MRGSJson;

/**
 * Untyped key-value map used for requests, replies and JSON objects.
 */
public class MRGSMap extends HashMap<Object, Object> {

    public MRGSMap() {
        super();
    }

    public MRGSMap(Object key, Object value) {
        super();
        put(key, value);
    }

    /**
     * Returns the value or def when absent; numbers are converted to the default's number type.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, T def) {
        Object value = get(key);
        if (value == null) {
            return def;
        }
        // Conversion runs only when both are numbers of different classes. For example, a stored
        // Long 7 with an Integer default gives Integer 7, and a stored Double 2.9 gives Integer 2.
        if (value instanceof Number && def instanceof Number && value.getClass() != def.getClass()) {
            Number n = (Number) value;
            if (def instanceof Integer) return (T) Integer.valueOf(n.intValue());
            if (def instanceof Long) return (T) Long.valueOf(n.longValue());
            if (def instanceof Double) return (T) Double.valueOf(n.doubleValue());
            if (def instanceof Float) return (T) Float.valueOf(n.floatValue());
        }
        return (T) value;
    }

    public Object valueForKey(String key) {
        return get(key);
    }

    public Object objectForKey(String key) {
        return get(key);
    }

    /**
     * Walks nested maps by the given keys; null when a step is missing or not a map.
     */
    public Object getFromPath(String... path) {
        // An empty path returns this map itself. For the path ("a", "b"), it returns the value
        // under "b" in the map stored under "a".
        Object current = this;
        for (String key : path) {
            if (!(current instanceof MRGSMap)) {
                return null;
            }
            current = ((MRGSMap) current).get(key);
        }
        return current;
    }

    public MRGSMap addObject(String key, Object value) {
        put(key, value);
        return this;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
