/*
 * Lazily creates one shared FirebaseAnalyticsImpl through getInstance, using double-checked
 * locking on the class, and the volatile field makes the finished instance visible to other
 * threads. Callers send events either as a ready Bundle or as a map of values.
 */
package games.my.mrgs.firebase;

import android.os.Bundle;

import games.my.mrgs.firebase.internal.FirebaseAnalyticsImpl;

import java.util.Map;

/**
 * Singleton class. Provides base methods for interaction with Firebase
 */
public abstract class MRGSFirebaseAnalytics {
    protected static String TAG = MRGSFirebaseAnalytics.class.getSimpleName();
    private static volatile MRGSFirebaseAnalytics instance;

    public static MRGSFirebaseAnalytics getInstance() {
        if (instance == null) {
            synchronized (MRGSFirebaseAnalytics.class) {
                if (instance == null) {
                    instance = new FirebaseAnalyticsImpl();
                }
            }
        }
        return instance;
    }

    public abstract void sendEvent(String event, Bundle params);
    public abstract void sendEvent(String event, Map<String,Object> params);
}
