/*
 * Implements Facebook sign-in and the social calls built on it for mobile devices: browser-tab
 * login, a persisted access token, token refresh, lookup of the current user, other users and
 * friends, avatars, and game requests. The token, held as an Optional, is the shared state that
 * almost every call checks first; it is loaded from TokenStorage at construction and changed only
 * through setToken and resetToken, which also update storage. Login runs as a chain of callbacks:
 * LoginController hands the new token to OnLoginCallbackProxy, which fetches granted permissions
 * into MRGSLoginPermissions, which stores the token and fetches the current user into
 * MRGSUserInfoCallbackInterceptor, which builds the Credentials. Refresh runs refreshToken, then
 * TokenRequest, setToken and updatePermissions, and finishes in notifyRefreshToken, which answers
 * every caller that queued while the refresh was in flight.
 */
package games.my.mrgs.authentication.facebook.internal.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.AppSettings;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.api.AvatarRequest;
import games.my.mrgs.authentication.facebook.internal.api.DeleteGameRequest;
import games.my.mrgs.authentication.facebook.internal.api.FriendsRequest;
import games.my.mrgs.authentication.facebook.internal.api.GameRequests;
import games.my.mrgs.authentication.facebook.internal.api.TokenRequest;
import games.my.mrgs.authentication.facebook.internal.api.UpdatePermissions;
import games.my.mrgs.authentication.facebook.internal.api.UserRequest;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.GameRequestController;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.LoginController;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthInfoUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.MRGSAccessTokenImpl;
import games.my.mrgs.authentication.internal.UserUtils;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Only authInfoCallbacks is accessed under a lock; the token, the user caches, the logout listener
 * and the pending flag are plain fields written from the callbacks as well as from the public
 * methods.
 */
public final class FacebookMobile extends MRGSFacebook {

    /**
     * The permission set grows with each login or friends request, and every login sends the whole
     * accumulated set as its scope rather than only the list passed in.
     */
    private final AppSettings appSettings;
    /**
     * Persisted copy of the token, written by setToken and cleared by resetToken, so a valid
     * session survives a restart.
     */
    private final TokenStorage storage;
    @NonNull
    private Optional<Token> token;
    @NonNull
    private Optional<MRGSUser> currentUser = Optional.empty();
    /**
     * Keyed by user ID and filled by getUserWithId and by friend fetches in getUsersWithId; logout
     * leaves it untouched.
     */
    private final HashMap<String, MRGSUser> cachedUsers = new HashMap<>();
    private MRGSAuthentication.OnExternalLogoutListener externalLogoutListener;
    /**
     * Consumers waiting on one token refresh; a non-empty list means a refresh request is already
     * running, and notifyRefreshToken empties it.
     */
    private final List<BiConsumer<MRGSAuthInfo, MRGSError>> authInfoCallbacks
            = new ArrayList<>();
    /**
     * Set when a refresh fails with no listener registered, so the logout can be reported once a
     * listener is set later.
     */
    private boolean pendingExternalLogout;

    /**
     * A stored token that is still valid triggers a refresh with a no-op consumer, so a token
     * close to expiry is renewed at startup; if that refresh fails for any reason other than no
     * connection, the session is logged out and an external logout is reported or kept pending.
     */
    public FacebookMobile(@NonNull AppSettings setting) {
        this.appSettings = setting;
        this.storage = new TokenStorage(setting.getEncryptString());
        this.token = this.storage.load();

        if (isLoggedIn()) {
            refreshToken(Consumers.emptyBiConsumer());
        }
    }

    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();

