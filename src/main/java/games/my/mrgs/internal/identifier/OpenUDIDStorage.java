/*
 * Persists the resolved OpenUDID in its own preferences file under one key. A read that finds
 * nothing there falls back to a second key and copies any value found into the main key, so later
 * reads stop at the first lookup.
 */
package games.my.mrgs.internal.identifier;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSSharedPreferences;

final class OpenUDIDStorage {

    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance("open_udid_cache");
    }

    @Nullable
    String getOpenUDID() {
        SharedPreferences prefs = getPrefs();
        String openUDID = prefs.getString("openUdid", null);
        return openUDID != null ? openUDID : migrateOpenUDID(prefs);
    }

    @Nullable
    private String migrateOpenUDID(@NonNull SharedPreferences prefs) {
        String openUDID = prefs.getString("", null);
        if (openUDID != null) {
            setOpenUDID(openUDID);
        }
        return openUDID;
    }

    void setOpenUDID(@NonNull String openUDID) {
        getPrefs().edit().putString("openUdid", openUDID).apply();
    }
}
