/*
 * Completes a login call with credentials, or reports its error.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

public interface MRGSLoginCallback {
    void onSuccess(MRGSCredentials credentials);

    void onError(MRGSError error);
}
