/*
 * Single public entry for Facebook sign-in and social calls.
 */
package games.my.mrgs.authentication.facebook;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookWrapper;

/**
 * Facebook sign-in, friends and game requests. Until the SDK starts with Facebook turned on,
 * calls only log a warning.
 */
public abstract class MRGSFacebook implements MRGSAuthentication, MRGSSocial {

    /**
     * Always the FacebookWrapper singleton, so references taken before start-up follow the
     * delegate set later.
     */
    public static MRGSFacebook getInstance() {
        return FacebookWrapper.INSTANCE;
    }
}
