/*
 * Implements Google Play Games sign-in and profile access for the MRGS authentication layer, built
 * on the Google Sign-In client. The login methods first try a silent sign-in on a lazily built
 * client. If that fails, or gives no account, the interactive sign-in intent is launched through
 * ResultReceiverActivity, and its result comes back in LoginResultReceiver. Each accepted account
 * goes through setSignInAccount, which derives the auth info, and then OnLoginCallbackProxy
 * fetches the current user; MRGSUserInfoCallbackInterceptor wraps that user into Credentials for
 * the caller. The client, account, auth info, scopes and a weakly held activity are shared state,
 * and a change of scopes drops the cached client so that the next login rebuilds its options.
 */
package games.my.mrgs.authentication.googlegames.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.googlegames.MRGSGoogleGames;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.MRGSAccessTokenImpl;
import games.my.mrgs.authentication.internal.ResultReceiverActivity;
import games.my.mrgs.authentication.internal.UserUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public final class GoogleGamesImpl extends MRGSGoogleGames {
    public static final String GOOGLE_PLAY_GAMES_PACKAGE = "com.google.android.play.games";
    /**
     * Read-only configuration that picks plain sign-in or games options, ID token or server auth
     * code, and the client id passed to the builder.
     */
    private final MRGSExternalSDKParams.GooglePlayGamesParams settings;

    /**
     * Built lazily by getSignInClient and then reused; resetClient clears it, and so does a
     * completed sign-out.
     */
    private Optional<GoogleSignInClient> client = Optional.empty();
    /**
     * Filled by setSignInAccount; getCurrentUser calls get() on it only after isLoggedIn has
     * refreshed it.
     */
    private Optional<GoogleSignInAccount> signInAccount = Optional.empty();
    /**
     * Derived again from the account on every setSignInAccount call, so it always matches the last
     * account stored.
     */
    private Optional<MRGSAuthInfo> authInfo = Optional.empty();

    /**
     * Compared by list contents in login(scopes, callback), so passing an equal list keeps the
     * cached client.
     */
    private List<String> scopes = Collections.emptyList();
    /**
     * Held weakly so this object never keeps an activity alive; getLastUsedActivity refills it
     * once it is cleared.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<>(null);

    public GoogleGamesImpl(MRGSExternalSDKParams.GooglePlayGamesParams settings) {
        this.settings = settings;
    }

    /**
     * Chooses DEFAULT_SIGN_IN instead of the games options in getSignInClient, and makes
     * getCurrentUser skip the Players API.
     */
    private boolean isOnlySignIn() {
        return settings.getSignInOptions() == MRGSExternalSDKParams.GooglePlayGamesParams.SignInOptions.SIGN_IN;
    }

    @Override
    public String getSocialId() {
        MRGSLog.function();
        return "google_games";
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();

        // Reuses the cached client when there is one; building a new one needs an activity, so
        // with no activity both checks below fail.
        client = getSignInClient();
        Activity lastUsedActivity = getLastUsedActivity();
        OnLoginCallbackProxy callbackProxy = new OnLoginCallbackProxy(this, callback);
        // This error goes straight to the caller's callback on the current thread, while later
        // failures go through the proxy and are posted to the UI thread.
        if (!client.isPresent() || lastUsedActivity == null) {
            callback.onError(AuthErrors.apiError("MRGSGoogleGames#login failed - no client."));
            return;
        }
        // silentSignIn tries to reuse an existing grant without showing UI; the listener is scoped
        // to the activity it is given.
        client.get()
              .silentSignIn()
              .addOnCompleteListener(lastUsedActivity,
                                     task -> {
                                         try {
                                             // getResult throws when the task has failed, so a
                                             // failed silent attempt ends in the catch and falls
                                             // back to interactive login, just as a null account
                                             // does.
                                             GoogleSignInAccount account = task.getResult();
                                             if (account != null) {
                                                 // The proxy stores the same account again in
                                                 // onSuccess; calling it here as well means authInfo
                                                 // is ready before onLogin is reported.
                                                 setSignInAccount(account);
                                                 MRGSSocial.onLogin("google_games");
                                                 callbackProxy.onSuccess(account);
                                             } else {
                                                 internalLogin(callbackProxy);
                                             }
                                         } catch (Exception e) {
                                             MRGSLog.error("signInResult:failed " + e.getMessage());
                                             internalLogin(callbackProxy);
                                         }
                                     });
    }

    @Override
    public void loginWithScopes(List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(scopes, callback);
    }

    @Override
    public void login(List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // Example: the stored list is empty at first, so a call with ["a"] differs, and the client
        // and account are dropped; the next login builds a client that requests "a".
        if (!this.scopes.equals(scopes)) {
            resetClient();
            this.scopes = scopes;
        }
        login(callback);
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Sign-out is attempted only when a last signed-in account exists; the check also needs an
        // attached activity.
        if (isLoggedIn()) {
            Activity activity = getLastUsedActivity();

            // getSignInClient may build a new client here. Only client and authInfo are cleared,
            // and only once the sign-out task completes, so until then the cached state still
            // describes the old account.
            getSignInClient().ifPresent(signInClient -> signInClient.signOut()
                                                                    .addOnCompleteListener(activity,
                                                                                           task -> {
                                                                                               client = Optional.empty();
                                                                                               authInfo = Optional.empty();
                                                                                           }));
        }
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        Activity activity = getLastUsedActivity();
        if (activity == null) {
            MRGSLog.vp("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            return false;
        }
        // The signed-in state comes from the account that Google Sign-In keeps on the device, not
        // from this object's fields.
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        if (lastSignedInAccount == null) {
            return false;
        }
        // This side effect refreshes signInAccount and authInfo, and other methods rely on it
        // after a true result.
        setSignInAccount(lastSignedInAccount);
        return true;
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutCallback not supported.");
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutListener not supported.");
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        // A cached value is returned first; otherwise isLoggedIn fills authInfo through
        // setSignInAccount, so the get() after a true result has a value.
        if (authInfo.isPresent()) {
            return authInfo.get();
        }
        if (isLoggedIn()) {
            return authInfo.get();
        }
        MRGSLog.error("Google games user not logged in but getAuthInfoCalled");
        return null;
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // The callback form always checks again through isLoggedIn, which also refreshes authInfo
        // from the device account.
        if (!isLoggedIn() || !authInfo.isPresent()) {
            callback.accept(null, AuthErrors.notLoggedIn());
            return;
        }
        callback.accept(authInfo.get(), null);
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "callback cannot be null.");
        // Both values are passed on as they are, so on failure the token is built from a null auth
        // info along with the error.
        getAuthInfo((mrgsAuthInfo, error) -> {
            callback.accept(MRGSAccessTokenImpl.from(mrgsAuthInfo), error);
        });
    }

    @Override
    public void getUserAvatar(MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        // Delegates with a width and height of 0.
        getUserAvatar(user, callback, 0, 0);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user,
                              @NonNull MRGSAvatarCallback callback,
                              int pxWidth,
                              int pxHeight) {
        getUserAvatar(user, pxWidth, pxHeight, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int pxWidth, int pxHeight, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(user, "MRGSUser cannot be null");
        Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null");
        // Loading is started from the UI thread, and both user and callback are checked before
        // anything is posted.
        MRGSThreadUtil.invokeInUiThread(() -> loadAvatar(user, callback));
    }

    private void loadAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        // The application context is used for ImageManager, so avatars load even with no activity
        // attached.
        Context appContext = MRGService.getAppContext();
        if (appContext == null) {
            callback.onError(AuthErrors.apiError("AppContext not set"));
            return;
        }
        String avatarUrl = user.getAvatarUrl();
        // A null or empty URL is rejected before any request is made.
        if (MRGSStringUtils.isEmpty(avatarUrl)) {
            callback.onError(AuthErrors.apiError("avatar uri is empty"));
            return;
        }
        // The loaded drawable is converted and delivered on the UI thread, whichever thread
        // ImageManager uses for the listener. A failed load gives no drawable.
        ImageManager.OnImageLoadedListener imageLoadedListener =
                (uri, drawable, b) -> MRGSThreadUtil.invokeInUiThread(() -> {
                    if (drawable == null) {
                        callback.onError(AuthErrors.apiError("avatar can not be loaded"));
                    } else {
                        callback.onSuccess(drawableToBitmap(drawable));
                    }
                });
        ImageManager.create(appContext).loadImage(imageLoadedListener, Uri.parse(avatarUrl));
    }

    /**
     * A BitmapDrawable that holds a bitmap returns that bitmap itself; any other drawable is
     * rendered into a new ARGB_8888 bitmap.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size report a value of zero or below, so they get a 1x1
        // bitmap; a 96x96 drawable gives a 96x96 bitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1,
                                         1,
                                         Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                         drawable.getIntrinsicHeight(),
                                         Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the whole canvas so that the drawable fills the bitmap when it is
        // drawn.
        drawable.setBounds(0,
                           0,
                           canvas.getWidth(),
                           canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        // Receives the current Optional as it is, so it is empty if no login or isLoggedIn has
        // stored an account yet.
        return new GoogleGamesAchievements(signInAccount);
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        return new GoogleGamesLeaderBoards(this, signInAccount);
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        // Besides the check, isLoggedIn stores the account, which makes the signInAccount.get()
        // calls below valid.
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }
        // In sign-in-only mode the user carries only the account id, and no user info is sent to
        // MRGS from here.
        if (isOnlySignIn()) {
            AuthUser user = AuthUser.builder(signInAccount.get().getId(), getSocialId())
                                    .build();
            callback.onSuccess(user);
            return;
        }

        Activity activity = getLastUsedActivity();
        if (activity == null) {
            callback.onError(AuthErrors.apiError("Activity is not attached."));
            return;
        }
        // The Players client needs both an activity and the signed-in account; its result is
        // handled on the listener's thread.
        Games.getPlayersClient(activity, signInAccount.get())
             .getCurrentPlayer()
             .addOnCompleteListener(task -> {
                 if (task.isSuccessful()) {
                     Player account = task.getResult();
                     if (account != null) {
                         MRGSLog.vp("Player stats loaded");
                         MRGSUser user = Utils.toMRGSUser(account);
                         // Sent before the callback; this relies on authInfo, which
                         // setSignInAccount set together with the account.
                         sendUserInfoToMRGS(user);
                         callback.onSuccess(user);
                     } else {
                         callback.onError(AuthErrors.apiError("Player is null."));
                     }
                 } else {
                     // Used only in the log line, and only when the exception is not an
                     // ApiException that carries its own status.
                     int status = 10;
                     if (task.getException() instanceof ApiException) {
                         ApiException apiException = (ApiException) task.getException();
                         status = apiException.getStatusCode();
                     }
                     MRGSLog.error("Failed to fetch Stats Data status: " +
                                   status +
                                   ": " +
                                   task.getException());
                     callback.onError(AuthErrors.apiError("Error getting current user"));
                 }
             });
    }

    /**
     * Returns the cached activity, or asks MRGService for the current one and caches it weakly;
     * this can still return null.
     */
    private Activity getLastUsedActivity() {
        Activity activity = lastActivity.get();
        if (activity != null) {
            return activity;
        }
        lastActivity = new WeakReference<>(MRGService.getInstance().getCurrentActivity());
        return lastActivity.get();
    }

    /**
     * Turns the scope strings into Scope objects in the same order, so ["a","b"] gives [Scope(a),
     * Scope(b)].
     */
    private Scope[] getScopes() {
        Scope[] scopes = new Scope[this.scopes.size()];
        for (int i = 0; i < this.scopes.size(); i++) {
            scopes[i] = new Scope(this.scopes.get(i));
        }
        return scopes;
    }

    private Optional<GoogleSignInClient> getSignInClient() {
        if (client.isPresent()) {
            return client;
        }
        Activity activity = getLastUsedActivity();
        if (activity != null) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(isOnlySignIn() ?
                                                                                  GoogleSignInOptions.DEFAULT_SIGN_IN :
                                                                                  GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            // Adds the user id to the request, which the sign-in-only path later reads with getId.
            builder.requestId();
            // The token kind requested here must match the field that setSignInAccount reads, ID
            // token for TOKEN and server auth code otherwise.
            if (settings.getLoginType() == MRGSExternalSDKParams.GooglePlayGamesParams.LoginType.TOKEN) {
                MRGSLog.vp("MRGSGoogleGames getSignInClient for token");
                builder.requestIdToken(settings.getClientId());
            } else {
                MRGSLog.vp("MRGSGoogleGames getSignInClient for serverAuthCode");
                builder.requestServerAuthCode(settings.getClientId());
            }
            // requestScopes takes one scope as a separate first argument, hence the size check;
            // ["a","b"] gives requestScopes(a, [a, b]).
            if (scopes.size() > 0) {
                builder.requestScopes(getScopes()[0],
                                      getScopes());
            }
            // The client is tied to the activity present when it is built and stays in use until
            // resetClient or sign-out clears it.
            client = Optional.of(GoogleSignIn.getClient(activity,
                                                        builder.build()));
        } else {
            MRGSLog.error("MRGSGoogleGames getSignInClient no activity attached!!!");
        }
        return client;
    }

    /**
     * Interactive step: ResultReceiverActivity runs the sign-in intent and reports its result to a
     * LoginResultReceiver wrapping the same proxy.
     */
    private void internalLogin(OnLoginCallbackProxy callback) {
        Optional<GoogleSignInClient> signInClient = getSignInClient();
        Activity activity = getLastUsedActivity();
        if (signInClient.isPresent() && activity != null) {
            ResultReceiverActivity.startIntentForResult(activity,
                                                        signInClient.get().getSignInIntent(),
                                                        new LoginResultReceiver(callback));
            return;
        }
        // Posted to the UI thread; the proxy's onFailure then posts the caller's error once more.
        MRGSThreadUtil.invokeInUiThread(() -> callback.onFailure(AuthErrors.apiError("MRGSGoogleGames internalLogin no activity attached or client not connected")));
    }

    /**
     * Clears the client and account but keeps authInfo, so a synchronous getAuthInfo can still
     * return the previous value.
     */
    private void resetClient() {
        client = Optional.empty();
        signInAccount = Optional.empty();
    }

    private void setSignInAccount(GoogleSignInAccount account) {
        this.signInAccount = Optional.of(account);
        // The token is the ID token or the server auth code, chosen by login type; the other two
        // fields are "" and 0L.
        MRGSAuthInfo info = new MRGSAuthInfo(getSocialId(), this.settings
                .getLoginType() == MRGSExternalSDKParams.GooglePlayGamesParams
                                                .LoginType.TOKEN ? account.getIdToken() : account
                                                     .getServerAuthCode(), "", 0L);
        this.authInfo = Optional.of(info);
    }

    private void sendUserInfoToMRGS(MRGSUser user) {
        // Auth info keys are added after the user's keys, so putAll lets auth values replace any
        // user entries with the same key; authInfo must be present.
        Bundle userInfo = UserUtils.toBundle(user, "google_games");
        userInfo.putAll(authInfo.get().toBundle());
        MRGSSocial.setUserInfo(userInfo);
    }

    /**
     * Receives the interactive sign-in result; its handler runs on the main looper, so
     * onReceiveResult is called on the main thread.
     */
    private final class LoginResultReceiver extends ResultReceiver {
        private final OnLoginCallbackProxy callback;

        LoginResultReceiver(OnLoginCallbackProxy mrgsLoginCallbackDispatcher) {
            super(new Handler(Looper.getMainLooper()));
            callback = mrgsLoginCallbackDispatcher;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == Activity.RESULT_OK) {
                // The result intent is read from the "ACTIVITY_RESULT" entry and then parsed by
                // Google Sign-In.
                Intent data = resultData.getParcelable("ACTIVITY_RESULT");
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                // Nothing is reported here unless the parsed task has already completed.
                if (task.isComplete()) {
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        if (account != null) {
                            setSignInAccount(account);
                            MRGSSocial.onLogin("google_games");
                            callback.onSuccess(account);
                        } else {
                            callback.onFailure(AuthErrors.apiError("MRGSGoogleGames auth returns unknown error"));
                        }
                    } catch (ApiException e) {
                        // A status of 12501 is reported as a cancellation; any other status
                        // becomes an API error carrying the exception message.
                        callback.onFailure(e.getStatusCode() == 12501 ? AuthErrors.canceled()
                                : AuthErrors.apiError("MRGSGoogleGames auth api exception; " + e.getMessage()));
                    }
                }
            } else {
                // Any result code other than RESULT_OK is reported with this message.
                callback.onFailure(AuthErrors.apiError("MRGSGoogleGames developer error"));
            }
        }
    }

    /**
     * Used as the getCurrentUser callback during login, and turns the fetched user into
     * Credentials using the auth info captured when the proxy succeeded.
     */
    private class MRGSUserInfoCallbackInterceptor implements MRGSAuthentication.UserCallback {
        private final MRGSLoginCallback callback;
        private final MRGSAuthInfo authInfo;

        MRGSUserInfoCallbackInterceptor(MRGSLoginCallback callback,
                                        MRGSAuthInfo authInfo) {
            this.callback = callback;
            this.authInfo = authInfo;
        }

        @Override
        public void onSuccess(MRGSUser user) {
            Credentials credentials = new Credentials(getSocialId());
            credentials.setAuthInfo(authInfo);
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);

            // In games mode getCurrentUser has already sent this user, so the info is set twice
            // per login; in sign-in-only mode this is the only send.
            GoogleGamesImpl.this.sendUserInfoToMRGS(user);
            // Both outcomes reach the caller on the UI thread.
            MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(credentials));
        }

        @Override
        public void onError(MRGSError e) {
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(e));
        }
    }

    /**
     * Turns a signed-in account into a full login by fetching the current user; every failure is
     * posted to the UI thread.
     */
    private class OnLoginCallbackProxy {
        /**
         * The outer instance passed in by login, used to run getCurrentUser.
         */
        private final MRGSGoogleGames googleGames;
        private final MRGSLoginCallback callback;

        OnLoginCallbackProxy(MRGSGoogleGames googleGames, MRGSLoginCallback callback) {
            this.googleGames = googleGames;
            this.callback = callback;
        }

        public void onSuccess(GoogleSignInAccount account) {
            setSignInAccount(account);
            // authInfo.get() is safe here because setSignInAccount has just set it.
            MRGSUserInfoCallbackInterceptor mrgsUserInfoCallbackInterceptor =
                    new MRGSUserInfoCallbackInterceptor(callback,
                                                        authInfo.get());
            googleGames.getCurrentUser(mrgsUserInfoCallbackInterceptor);
        }

        public void onFailure(MRGSError error) {
            MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
        }
    }
}
