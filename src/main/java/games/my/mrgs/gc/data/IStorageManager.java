/*
 * Supplies game center folders and opens file streams, returning Optionals so that callers can
 * handle files that fail to open.
 */
package games.my.mrgs.gc.data;

import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public interface IStorageManager {
    File getGCDir();
    File getCampaignsDir(String suffix);
    Optional<OutputStream> getFileOutputStream(File file);
    Optional<InputStream> getFileInputStream(File file);
}
