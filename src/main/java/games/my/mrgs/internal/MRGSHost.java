/*
 * Declares the URL builders the SDK uses to reach its backend: base hosts, the public API script,
 * OAuth, geo and GDPR addresses, and per-application REST endpoints keyed by an app id.
 */
package games.my.mrgs.internal;

public interface MRGSHost {

    String getHost();

    String getMRGSHost();

    String getSSLAPI();

    String getAPI();

    String getOauth();

    String getGEO();

    String getGDPR();

    String getConfig(String appId);

    String mygamesProducts(String appId);

    String getMetrics(String appId);

    String makeEndpoint(String appId, String path);

    String createEmail(String appId);

    String checkEmail(String appId);

    String deleteProfile(String appId);

    String cancelProfileDeletion(String appId);
}
