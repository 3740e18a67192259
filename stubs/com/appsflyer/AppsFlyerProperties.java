// Stand-in for the AppsFlyer SDK's properties (com.appsflyer; not served): a process-wide map of the
// values set on it.
package com.appsflyer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppsFlyerProperties {
    private static final AppsFlyerProperties INSTANCE = new AppsFlyerProperties();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static AppsFlyerProperties getInstance() {
        return INSTANCE;
    }

    public void set(String key, boolean value) {
        values.put(key, value);
    }

    public void set(String key, int value) {
        values.put(key, value);
    }

    public void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value != null ? value.toString() : null;
    }

    public Object get(String key) {
        return values.get(key);
    }
}
