/*
 * Keeps a Facebook access token between runs as an encoded file, and can also read or remove the
 * token that the Facebook SDK caches in its own AccessTokenManager preferences. save turns a Token
 * into parcel bytes, encodes them with the bytes of encryptString and writes them to fb.dat under
 * the auth path, and load undoes these steps in reverse order. When the file is missing or cannot
 * be decoded, load falls back to the SDK cache, so a token can be returned even if save was never
 * called. clear removes both copies.
 */
package games.my.mrgs.authentication.facebook.internal.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.util.ArrayList;

final class TokenStorage {
    /**
     * Source of the key bytes for both MRGS.encode in save and MRGS.decode in load, taken through
     * getBytes() with the platform default charset.
     */
    private final String encryptString;

    public TokenStorage(final String encryptString) {
        this.encryptString = encryptString;
    }

    public void save(final Token token) {
        // A null token writes nothing, so any file written earlier stays in place.
        if (token != null) {
            byte[] tokenMarshall = MRGSParcelableUtil.marshall(token);
            byte[] data = MRGS.encode(tokenMarshall, encryptString.getBytes());

            MRGSFileManager.writeFile(data, getTokenFile());
        }
    }

    public Optional<Token> load() {
        byte[] data = MRGSFileManager.readFile(getTokenFile());

        if (data == null) {
            return loadFromFacebookPreferences();
        }

        data = MRGS.decode(data, encryptString.getBytes(), false);

        // A failed decode is logged and handled like a missing file, but a payload that decodes
        // and then fails to unmarshal returns empty without trying the SDK cache.
        if (data == null) {
            MRGSLog.error("TokenStorage can not decode token");

            return loadFromFacebookPreferences();
        } else {
            try {
                return Optional.ofNullable(MRGSParcelableUtil.unmarshall(data, Token.CREATOR));
            } catch (Exception e) {
                return Optional.empty();
            }
        }
    }

    private Optional<Token> loadFromFacebookPreferences() {
        Context appContext = MRGService.getAppContext();

        if (appContext == null) {
            return Optional.empty();
        }

        SharedPreferences fbPreferences = appContext
                .getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", 0);
        String serializedToken = fbPreferences.getString("com.facebook.AccessTokenManager.CachedAccessToken", null);

        if (MRGSStringUtils.isEmpty(serializedToken)) {
            return Optional.empty();
        }

        MRGSMap jsonMap = MRGSJson.mapWithString(serializedToken);
        if (jsonMap == null) {
            return Optional.empty();
        }

        String accessToken = (String) jsonMap.get("token");
        // expires_at is taken as milliseconds and divided by 1000 before it goes into Token, so
        // 90000 becomes 90; a missing value gives 0.
        Long expiredTime = (Long) jsonMap.get("expires_at");
        MRGSList permissions = (MRGSList) jsonMap.get("permissions");

        ArrayList<String> fbPermissions = new ArrayList<>();

        if (permissions != null) {
            // The raw cast lets the untyped MRGSList be walked as strings; each element must be a
            // String or the loop throws ClassCastException.
            for (String p : (Iterable<String>) (Iterable) permissions) {
                fbPermissions.add(p);
            }
        }

        Token token = new Token(accessToken, expiredTime != null ? expiredTime / 1000 : 0, fbPermissions);

        return Optional.of(token);
    }

    public void clear() {
        // The file is deleted first; the SDK cache entry is then removed with apply, which writes
        // the preferences change asynchronously.
        getTokenFile().delete();
        clearFacebookPreferences();
    }

    private void clearFacebookPreferences() {
        Context appContext = MRGService.getAppContext();
        if (appContext != null) {
            SharedPreferences fbPreferences = appContext
                    .getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", 0);
            if (fbPreferences != null) {
                SharedPreferences.Editor editor = fbPreferences.edit();
                editor.remove("com.facebook.AccessTokenManager.CachedAccessToken");
                editor.apply();
            }
        }
    }

    private File getTokenFile() {
        File authDir = new File(MRGSFileManager.getAuthPath());

        return new File(authDir, "fb.dat");
    }
}
