/*
 * Builds MRGSError values for sign-in failures. Each factory pairs a fixed MRGSAuthenticationError
 * code with a message through the private error helper and returns a new object on every call.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthenticationError;

/**
 * The errors the sign-in code raises itself, each with its MRGSAuthenticationError code.
 */
public final class AuthErrors {

    private AuthErrors() {
    }

    public static MRGSError canceled() {
        return error(MRGSAuthenticationError.CANCELED, "Login canceled by user.");
    }

    public static MRGSError notLoggedIn() {
        return error(MRGSAuthenticationError.NOT_LOGGED_IN, "User is not logged in.");
    }

    public static MRGSError notSupported(String message) {
        return error(MRGSAuthenticationError.NOT_SUPPORTED, message);
    }

    public static MRGSError apiError(String message) {
        return error(MRGSAuthenticationError.API_ERROR, message);
    }

    /**
     * Graph sends its error as a JSON object; its message is used when there is one.
     */
    public static MRGSError apiError(Object error) {
        // A map with a non-null message entry gives that message, so {message: Invalid token,
        // code: 190} gives "Invalid token". Any other value, including a map without a message or
        // null, goes through String.valueOf, so null gives "null".
        if (error instanceof java.util.Map && ((java.util.Map<?, ?>) error).get("message") != null) {
            return apiError(String.valueOf(((java.util.Map<?, ?>) error).get("message")));
        }
        return apiError(String.valueOf(error));
    }

    public static MRGSError timeoutError() {
        return error(MRGSAuthenticationError.TIMEOUT, "Request timed out.");
    }

    public static MRGSError noInternetConnection() {
        return error(MRGSAuthenticationError.NO_CONNECTION, "No internet connection.");
    }

    public static MRGSError browserNotFound() {
        return error(MRGSAuthenticationError.BROWSER_NOT_FOUND, "No browser with Custom Tabs found.");
    }

    public static MRGSError activityNotAttached() {
        return error(MRGSAuthenticationError.ACTIVITY_NOT_ATTACHED, "Activity is not attached.");
    }

    /**
     * The numeric code comes from the enum's code field, so callers can tell errors apart by code
     * instead of by message text.
     */
    private static MRGSError error(MRGSAuthenticationError type, String message) {
        return new MRGSError(type.code, message);
    }
}
