/*
 * Static helpers that turn a Graph user JSON map into an MRGSUser and format the URLs this module
 * needs. Avatar URLs point at the Graph picture endpoint, on the gaming host when isGameLogin is
 * set and on the regular Graph host otherwise. The redirect and action-view URIs are built by
 * inserting the app id into fixed templates.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;

import java.util.Locale;

public final class FacebookUtils {
    private static final String REDIRECT_URI_FORMAT = "fb%s://authorize";
    private static final String ACTION_VIEW_URI_FORMAT = "fbconnect://cct.%s";

    public static MRGSUser parseUser(MRGSMap user, boolean isGameLogin) {
        // A missing id falls back to "-1", and that same value is then used to build the avatar
        // URL.
        String id = user.get("id", "-1");

        return AuthUser.builder(id, "facebook")
                .withFirstName(user.get("first_name", ""))
                .withLastName(user.get("last_name", ""))
                .withMiddleName(user.get("middle_name", ""))
                .withFullName(user.get("name", ""))
                .withBirthDate(user.get("birthday", ""))
                .withGender(user.get("gender", ""))
                .withAvatarUrl(getAvatarUrl(id, isGameLogin))
                .build();
    }

    public static String getAvatarUrl(String userId, boolean isGameLogin) {
        return getAvatarUrl(userId, 0, 0, isGameLogin);
    }

    public static String getAvatarUrl(String userId, int width, int height, boolean isGameLogin) {
        String base = isGameLogin ? "https://graph.fb.gg" : "https://graph.facebook.com";
        if (width == 0 && height == 0) {
            return String.format(Locale.US, "%s/%s/%s/picture", base, "v11.0", userId);
        }

        return String.format(Locale.US, "%s/%s/%s/picture?width=%d&height=%d", base, "v11.0", userId, width, height);
    }

    public static String getRedirectUrl(String appId) {
        return String.format(REDIRECT_URI_FORMAT, appId);
    }

    public static String getActionViewUrl(String appId) {
        return String.format(ACTION_VIEW_URI_FORMAT, appId);
    }

}
