/*
 * Connects the AppsFlyer SDK to MRGS configuration. init() must run first: it stores the params
 * whose presence enables the other calls, starts the SDK with a proxy conversion listener and
 * decides how the customer user id gets set. The proxy caches the latest conversion and
 * attribution results and errors, so a listener registered later through setConversionListener is
 * replayed the cached values. start() launches the SDK for an activity and reports cumulative
 * session time milestones. It compares a stored session total with the last reported total so that
 * each milestone event fires when the total first reaches it. Purchases and custom events reach
 * logEvent only while enabled.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSExternalSDKParams.AppsFlyerParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

final class AppsFlyerImpl extends MRGSAppsFlyer {

    /**
     * Thresholds in seconds: 600, 1800, 3600, 5400 and 10800. They are compared with the stored
     * session total, which trackTotalSession also treats as seconds when it divides by 60 for its
     * log.
     */
    private static final long TEN_MINUTES = TimeUnit.MINUTES.toSeconds(10);
    private static final long THIRTY_MINUTES = TimeUnit.MINUTES.toSeconds(30);
    private static final long ONE_HOURS = TimeUnit.HOURS.toSeconds(1);
    private static final long NINETY_MINUTES = TimeUnit.MINUTES.toSeconds(90);
    private static final long THREE_HOURS = TimeUnit.HOURS.toSeconds(3);

    private AppsFlyerParams appsFlyerParams;
    private Context context = null;
    /**
     * Read only inside init, so setCollectOaid must run before init to have any effect.
     */
    private boolean needCollectOaid = false;
    /**
     * Set only when init tells the SDK to wait for a customer id. The next setCustomerUserId call
     * clears it and uses setCustomerIdAndLogSession instead of setCustomerUserId.
     */
    private boolean isStillWaitForCustomerUserId = false;

    /**
     * Each holds the latest value from its SDK callback so it can be replayed to a listener
     * registered afterwards. Each callback replaces its value, and nothing here clears them.
     */
    private Optional<String> conversionData = Optional.empty();
    private Optional<String> appOpenAttribution = Optional.empty();
    private Optional<String> conversionDataError = Optional.empty();
    private Optional<String> appOpenAttributionError = Optional.empty();

    private Optional<MRGSAppsFlyer.MRGSAppsFlyerConversionListener> conversionListener = Optional.empty();
    /**
     * Each callback caches its data first, converting maps to a JSON string through MRGSMap, and
     * then forwards it only if a listener is already present.
     */
    private final AppsFlyerConversionListener conversionListenerProxy = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> map) {

            final MRGSMap preparedMap = new MRGSMap();
            preparedMap.putAll(map);

            conversionData = Optional.ofNullable(preparedMap.asJsonString());

            // The isPresent check on the cached value skips forwarding when the JSON conversion
            // produced null.
            if (conversionListener.isPresent() && conversionData.isPresent()) {
                conversionListener.get().onConversionDataSuccess(conversionData.get());
            }
        }

        @Override
        public void onConversionDataFail(String s) {
            conversionDataError = Optional.ofNullable(s);

            if (conversionListener.isPresent() && conversionDataError.isPresent()) {
                conversionListener.get().onConversionDataFail(conversionDataError.get());
            }
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> map) {

            final MRGSMap preparedMap = new MRGSMap();
            preparedMap.putAll(map);

            appOpenAttribution = Optional.ofNullable(preparedMap.asJsonString());

            if (conversionListener.isPresent() && appOpenAttribution.isPresent()) {
                conversionListener.get().onAppOpenAttribution(appOpenAttribution.get());
            }
        }

        @Override
        public void onAttributionFailure(String s) {
            appOpenAttributionError = Optional.ofNullable(s);
            if (conversionListener.isPresent() && appOpenAttributionError.isPresent()) {
                conversionListener.get().onAttributionFailure(appOpenAttributionError.get());
            }
        }
    };

    AppsFlyerImpl() {
    }

    void init(Context context, AppsFlyerParams params) {
        this.context = context;
        this.appsFlyerParams = params;

        debug("init");
        MRGSIntegrationCheck.getInstance().analyticsInitialized();
        AppsFlyerLib.getInstance().setHost("", "appsflyersdk.com");

        final String key = params.getDevKey();

        // Runs before the SDK starts. It turns session time reporting on only when both the stored
        // total and the last reported time are zero, so a state that already holds a total never
        // gets the flag from here.
        checkSendSessionTimeEnabled();
        AppsFlyerLib.getInstance().init(key, conversionListenerProxy, context.getApplicationContext());

        if (params.isDebuggable()) {
            AppsFlyerProperties.getInstance().set("shouldLog", true);
            AppsFlyerProperties.getInstance().set("logLevel", 5);
        }

        // Uses whatever setCollectOaid stored before this point.
        AppsFlyerLib.getInstance().setCollectOaid(this.needCollectOaid);

        final String inviteOneLinkId = params.getAppInviteOneLink();
        if (MRGSStringUtils.isNotEmpty(inviteOneLinkId)) {
            MRGSLog.d("MRGSAppsFlyer setAppInviteOneLink: " + inviteOneLinkId);
            AppsFlyerLib.getInstance().setAppInviteOneLink(inviteOneLinkId);
        }

        // The flag is cleared by MRGSAppsFlyer.forceCustomerUserId, so a forced id is never
        // overwritten here. With forwarding on and a known user, the id is set directly. With
        // forwarding on, no user and waiting on, the SDK waits until setCustomerUserId releases
        // it. With forwarding on, no user and waiting off, nothing is set. With forwarding off,
        // the OpenUDID is set from an async callback.
        if (isMRGSUserIdEnabled) {
            if (params.getForwardUserIdEnabled()) {
                final String currentUserId = MRGSUsers.getInstance().getCurrentUserId();
                if (currentUserId != null) {
                    AppsFlyerLib.getInstance().setCustomerUserId(currentUserId);
                } else if (params.getWaitForCustomerUserIdEnabled()) {
                    MRGSLog.d("MRGSAppsFlyer wait customer user Id enabled");
                    isStillWaitForCustomerUserId = true;

                    //ждем установки идентификатора пользователя через
                    // AppsFlyerLib.getInstance().setCustomerIdAndLogSession(customerId, appcontext);
                    AppsFlyerLib.getInstance().waitForCustomerUserId(true);
                }
            } else {
                MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID() {
                    @Override
                    public void result(String openUDID) {
                        AppsFlyerLib.getInstance().setCustomerUserId(openUDID);
                        MRGSLog.d("MRGSAppsFlyer.init setCustomerUserId: " + openUDID);
                    }
                };

                MRGSDevice.getInstance().getOpenUDID(callback);
            }
        }
    }

    /**
     * appsFlyerParams is assigned only in init, so every check through this stays false before
     * init or when null params were passed.
     */
    boolean isEnable() {
        return appsFlyerParams != null;
    }

    private void debug(String message) {
        if (appsFlyerParams != null && appsFlyerParams.isDebuggable()) {
            Log.d(TAG, message);
        }
    }

    boolean isForwardMetricsEnabled() {
        return appsFlyerParams != null && appsFlyerParams.isForwardMetricsEnabled();
    }

    boolean isForwardPaymentsEnabled() {
        return appsFlyerParams != null && appsFlyerParams.isForwardPaymentsEnabled();
    }

    void start(Activity activity) {
        if (isEnable()) {
            MRGSIntegrationCheck.getInstance().analyticsStartWasCalled();
            AppsFlyerLib.getInstance().start(activity);
            trackTotalSession();
        }
    }

    /**
     * Never returns null: it gives "" when disabled or when the SDK has no id yet.
     */
    @Override
    public String getAppsFlyerId() {
        if (isEnable()) {
            final String appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            return appsFlyerId == null ? "" : appsFlyerId;
        }

        MRGSLog.d("MRGSAppsFlyer cannot get AppsFlyerID cause: MRGSAppsFlyer is disabled by config");
        return "";
    }

    @Override
    public String getCustomerUserId() {
        String id = null;

        if (isEnable()) {
            // Reads the SDK's "AppUserId" property; the null-to-"" mapping below also covers an
            // unset id.
            id = AppsFlyerProperties.getInstance().getString("AppUserId");
        } else {
            MRGSLog.d("MRGSAppsFlyer cannot getCustomerUserId: MRGSAppsFlyer is disabled by config");
        }

        return id == null ? "" : id;
    }

    @Override
    public void setConversionListener(final MRGSAppsFlyerConversionListener conversionListener) {
        // Stores the listener and then immediately replays any cached results, so registering
        // after the callbacks have fired still delivers them.
        this.conversionListener = Optional.of(conversionListener);
        sendConvertionDataIfNeeded(conversionListener);
    }

    /**
     * Replays in a fixed order: conversion success, conversion failure, attribution, attribution
     * failure. Every cached value is delivered, so a listener can get both a success and a
     * failure.
     */
    private void sendConvertionDataIfNeeded(final MRGSAppsFlyerConversionListener listener) {
        if (listener == null) {
            return;
        }

        if (this.conversionData.isPresent()) {
            listener.onConversionDataSuccess(this.conversionData.get());
        }

        if (this.conversionDataError.isPresent()) {
            listener.onConversionDataFail(this.conversionDataError.get());
        }

        if (this.appOpenAttribution.isPresent()) {
            listener.onAppOpenAttribution(this.appOpenAttribution.get());
        }

        if (this.appOpenAttributionError.isPresent()) {
            listener.onAttributionFailure(this.appOpenAttributionError.get());
        }
    }

    void sendPurchase(String contentId, String orderId, String currency, int quantity, double revenue) {
        if (isEnable()) {
            debug("sendPurchase: " + revenue + " " + currency);
            // TreeMap keeps the event keys in sorted order.
            final Map<String, Object> values = new TreeMap<>();
            values.put("af_content_id", contentId);
            values.put("af_order_id", orderId);
            values.put("af_currency", currency);
            values.put("af_quantity", quantity);
            values.put("af_revenue", revenue);

            // The currency code is set on the SDK before the purchase event is logged.
            AppsFlyerLib.getInstance().setCurrencyCode(currency);

            AppsFlyerLib.getInstance().logEvent(context, "af_purchase", values);
        }
    }

    @Override
    public void sendEvent(String eventName, String additionalDataJSON) {
        if (isEnable()) {
            // The JSON string is turned into a map by MRGSJson.mapWithString and passed to the Map
            // overload, which logs it.
            this.sendEvent(eventName, MRGSJson.mapWithString(additionalDataJSON));
        }
    }

    @Override
    public void sendEvent(String eventName, Map additionalData) {
        if (isEnable()) {
            debug("sendEvent " + eventName + " = " + additionalData);
            AppsFlyerLib.getInstance().logEvent(context, eventName, additionalData);
        }
    }

    /**
     * Acts only when no id was forced and forwarding is enabled. The first call after init started
     * waiting uses setCustomerIdAndLogSession, which ends the wait that
     * waitForCustomerUserId(true) began. Later calls only set the id.
     */
    public void setCustomerUserId(final String userId) {
        if (isMRGSUserIdEnabled && appsFlyerParams.getForwardUserIdEnabled()) {
            MRGSLog.d("MRGSAppsFlyer set customer user Id: " + userId);

            if (isStillWaitForCustomerUserId) {
                isStillWaitForCustomerUserId = false;
                AppsFlyerLib.getInstance().setCustomerIdAndLogSession(userId, MRGService.getAppContext());
            } else {
                AppsFlyerLib.getInstance().setCustomerUserId(userId);
            }
        }
    }

    void setCollectOaid(final boolean isCollect) {
        this.needCollectOaid = isCollect;
    }

    // Cumulative session time tracking.
    private void checkSendSessionTimeEnabled() {
        final long totalSessionTime = loadTotalSessionTime();
        if (totalSessionTime == 0 && getLastReportedTime() == 0) {
            setSendSessionTimeEnabled();
        }
    }

    private void trackTotalSession() {
        // The flag is written only by checkSendSessionTimeEnabled, which writes true; nothing here
        // writes false.
        if (!isSendSessionTimeEnabled()) {
            MRGSLog.d("MRGSAppsFlyer sending session time is disabled.");
            return;
        }

        long totalSessionTime = loadTotalSessionTime();

        MRGSLog.vp(String.format(Locale.ENGLISH, "Received cumulative session time AppsFlyer - %d min. Last reported - %d min.",
                totalSessionTime / 60, getLastReportedTime() / 60));

        // Example: with a total of 2000 s and 700 last reported, the 10-minute check fails because
        // 700 ≥ 600. The 30-minute event is sent because 2000 ≥ 1800 and 700 < 1800. A jump from 0
        // to 4000 sends the 10, 30 and 60-minute events in one call.
        if (totalSessionTime >= TEN_MINUTES && getLastReportedTime() < TEN_MINUTES) {
            sendEvent("mrgs_cumulative_session_time_10min", (Map) null);
        }

        if (totalSessionTime >= THIRTY_MINUTES && getLastReportedTime() < THIRTY_MINUTES) {
            sendEvent("mrgs_cumulative_session_time_30min", (Map) null);
        }

        if (totalSessionTime >= ONE_HOURS && getLastReportedTime() < ONE_HOURS) {
            sendEvent("mrgs_cumulative_session_time_60min", (Map) null);
        }

        if (totalSessionTime >= NINETY_MINUTES && getLastReportedTime() < NINETY_MINUTES) {
            sendEvent("mrgs_cumulative_session_time_90min", (Map) null);
        }

        if (totalSessionTime >= THREE_HOURS && getLastReportedTime() < THREE_HOURS) {
            sendEvent("mrgs_cumulative_session_time_180min", (Map) null);
        }

        // Stored even when no event fired, so the next start compares against this total.
        setLastReportedTime(totalSessionTime);
    }

    private long loadTotalSessionTime() {
        // The total is kept under the "allSessionKey" user default, which Firebase analytics reads
        // too. Zero means none recorded.
        return MRGS.getUserDefaults("allSessionKey", 0);
    }

    private long getLastReportedTime() {
        return MRGS.getUserDefaults("mrgs.analytics.last_reported_total_session_time", 0L);
    }

    private void setLastReportedTime(long time) {
        MRGS.setUserDefaults("mrgs.analytics.last_reported_total_session_time", time);
    }

    private void setSendSessionTimeEnabled() {
        // The enable flag lives in its own shared preferences file, separate from the user
        // defaults that hold the totals.
        MRGSSharedPreferences.newInstance("mrgservice.comon.analytics_shared_preferences").edit()
                .putBoolean("allow_send_session_time_to_user", true).apply();
    }

    private boolean isSendSessionTimeEnabled() {
        return MRGSSharedPreferences.newInstance("mrgservice.comon.analytics_shared_preferences")
                .getBoolean("allow_send_session_time_to_user", false);
    }
}
