/*
 * Immutable holder for the showcase part of the config, a header-hiding flag and an image URL,
 * built by the package-level from factory.
 */
package games.my.mrgs.internal.config;

import org.json.JSONObject;

public final class ShowcaseConfig {
    private final boolean hideHeader;
    private final String imgUrl;

    private ShowcaseConfig(JSONObject json) {
        // Only the number 1 hides the header, and an absent key falls back to 0, which shows it.
        hideHeader = json.optInt("hideHeader", 0) == 1;
        // A missing imageUrl gives an empty string, not null.
        imgUrl = json.optString("imageUrl");
    }

    static ShowcaseConfig from(JSONObject json) {
        return new ShowcaseConfig(json);
    }

    public boolean shouldHideHeader() {
        return hideHeader;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    @Override
    public String toString() {
        return "ShowcaseConfig{" +
                "hideHeader=" + hideHeader +
                " imgUrl=" + imgUrl +
                "}";
    }
}
