/*
 * Resolves AppsFlyer settings. Params registered under AppsFlyerParams in modulesParams take
 * priority. Otherwise the "AppsFlyer" entry of integrationParams is parsed, and null is returned
 * when that entry is missing or not enabled.
 */
package games.my.mrgs.analytics.internal;

import games.my.mrgs.MRGSExternalSDKParams.AppsFlyerParams;
import games.my.mrgs.MRGSModuleParams;

import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerUtils {

    public static AppsFlyerParams findParams(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                                             Map<String, JSONObject> integrationParams) {
        if (modulesParams.containsKey(AppsFlyerParams.class)) {
            return (AppsFlyerParams) modulesParams.get(AppsFlyerParams.class);
        }

        return AppsFlyerUtils.fromJson(integrationParams.get("AppsFlyer"));
    }

    private static AppsFlyerParams fromJson(JSONObject params) throws IllegalArgumentException {

        // A missing "enable" key counts as false, so the entry must opt in explicitly.
        if (params == null || !params.optBoolean("enable", false)) {
            return null;
        }

        AppsFlyerParams result = AppsFlyerParams.init(params.optString("app_key"));
        result.setAppInviteOneLink(params.optString("appInviteOneLinkID"));
        result.setDebuggable(params.optBoolean("debug", false));
        result.setForwardMetricsEnabled(params.optBoolean("forwardMetrics", false));
        // This flag is inverted: payments are forwarded unless dontForwardReportedPayments is
        // true, while the other flags default to off.
        result.setForwardPaymentsEnabled(!params.optBoolean("dontForwardReportedPayments", false));
        result.setForwardUserIdEnabled(params.optBoolean("userIdSettable", false));
        result.setWaitForCustomerUserIdEnabled(params.optBoolean("userIdWaitEnabled", false));

        return result;
    }
}
