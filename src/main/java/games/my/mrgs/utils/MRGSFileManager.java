/*
 * Resolves app-private storage directories and reads, writes or deletes whole files. Paths start
 * from the application's data directory. A Documents subfolder is preferred, and the data
 * directory itself is used when that folder can't be created. The pastboard and auth paths add a
 * fixed subfolder on top. Most failures come back as false, null or an empty path instead of an
 * exception.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MRGSFileManager {
    /**
     * WARNING: returns an empty string if the application context is not available yet.
     */
    public static String getWritableAppPath() {
        return getWritableAppPath(MRGService.getAppContext());
    }

    /**
     * The result ends with a separator, so callers append names directly. It is empty when context
     * or its ApplicationInfo is null.
     */
    public static String getWritableAppPath(Context context) {
        if (context == null) {
            MRGSLog.printStackTrace("MRGSFileManager.getWritableAppPath");
            return "";
        }

        ApplicationInfo appInfo = context.getApplicationInfo();
        if (appInfo == null)
            return "";

        String path = appInfo.dataDir + File.separator;
        String documentsPath = path + "Documents" + File.separator;
        // If Documents can't be created, the bare data directory is returned instead.
        return createDirs(documentsPath) ? documentsPath : path;
    }

    public static String getPastboardPath() {
        String path = getWritableAppPath();
        // With no context the base is empty, so this becomes "mrgservice/", and createDirs turns
        // it into "/mrgservice/" at the filesystem root.
        String subPath = path + "mrgservice" + "/";
        if (!MRGSFileManager.existFile(subPath)) {
            MRGSFileManager.createDirs(subPath);
        }
        return subPath;
    }

    public static String getAuthPath() {
        String path = getWritableAppPath();
        String subPath = path + "mrgsauth" + "/";
        if (!MRGSFileManager.existFile(subPath)) {
            MRGSFileManager.createDirs(subPath);
        }
        return subPath;
    }

    public static boolean existFile(String path) {
        File file = new File(path);
        return file.exists();
    }

    public static boolean createDirs(String path) {
        // A separator is always prepended. For paths that are already absolute, java.io.File
        // collapses the doubled slash on Unix-like systems.
        File dir = new File(File.separator + path);
        if (!dir.exists()) {
            // mkdirs also creates missing parents. An existing directory counts as success.
            return dir.mkdirs();
        }
        return true;
    }

    public static boolean writeFile(byte[] data, String path) {
        return writeFile(data, new File(path));
    }

    /**
     * Creates or truncates the file and writes all of data. An open failure or I/O error is logged
     * and gives false.
     */
    public static boolean writeFile(byte[] data, File file) {
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch(FileNotFoundException e) {
            MRGSLog.error("MRGService", e);
            return false;
        }

        try {
            out.write(data);
            out.close();
            return true;
        } catch(IOException e) {
            Log.e("MRGService", e.getMessage(), e);
            return false;
        }
    }

    public static byte[] readFile(String path) {
        return readFile(new File(path));
    }

    /**
     * Returns null for a null or missing file or on an I/O error. Otherwise the buffer is sized to
     * the file's length.
     */
    public static byte[] readFile(File file) {
        if (file == null || !file.exists())
            return null;

        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            byte[] bytes = new byte[(int) raf.length()];
            raf.read(bytes);
            raf.close();
            return bytes;
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
        }
        return null;
    }

    /**
     * A path that doesn't exist counts as success.
     */
    public static boolean deleteFile(String path) {
        if (existFile(path)) {
            File pFile = new File(path);
            return pFile.delete();
        }
        return true;
    }
}
