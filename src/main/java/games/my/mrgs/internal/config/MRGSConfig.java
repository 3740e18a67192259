/*
 * Immutable snapshot of a remote configuration JSON object. The constructor reads each known key
 * with a fallback, parses a nested showcase object when one is present, and keeps the full JSON
 * text so the config can be stored and rebuilt. Instances come only from the package-level from
 * factory.
 */
package games.my.mrgs.internal.config;

import org.json.JSONObject;

public final class MRGSConfig {
    private final int gdprDate;
    private final int gdprVersion;
    private final boolean shouldUseLocaleForMyGames;
    private final ShowcaseConfig showcaseConfig;
    private final boolean isTestProject;
    private final String originalJson;
    private final String bundleId;
    private final String externId;
    private final int platformNum;
    private final String platformTitle;

    private MRGSConfig(JSONObject json) {
        bundleId = json.optString("bundleId");
        externId = json.optString("externId");
        // Both GDPR fields use the same fallback value when their key is absent.
        gdprDate = json.optInt("gdprDate", 1591736400);
        gdprVersion = json.optInt("gdprVersion", 1591736400);
        // True only when mygamesLocale is the number 1, and an absent key or any other value gives
        // false.
        shouldUseLocaleForMyGames = json.optInt("mygamesLocale") == 1;
        platformNum = json.optInt("platformNum");
        platformTitle = json.optString("platformTitle");
        isTestProject = json.optBoolean("testProject");
        JSONObject showcaseJson = json.optJSONObject("showcase");
        // Null when showcase is missing or not an object, so callers of getShowcaseConfig must
        // handle null.
        showcaseConfig = showcaseJson != null? ShowcaseConfig.from(showcaseJson) : null;
        // RemoteConfigStorage saves this text and parses it again on read, so keys not read here
        // still survive a save and reload.
        originalJson = json.toString();
    }

    static MRGSConfig from(JSONObject json) {
        return new MRGSConfig(json);
    }

    public int getGdprDate() {
        return gdprDate;
    }

    public int getGdprVersion() {
        return gdprVersion;
    }

    public boolean shouldUseLocaleForMyGames() {
        return shouldUseLocaleForMyGames;
    }

    public ShowcaseConfig getShowcaseConfig() {
        return showcaseConfig;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        // Includes originalJson in full, so the output shows every field twice, once parsed and
        // once as raw text.
        return "MRGSConfig{" +
                "bundleId='" + bundleId + '\'' +
                ", externId='" + externId + '\'' +
                ", gdprDate=" + gdprDate +
                ", gdprVersion=" + gdprVersion +
                ", shouldUseLocaleForMyGames=" + shouldUseLocaleForMyGames +
                ", platformNum=" + platformNum +
                ", platformTitle='" + platformTitle + '\'' +
                ", isTestProject=" + isTestProject +
                ", showcaseConfig=" + showcaseConfig +
                ", originalJson='" + originalJson + '\'' +
                '}';
    }
}
