/*
 * Gives the game one shared GDPR object; callers read the agreed version and whether a newer one
 * must be shown, then report showing and accepting their own agreement screen.
 */
package games.my.mrgs.gdpr;

import games.my.mrgs.gdpr.internal.MRGSGDPRImpl;

/**
 * Agreement bookkeeping for the game's own agreement screen: the accepted version, the version the
 * server asks for, and the statistics events. The first getInstance() creates the implementation.
 */
public abstract class MRGSGDPR {

    private static volatile MRGSGDPR instance;

    /**
     * Uses double-checked locking. The volatile field lets later calls skip the lock, and the
     * second read inside the lock keeps two threads from each creating an implementation.
     */
    public static MRGSGDPR getInstance() {
        MRGSGDPR result = instance;
        if (result == null) {
            synchronized (MRGSGDPR.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MRGSGDPRImpl();
                }
            }
        }
        return result;
    }

    /**
     * The agreement version the user accepted last, -1 when none.
     */
    public abstract int getAgreedVersion();

    /**
     * True when the server's agreement version is newer than the accepted one.
     */
    public abstract boolean shouldShowAgreement();

    /**
     * The game showed its agreement screen.
     */
    public abstract void onAgreementShown(String appId);

    /**
     * The user accepted the agreement on the game's screen; withEmail tells that a parent's e-mail
     * was given.
     */
    public abstract void onAgreementAccepted(String appId, boolean withEmail);
}
