/*
 * Implements the MRGSMyGames contract without doing any authentication. Every method except the
 * two brand-flag accessors logs its own call and then a debug line saying MRGSMyGames was not
 * initialized. Queries return fixed answers: the "mygames" id, not logged in, and no auth info.
 * Methods that take a callback return without ever invoking it, so a caller waiting on a result
 * gets no reply. The hide-brand flag is the only state kept, stored and read back as given.
 */
package games.my.mrgs.authentication.mygames.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

final class MyGamesFake extends MRGSMyGames {
    /**
     * Exists only so that setHideBrandOccurrences and shouldHideBrandOccurrences round-trip;
     * nothing else in this class reads it.
     */
    private boolean shouldHideBrandOccurrences = false;

    @Override
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();

        return "mygames";
    }

    @Override
    public void login(final MRGSLoginCallback mrgsLoginCallback) {
        // The callback is dropped here and in the other login variants: neither onSuccess nor
        // onError is ever called.
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void loginWithScopes(List<String> scopes, MRGSLoginCallback mrgsLoginCallback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(List<String> list, MRGSLoginCallback mrgsLoginCallback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        printInitializationProblem();
        // Always false, so callers treat the user as logged out.
        return false;
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        printInitializationProblem();
        // Returns null rather than an empty record; the callback overload below never answers at
        // all.
        return null;
    }

    @Override
    public void getAuthInfo(BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback userCallback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser mrgsUser, final MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser mrgsUser, MRGSAvatarCallback mrgsAvatarCallback, int width, int heigth) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser mrgsUser, int width, int height, MRGSAvatarCallback mrgsAvatarCallback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutCallback(final MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener onExternalLogoutListener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setHideBrandOccurrences(boolean shouldHideBrandOccurrences) {
        // Unlike the other overrides, this neither logs the call nor reports the not-initialized
        // problem.
        this.shouldHideBrandOccurrences = shouldHideBrandOccurrences;
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        return this.shouldHideBrandOccurrences;
    }

    /**
     * Called from every logging method, so the not-initialized message is identical wherever it is
     * emitted.
     */
    private void printInitializationProblem() {
        MRGSLog.d("MRGSMyGames wasn't initialized.");
    }
}
