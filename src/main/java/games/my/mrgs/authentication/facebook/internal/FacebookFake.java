/*
 * Implements every MRGSFacebook operation shown here as a no-op that only logs. Each override
 * first records the call through MRGSLog.function() and then prints the shared "wasn't
 * initialized" debug line. No method here ever invokes the callback or listener it receives. Calls
 * that return a value give fixed answers: the "facebook" social id, not logged in, and a null auth
 * info. Callers therefore get neither a success nor an error from any asynchronous request made
 * through this object.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Holds no state, so instances behave identically and any call order gives the same result.
 */
final class FacebookFake extends MRGSFacebook {
    @Override
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();
        // Still returns the real network id, so code that keys data by social id keeps working; it
        // matches the id that FacebookUtils.parseUser stamps on users.
        return "facebook";
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        // The callback is dropped without being called, so a caller waiting for onSuccess or
        // onError will wait forever.
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void loginWithScopes(List<String> permissions, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(List<String> scopes, MRGSLoginCallback callback) {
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

        // Always reports a logged-out state, which lets callers branch away from session-dependent
        // work.
        return false;
    }

    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        printInitializationProblem();

        // Returns null rather than an empty object, so callers of the synchronous getter must
        // null-check.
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
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback, int width, int height) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getFriends(MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserWithId(String userId, MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUsersWithId(List<String> usersId, MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void sendGameRequest(String message, String title, boolean sendToAllInGame, MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void sendGameRequest(String message, String title, boolean sendToAllInGame, List<String> externalIds, MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getGameRequests(MRGSSocial.GameRequestCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void deleteGameRequest(String requestId, MRGSSocial.GameRequestDeleteCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * Shared by every override so the same debug message appears no matter which entry point was
     * hit.
     */
    private void printInitializationProblem() {
        MRGSLog.d("MRGSFacebook wasn't initialized.");
    }
}
