/*
 * Implements the Facebook sign-in interface for a session in which the player is already signed
 * in. login gets the session's token from CloudGameLoginHandler on a background thread, loads the
 * profile with UserRequest, reports it to MRGSSocial, and returns Credentials on the UI thread.
 * Every other read goes through currentToken, which rebuilds a Token from the SDK's current
 * AccessToken on each call, so no token is kept in a field. Friends, other users and game requests
 * always fail with a not-supported error, and logout and the external-logout hooks only log.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import android.graphics.Bitmap;

import com.facebook.AccessToken;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.api.AvatarRequest;
import games.my.mrgs.authentication.facebook.internal.api.UserRequest;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.MRGSAccessTokenImpl;
import games.my.mrgs.authentication.internal.UserUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook on the cloud-gaming platform: the player is already signed in to the cloud session,
 * whose token the gaming services hand over. Friends and game requests are not offered there.
 */
public final class FacebookCould extends MRGSFacebook {
    /**
     * Timeout in seconds handed to CloudGameLoginHandler.init.
     */
    private static final int LOGIN_TIMEOUT_SECONDS = 60;

    @Override
    public String getSocialId() {
        return "facebook";
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        // The whole login runs off the UI thread, and each result is posted back with
        // invokeInUiThread.
        MRGSThreadUtil.invokeInBackground(() -> {
            final Token token;
            try {
                AccessToken accessToken = CloudGameLoginHandler.init(MRGService.getAppContext(), LOGIN_TIMEOUT_SECONDS);
                token = toToken(accessToken);
            } catch (Exception e) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(AuthErrors.apiError(String.valueOf(e.getMessage()))));
                return;
            }
            // The social login is reported before the profile is fetched, so it is recorded even
            // if the UserRequest below fails.
            MRGSSocial.onLogin("facebook");
            new UserRequest(token).execute(new UserRequest.UserRequestCallback() {
                @Override
                public void onSuccess(MRGSUser user) {
                    // Credentials combine the token's auth info with the fetched user's id and
                    // profile. The user info is also pushed to MRGSSocial before the callback is
                    // posted.
                    Credentials credentials = new Credentials(getSocialId());
                    credentials.setAuthInfo(toAuthInfo(token));
                    credentials.setUserId(user.getUserId());
                    credentials.setUser(user);
                    sendUserInfoToMRGS(user, token);
                    MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(credentials));
                }

                @Override
                public void onError(MRGSError error) {
                    MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
                }
            });
        });
    }

    /**
     * Scopes are ignored: both scoped overloads run the same plain login.
     */
    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        login(callback);
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        login(callback);
    }

    @Override
    public void logout() {
        MRGSLog.d("MRGSFacebook#logout not supported on the cloud platform.");
    }

    /**
     * True only when running in the session and the SDK holds a current, unexpired token. Outside
     * the session this is always false.
     */
    @Override
    public boolean isLoggedIn() {
        return CloudGameLoginHandler.isRunningInCloud() && currentToken() != null;
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        // Returns null when not logged in. A new MRGSAuthInfo is built on every call.
        Token token = isLoggedIn() ? currentToken() : null;
        return token != null ? toAuthInfo(token) : null;
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSAuthInfo info = getAuthInfo();
        // The callback runs at once on the caller's thread, with a not-logged-in error when there
        // is no info.
        callback.accept(info, info == null ? AuthErrors.notLoggedIn() : null);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        // Converts the same auth info and passes on its error. When not logged in, from receives
        // null.
        getAuthInfo((info, error) -> callback.accept(MRGSAccessTokenImpl.from(info), error));
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        Token token = isLoggedIn() ? currentToken() : null;
        // The not-logged-in error is reported on the caller's thread, while the request's results
        // are posted to the UI thread.
        if (token == null) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        new UserRequest(token).execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(user));
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        });
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        // Both short overloads end in the width-then-height form, with 0 by 0 when no size is
        // given.
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        getUserAvatar(user, width, height, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        Token token = isLoggedIn() ? currentToken() : null;
        if (token == null) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        // The avatar is requested for the given user's id with the token's game-login flag. The
        // token itself is only used to check login and is not passed to AvatarRequest.
        new AvatarRequest(user.getUserId(), width, height, token.isGameLogin()).execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(bitmap));
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        });
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.d("MRGSFacebook#setOnExternalLogoutCallback not supported on the cloud platform.");
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.d("MRGSFacebook#setOnExternalLogoutListener not supported on the cloud platform.");
    }

    /**
     * This and the social calls below fail at once on the caller's thread, without sending any
     * request.
     */
    @Override
    public void getFriends(games.my.mrgs.authentication.MRGSSocial.FriendsCallback callback) {
        callback.onError(notSupported());
    }

    @Override
    public void getUserWithId(String userId, MRGSAuthentication.UserCallback callback) {
        callback.onError(notSupported());
    }

    @Override
    public void getUsersWithId(List<String> userIds, games.my.mrgs.authentication.MRGSSocial.FriendsCallback callback) {
        callback.onError(notSupported());
    }

    @Override
    public void sendGameRequest(String title, String message, boolean isInvite,
                                games.my.mrgs.authentication.MRGSSocial.GameRequestResultCallback callback) {
        callback.onError(notSupported());
    }

    @Override
    public void sendGameRequest(String title, String message, boolean isInvite, List<String> users,
                                games.my.mrgs.authentication.MRGSSocial.GameRequestResultCallback callback) {
        callback.onError(notSupported());
    }

    @Override
    public void getGameRequests(games.my.mrgs.authentication.MRGSSocial.GameRequestCallback callback) {
        callback.onError(notSupported());
    }

    @Override
    public void deleteGameRequest(String requestId, games.my.mrgs.authentication.MRGSSocial.GameRequestDeleteCallback callback) {
        callback.onError(notSupported());
    }

    private static MRGSError notSupported() {
        return AuthErrors.notSupported("Not supported on the Facebook cloud platform.");
    }

    /**
     * Returns null both when the SDK has no current token and when it has expired, so callers
     * treat the two cases alike.
     */
    private static Token currentToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired() ? toToken(accessToken) : null;
    }

    private static Token toToken(AccessToken accessToken) {
        // getExpires gives a Date, and getTime is in milliseconds. It is stored in seconds, so
        // 90000 ms becomes 90; no date gives 0. Granted scopes always start empty here.
        long expiresAt = accessToken.getExpires() != null ? accessToken.getExpires().getTime() / 1000 : 0;
        return new Token(accessToken.getToken(), expiresAt, new ArrayList<>());
    }

    private MRGSAuthInfo toAuthInfo(Token token) {
        // The third argument is always an empty string.
        return new MRGSAuthInfo(getSocialId(), token.getAccessToken(), "", token.getExpireDate());
    }

    private void sendUserInfoToMRGS(MRGSUser user, Token token) {
        // Bundle.putAll lets the auth-info keys overwrite any profile keys with the same name
        // before the data goes to MRGSSocial.
        android.os.Bundle data = UserUtils.toBundle(user, "facebook");
        data.putAll(toAuthInfo(token).toBundle());
        MRGSSocial.setUserInfo(data);
    }
}
