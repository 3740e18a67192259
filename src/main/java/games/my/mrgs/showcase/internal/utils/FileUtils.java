/*
 * Deletes depth first: children go first and their results are ignored. Only the delete of the top
 * file decides the return value.
 */
package games.my.mrgs.showcase.internal.utils;

import java.io.File;

public class FileUtils {

    /**
     * Deletes a file or a folder with everything in it; true when nothing is left.
     */
    public static boolean deleteDirectory(File file) {
        // A null or missing path counts as already deleted.
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return file.delete();
    }
}
