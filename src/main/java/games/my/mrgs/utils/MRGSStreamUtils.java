/*
 * Small stream helpers: a buffered copy and a close that swallows IO errors.
 */
package games.my.mrgs.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MRGSStreamUtils {

    private MRGSStreamUtils() {
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read returns -1, then flushes; neither stream is closed
        // here.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                // An IOException from close is ignored; other exceptions still propagate.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
