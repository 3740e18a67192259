/*
 * Gives access to a single CCPA settings object, which reports whether the user falls under CCPA
 * and stores their data-sharing preference.
 */
package games.my.mrgs.ccpa;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;

public abstract class MRGSCCPA
{
    /**
     * Volatile so the double-checked read in getInstance sees a fully constructed object.
     */
    private static volatile MRGSCCPA instance;

    /**
     * The first call builds the MRGSCCPAImpl under a class lock; later calls return the same
     * object and ignore the activity passed in.
     */
    public static MRGSCCPA getInstance(@NonNull Activity activity)
    {
        MRGSCCPA result = instance;
        if (result != null)
            return result;
        synchronized (MRGSCCPA.class) {
            result = instance;
            if (result != null)
                return result;
            result = new MRGSCCPAImpl(activity);
            instance = result;
            return result;
        }
    }

    /**
     * Returns null until getInstance(Activity) has been called once.
     */
    public static MRGSCCPA getInstance()
    {
        return instance;
    }

    public abstract boolean isUnderCCPA();

    public abstract int getCCPAUserPreference();

    public abstract void setCCPAUserPreference(int ccpaStatus);
}
