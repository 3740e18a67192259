// Stand-in for the AppsFlyer SDK's entry point (com.appsflyer; not served): nothing leaves the
// machine. It records what the app gives it (key, listener, host, user id, events, starts), keeps an
// install id in the app's preferences, and hands the conversion listener to whoever drives it.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + "=" + values;
        }
    }

    private static AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String hostPrefix;
    private String hostName;
    private String currencyCode;
    private String appInviteOneLink;
    private boolean collectOaid;
    private boolean waitForCustomerUserId;
    private int startCount;
    private String[] sharingFilter;
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /** Drops everything recorded, as a fresh process would. */
    public static void reset() {
        instance = new AppsFlyerLib();
        AppsFlyerProperties.getInstance().set("AppUserId", (String) null);
    }

    /**
     * Only stores the key and the listener; the context is ignored. The listener is never called
     * by this class itself.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        return this;
    }

    public void start(Context context) {
        // Only counts the call. The AppsFlyer SDK would send a launch report here and later
        // deliver conversion data to the listener; nothing leaves the process in this stub.
        startCount++;
    }

    public void setHost(String hostPrefix, String hostName) {
        this.hostPrefix = hostPrefix;
        this.hostName = hostName;
    }

    /** Kept in the properties, where the SDK's AppsFlyer part reads it. */
    public void setCustomerUserId(String id) {
        AppsFlyerProperties.getInstance().set("AppUserId", id);
        if (id != null) {
            waitForCustomerUserId = false;
        }
    }

    public void setCustomerIdAndLogSession(String id, Context context) {
        setCustomerUserId(id);
        // Counts as one start, just as start() does, after storing the id.
        startCount++;
    }

    public void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    public void setCollectOaid(boolean collect) {
        collectOaid = collect;
    }

    public void setAppInviteOneLink(String oneLinkId) {
        appInviteOneLink = oneLinkId;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setSharingFilterForPartners(String... partners) {
        sharingFilter = partners;
    }

    public String[] getSharingFilter() {
        return sharingFilter;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Only records a copy of the values for getEvents(). Unlike the AppsFlyer SDK, nothing is
        // sent.
        events.add(new Event(eventName, eventValues != null ? new HashMap<>(eventValues) : null));
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer-stand-in", Context.MODE_PRIVATE);
        synchronized (AppsFlyerLib.class) {
            String uid = prefs.getString("uid", null);
            if (uid == null) {
                uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getLeastSignificantBits());
                prefs.edit().putString("uid", uid).apply();
            }
            return uid;
        }
    }

    public String getDevKey() {
        return devKey;
    }

    public String getHost() {
        return hostPrefix + hostName;
    }

    public String getAppInviteOneLink() {
        return appInviteOneLink;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getStartCount() {
        return startCount;
    }

    public List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
