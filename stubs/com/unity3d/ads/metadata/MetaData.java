// Stand-in for the Unity Ads SDK's meta data: values set on it are kept once committed.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaData {
    private static final Map<String, Object> COMMITTED = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
        COMMITTED.putAll(values);
    }

    /**
     * Not in Unity Ads' MetaData; reads what commit stored.
     */
    public static Object getCommitted(String key) {
        return COMMITTED.get(key);
    }
}
