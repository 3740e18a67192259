/*
 * Holds the start-up configuration: an app id, an app secret and a platform, which are all
 * required and final, plus mutable optional flags, push icon names and a utm source. Instances
 * come from init, which validates its arguments, or from a JSON object, which is validated and
 * rejected with a JSONException. copy() duplicates a configuration through the copy constructor.
 * toJson writes the same keys that the JSON constructor reads, so a configuration can be saved and
 * restored. When a field is added, it must be handled in the copy constructor, the JSON
 * constructor, toJson and, if it should be visible, toString.
 */
package games.my.mrgs;

import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class MRGServiceParams {

    /**
     * Assigned once in a constructor. The init and from paths reject a null or empty id.
     */
    private final String appId;
    private final String appSecret;
    private final MRGSPlatform platform;

    /**
     * These flags default to false, and the JSON constructor also falls back to false when a key
     * is missing.
     */
    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;

    /**
     * null means unset here. toJson and toString both skip null values.
     */
    private String pushIcon = null;
    private String pushIconLarge = null;

    @Deprecated
    private boolean useMyGamesBillingOnly = false;

    private String utmSource = null;

    /**
     * Copies field by field, so setters called on the copy leave the source untouched.
     */
    MRGServiceParams(MRGServiceParams source) {
        this.appId = source.appId;
        this.appSecret = source.appSecret;
        this.platform = source.platform;

        this.isDebuggable = source.isDebuggable;
        this.isTestDevice = source.isTestDevice;
        this.isCrashReportEnabled = source.isCrashReportEnabled;

        this.pushIcon = source.pushIcon;
        this.pushIconLarge = source.pushIconLarge;

        this.useMyGamesBillingOnly = source.useMyGamesBillingOnly;

        this.utmSource = source.utmSource;
    }

    /**
     * Does no validation itself; init runs the checks before it calls this constructor.
     */
    MRGServiceParams(String appId, String appSecret, MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    MRGServiceParams(JSONObject json) throws JSONException {

        // optString returns an empty string for a missing key, so the emptiness check below
        // catches both a missing id and an empty one.
        this.appId = json.optString("app_id");

        if (MRGSStringUtils.isEmpty(this.appId)) {
            throw new JSONException("App id cannot be null or empty.");
        }

        this.appSecret = json.optString("app_secret");

        if (MRGSStringUtils.isEmpty(this.appSecret)) {
            throw new JSONException("App secret cannot be null or empty.");
        }

        // MRGSPlatform.from signals an unknown name with IllegalArgumentException. It is rethrown
        // as a JSONException so that callers of from(JSONObject) deal with only one exception
        // type.
        try {
            this.platform = MRGSPlatform.from(json.optString("platform"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Invalid MRGS platform: " + json.optString("platform"));
        }

        this.isDebuggable = json.optBoolean("is_debuggable", false);
        this.isTestDevice = json.optBoolean("is_test_device", false);
        this.isCrashReportEnabled = json.optBoolean("is_crash_report_enabled", false);

        // optString gives "" rather than null for a missing key. As a result, a configuration
        // saved with a null push icon comes back with "", and toString then prints pushIcon=''.
        this.pushIcon = json.optString("push_icon");
        this.pushIconLarge = json.optString("push_icon_large");

        this.useMyGamesBillingOnly = json.optBoolean("use_my_games_billing_only", false);

        this.utmSource = json.optString("utm_source");
    }


    /**
     * Create mrgs service params.
     * @param appId Id for your current app.
     * @param appSecret Secret key for your current app.
     * @param platform Configures which of the MRGS libraries to use.
     */
    public static MRGServiceParams init(String appId, String appSecret, MRGSPlatform platform) {
        // The checks run in order and stop at the first failure, so a missing appId is reported
        // even when the secret is also missing.
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");
        Preconditions.checkNotNull(platform, "MRGS platform cannot be null");

        return new MRGServiceParams(appId, appSecret, platform);
    }


    /**
     * Fails with a JSONException when app_id or app_secret is missing or empty, or when platform
     * is not a known name.
     */
    public static MRGServiceParams from(JSONObject json) throws JSONException {
        return new MRGServiceParams(json);
    }


    public String getAppId() {
        return appId;
    }


    public String getAppSecret() {
        return appSecret;
    }


    public MRGSPlatform getPlatform() {
        return platform;
    }


    public boolean isDebuggable() {
        return isDebuggable;
    }


    public void setDebuggable(boolean debuggable) {
        isDebuggable = debuggable;
    }


    public boolean isTestDevice() {
        return isTestDevice;
    }


    public void setTestDevice(boolean testDevice) {
        isTestDevice = testDevice;
    }


    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }


    public void setCrashReportEnabled(boolean crashReportEnabled) {
        isCrashReportEnabled = crashReportEnabled;
    }


    public String getPushIcon() {
        return pushIcon;
    }


    /**
     * Sets sys name of icon in apk resources.
     * For example, <strong>ic_push</strong>
     * */
    public void setPushIcon(String pushIcon) {
        this.pushIcon = pushIcon;
    }


    public String getPushIconLarge() {
        return pushIconLarge;
    }


    /**
     * Sets sys name of icon in apk resources.
     * For example, <strong>ic_push</strong>
     * */
    public void setPushIconLarge(String pushIconLarge) {
        this.pushIconLarge = pushIconLarge;
    }


    @Deprecated
    public boolean shouldUseMyGamesBillingOnly() {
        return useMyGamesBillingOnly;
    }


    /**
     * Sets the flag to use myGames billing only.
     * */
    @Deprecated
    public void setUseMyGamesBillingOnly(boolean useMyGamesBillingOnly) {
        this.useMyGamesBillingOnly = useMyGamesBillingOnly;
    }


    public String getUtmSource() {
        return utmSource;
    }


    /**
     * Sets the utm source value.
     * */
    public void setUtmSource(String utmSource) {
        this.utmSource = utmSource;
    }


    /**
     * The returned instance is independent of this one, so changes made through setters on either
     * side do not reach the other.
     */
    public MRGServiceParams copy() {
        return new MRGServiceParams(this);
    }


    /**
     * putOpt leaves out null values, so unset push icons and an unset utm source are absent from
     * the output. The booleans are always written.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();

        json.putOpt("app_id", this.appId);
        json.putOpt("app_secret", this.appSecret);
        // The platform is written as its platformName, the string that the JSON constructor hands
        // to MRGSPlatform.from.
        json.putOpt("platform", this.platform.platformName);

        json.putOpt("is_debuggable", this.isDebuggable);
        json.putOpt("is_test_device", this.isTestDevice);
        json.putOpt("is_crash_report_enabled", this.isCrashReportEnabled);

        json.putOpt("push_icon", this.pushIcon);
        json.putOpt("push_icon_large", this.pushIconLarge);

        json.putOpt("use_my_games_billing_only", this.useMyGamesBillingOnly);

        json.putOpt("utm_source", this.utmSource);

        return json;
    }


    /**
     * The required fields and the three flags are always printed. The optional strings are printed
     * only when non-null, and the deprecated billing flag is never printed.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("MRGServiceParams{");

        builder.append("appId='");
        builder.append(this.appId);
        builder.append('\'');

        builder.append(", appSecret='");
        builder.append(this.appSecret);
        builder.append('\'');

        builder.append(", platform=");
        builder.append(this.platform);

        builder.append(", isDebuggable=");
        builder.append(this.isDebuggable);

        builder.append(", isTestDevice=");
        builder.append(this.isTestDevice);

        builder.append(", isCrashReportEnabled=");
        builder.append(this.isCrashReportEnabled);

        // After a configuration is parsed from JSON these fields are "" and not null, so they
        // still appear here, as empty quotes.
        if (this.pushIcon != null) {
            builder.append(", pushIcon='");
            builder.append(this.pushIcon);
            builder.append('\'');
        }

        if (this.pushIconLarge != null) {
            builder.append(", pushIconLarge='");
            builder.append(this.pushIconLarge);
            builder.append('\'');
        }

        if (this.utmSource != null) {
            builder.append(", utmSource='");
            builder.append(this.utmSource);
            builder.append('\'');
        }

        builder.append('}');

        return builder.toString();
    }
}
