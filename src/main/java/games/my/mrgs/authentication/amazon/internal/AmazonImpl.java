/*
 * Signs a user in with Amazon, keeps the resulting access token and reports the user to MRGS. A
 * login sends an authorize request through `requestContext`, whose registered listener stores the
 * token in memory and in `storage`. It then fetches the Amazon user through
 * `OnUserResultCallbackProxy`, which builds the credentials for the login callback. Callers
 * needing a token go through `refreshToken`: it returns the cached token unless it is nearly
 * expired, and otherwise asks the SDK for a new one. Concurrent refresh requests share one SDK
 * call. A failed refresh clears the token and raises an external logout, which is held back until
 * a logout listener is set.
 */
package games.my.mrgs.authentication.amazon.internal;

import android.os.Bundle;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import games.my.mrgs.MRGS;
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
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthInfoStorage;
import games.my.mrgs.authentication.internal.AuthInfoUtils;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.MRGSAccessTokenImpl;
import games.my.mrgs.authentication.internal.UserUtils;
import games.my.mrgs.internal.utils.Consumers;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class AmazonImpl extends MRGSAmazon {
    private final AuthInfoStorage storage;
    private final RequestContext requestContext;
    /**
     * Consumers waiting for the refresh in flight; a non-empty list means a refresh is already
     * running, and every access synchronizes on the list itself.
     */
    private final List<BiConsumer<MRGSAuthInfo, MRGSError>> authInfoCallbacks = new ArrayList<>();
    /**
     * Receives the results of `AuthorizationManager.authorize` calls made with `requestContext`;
     * it works only because the constructor registers it.
     */
    private final AuthorizeListener authorizeListener = new AuthorizeListener() {
        @Override
        public void onSuccess(AuthorizeResult result) {
            // The token is saved and the social login is reported even when no login callback is
            // set.
            final MRGSAuthInfo authInfo = authInfoFromAuthorizeResult(result);
            setToken(authInfo);
            MRGSSocial.onLogin("amazon");
            if (loginCallback != null) {
                // The proxy turns the user-fetch result into login credentials instead of a bare
                // user.
                getCurrentUser(new OnUserResultCallbackProxy(loginCallback, authInfo));
            }
        }

        @Override
        public void onError(AuthError ae) {
            if (loginCallback != null) {
                // The numeric code comes from the SDK error type, and the message is passed
                // through unchanged.
                final int type = ae.getType().value();
                final String message = ae.getMessage();
                final MRGSError error = new MRGSError(type, message);
                MRGSThreadUtil.invokeInUiThread(() -> loginCallback.onError(error));
            }
        }

        @Override
        public void onCancel(AuthCancellation ac) {
            if (loginCallback != null) {
                // A user cancellation reaches the caller as an error, not as a separate outcome.
                MRGSThreadUtil.invokeInUiThread(() -> loginCallback.onError(AuthErrors.canceled()));
            }
        }
    };
    private MRGSLoginCallback loginCallback;
    /**
     * Set when a refresh ends the session while no logout listener exists; it is replayed once a
     * listener is set.
     */
    private boolean pendingExternalLogout;
    private MRGSAuthentication.OnExternalLogoutListener logoutListener;
    /**
     * In-memory token, loaded from storage at construction and replaced only through `setToken`
     * and `resetToken`.
     */
    private Optional<MRGSAuthInfo> authInfoOptional;
    /**
     * Base scopes, also used for refresh; scopes from each login are added and never removed.
     */
    private final Set<String> scopes = new HashSet<>(Arrays.asList("profile", "postal_code"));

    AmazonImpl(String key) {
        storage = AuthInfoStorage.createAmazonStorage(key);
        requestContext = RequestContext.create(MRGService.getAppContext());
        // Registering before any authorize call lets the SDK route login results to
        // `authorizeListener`.
        requestContext.registerListener(authorizeListener);

        authInfoOptional = loadToken();
        // An unexpired stored token is refreshed at once if near expiry; the empty consumer means
        // no caller waits on the result.
        if (isLoggedIn()) {
            refreshToken(Consumers.emptyBiConsumer());
        }
    }

    public static AmazonImpl newInstance(String key) {
        return new AmazonImpl(key);
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        return "amazon";
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        // An empty list means only the base scopes in `scopes` are requested.
        loginWithScopes(Collections.emptyList(), callback);
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback callback) {
        MRGSLog.function();
        login(scopes, callback);
    }

    @Override
    public void login(List<String> scopesList, MRGSLoginCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLoginCallback cannot be null.");
        if (scopesList != null) {
            // A null list is allowed; added scopes stay in the set for every later login and
            // refresh.
            scopes.addAll(scopesList);
        }
        // Only the latest callback is kept, so a second login before the first result arrives
        // takes over that result.
        loginCallback = callback;

        final Scope[] scopesToLogin = getScopes(scopes);
        AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext)
                .addScopes(scopesToLogin)
                .build());
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // The local token is cleared only if the SDK sign-out succeeds; on error it stays in
        // memory and in storage.
        AuthorizationManager.signOut(MRGService.getAppContext(), new Listener<Void, AuthError>() {
            @Override
            public void onSuccess(Void ignored) {
                // The stored copy is cleared too, so a restart does not bring the session back.
                resetToken();
            }

            @Override
            public void onError(AuthError authError) {
                MRGSLog.error("MRGSAmazon error logout" + authError);
            }
        });
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        final MRGSAuthInfo authInfo = authInfoOptional.orElse(null);
        // An expired token still sits in `authInfoOptional` but counts as logged out.
        return (authInfo != null) && (!AuthInfoUtils.isExpired(authInfo));
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        // The method reference adapts the older callback type; passing null clears the listener.
        setOnExternalLogoutListener(callback != null ? callback::onUserLogout : null);
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        logoutListener = listener;

        // Delivers a logout that happened before any listener existed, then clears the flag so it
        // fires only once.
        if (pendingExternalLogout && logoutListener != null) {
            logoutListener.onUserLogout(getSocialId());
            pendingExternalLogout = false;
        }
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        // Returns the cached token without refreshing, even if it has expired, or null when none
        // is held.
        return authInfoOptional.isPresent() ? authInfoOptional.get() : null;
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> consumer) {
        MRGSLog.function();
        refreshToken(consumer);
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        MRGSLog.function();
        // Each result of `getAuthInfo` is mapped through `MRGSAccessTokenImpl.from`, including the
        // error case where `authInfo` is null.
        getAuthInfo((authInfo, error) -> consumer.accept(MRGSAccessTokenImpl.from(authInfo), error));
    }

    private void refreshToken(BiConsumer<MRGSAuthInfo, MRGSError> consumer) {
        final MRGSAuthInfo authInfo = authInfoOptional.orElse(null);
        // A missing token gives an immediate not-logged-in error, without calling the SDK.
        if (authInfo == null) { //It means user logged out
            MRGSLog.d("MRGSAmazon skip refresh token, cause: user is logout.");
            consumer.accept(null, AuthErrors.notLoggedIn());
            return;
        }

        // A token not yet near expiry goes straight back to the consumer on the calling thread.
        if (!AuthInfoUtils.isAlmostExpired(authInfo)) {
            MRGSLog.d("MRGSAmazon skip refresh token, cause: Auth data is up-to-date.");
            consumer.accept(authInfo, null);
            return;
        }

        final boolean waitTokenRefresh;
        // Checking and adding under one lock makes only the first caller start the SDK call; for
        // example, three calls during one refresh cause one `getToken` and three notifications.
        synchronized (authInfoCallbacks) {
            waitTokenRefresh = !authInfoCallbacks.isEmpty();
            authInfoCallbacks.add(consumer);
        }

        if (waitTokenRefresh) {
            return;
        }

        final Scope[] scopes = getScopes(this.scopes);
        AuthorizationManager.getToken(MRGService.getAppContext(), scopes, new Listener<AuthorizeResult, AuthError>() {
            @Override
            public void onSuccess(AuthorizeResult authorizeResult) {
                // A successful reply without an access token means the session is gone, so it is
                // handled like a failure.
                if (authorizeResult.getAccessToken() != null) {
                    final MRGSAuthInfo authInfo = authInfoFromAuthorizeResult(authorizeResult);
                    setToken(authInfo);
                    notifyRefreshToken(authInfo, null);
                } else {
                    resetToken();
                    notifyAboutLogout();
                    notifyRefreshToken(null, AuthErrors.notLoggedIn());
                }
            }

            @Override
            public void onError(AuthError authError) {
                MRGSLog.d("MRGSAmazon#getToken error: " + authError);
                // Any SDK error clears the stored token and signals an external logout, not just a
                // failed refresh.
                resetToken();
                notifyAboutLogout();
                notifyRefreshToken(null, AuthErrors.notLoggedIn());
            }
        });
    }

    private void notifyRefreshToken(MRGSAuthInfo authInfo, MRGSError error) {
        synchronized (authInfoCallbacks) {
            // The list is copied and cleared before the consumers run, so a later request starts a
            // fresh refresh instead of joining a finished one.
            final List<BiConsumer<MRGSAuthInfo, MRGSError>> copiedCallbacks = new ArrayList<>(authInfoCallbacks);
            authInfoCallbacks.clear();
            for (BiConsumer<MRGSAuthInfo, MRGSError> eachCallback : copiedCallbacks) {
                eachCallback.accept(authInfo, error);
            }
        }
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        // Fetches the profile of the currently signed-in Amazon user from the SDK.
        User.fetch(MRGService.getAppContext(), new Listener<User, AuthError>() {

            @Override
            public void onSuccess(User user) {
                final MRGSUser amazonUser = AuthUser.builder(user.getUserId(), getSocialId())
                        .withFullName(user.getUserName())
                        .withLocation(user.getUserPostalCode())
                        .build();
                // A login proxy sends the user info itself; sending also needs a held token,
                // because `sendUserInfoToMRGS` reads `authInfoOptional.get()`.
                if (!(callback instanceof OnUserResultCallbackProxy) && authInfoOptional.isPresent()) {
                    sendUserInfoToMRGS(amazonUser);
                }
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(amazonUser));
            }

            @Override
            public void onError(AuthError authError) {
                final int errorCode = authError.getType().value();
                final String description = authError.getMessage();
                final MRGSError error = new MRGSError(errorCode, description);
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        });
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        // Zero sizes are passed, and every overload reports an error in any case.
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int avatarWidth, int avatarHeight) {
        getUserAvatar(user, avatarWidth, avatarHeight, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int avatarWidth, int avatarHeight, MRGSAvatarCallback callback) {
        MRGSLog.function();
        // Unlike the other callbacks, this one runs on the caller's thread, not posted to the UI
        // thread.
        callback.onError(AuthErrors.notSupported("Avatar not supported for Amazon login."));
    }

    private void notifyAboutLogout() {
        // The field is read once, so the null check and the call see the same listener.
        final MRGSAuthentication.OnExternalLogoutListener listener = logoutListener;
        if (listener != null) {
            listener.onUserLogout(getSocialId());
        } else {
            // Without a listener, the logout is remembered for `setOnExternalLogoutListener` to
            // deliver.
            pendingExternalLogout = true;
        }
    }

    private Scope[] getScopes(Collection<String> rawScopes) {
        final int size = rawScopes.size();
        // The array size matches the collection, and the scopes follow its iteration order.
        final Scope[] normalizedScopes = new Scope[size];
        int index = 0;
        for (String rawScope : rawScopes) {
            normalizedScopes[index] = new Scope(rawScope);
            index++;
        }
        return normalizedScopes;
    }

    private MRGSAuthInfo authInfoFromAuthorizeResult(AuthorizeResult result) {
        //Token is treated as valid for 1 hour from now.
        final long expiresAt = MRGS.timeUnix() + TimeUnit.HOURS.toSeconds(1);
        return new MRGSAuthInfo(getSocialId(), result.getAccessToken(), "", expiresAt);
    }

    private void setToken(MRGSAuthInfo authInfo) {
        // Memory and storage are updated together, so a restart reloads the same token.
        authInfoOptional = Optional.of(authInfo);
        storage.save(authInfo);
    }

    private void resetToken() {
        authInfoOptional = Optional.empty();
        storage.clear();
    }

    private Optional<MRGSAuthInfo> loadToken() {
        // Storage lookups are keyed by the social id, "amazon".
        return storage.load(getSocialId());
    }

    private void sendUserInfoToMRGS(MRGSUser user) {
        final Bundle bundle = UserUtils.toBundle(user, "amazon");
        // Requires a held token; its fields are merged into the user bundle before sending.
        bundle.putAll(authInfoOptional.get().toBundle());
        MRGSSocial.setUserInfo(bundle);
    }

    /**
     * Completes a login once the user fetch ends, pairing the fetched user with the token captured
     * at authorization.
     */
    private class OnUserResultCallbackProxy implements MRGSAuthentication.UserCallback {

        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        OnUserResultCallbackProxy(MRGSLoginCallback callback, MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(MRGSUser user) {
            final Credentials credentials = new Credentials(getSocialId());
            // The token comes from the authorize result, not from `authInfoOptional`, which a
            // later refresh or logout may change.
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            sendUserInfoToMRGS(user);
            MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(credentials));
        }

        @Override
        public void onError(MRGSError error) {
            // A failed user fetch fails the whole login, although the token has already been
            // stored.
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }
}