        return "facebook";
    }

    /**
     * Same as logging in with an empty permission list, so only the permissions already collected
     * in appSettings are requested.
     */
    @Override public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();

        loginWithScopes(Collections.emptyList(), callback);
    }

    @Override
    public void loginWithScopes(@NonNull List<String> permissions, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();

        login(permissions, callback);
    }

    /**
     * The callback must not be null; without a current activity it fails straight away, and
     * without custom-tab support it fails with browserNotFound posted to the UI thread.
     */
    @Override
    public void login(@Nullable List<String> permissions, @NonNull final MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }

        MRGSLog.vp("Facebook, permissions requested: " + permissions);
        // Permissions are merged into appSettings first, so the scope built below holds these
        // together with every earlier request.
        this.appSettings.addPermissions(permissions);

        if (Utility.isCustomTabSupported(activity)) {
            // The scope is copied into a new list before it is handed to the login controller.
            final ArrayList<String> scope = new ArrayList<>(this.appSettings.getPermissions());
            // The controller's result goes to OnLoginCallbackProxy, which starts the permission
            // and user fetches before the caller hears back.
            LoginController.loginInChromeTabs(activity,
                    this.appSettings.getFacebookId(),
                    scope,
                    new OnLoginCallbackProxy(this, callback));

        } else {
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(AuthErrors.browserNotFound()));
        }
    }

    /**
     * Clears the token, its stored copy and the current user; the user cache and the external
     * logout listener stay as they are.
     */
    @Override
    public void logout() {
        MRGSLog.function();

        resetToken();
        this.currentUser = Optional.empty();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();

        // Both checks are needed: presence alone would treat a stored but invalid token as a
        // session.
        return this.token.isPresent() && this.token.get().isValid();
    }

    @Override
    public void setOnExternalLogoutCallback(@Nullable MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();

        // A null callback becomes a null listener, which clears any earlier listener.
        final MRGSAuthentication.OnExternalLogoutListener listener = callback != null ?
                callback::onUserLogout : null;

        setOnExternalLogoutListener(listener);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();

        this.externalLogoutListener = listener;

        // A logout recorded while no listener was set is delivered here once, then forgotten;
        // passing null keeps the pending logout for a later listener.
        if (this.pendingExternalLogout && listener != null) {
            listener.onUserLogout(getSocialId());
            this.pendingExternalLogout = false;
        }
    }

    /**
     * Builds the auth info from the token as it is, with no refresh; because it checks only
     * presence, a token whose isValid() is false still yields auth info here.
     */
    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();

        if (this.token.isPresent()) {
            return getAuthInfoFromToken(this.token.get());
        }

        return null;
    }

    /**
     * Goes through refreshToken, so the consumer may be called at once or only after a network
     * refresh finishes.
     */
    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> consumer) {
        MRGSLog.function();
        Preconditions.checkNotNull(consumer, "callback cannot be null.");

        refreshToken(consumer);
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        MRGSLog.function();
        Preconditions.checkNotNull(consumer, "callback cannot be null.");

        // Adapts the auth-info result to an access token, passing any error through unchanged.
        getAuthInfo((authInfo, error) ->
                consumer.accept(MRGSAccessTokenImpl.from(authInfo), error));
    }

    /**
     * Requires a session; the avatar request is told whether the token came from a game login and
     * uses no size.
     */
    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final String userId = user.getUserId();
        final boolean isGameLogin = this.token.get().isGameLogin();
        getUserAvatar(new AvatarRequest(userId, isGameLogin), callback);
    }


    /**
     * Same call with the size arguments in a different position.
     */
    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, @IntRange(from = 1) int width, @IntRange(from = 1) int height) {
        getUserAvatar(user, width, height, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @IntRange(from = 1) int width, @IntRange(from = 1) int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final String userId = user.getUserId();
        final boolean isGameLogin = this.token.get().isGameLogin();
        getUserAvatar(new AvatarRequest(userId, width, height, isGameLogin), callback);
    }

    /**
     * Results from the avatar request are re-posted to the UI thread before reaching the caller.
     */
    private void getUserAvatar(@NonNull AvatarRequest request, @NonNull final MRGSAvatarCallback callback) {
        request.execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(final Bitmap bitmap) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(bitmap));
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        });
    }

    /**
     * A null token or one whose isValid() is false logs the session out instead of being stored;
     * only tokens that pass are kept in memory and saved.
     */
    private void setToken(Token token) {
        if (token == null || !token.isValid()) {
            resetToken();

        } else {
            this.token = Optional.of(token);
            this.storage.save(token);
        }
    }

    private void resetToken() {
        this.token = Optional.empty();
        this.storage.clear();
    }

    /**
     * Copies the granted scopes from the token into the auth info so callers see the permission
     * list alongside the access token and expiry.
     */
    private MRGSAuthInfo getAuthInfoFromToken(Token token) {
        final MRGSAuthInfo info = new MRGSAuthInfo(getSocialId(), token.getAccessToken(), "",
                token.getExpireDate());
        info.setGrantedScopes(token.getGrantedScope());
        return info;
    }

    /**
     * Returns the cached user when there is one; otherwise fetches it, caches it and sends it to
     * MRGS before calling back. This method does not switch to the UI thread itself.
     */
    @Override
    public void getCurrentUser(@NonNull final MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        if (this.currentUser.isPresent()) {
            callback.onSuccess(this.currentUser.get());
            return;
        }

        new UserRequest(this.token.get()).execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(final MRGSUser user) {
                currentUser = Optional.of(user);
                sendUserInfoToMRGS(user);
                callback.onSuccess(user);
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * The ID must be non-empty; a cached user answers at once, and a fetched user is cached under
     * the ID reported by the returned user.
     */
    @Override
    public void getUserWithId(@NonNull final String userId, @NonNull final MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final MRGSUser user = this.cachedUsers.get(userId);
        if (user != null) {
            MRGSLog.d("MRGSFacebook#getUserWithId return cached result.");
            callback.onSuccess(user);
            return;
        }

        new UserRequest(this.token.get(), userId).execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(final MRGSUser user) {
                cachedUsers.put(user.getUserId(), user);
                callback.onSuccess(user);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Needs a session and a non-empty ID list; an empty list is reported as an error, not as an
     * empty result.
     */
    @Override
    public void getUsersWithId(@NonNull final List<String> userIds, @NonNull final MRGSSocial.FriendsCallback callback) {
        Preconditions.checkNotNull(userIds, "userIds cannot be null.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");

        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        if (userIds.isEmpty()) {
            callback.onError(AuthErrors.apiError("User ids is empty"));
            return;
        }

        // When every requested ID is cached, the cached users are returned. Otherwise the friends
        // list is fetched.
        if (this.cachedUsers.keySet().containsAll(userIds)) {
            callback.onSuccess(getCachedFriends(userIds));
            return;
        }

        // Uses the friend list as the source for missing IDs. Example: IDs [a, b] with only a
        // cached and friends [b, c] returned gives a cache of a, b, c and the result [a, b]; an ID
        // that is neither cached nor a friend is left out without an error.
        getFriends(new MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(List<MRGSUser> friends) {
                // Update cache
                addUsersToCache(friends);

                callback.onSuccess(getCachedFriends(userIds));
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * A later entry with the same ID replaces the earlier one.
     */
    private void addUsersToCache(List<MRGSUser> friends) {
        for (MRGSUser friend : friends) {
            this.cachedUsers.put(friend.getUserId(), friend);
        }
    }

    /**
     * Keeps the order of the requested IDs and repeats a user for a repeated ID; IDs with no cache
     * entry are skipped, so the result can be shorter than the input.
     */
    private List<MRGSUser> getCachedFriends(List<String> userIds) {
        List<MRGSUser> result = new ArrayList<>(userIds.size());
        for (String userId : userIds) {
            MRGSUser friend = this.cachedUsers.get(userId);
            if (friend != null) {
                result.add(friend);
            }
        }
        return result;
    }

    /**
     * Merges the user's bundle with the current token's auth-info bundle and sends it to MRGS; it
     * reads the token directly, so it is called only after a session is known to exist.
     */
    private void sendUserInfoToMRGS(@NonNull MRGSUser user) {
        Bundle data = UserUtils.toBundle(user, "facebook");
        data.putAll(getAuthInfoFromToken(token.get()).toBundle());

        games.my.mrgs.MRGSSocial.setUserInfo(data);
    }

    /**
     * With the user_friends scope the friends request runs at once; without it a new login adds
     * that scope, stores the returned token and then runs the request with it.
     */
    @Override
    public void getFriends(@NonNull final MRGSSocial.FriendsCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final FriendsRequest.FriendsRequestCallback handler = new FriendsRequest.FriendsRequestCallback() {
            @Override
            public void onSuccess(final List<MRGSUser> friends) {
                // The friend count is reported to MRGS before the list reaches the caller on the
                // UI thread.
                games.my.mrgs.MRGSSocial.setFriends("facebook", friends.size(), new Bundle());
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(friends));
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        };


        if (this.token.get().hasScope("user_friends")) {
            new FriendsRequest(this.token.get()).execute(handler);

        } else {
            // try to login
            this.appSettings.addPermissions(Collections.singletonList("user_friends"));
            // The permission was added above even when no activity is available, so it is still
            // requested at the next login.
            final Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(AuthErrors.apiError("No activity attached"));
                return;
            }

            final FacebookLogin loginCallback = new FacebookLogin() {
                @Override
                public void onSuccess(final Token token) {
                    // The request below uses the token from this login even if setToken rejected
                    // it and logged the session out.
                    setToken(token);
                    new FriendsRequest(token).execute(handler);
                }

                @Override
                public void onError(@NonNull final MRGSError error) {
                    MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
                }
            };

            if (Utility.isCustomTabSupported(activity)) {
                final ArrayList<String> scopes = new ArrayList<>(this.appSettings.getPermissions());
                LoginController.loginInChromeTabs(activity,
                        this.appSettings.getFacebookId(),
                        scopes,
                        loginCallback);

            } else {
                // This path reports the missing browser directly, without posting to the UI
                // thread.
                callback.onError(AuthErrors.browserNotFound());
            }
        }
    }

    /**
     * Sends the request with no preselected users.
     */
    @Override
    public void sendGameRequest(@NonNull String title, @NonNull String message, boolean isInvite,
                                @NonNull MRGSSocial.GameRequestResultCallback callback) {
        sendGameRequest(title, message, isInvite, Collections.<String>emptyList(), callback);
    }

    /**
     * Needs no session, only a current activity and custom-tab support; the dialog is driven by
     * the app's Facebook ID.
     */
    @Override
    public void sendGameRequest(@NonNull String title, @NonNull String message, boolean isInvite,
                                @NonNull List<String> users,
                                @NonNull MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }

        if (Utility.isCustomTabSupported(activity)) {
            GameRequestController.requestWithChromeTabs(activity,
                    this.appSettings.getFacebookId(),
                    title, message,
                    isInvite,
                    users,
                    new MRGSSocial.GameRequestResultCallback() {
                        @Override
                        public void onSuccess(List<String> requestIds) {
                            // The number of returned request IDs is reported to MRGS as the invite
                            // count before the caller is told.
                            games.my.mrgs.MRGSSocial.onInvite("facebook", requestIds.size());
                            MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(requestIds));
                        }

                        @Override
                        public void onError(@NonNull final MRGSError error) {
                            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
                        }
                    });

        } else {
            callback.onError(AuthErrors.browserNotFound());
        }

    }

    /**
     * Needs a session; results of the request are re-posted to the UI thread.
     */
    @Override
    public void getGameRequests(@NonNull final MRGSSocial.GameRequestCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        new GameRequests(this.token.get()).execute(new MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(final MRGSList list) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(list));
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        });
    }

    /**
     * Needs a session; the outcome of deleting the request is re-posted to the UI thread.
     */
    @Override
    public void deleteGameRequest(@NonNull String requestId, @NonNull final MRGSSocial.GameRequestDeleteCallback callback) {
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        new DeleteGameRequest(this.token.get(), requestId).execute(new MRGSSocial.GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                MRGSThreadUtil.invokeInUiThread(callback::onSuccess);
            }

            @Override
            public void onError(@NonNull final MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        });
    }

    /**
     * Reports the logout at once when a listener exists; otherwise it sets the pending flag that
     * setOnExternalLogoutListener consumes.
     */
    private void notifyExternalLogout() {
        if (this.externalLogoutListener != null) {
            this.externalLogoutListener.onUserLogout(getSocialId());

        } else {
            this.pendingExternalLogout = true;
        }
    }

    /**
     * Answers at once with an error when there is no token and with the current auth info when
     * isAlmostExpired returns false; only otherwise does the consumer join the queue and wait for
     * a network refresh.
     */
    private void refreshToken(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> consumer) {
        // check current auth info and return it if token is valid.
        final MRGSAuthInfo authInfo = getAuthInfo();
        if (authInfo == null) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: user is logout.");
            consumer.accept(null, AuthErrors.notLoggedIn());
            return;
        }

        if (!AuthInfoUtils.isAlmostExpired(authInfo)) {
            MRGSLog.d("MRGSFacebook skip refresh token, cause: Auth data is up-to-date.");
            consumer.accept(authInfo, null);
            return;
        }

        // Checking for earlier waiters and adding this one in one locked step makes only the first
        // caller start the request. Example: three calls made while a refresh is running produce
        // one TokenRequest, and all three receive its result.
        boolean hasInProgress;
        synchronized (this.authInfoCallbacks) {
            hasInProgress = !authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(consumer);
        }

        // start refresh token
        if (!hasInProgress) {
            // The refresh uses the app's Facebook ID and the current token.
            final TokenRequest refreshTokenRequest =
                    new TokenRequest(this.appSettings.getFacebookId(), this.token.get());
            refreshTokenRequest.execute(new FacebookLogin() {
                @Override
                public void onSuccess(Token token) {
                    MRGSLog.vp("MRGSFacebook refresh toke success");
                    // The refreshed token is saved, so a restart does not bring back the old one.
                    setToken(token);
                    // The queue is answered only after the permission fetch, so waiters get auth
                    // info with up-to-date granted scopes.
                    updatePermissions(); // notify callback by listener.
                }

                @Override
                public void onError(@NonNull MRGSError error) {
                    MRGSLog.d("MRGSFacebook refresh toke error: " + error);
                    // A missing connection keeps the session so it can be retried; any other error
                    // logs out and reports an external logout before the waiters hear the error.
                    if (error.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code) {
                        logout();
                        FacebookMobile.this.notifyExternalLogout();
                    }

                    notifyRefreshToken(null, error);
                }
            });
        }
    }

    /**
     * If setToken rejected the refreshed token, there is no token left and the waiters get
     * notLoggedIn instead of a permission fetch.
     */
    private void updatePermissions() {
        if (!FacebookMobile.this.token.isPresent()) {
            MRGSLog.d("MRGSFacebook skip update permissions, cause: user is logout.");
            notifyRefreshToken(null, AuthErrors.notLoggedIn());
            return;
        }

        final UpdatePermissions updatePermissionRequest =
                new UpdatePermissions(this.token.get());
        updatePermissionRequest.execute(new UpdatePermissions.PermissionsCallback() {
            @Override
            public void onSuccess(List<String> result) {
                MRGSLog.vp("MRGSFacebook update permissions success");
                // The token is checked again because a logout can clear it while the permission
                // request runs.
                if (FacebookMobile.this.token.isPresent()) {
                    FacebookMobile.this.token.get().updateGrantedPermissions(result);
                }
                final MRGSAuthInfo info = FacebookMobile.this.token.isPresent()
                        ? getAuthInfoFromToken(FacebookMobile.this.token.get())
                        : null;

                // An error is produced only when no token is left to build auth info from.
                final MRGSError error = info == null
                        ? AuthErrors.apiError("Unknown error")
                        : null;
                notifyRefreshToken(info, error);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSLog.d("MRGSFacebook update permissions error: " + error);
                notifyRefreshToken(null, error);
            }
        });
    }

    /**
     * The queue is copied and cleared before any consumer runs, so a consumer that calls
     * refreshToken again joins a new queue and starts a new refresh; consumers run while the lock
     * is held.
     */
    private void notifyRefreshToken(@Nullable MRGSAuthInfo authInfo, @Nullable final MRGSError error) {
        synchronized (this.authInfoCallbacks) {
            final List<BiConsumer<MRGSAuthInfo, MRGSError>> callbacks =
                    new ArrayList<>(this.authInfoCallbacks);
            this.authInfoCallbacks.clear();

            for (BiConsumer<MRGSAuthInfo, MRGSError> consumer : callbacks) {
                consumer.accept(authInfo, error);
            }
        }
    }

    /**
     * First step after browser login: the current user is cleared because the account may have
     * changed, MRGS is told about the login, and the granted permissions for the new, not yet
     * stored token are fetched.
     */
    private class OnLoginCallbackProxy implements FacebookLogin {
        private final FacebookMobile facebook;
        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(@NonNull FacebookMobile facebook, @NonNull MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.callback = callback;
        }

        @Override
        public void onSuccess(final Token token) {
            currentUser = Optional.empty();
            games.my.mrgs.MRGSSocial.onLogin("facebook");

            final UpdatePermissions updatePermissionRequest = new UpdatePermissions(token);
            updatePermissionRequest.execute(new MRGSLoginPermissions(facebook, token, callback));
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            currentUser = Optional.empty();
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }

    /**
     * Second step: the granted permissions are written into the token before it is stored and
     * turned into auth info, so both carry them; then the current user is fetched for the new
     * session.
     */
    private class MRGSLoginPermissions implements UpdatePermissions.PermissionsCallback {

        private final FacebookMobile facebook;
        private final Token token;
        private final MRGSLoginCallback callback;

        MRGSLoginPermissions(FacebookMobile facebook, Token token, @NonNull MRGSLoginCallback callback) {
            this.facebook = facebook;
            this.token = token;
            this.callback = callback;
        }

        @Override
        public void onSuccess(List<String> grantedPermissions) {
            this.token.updateGrantedPermissions(grantedPermissions);
            // If the token is rejected here, the session is logged out and the getCurrentUser call
            // below fails with notLoggedIn.
            setToken(token);

            final MRGSAuthInfo authInfo = getAuthInfoFromToken(token);
            this.facebook.getCurrentUser(new MRGSUserInfoCallbackInterceptor(callback, authInfo));
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }

    }

    /**
     * Last step of login: combines the auth info from the previous step with the fetched user into
     * Credentials and delivers them on the UI thread.
     */
    private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {

        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        MRGSUserInfoCallbackInterceptor(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(final MRGSUser user) {
            final Credentials credentials = new Credentials(getSocialId());
            credentials.setAuthInfo(this.authInfo);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);

            // When getCurrentUser had to fetch the user, it has already sent the user info once
            // before this callback runs.
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(credentials));
        }

        @Override
        public void onError(@NonNull MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }
}
