// Stand-in for the ironSource mediation SDK's entry class: keeps the meta data set on it.
package com.ironsource.mediationsdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IronSource {
    private static final Map<String, String> META_DATA = new ConcurrentHashMap<>();

    private IronSource() {
    }

    public static void setMetaData(String key, String value) {
        META_DATA.put(key, value);
    }

    public static String getMetaData(String key) {
        return META_DATA.get(key);
    }
}
