/*
 * Reads a stored user record from "mygames.user.dat" under the auth path and decodes it with a
 * fixed key. It then unmarshalls the result into a MyGamesUser and returns that user's userId. A
 * missing file, a failed decode or a failed unmarshall each give null rather than an exception.
 */
package games.my.mrgs.internal.mygames;

import games.my.mrgs.MRGS;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;

import java.io.File;

public class MyGamesUtils {

    private static final String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

    public static String retrieveUserId() {
        // Catches Throwable, so errors raised by file access or decoding also end as a null id.
        try {
            MyGamesUser user = load();
            return user != null ? user.userId : null;
        } catch (Throwable ignored) {

        }
        return null;
    }

    private static MyGamesUser load() {
        File dir = new File(MRGSFileManager.getAuthPath());
        byte[] fileContent = MRGSFileManager.readFile(new File(dir, "mygames.user.dat"));
        if (fileContent == null) {
            return null;
        }
        byte[] newDataBytes = MRGS.decode(fileContent, encryptString.getBytes(), false);
        if (newDataBytes == null) {
            return null;
        }
        try {
            return MRGSParcelableUtil.unmarshall(newDataBytes, MyGamesUser.CREATOR);
        } catch (Exception e) {
            return null;
        }
    }

}
