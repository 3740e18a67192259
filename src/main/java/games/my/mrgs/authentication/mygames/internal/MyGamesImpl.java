/*
 * Implements MyGames login for MRGS by opening a browser-based login, storing the returned token,
 * fetching the user profile and keeping both in encrypted files that the constructor reloads. A
 * login passes through OnLoginCallbackProxy, which saves the token and requests the profile, and
 * then through OnUserCallbackProxy, which reports the user to MRGSSocial, saves it and answers the
 * caller on the UI thread. getAuthInfo and getAccessToken go through refreshToken, which renews a
 * nearly expired token; concurrent callers share one request through the synchronized
 * authInfoCallbacks list. A failed refresh other than a lost connection logs the user out and
 * notifies the external logout listener, or holds the event until a listener is set.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;
import android.os.Bundle;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthInfoStorage;
import games.my.mrgs.authentication.internal.AuthInfoUtils;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.MRGSAccessTokenImpl;
import games.my.mrgs.authentication.internal.UserUtils;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.request.RefreshTokenRequest;
import games.my.mrgs.authentication.mygames.internal.request.UserRequest;
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesLoginController;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.List;

public final class MyGamesImpl extends MRGSMyGames {

    private final UserStorage userStorage;
    private final AuthInfoStorage authStorage;

    private final MRGSExternalSDKParams.MyGamesAuthParams settings;
    private final String appId;

    /**
     * In-memory copies of what the two storages hold; setToken/resetToken and setUser/resetUser
     * change memory and file together so that they stay in step.
     */
    private Optional<MRGSUser> userOptional;
    private Optional<MRGSAuthInfo> authInfoOptional;

    private MRGSAuthentication.OnExternalLogoutListener externalLogoutListener;
    /**
     * Set when a failed refresh logs the user out while no listener is registered;
     * setOnExternalLogoutListener delivers the event once and then clears this flag.
     */
    private boolean pendingExternalLogout;
    private boolean isLocalizationEnabled = false;
    private boolean shouldHideBrandOccurrences = false;

    /**
     * Callers waiting on the in-flight token refresh, guarded by synchronizing on the list itself;
     * an empty list means no refresh request is running.
     */
    private final List<BiConsumer<MRGSAuthInfo, MRGSError>> authInfoCallbacks = new ArrayList<>();

    public MyGamesImpl(
            String appId,
            String encryptString,
            MRGSExternalSDKParams.MyGamesAuthParams settings
    ) {
        this.appId = appId;
        this.settings = settings;

        userStorage = UserStorage.createMyGamesStorage(encryptString);
        authStorage = AuthInfoStorage.createMyGamesStorage(encryptString);

        // Restores the session saved by an earlier run; isLoggedIn below depends only on the
        // loaded auth info having a non-empty access token.
        userOptional = userStorage.load();
        authInfoOptional = authStorage.load(getSocialId());

        if (isLoggedIn()) {
            // No need to notify someone that we update auth data
            refreshToken(Consumers.emptyBiConsumer());
        }
    }

    public void setLocalisationEnabled(boolean isLocalizationEnabled) {
        MRGSLog.function();
        this.isLocalizationEnabled = isLocalizationEnabled;
    }

    public String getHost() {
        String dev = settings.isDevEnvironment() ? "dev-" : "";
        if (MRGSStringUtils.isEmpty(settings.getHost())) {
            return String.format("https://account.%s/oauth2/", dev + "my.games");
        } else {
            String host = settings.getHost();
            if (host.startsWith("http://") ||
                    host.startsWith("https://")) {
                return host;
            }
            return String.format("https://account.%s/oauth2/", dev + host);
        }
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        return "mygames";
    }

    @Override
    public void login(final MRGSLoginCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");

        // The login UI needs a live activity; without one, the caller receives an API error
        // synchronously and no login screen is shown.
        Activity currentActivity = MRGService.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            callback.onError(AuthErrors.apiError("No activity attached."));
            return;
        }

        String clientId = settings.getClientId();
        boolean isDevEnv = settings.isDevEnvironment();
        OnLoginCallbackProxy proxyCallback = new OnLoginCallbackProxy(callback);

        // Custom tabs are used only when brand hiding is off and the device supports them. Only
        // the WebView path receives the hide-brand flag, so hiding brand occurrences always forces
        // the WebView.
        if (!shouldHideBrandOccurrences && Utility.isCustomTabSupported(currentActivity)) {
            MyGamesLoginController.loginInChromeTabs(
                    currentActivity, appId, clientId, getLocale(), isDevEnv, proxyCallback);
        } else {
            MyGamesLoginController.loginInWebView(
                    currentActivity, appId, clientId, getLocale(), shouldHideBrandOccurrences, isDevEnv, proxyCallback);
        }

    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        login(callback);
    }

    @Override
    public void login(List<String> list, MRGSLoginCallback callback) {
        MRGSLog.function();
        login(callback);
    }

    /**
     * Returns null when localisation is off or the device language is empty. Otherwise the
     * language code is doubled into a locale, so "de" becomes "de_DE". "en" is special-cased to
     * "en_US" instead of "en_EN".
     */
    private String getLocale() {
        if (isLocalizationEnabled) {
            String language = MRGSDevice.getInstance().getLanguage();
            if (MRGSStringUtils.isEmpty(language)) {
                return null;
            } else {
                if (language.equals("en")) {
                    return "en_US";
                } else {
                    return language + "_" + language.toUpperCase();
                }
            }
        } else {
            return null;
        }
    }

    @Override
    public void logout() {
        MRGSLog.function();

        // Clears session state both on this instance and on disk. The external logout listener is
        // not told, because notifyAboutLogout is reached only from a failed refresh.
        authInfoOptional = Optional.empty();

        resetToken();
        resetUser();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();

        // A stored auth record whose access token is empty still counts as logged out.
        return authInfoOptional.isPresent() &&
                !MRGSStringUtils.isEmpty(authInfoOptional.get().accessToken());
    }

    @Override
    public void setOnExternalLogoutCallback(final MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        setOnExternalLogoutListener(callback != null ? callback::onUserLogout : null);
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener onExternalLogoutListener) {
        MRGSLog.function();

        this.externalLogoutListener = onExternalLogoutListener;

        // Replays, once, a logout that happened while no listener was set; the listener is called
        // directly on the caller's thread.
        if (pendingExternalLogout && onExternalLogoutListener != null) {
            onExternalLogoutListener.onUserLogout(getSocialId());
            pendingExternalLogout = false;
        }
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        // Returns the cached record without checking expiry; the callback form is the one that
        // refreshes the token.
        return authInfoOptional.orElse(null);
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // The callback may run immediately on the calling thread (when not logged in, or when the
        // token is still fresh), or later on the UI thread after a refresh request.
        refreshToken(callback);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // Has the same timing as getAuthInfo. The auth info, which is null on every error path, is
        // converted before being passed on together with the error.
        getAuthInfo((authInfo, error) -> callback.accept(MRGSAccessTokenImpl.from(authInfo), error));
    }

    @Override
    public void getCurrentUser(final MRGSAuthentication.UserCallback userCallback) {
        MRGSLog.function();

        // Needs both a live token and a stored profile. If the profile fetch failed after login,
        // the token is kept but this still reports notLoggedIn.
        if (isLoggedIn() && userOptional.isPresent()) {
            userCallback.onSuccess(userOptional.get());
        } else {
            userCallback.onError(AuthErrors.notLoggedIn());
        }
    }

    @Override
    public void getUserAvatar(MRGSUser user, final MRGSAvatarCallback callback) {
        // Every avatar overload ends in the four-argument form, which always reports notSupported,
        // so the sizes have no effect.
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int heigth) {
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();

        callback.onError(AuthErrors.notSupported("Avatar not supported for MyGames login."));
    }

    @Override
    public void setHideBrandOccurrences(boolean shouldHideBrandOccurrences) {
        MRGSLog.function();
        this.shouldHideBrandOccurrences = shouldHideBrandOccurrences;
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        MRGSLog.function();
        return this.shouldHideBrandOccurrences;
    }

    /**
     * Changes memory and file together; the file is what the constructor reloads on the next
     * start.
     */
    private void setToken(MRGSAuthInfo authInfo) {
        authInfoOptional = Optional.of(authInfo);
        authStorage.save(authInfo);
    }

    private void resetToken() {
        authInfoOptional = Optional.empty();
        authStorage.clear();
    }

    private void setUser(MRGSUser user) {
        userOptional = Optional.of(user);
        userStorage.save(user);
    }

    private void resetUser() {
        userOptional = Optional.empty();
        userStorage.clear();
    }

    /**
     * Merges the user bundle with the current auth bundle before handing it to MRGSSocial. It
     * reads authInfoOptional directly, so setToken must already have run, as OnLoginCallbackProxy
     * ensures before calling fetchUser.
     */
    private void sendUserInfoToMRGS(MRGSUser user) {
        Bundle userInfo = UserUtils.toBundle(user, "mygames");
        userInfo.putAll(authInfoOptional.get().toBundle());

        MRGSSocial.setUserInfo(userInfo);
    }

    private void fetchUser(String accessToken, MRGSAuthentication.UserCallback callback) {
        UserRequest profileRequest = new UserRequest(appId, accessToken, settings.isDevEnvironment());
        profileRequest.getUser(callback);
    }

    private void refreshToken(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        // Two early exits answer on the calling thread: no stored auth gives notLoggedIn, and a
        // token that is not yet almost expired is returned as is.
        MRGSAuthInfo auth = authInfoOptional.orElse(null);
        if (auth == null) {
            MRGSLog.d("MRGSMyGames skip refresh token cause: the user is logout");

            callback.accept(null, AuthErrors.notLoggedIn());
            return;
        } else if (!AuthInfoUtils.isAlmostExpired(auth)) {
            MRGSLog.d("MRGSMyGames skip refresh token, cause: Auth data is up-to-date.");

            callback.accept(auth, null);
            return;
        }

        boolean emptyCallbacks;
        // Subscribe to events.
        synchronized (authInfoCallbacks) {
            emptyCallbacks = authInfoCallbacks.isEmpty();

            authInfoCallbacks.add(callback);
        }

        // Prevent sending multiple requests.
        if (!emptyCallbacks) {
            return;
        }

        // The refresh is made with the stored token secret, not with the access token.
        RefreshTokenRequest request = new RefreshTokenRequest(appId, auth.tokenSecret());

        request.getToken(new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                MRGSLog.vp("MRGSMyGames refresh token success");

                setToken(credentials.getAuthInfo());

                // The response may carry no user; in that case the stored profile is kept
                // unchanged.
                if (credentials.getUser() != null) {
                    setUser(credentials.getUser());
                }

                // Reads back the value just stored rather than the response, and reports an error
                // only if nothing ended up stored.
                MRGSAuthInfo info = authInfoOptional.orElse(null);
                MRGSError error = info == null ?
                        AuthErrors.apiError("Unknown error") : null;

                notifyRefreshToken(info, error);
            }

            @Override
            public void onError(MRGSError e) {
                MRGSLog.vp("MRGSMyGames refresh token error: " + e.toString());

                // There is no need to reset user on connection error
                if (e.getErrorCode() != MRGSAuthenticationError.NO_CONNECTION.code) {
                    resetToken();
                    resetUser();

                    notifyAboutLogout();
                }

                notifyRefreshToken(null, e);
            }
        });
    }

    /**
     * The listener runs on the UI thread; without a listener, the logout is remembered in
     * pendingExternalLogout.
     */
    private void notifyAboutLogout() {
        if (externalLogoutListener != null) {
            MRGSThreadUtil.invokeInUiThread(() -> {
                externalLogoutListener.onUserLogout(getSocialId());
            });
        } else {
            pendingExternalLogout = true;
        }
    }

    private void notifyRefreshToken(final MRGSAuthInfo authInfo, final MRGSError error) {

        synchronized (authInfoCallbacks) {
            // Takes a snapshot and clears the list under the lock, so a refresh requested after
            // this point starts a new request instead of joining a finished one. Each waiter is
            // posted to the UI thread separately.
            List<BiConsumer<MRGSAuthInfo, MRGSError>> callbacks = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();

            for (BiConsumer<MRGSAuthInfo, MRGSError> callback : callbacks) {
                MRGSThreadUtil.invokeInUiThread(() -> {
                    callback.accept(authInfo, error);
                });
            }
        }
    }

    /**
     * Wraps the caller's login callback so that a successful login also stores the token and
     * fetches the profile before the caller is answered.
     */
    private class OnLoginCallbackProxy implements MRGSLoginCallback {
        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(MRGSLoginCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            MRGSLog.vp("MRGSMyGames login success");
            MRGSSocial.onLogin("mygames");

            OnUserCallbackProxy userCallbackProxy = new OnUserCallbackProxy(callback, credentials.getAuthInfo());

            // The token must be stored before fetchUser, because OnUserCallbackProxy calls
            // sendUserInfoToMRGS, which reads it from authInfoOptional.
            setToken(credentials.getAuthInfo());
            fetchUser(credentials.getAuthInfo().accessToken(), userCallbackProxy);
        }

        @Override
        public void onError(MRGSError e) {
            MRGSLog.vp("MRGSMyGames login error: " + e.toString());

            MRGSThreadUtil.invokeInUiThread(() -> {
                callback.onError(e);
            });
        }
    }

    /**
     * Second stage of login, which turns the fetched profile into credentials for the caller. If
     * this fetch fails, the token stays stored while the caller receives the error.
     */
    private class OnUserCallbackProxy implements MRGSAuthentication.UserCallback {
        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        OnUserCallbackProxy(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(MRGSUser user) {
            MRGSLog.vp("MRGSMyGames fetch user info success");

            Credentials credentials = new Credentials(getSocialId());
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);

            sendUserInfoToMRGS(user);

            // Saving the user and answering the caller happen together on the UI thread, so the
            // callback sees the profile already stored.
            MRGSThreadUtil.invokeInUiThread(() -> {
                setUser(credentials.getUser());
                callback.onSuccess(credentials);
            });
        }

        @Override
        public void onError(MRGSError e) {
            MRGSLog.vp("MRGSMyGames fetch user info error: " + e.toString());

            MRGSThreadUtil.invokeInUiThread(() -> {
                callback.onError(e);
            });
        }
    }
}
