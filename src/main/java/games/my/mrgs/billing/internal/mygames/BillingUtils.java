/*
 * Helpers for the store billing flow. One reads the "mygames" auth token from the optional
 * authentication module through reflection. The other builds the hashed store URL from a bundle of
 * purchase parameters.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.Uri;
import android.os.Bundle;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;
import java.util.Map;

public final class BillingUtils {

    /**
     * Returns the first token whose network is "mygames". It returns null when the authentication
     * class is absent or no credential matches, and also when any step fails, since every
     * Throwable is swallowed.
     */
    public static String retrieveMyGamesAuthToken() {
        try {
            if (!MRGSReflection.isClassExists("games.my.mrgs.authentication.internal.CredentialsProvider")) {
                return null;
            }

            Provider credentialsProvider = (Provider) MRGSReflection
                    .createDeclaredInstance("games.my.mrgs.authentication.internal.CredentialsProvider")
                    .getOriginalInstance();

            if (credentialsProvider != null) {
                List<Map> credentials = (List<Map>) credentialsProvider.get();

                // Looking for the proper network
                for (Map map : credentials) {
                    String network = (String) map.get("network");
                    if ("mygames".equals(network)) {
                        return (String) map.get("token");
                    }
                }
            }
        } catch (Throwable e) {
        }

        return null;
    }

    static String makeMarketLink(Bundle bundle) {
        String baseMarketUrl = bundle.getString("market_url");
        String appId = bundle.getString("app_id");
        String userId = bundle.getString("user_id");
        String developerPayload = bundle.getString("developer_payload");
        String mygamesAccessToken = bundle.getString("mygames_auth_token");
        String deviceId = bundle.getString("device_id");
        String country = bundle.getString("country");
        String language = bundle.getString("language");
        String appVersionName = bundle.getString("app_version_name");
        String appVersionCode = bundle.getString("app_version_code");

        Uri uri = Uri.parse(baseMarketUrl);
        MRGSMap map = new MRGSMap();

        // Parameters already in market_url are copied into the map, because the original query is
        // cut off at the end and would otherwise be lost.
        for (String name : uri.getQueryParameterNames()) {
            map.put(name, uri.getQueryParameter(name));
        }

        // appId, userId and platform are always set; the optional fields below are added only when
        // non-empty.
        map.put("appId", appId);
        map.put("userId", userId);
        map.put("platform", "Android");

        if (MRGSStringUtils.isNotEmpty(developerPayload)) {
            map.put("developerPayload", developerPayload);
        }

        if (MRGSStringUtils.isNotEmpty(mygamesAccessToken)) {
            map.put("mygamesAccessToken", mygamesAccessToken);
        }

        if (MRGSStringUtils.isNotEmpty(deviceId)) {
            map.put("deviceId", deviceId);
        }

        if (MRGSStringUtils.isNotEmpty(country)) {
            map.put("country", country);
        }

        if (MRGSStringUtils.isNotEmpty(language)) {
            map.put("language", language);
        }

        if (MRGSStringUtils.isNotEmpty(appVersionName)) {
            map.put("appVersion", appVersionName);
        }

        if (MRGSStringUtils.isNotEmpty(appVersionCode)) {
            map.put("appBuild", appVersionCode);
        }

        // A fresh Unix time goes into the parameters before hashing, so the hash covers it.
        map.put("t", MRGS.timeUnix());

        String queryParams = MRGS.formatForHTTP(map, null);
        // The hash covers the exact query string built above, so a parameter added or reordered
        // after this point would not match it.
        String hash = getHash(queryParams);

        String queryParamsWithHash = String.format("%s&hash=%s", queryParams, hash);

        // Example: market_url "BASE?x=1" yields "BASE?" followed by the rebuilt parameters, which
        // include x=1, then "&hash=" and the digest.
        String urlWithoutQuery = baseMarketUrl.split("\\?")[0];
        return String.format("%s?%s", urlWithoutQuery, queryParamsWithHash);
    }

    private static String getHash(String params) {
        // MD5 of the query string, a value from MRGSDefine and the application secret, joined by
        // "&".
        return MRGS.md5(String.format(
                "%s&%s&%s",
                params,
                MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT),
                MRGSApplication.getInstance().getAppSecret()
        ));
    }
}
