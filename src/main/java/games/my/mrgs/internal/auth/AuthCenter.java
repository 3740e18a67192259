/*
 * Callers can query the token's state, clear it with reset, or obtain a new AuthToken through
 * authorize, which may throw IOException.
 */
package games.my.mrgs.internal.auth;

import java.io.IOException;

/**
 * Holds the SDK's access token for its backend.
 */
public interface AuthCenter {

    String getAccessToken();

    boolean isAuthorized();

    boolean isSoonExpired();

    void reset();

    AuthToken authorize() throws IOException;
}
