/*
 * Routes every Facebook sign-in and social call to one replaceable delegate. The object handed out
 * by MRGSFacebook.getInstance never changes; only the delegate behind it does, through setBase.
 * Each method reads the delegate once and forwards its arguments unchanged, so return values,
 * errors and callback timing all come from the delegate. A new method on MRGSAuthentication or
 * MRGSSocial needs a matching forward here.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.authentication.MRGSSocial;
import java.util.List;

/**
 * The instance games hold. It starts on the Fake and is switched to the real implementation by
 * the authentication module at start-up.
 */
public final class FacebookWrapper extends MRGSFacebook {
    /**
     * Built at class initialization; the private constructor prevents any second instance.
     */
    public static final FacebookWrapper INSTANCE = new FacebookWrapper();

    /**
     * volatile, so a delegate set on one thread is visible to calls made on any other. It holds
     * FacebookFake until setBase runs.
     */
    private volatile MRGSFacebook base = new FacebookFake();

    private FacebookWrapper() {
    }

    /**
     * Affects only calls that start after it; a call already running keeps the delegate it read.
     */
    public void setBase(MRGSFacebook base) {
        this.base = base;
    }

    @Override
    public String getSocialId() {
        return base.getSocialId();
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        // Login forms differ only in their arguments. Each goes to the same-named method on the
        // delegate.
        base.login(callback);
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        base.loginWithScopes(scopes, callback);
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
        base.login(scopes, callback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        return base.isLoggedIn();
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        // May be null, as the interface allows.
        return base.getAuthInfo();
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        base.getAuthInfo(callback);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        base.getAccessToken(callback);
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        // The three avatar overloads are forwarded one-to-one; no default size is filled in here.
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        base.getUserAvatar(user, callback, width, height);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        base.setOnExternalLogoutCallback(callback);
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        base.setOnExternalLogoutListener(listener);
    }

    @Override
    public void getFriends(MRGSSocial.FriendsCallback callback) {
        // Social calls below reach the same delegate as sign-in, so they see its login state.
        base.getFriends(callback);
    }

    @Override
    public void getUserWithId(String userId, MRGSAuthentication.UserCallback callback) {
        // The user id is passed on as given, with no check for empty.
        base.getUserWithId(userId, callback);
    }

    @Override
    public void getUsersWithId(List<String> userIds, MRGSSocial.FriendsCallback callback) {
        base.getUsersWithId(userIds, callback);
    }

    @Override
    public void sendGameRequest(String title, String message, boolean isInvite,
                                MRGSSocial.GameRequestResultCallback callback) {
        // Without a recipient list, the delegate's own overload handles the request.
        base.sendGameRequest(title, message, isInvite, callback);
    }

    @Override
    public void sendGameRequest(String title, String message, boolean isInvite, List<String> users,
                                MRGSSocial.GameRequestResultCallback callback) {
        // With an explicit list of user ids as recipients.
        base.sendGameRequest(title, message, isInvite, users, callback);
    }

    @Override
    public void getGameRequests(MRGSSocial.GameRequestCallback callback) {
        // The delegate delivers the raw MRGSList of requests.
        base.getGameRequests(callback);
    }

    @Override
    public void deleteGameRequest(String requestId, MRGSSocial.GameRequestDeleteCallback callback) {
        // The request id is forwarded as given; the delegate reports success or error.
        base.deleteGameRequest(requestId, callback);
    }
}
