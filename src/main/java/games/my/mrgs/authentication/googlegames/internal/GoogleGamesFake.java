/*
 * Stands in for the Google Games integration when it was not initialized: every override writes a
 * debug message saying so and otherwise does nothing. Methods with return values give neutral
 * results (a fixed social ID, false, or null), and methods taking callbacks never invoke them, so
 * callers waiting on a callback get no reply.
 */
package games.my.mrgs.authentication.googlegames.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.googlegames.MRGSGoogleGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * A fake implementation of MRGSGoogleGames that only logs that it wasn't initialized.
 */
final class GoogleGamesFake extends MRGSGoogleGames {

    /**
     * Package-private and without state, so it can only be created inside this package.
     */
    GoogleGamesFake() {

    }

    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();

        // The social ID is still returned as a constant, so this method gives a non-null value
        // despite the missing setup.
        return "google_games";
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // The callback is dropped and neither success nor error is reported; the same holds for
        // every callback-taking method here.
        printInitializationProblem();
    }

    @Override
    public void loginWithScopes(@NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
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
        // Always false, matching the absence of any account.
        return false;
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        printInitializationProblem();
        // Null, as the annotation permits; callers must handle it.
        return null;
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int width, int height) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutCallback(@Nullable MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Nullable
    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        printInitializationProblem();
        // No achievements object exists here, so callers must null-check the result before calling
        // getList or unlock on it.
        return null;
    }

    @Nullable
    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        printInitializationProblem();
        return null;
    }

    private void printInitializationProblem() {
        // Shared by every override so the message reads the same whichever method was called.
        MRGSLog.d("MRGSGoogleGames wasn't initialized.");
    }
}
