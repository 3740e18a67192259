/*
 * Persists COPPA flow state in a private SharedPreferences file: a list of pending email requests
 * plus two boolean flags, one for an accepted email and one for an accepted adult user. The email
 * list is stored as JSON, transformed by MRGS.encode with a key from encryptString, then Base64
 * encoded. readEmails reverses those steps in the opposite order.
 */
package games.my.mrgs.coppa.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CoppaStorage {
    // placeholder key material
    private static final int[] ENCRYPT_BUFFER = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    private final Context context;

    public CoppaStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("mrgs.coppa", Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty list, never null, when nothing is stored or the JSON fails to parse. Single
     * elements that fail to parse are logged and skipped, so the result can be shorter than the
     * stored array.
     */
    public List<Email> readEmails() {
        List<Email> list = new ArrayList<>();

        String encoded = getPrefs().getString("emails", null);
        if (MRGSStringUtils.isEmpty(encoded)) {
            return list;
        }

        JSONArray array = null;
        try {
            byte[] decode = Base64.decode(encoded, Base64.DEFAULT);
            // The key is rebuilt with the same encryptString call as in writeEmails; both sides
            // must use the same buffer for the round trip to work.
            encoded = encryptString(ENCRYPT_BUFFER);
            byte[] decrypted = MRGS.decode(decode, encoded.getBytes());
            String json = new String(decrypted, Charset.forName("utf-8"));
            array = new JSONArray(json);
        } catch (JSONException e) {
            Log.d("MRGSCOPPA.Storage", "parse a json of email failed", e);
        }

        if (array == null) {
            return list;
        }

        for (int i = 0; i < array.length(); i++) {
            try {
                // A non-object element gives null here. The Email constructor then throws, and the
                // Throwable catch skips that element.
                Email email = Email.from(array.optJSONObject(i));
                list.add(email);
            } catch (Throwable t) {
                Log.d("MRGSCOPPA.Storage", "parse a token failed", t);
            }
        }
        return list;
    }

    public boolean hasSavedPendingEmails() {
        // Checks only that the raw key exists, without decoding it.
        return getPrefs().getString("emails", null) != null;
    }

    public void writeEmails(List<Email> emailList) {
        JSONArray array = new JSONArray();
        for (Email e : emailList) {
            try {
                array.put(e.toJson());
            } catch (JSONException ex) {
                Log.d("MRGSCOPPA.Storage", "write a email to storage failed", ex);
            }
        }

        String value = null;
        // An empty list stores null, and putString with null removes the key, so
        // hasSavedPendingEmails becomes false. Entries whose toJson failed were already dropped
        // above.
        if (array.length() > 0) {
            byte[] bytes = array.toString().getBytes(Charset.forName("utf-8"));
            String s = encryptString(ENCRYPT_BUFFER);
            bytes = MRGS.encode(bytes, s.getBytes());
            value = Base64.encodeToString(bytes, Base64.DEFAULT);
        }

        getPrefs().edit().putString("emails", value).apply();
    }


    /**
     * Whether at least one email check was accepted
     */
    public boolean hasAtLeastOneAcceptedEmail() {
        return getPrefs().getBoolean("has_proceed_email", false);
    }

    public void trackAcceptedEmail() {
        getPrefs().edit().putBoolean("has_proceed_email", true).apply();
    }

    public boolean wasAcceptedAdultUser() {
        return getPrefs().getBoolean("was_accepted_adult_user", false);
    }

    public void trackAcceptedAdultUser() {
        getPrefs().edit().putBoolean("was_accepted_adult_user", true).apply();
    }


    public void clearEmails() {
        getPrefs().edit().remove("emails").apply();
    }


    /**
     * Builds a string by XORing each int with its index plus 39 and keeping the low 16 bits as a
     * char; for example, index 2 uses the mask 41.
     */
    public String encryptString(int[] buffer){
        String str = "";
        for (int i=0; i < buffer.length; i++){
            str += (char)(buffer[i] ^ (i + 39));
        }
        return str;
    }

    /**
     * Unlike clearEmails, this also wipes both flags.
     */
    void clear() {
        getPrefs().edit().clear().apply();
    }
}
