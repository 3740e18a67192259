/*
 * Stores the CCPA flag, the user's preference and whether external SDKs were disabled in the
 * "mrgsccpa" shared preferences. Each read and write opens the preferences again, and writes use
 * apply, which saves to disk asynchronously.
 */
package games.my.mrgs.ccpa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.utils.MRGSSharedPreferences;

final class MRGSCCPAState
{
    private final Context context;

    MRGSCCPAState(Context context)
    {
        this.context = context;
    }

    private SharedPreferences getPrefs()
    {
        return MRGSSharedPreferences.newInstance(context, "mrgsccpa");
    }

    boolean isUnderCCPA()
    {
        return getPrefs().getBoolean("is_under_ccpa", false);
    }

    void setUnderCCPA(boolean state)
    {
        getPrefs().edit().putBoolean("is_under_ccpa", state).apply();
    }

    int getCCPAPreference()
    {
        // Returns 0 when no preference has been stored, including after clear().
        return getPrefs().getInt("ccpa_user_preference", 0);
    }

    void setCCPAPreference(int preference)
    {
        // Values other than 0 and 1 are stored as 0.
        getPrefs().edit().putInt("ccpa_user_preference", correctPreference(preference)).apply();
    }

    boolean hasDisabledExternalSDKs()
    {
        return getPrefs().getBoolean("has_disabled_external_sdks", false);
    }

    void setDisabledExternalSDKs(boolean state)
    {
        getPrefs().edit().putBoolean("has_disabled_external_sdks", state).apply();
    }

    void clear()
    {
        getPrefs().edit().clear().apply();
    }

    private int correctPreference(int preference)
    {
        // Trace: 1 stays 1, while 2 and -1 both become 0.
        return preference < 0 || preference > 1 ? 0 : preference;
    }
}
