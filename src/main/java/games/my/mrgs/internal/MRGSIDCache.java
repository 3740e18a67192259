/*
 * Keeps one generated id in the "mrgsgdpr" preferences under "gdpr_hash_key". generateGDRPHash
 * creates and stores it on first use and returns the stored value afterwards. getGDPRHash only
 * reads it and stays empty until generation has run.
 */
package games.my.mrgs.internal;

import android.content.SharedPreferences;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

public class MRGSIDCache {

    public static String generateGDRPHash() {
        SharedPreferences prefs = MRGSSharedPreferences.newInstance("mrgsgdpr");
        String uid = prefs.getString("gdpr_hash_key", null);
        if (MRGSStringUtils.isEmpty(uid)) {
            uid = MRGS.generateUniqueId();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("gdpr_hash_key", uid);
            editor.apply();
        }

        return uid;
    }

    public static Optional<String> getGDPRHash(){
        SharedPreferences prefs = MRGSSharedPreferences.newInstance("mrgsgdpr");
        return Optional.ofNullable(prefs.getString("gdpr_hash_key", null));
    }

}
