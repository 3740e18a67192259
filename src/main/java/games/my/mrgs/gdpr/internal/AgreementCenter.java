/*
 * Holds a lazily created process-wide object that compares the agreement version stored in the
 * mrgsgdpr preferences with the version reported by VersionHandler.
 */
package games.my.mrgs.gdpr.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSSharedPreferences;

public final class AgreementCenter {

    private static volatile AgreementCenter instance;

    /**
     * Double-checked locking: the volatile field and the second read inside the lock make sure
     * only one instance is created, bound to the app context from the first call.
     */
    public static AgreementCenter getInstance() {
        AgreementCenter res = instance;
        if (res == null) {
            synchronized (AgreementCenter.class) {
                res = instance;
                if (res == null) {
                    instance = res = new AgreementCenter(MRGService.getAppContext());
                }
            }
        }
        return res;
    }

    private final Context        context;
    private final VersionHandler versionHandler;

    private AgreementCenter(Context context) {
        this.context = context;
        this.versionHandler = new VersionHandler(context);
    }

    VersionHandler getVersionHandler() {
        return versionHandler;
    }

    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
    }

    public int getAgreedVersion() {
        // -1 means no version was ever stored, so any current agreement version above -1 counts as
        // new.
        return getPrefs().getInt("version", -1);
    }

    public boolean hasNewAgreementVersion() {
        int version = getAgreedVersion();
        return versionHandler.getAgreementVersion() > version;
    }

    public boolean isAgreementAcceptedAtLeastOnce() {
        return getAgreedVersion() >= 1591736400; // lowest version that counts as accepted
    }
}
