/*
 * MRGSAmazon implementation in which every method only logs the call and a "wasn't initialized"
 * debug message. No callback or listener passed to it is ever invoked or stored. The methods that
 * return a value give fixed results: "amazon" as the social id, false for the login state and null
 * for the auth info. Callers get no error, so the only sign of the missing setup is the debug log.
 */
package games.my.mrgs.authentication.amazon.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

final class AmazonFake extends MRGSAmazon {

    /**
     * Package-private, so only code in this package can create it.
     */
    AmazonFake() {}

    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();
        // Still returns the fixed id, so callers get a non-null value as @NonNull promises.
        return "amazon";
    }

    @Override
    public void login(@NonNull MRGSLoginCallback aCallback) {
        MRGSLog.function();
        // The callback is never called, so a caller waiting for a login result gets neither
        // success nor error.
        printInitializationProblem();
    }

    @Override
    public void loginWithScopes(@NonNull List<String> aScopes, @NonNull MRGSLoginCallback aCallback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@NonNull List<String> aList, @NonNull MRGSLoginCallback aCallback) {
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
        // Always reports logged out.
        return false;
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        printInitializationProblem();
        // null here matches the @Nullable contract; the callback overload below delivers nothing.
        return null;
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> aCallback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> aCallback) {
        MRGSLog.function();
        // As with the other callback methods, the token callback is never called.
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback aCallback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser aUser, @NonNull MRGSAvatarCallback aCallback) {
        // None of the three avatar overloads calls the callback, whatever the size arguments.
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser aUser, @NonNull MRGSAvatarCallback aCallback,
                              int aMinHeight, int aMinWidth) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser aUser, int aMinHeight, int aMinWidth,
                              @NonNull MRGSAvatarCallback aCallback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutCallback(MRGSAuthentication.ExternalLogoutCallback aListener) {
        // The logout callback and listener are not kept, so no external logout is ever reported.
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener aListener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * Every public method calls this after MRGSLog.function(), always logging the same debug-level
     * text.
     */
    private void printInitializationProblem() {
        MRGSLog.d("MRGSAmazon wasn't initialized.");
    }
}
