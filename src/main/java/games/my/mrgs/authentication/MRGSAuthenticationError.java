/*
 * Each constant carries a fixed numeric code.
 */
package games.my.mrgs.authentication;

/**
 * Error codes of the sign-in errors the SDK itself raises.
 */
public enum MRGSAuthenticationError {
    CANCELED(1001),
    NOT_LOGGED_IN(1002),
    NOT_SUPPORTED(1003),
    API_ERROR(1004),
    TIMEOUT(1005),
    NO_CONNECTION(1006),
    BROWSER_NOT_FOUND(1007),
    ACTIVITY_NOT_ATTACHED(1008);

    /**
     * Codes run from 1001 for CANCELED up to 1008 for ACTIVITY_NOT_ATTACHED, one per constant.
     */
    public final int code;

    MRGSAuthenticationError(int code) {
        this.code = code;
    }
}
