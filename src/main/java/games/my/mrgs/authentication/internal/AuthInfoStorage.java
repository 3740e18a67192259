/*
 * Keeps one MRGSAuthInfo per provider in a file under the auth directory. save marshals the object
 * to bytes, encodes them with the key string and writes the file; load reads, decodes and
 * unmarshals it, then attaches the caller's social id. The two factories fix the file name, so the
 * Amazon and MyGames instances keep separate files but share the same encoding path. clear deletes
 * the file. Any failure on load (a null read, a failed decode or an unmarshal exception) comes
 * back as an empty Optional instead of being thrown.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

public final class AuthInfoStorage {

    private final String encryptString;
    private final String fileName;

    public static AuthInfoStorage createAmazonStorage(@NonNull String encryptString) {
        return new AuthInfoStorage(encryptString, "amzn.dat");
    }

    public static AuthInfoStorage createMyGamesStorage(@NonNull String encryptString) {
        return new AuthInfoStorage(encryptString, "mygames.dat");
    }

    private AuthInfoStorage(@NonNull String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    /**
     * The bytes are encoded with this instance's encryptString, so load only succeeds on an
     * instance built with the same string.
     */
    public void save(@NonNull MRGSAuthInfo info) {
        MRGSFileManager.writeFile(MRGS.encode(MRGSParcelableUtil.marshall(info), encryptString.getBytes()),
                getTokenFile());
    }

    /**
     * The social id is not part of the stored bytes; it is set on each loaded object, so the
     * caller decides it every time.
     */
    public Optional<MRGSAuthInfo> load(@NonNull String socialId) {
        byte[] data = MRGSFileManager.readFile(getTokenFile());
        if (data == null) {
            return Optional.empty();
        }

        byte[] decodeData = MRGS.decode(data, encryptString.getBytes(), false);
        if (decodeData == null) {
            MRGSLog.error("TokenStorage can not decode token");
            return Optional.empty();
        }

        // An exception while unmarshalling, for example from bytes that decode but don't parse as
        // MRGSAuthInfo, is logged and becomes an empty result.
        try {
            MRGSAuthInfo info = MRGSParcelableUtil
                    .unmarshall(decodeData, MRGSAuthInfo.CREATOR);
            if (info != null) {
                info.setSocialId(socialId);
            }
            return Optional.ofNullable(info);
        } catch (Exception e) {
            MRGSLog.error(e);
            return Optional.empty();
        }
    }

    /**
     * The result of delete is ignored, so deleting a missing file passes silently.
     */
    public void clear() {
        getTokenFile().delete();
    }

    /**
     * The path is rebuilt from getAuthPath on every call, so it follows whatever that returns at
     * the moment of use.
     */
    private File getTokenFile() {
        File file = new File(MRGSFileManager.getAuthPath());
        return new File(file, fileName);
    }
}
