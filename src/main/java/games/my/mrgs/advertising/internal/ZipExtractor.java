/*
 * Extracts a zip archive into a directory entry by entry, writing each file through its own
 * buffered stream. I/O failures are logged and reported as false rather than thrown.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ZipExtractor {

    private ZipExtractor() {
    }

    /**
     * Unpacks every entry of the archive under destDir; false on any error or an entry outside it.
     */
    static boolean unpackZip(String destDir, File zip) {
        File root = new File(destDir);
        // Closing the ZipInputStream also closes the file stream, on every return path.
        try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                // Canonical paths resolve ".." and links. The appended separator stops a sibling
                // such as "ads2" from matching root "ads". One entry outside root ends the call
                // with false and leaves files already written in place.
                if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made here because a file entry may come before, or without,
                // its directory entry.
                target.getParentFile().mkdirs();
                try (OutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // loop copies exactly one entry.
                    for (int read; (read = input.read(buffer)) > 0; ) {
                        output.write(buffer, 0, read);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            MRGSLog.error("ZipExtractor can not unpack " + zip.getAbsolutePath(), e);
            return false;
        }
    }
}
