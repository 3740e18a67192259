/*
 * Saves and restores one MRGSConfig as a file in the writable app directory. write encodes the
 * config's JSON text with a key from MRGSDefine and then Base64-encodes it, and read undoes both
 * steps and rebuilds the config. Both methods lock on this instance, and RemoteConfigImpl holds
 * one.
 */
package games.my.mrgs.internal.config;

import android.util.Base64;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;

import org.json.JSONObject;

final class RemoteConfigStorage {

    public void write(MRGSConfig config) {
        synchronized (this) {
            byte[] dataToWrite = MRGS.encode(config.getOriginalJson().getBytes(),
                    MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
            String dataStr = Base64.encodeToString(dataToWrite, Base64.DEFAULT);
            MRGSFileManager.writeFile(dataStr.getBytes(), MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini");
        }
    }

    public MRGSConfig read() {
        synchronized (this) {
            byte[] data = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "mrgs.remote_config.ini");
            if (data == null) {
                // No file yet means no stored config, and callers get null.
                return null;
            }
            try {
                byte[] decodedData = MRGS.decode(Base64.decode(data, Base64.DEFAULT),
                        MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
                JSONObject json = new JSONObject(new String(decodedData));
                return MRGSConfig.from(json);
            } catch (Exception e) {
                // Any failure in decoding or parsing is logged and also gives null, so a corrupt
                // file behaves like a missing one.
                MRGSLog.error("MRGSRemoveConfigStorage failed: " + e);
                return null;
            }
        }
    }
}
