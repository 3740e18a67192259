/*
 * The public entry point for MyGames sign-in. getInstance always returns the same wrapper, so
 * callers keep one reference while the implementation behind it changes at start-up.
 */
package games.my.mrgs.authentication.mygames;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;

/**
 * MyGames account sign-in. Until the SDK starts with MyGames turned on, calls only log a
 * warning.
 */
public abstract class MRGSMyGames implements MRGSAuthentication {

    public static MRGSMyGames getInstance() {
        return MyGamesWrapper.INSTANCE;
    }

    /**
     * Shows the login page in the app's own web dialog, without the brand's sign-up options.
     */
    public abstract void setHideBrandOccurrences(boolean shouldHide);

    /**
     * Reads back the flag set by setHideBrandOccurrences.
     */
    public abstract boolean shouldHideBrandOccurrences();
}
