/*
 * Forwards every MyGames call to a replaceable base, which starts as a fake and is switched to the
 * real implementation through setBase. The wrapper also stores the localisation flag, so the flag
 * reaches the real implementation whichever of setBase and setLocalisationEnabled runs first.
 * getHost gives an answer only once that real implementation is in place.
 */
package games.my.mrgs.authentication.mygames.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * The instance games hold. It starts on the Fake and is switched to the real implementation by
 * the authentication module at start-up.
 */
public final class MyGamesWrapper extends MRGSMyGames {
    /**
     * The one instance handed out by MRGSMyGames.getInstance; the private constructor keeps it the
     * only one.
     */
    public static final MyGamesWrapper INSTANCE = new MyGamesWrapper();

    /**
     * Volatile, so any thread calling through the wrapper sees the most recently set base without
     * taking a lock.
     */
    private volatile MRGSMyGames base = new MyGamesFake();
    /**
     * Keeps the value of the last setLocalisationEnabled call, and is false until one is made. It
     * is re-applied whenever a MyGamesImpl becomes the base.
     */
    private boolean localisationEnabled;

    private MyGamesWrapper() {
    }

    /**
     * Example: remote config calls setLocalisationEnabled(true) while the fake is still the base,
     * so the flag is only stored. When setBase later receives the MyGamesImpl, this method hands
     * it true. A base that is not a MyGamesImpl gets no flag.
     */
    public void setBase(MRGSMyGames base) {
        this.base = base;
        if (base instanceof MyGamesImpl) {
            ((MyGamesImpl) base).setLocalisationEnabled(localisationEnabled);
        }
    }

    @Override
    public String getSocialId() {
        // Every method from here down only forwards to the current base, so before setBase the
        // fake answers each of them.
        return base.getSocialId();
    }

    @Override
    public void login(MRGSLoginCallback callback) {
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
    public void setHideBrandOccurrences(boolean shouldHide) {
        base.setHideBrandOccurrences(shouldHide);
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        return base.shouldHideBrandOccurrences();
    }

    /**
     * Remote config may arrive before or after the real implementation is set, so the flag is
     * kept here and handed on in both cases.
     */
    public void setLocalisationEnabled(boolean enabled) {
        localisationEnabled = enabled;
        if (base instanceof MyGamesImpl) {
            ((MyGamesImpl) base).setLocalisationEnabled(enabled);
        }
    }

    /**
     * Returns null while the base is the fake or any other class that is not MyGamesImpl;
     * otherwise returns what the real implementation reports.
     */
    public String getHost() {
        return base instanceof MyGamesImpl ? ((MyGamesImpl) base).getHost() : null;
    }
}
