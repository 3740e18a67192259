/*
 * Public face of Amazon sign-in. Callers reach it only through getInstance.
 */
package games.my.mrgs.authentication.amazon;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.amazon.internal.AmazonWrapper;

/**
 * Login with Amazon. Until the SDK starts with Amazon turned on, calls only log a warning.
 */
public abstract class MRGSAmazon implements MRGSAuthentication {

    /**
     * Always the same AmazonWrapper object, so references taken early follow the delegate that is
     * set later.
     */
    public static MRGSAmazon getInstance() {
        return AmazonWrapper.INSTANCE;
    }
}
