/*
 * The contract every sign-in provider implements: login with or without scopes, logout, state
 * queries, token and user lookups, avatars, and an external logout listener.
 */
package games.my.mrgs.authentication;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Sign-in API shared by every provider.
 */
public interface MRGSAuthentication {

    String getSocialId();

    void login(MRGSLoginCallback callback);

    void loginWithScopes(List<String> scopes, MRGSLoginCallback callback);

    /**
     * Takes the same arguments as loginWithScopes under the plain login name.
     */
    void login(List<String> scopes, MRGSLoginCallback callback);

    void logout();

    boolean isLoggedIn();

    /**
     * The synchronous form, which may return null. The overload below delivers the info or an
     * error through a callback.
     */
    @Nullable
    MRGSAuthInfo getAuthInfo();

    void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback);

    void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback);

    void getCurrentUser(UserCallback callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);

    /**
     * Two overloads take width and height, placed either after or before the callback.
     */
    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height);

    void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback);

    /**
     * @deprecated use {@link #setOnExternalLogoutListener(OnExternalLogoutListener)}.
     */
    @Deprecated
    void setOnExternalLogoutCallback(ExternalLogoutCallback callback);

    /**
     * The listener is told the socialId of the logout.
     */
    void setOnExternalLogoutListener(OnExternalLogoutListener listener);

    interface UserCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    interface OnExternalLogoutListener {
        void onUserLogout(String socialId);
    }

    interface ExternalLogoutCallback {
        void onUserLogout(String socialId);
    }
}
