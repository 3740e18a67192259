/*
 * Analytics module of the service. init sets up the analytics singleton with AppsFlyer settings
 * and registers response handlers based on two AppsFlyer flags. With payment forwarding on, a
 * BillingCheckHandler handles BankCheckReceipt replies. With metric forwarding on, this module
 * handles event_metrics_add replies. For each confirmed metric upload, every metric in the
 * original POST data becomes an AppsFlyer event. onAppStart starts analytics with the activity,
 * and the AppsFlyerProvider methods pass the AppsFlyer id and the customer user id through to the
 * AppsFlyer object.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class MRGSAnalyticsModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate,
        AppsFlyerProvider {

    private static final String version = "6.0.0-a02";

    public MRGSAnalyticsModule() {}

    @Override
    public boolean init(MRGService aService, MRGServiceParams aServiceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> aModuleParams,
                        Map<String, JSONObject> aRawData) {

        // Records for the integration check that analytics is enabled, before anything is
        // initialised.
        MRGSIntegrationCheck.getInstance().analyticsEnabled();
        MRGSExternalSDKParams.AppsFlyerParams appsFlyerParams = AppsFlyerUtils.findParams(aModuleParams, aRawData);
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        // The module reports this init result, but the delegates below are registered whatever it
        // is.
        boolean result = analytics.init(aServiceParams, appsFlyerParams);
        AppsFlyerImpl appsFlyer = (AppsFlyerImpl) analytics.getAppsFlyer();

        if (appsFlyer.isForwardPaymentsEnabled()) {
            MRGSIntegrationCheck.getInstance().analyticsForwardPaymentsEnabled();
            // Assumes the service passed in is MRGServiceImpl, since registering delegates is only
            // reached through that class.
            MRGServiceImpl serviceImpl = (MRGServiceImpl) aService;
            serviceImpl.registerTransferManagerDelegate("BankCheckReceipt", new BillingCheckHandler());
        }
        if (appsFlyer.isForwardMetricsEnabled()) {
            MRGSIntegrationCheck.getInstance().analyticsForwardMetricsEnabled();
            MRGServiceImpl serviceImpl = (MRGServiceImpl) aService;
            // This module is its own delegate for metric replies, so uploadFinished below only
            // sees event_metrics_add traffic when this flag is on.
            serviceImpl.registerTransferManagerDelegate("event_metrics_add", this);
        }

        return result;
    }

    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Fixed build number; getVersionString joins it to the version, giving "6.0.0-a02:11362".
     */
    public String getBuild() { return String.valueOf(11362); }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    // Lifecycle Events
    @Override public void onAppStart(Activity aActivity) {
        // Analytics is started with the activity each time the lifecycle reports an app start.
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        analytics.start(aActivity);
    }

    @Override
    public void uploadFinished(String aResult, MRGSMap aParams) {
        // Same guards as the billing handler: parameters present, reply parsed, an action present
        // and no error text.
        if (null == aParams) {
            return;
        }

        MRGSMap result = MRGSJson.mapWithString(aResult);
        if (null == result || null == result.valueForKey("action")) {
            return;
        }

        if (null != result.valueForKey("errorText")) {
            return;
        }

        if ("event_metrics_add".equals(result.valueForKey("action"))) {
            processMetricAction(result, aParams);
        }
    }

    @Override
    public void uploadFailed(MRGSMap aParams, String aResponse, MRGSMap aResponseHeaders) {

    }

    /**
     * The metrics sent come from the request's POST map, not from the server reply. The reply only
     * confirms that the upload succeeded.
     */
    private void processMetricAction(MRGSMap result, MRGSMap aParams) {
        MRGSAnalytics analytics = MRGSAnalytics.getInstance();
        if (null == analytics) {
            return;
        }
        MRGSLog.d("MRGSAnalytics trackMetrics: " + result);
        MRGSMap postData = (MRGSMap) aParams.get("POST");
        if (null != postData && postData.containsKey("metrics")) {
            MRGSList metrics = (MRGSList) postData.get("metrics");
            if (metrics == null) {
                return;
            }
            // Entries that are not maps are skipped silently.
            for (Object obj : metrics) {
                if (obj instanceof MRGSMap) {
                    MRGSMap metricMap = (MRGSMap) obj;
                    Integer metricId = (Integer) metricMap.get("metricId");
                    // Negative ids are the SDK's own metrics and are not forwarded.
                    if (null != metricId && metricId < 0) {
                        continue;
                    }
                    // The numeric id wins over the code: metricId 42 gives the event name "42",
                    // and id 0 gives "0". Only a missing id falls back to metricCode.
                    String eventName = null;
                    if (null != metricId) {
                        eventName = String.valueOf(metricId);
                    }
                    if (null == eventName) {
                        eventName = (String) metricMap.get("metricCode");
                    }
                    if (null == eventName) {
                        MRGSLog.vp("MRGSAnalytics cannot send addMetric, cause eventName is null");
                        // This returns instead of continuing, so one entry with neither id nor
                        // code stops forwarding of every metric after it.
                        return;
                    }
                    Map<String, String> eventValues = new HashMap<>(3);
                    // String.valueOf turns a missing field into the text "null" instead of leaving
                    // it out.
                    eventValues.put("value", String.valueOf(metricMap.get("value")));
                    eventValues.put("level", String.valueOf(metricMap.get("level")));
                    eventValues.put("objectId", String.valueOf(metricMap.get("objectId")));

                    // Each metric is sent as its own event, with exactly these three string
                    // values.
                    analytics.getAppsFlyer().sendEvent(eventName, eventValues);
                }
            }
        }
    }

    @Override public String getAppsFlyerId() {
        // Like setCustomerUserId below, this assumes the singleton and its AppsFlyer object are
        // the Impl classes.
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        AppsFlyerImpl appsFlyer = (AppsFlyerImpl) analytics.getAppsFlyer();
        return appsFlyer.getAppsFlyerId();
    }

    @Override public void setCustomerUserId(String aId) {
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        AppsFlyerImpl appsFlyer = (AppsFlyerImpl) analytics.getAppsFlyer();
        appsFlyer.setCustomerUserId(aId);
    }
}
