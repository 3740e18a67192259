/*
 * Implements IStorageManager on the app cache directory. Game center files go under a "GameCenter"
 * folder there, and streams are opened directly on the files.
 */
package games.my.mrgs.gc.data;

import android.content.Context;
import android.content.res.AssetManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageManager implements IStorageManager {

    private final AssetManager assets;
    private final File cacheDir;

    public StorageManager(Context context) {
        this.assets = context.getAssets();
        this.cacheDir = context.getCacheDir();
    }

    @Override
    public Optional<InputStream> getFileInputStream(File localPath) {
        try {
            // A null path, or a file that cannot be opened, gives empty. The caller owns any
            // stream returned.
            if (localPath != null) {
                return Optional.of(new FileInputStream(localPath));
            }
        } catch (FileNotFoundException e) {
            MRGSLog.vp("StorageManager getFileInputStream " + localPath.getAbsolutePath());
        }

        return Optional.empty();
    }

    @Override
    public Optional<OutputStream> getFileOutputStream(File localPath) {
        try {
            // FileOutputStream truncates an existing file. A missing parent folder makes the open
            // fail, which returns empty.
            if (localPath != null) {
                return Optional.of(new FileOutputStream(localPath));
            }
        } catch (FileNotFoundException e) {
            MRGSLog.vp("StorageManager getFileInputStream " + localPath.getAbsolutePath());
        }

        return Optional.empty();
    }

    public File getCacheDir() {
        return cacheDir;
    }

    @Override
    public File getGCDir() {
        File dir = new File(getCacheDir(), "GameCenter");
        // Runs on every call and its result is ignored. It returns false when the folder already
        // exists.
        dir.mkdirs();
        return dir;
    }

    @Override
    public File getCampaignsDir(String suffix) {
        // Only the parent folder is created, not the suffix folder itself.
        return new File(getGCDir(), suffix);
    }

    public boolean writeStringToFile(String str, File file) {
        // getBytes uses the platform default charset, as does new String in readStringFromFile, so
        // the two round-trip on the same device.
        return MRGSFileManager.writeFile(str.getBytes(), file.getAbsolutePath());
    }

    public Optional<String> readStringFromFile(File file) {
        byte[] fileData = MRGSFileManager.readFile(file.getAbsolutePath());
        // A null result from readFile maps to empty.
        if (fileData == null) {
            return Optional.empty();
        }

        return Optional.of(new String(fileData));
    }

}
