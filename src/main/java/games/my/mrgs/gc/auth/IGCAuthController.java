/*
 * Holds the callback pair a login uses to report success or failure.
 */
package games.my.mrgs.gc.auth;

public interface IGCAuthController {

    interface IAuthResult {
        void onAuthorized(String uid);
        void onAuthFailed();
    }

}
