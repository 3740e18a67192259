/*
 * Exposes one provider's token string together with its expiry.
 */
package games.my.mrgs.authentication;

public interface MRGSAccessToken {
    String getToken();

    /**
     * Unix time in seconds; 0 means no expiry.
     */
    long getExpirationDate();
}
