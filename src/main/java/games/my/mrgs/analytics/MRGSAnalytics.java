/*
 * Lazily creates one AnalyticsImpl for the process and returns that same object on every later
 * call.
 */
package games.my.mrgs.analytics;

import games.my.mrgs.analytics.internal.AnalyticsImpl;

/**
 * Entry point to the analytics services carried by the SDK.
 */
public abstract class MRGSAnalytics {
    /**
     * volatile, so the double-checked lock in getInstance never hands out a partly built object.
     */
    private static volatile MRGSAnalytics instance;

    public static MRGSAnalytics getInstance() {
        if (instance == null) {
            synchronized (MRGSAnalytics.class) {
                if (instance == null) {
                    instance = new AnalyticsImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Never null; while AppsFlyer is off in the config, its calls do nothing.
     */
    public abstract MRGSAppsFlyer getAppsFlyer();
}
