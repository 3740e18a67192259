/*
 * Builds backend URLs from two host names: the main host serves the pub/api.php script, OAuth, geo
 * and GDPR, and the API host serves the app-scoped REST paths. The system property read by
 * backend() replaces both hosts and drops HTTPS. It is read again on each call, so it can be
 * changed at run time. Each app-scoped method fills "{app_id}" into a fixed template with
 * String.replace, so a null appId throws NullPointerException.
 */
package games.my.mrgs.internal;

final class MRGSHostImpl implements MRGSHost {

    // Hosts and pathes
    private String _host = "sdk.example/";
    private String apiHost = "sdk-api.example/";
    // pub/api.php
    private String _pubApi = "pub/api.php";

    private String _scheme = "http://";
    private String _schemeSSL = "https://";

    private String _geoip = "country";
    private String _gdpr = "pub/gdpr.php";

    /**
     * True by default, so getMRGSHost and scheme() pick getSchemeSSL.
     */
    private boolean _useSSL = true;

    /**
     * System property "mrgs.backend" (host:port), when set, points both hosts at a local backend
     * over plain HTTP, e.g. the stand-in that the tests and the example run.
     */
    private static String backend() {
        String backend = System.getProperty("mrgs.backend");
        // An empty property counts as unset; otherwise the trailing slash lets paths be appended
        // directly, e.g. "localhost:8080" gives "localhost:8080/".
        return backend == null || backend.isEmpty() ? null : backend + "/";
    }

    @Override
    public String getHost() {
        return backend() != null ? backend() : _host;
    }

    private String getApiHost() {
        return scheme() + (backend() != null ? backend() : apiHost);
    }


    public String getPubApi() {
        return _pubApi;
    }


    public String getGEOAPI() {
        return _geoip;
    }

    public String getGDPRAPI() {
        return _gdpr;
    }

    public String getScheme() {
        return _scheme;
    }


    public String getSchemeSSL() {
        return backend() != null ? _scheme : _schemeSSL;
    }


    @Override
    public String getMRGSHost() {
        return ((_useSSL) ? getSchemeSSL() : getScheme()) + getHost();
    }


    public String getSSLMRGSHost() {
        return getSchemeSSL() + getHost();
    }

    @Override
    public String getSSLAPI() {
        return getSSLMRGSHost() + getPubApi();
    }

    @Override
    public String getAPI() {
        return getMRGSHost() + getPubApi();
    }

    @Override
    public String getGEO() {
        return getMRGSHost() + getGEOAPI();
    }

    @Override
    public String getGDPR() {
        // Uses getSSLMRGSHost, so GDPR ignores _useSSL and is HTTPS unless a backend override is
        // set.
        return getSSLMRGSHost() + getGDPRAPI();
    }

    @Override
    public String getOauth() {
        return getMRGSHost() + "oauth/token/";
    }

    @Override
    public String getConfig(String appId) {
        return (getApiHost() + "api/{app_id}/config").replace("{app_id}", appId);
    }

    @Override
    public String getMetrics(String appId) {
        return (getApiHost() + "api/{app_id}/event/metrics/add/").replace("{app_id}", appId);
    }

    @Override
    public String mygamesProducts(String appId) {
        return (getApiHost() + "api/{app_id}/payments/mygames/products").replace("{app_id}", appId);
    }

    @Override
    public String makeEndpoint(String appId, String method) throws IllegalArgumentException {
        // A null method yields the bare "api/<appId>/" path. A leading slash is absorbed, e.g.
        // "/user//get" becomes "api/<appId>/user/get".
        method = method == null ? "" : method;
        // Collapse repeated slashes in the path only, leaving the scheme intact
        return (getApiHost() + ("api/{app_id}/" + method).replaceAll("/+", "/"))
                .replace("{app_id}", appId);
    }

    @Override
    public String createEmail(String appId) {
        return (getApiHost() + "api/{app_id}/email/create/").replace("{app_id}", appId);
    }

    @Override
    public String checkEmail(String appId) {
        return (getApiHost() + "api/{app_id}/email/check/").replace("{app_id}", appId);
    }

    @Override
    public String deleteProfile(String appId) {
        return (getApiHost() + "api/{app_id}/support/deleteProfile/").replace("{app_id}", appId);
    }

    @Override
    public String cancelProfileDeletion(String appId) {
        return (getApiHost() + "api/{app_id}/support/cancelProfileDeletion/").replace("{app_id}", appId);
    }

    /**
     * Same choice as getMRGSHost.
     */
    private String scheme() {
        return (_useSSL) ? getSchemeSSL() : getScheme();
    }
}
