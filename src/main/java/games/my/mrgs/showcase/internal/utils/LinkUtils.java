/*
 * Checks a link string by parsing it as a Uri.
 */
package games.my.mrgs.showcase.internal.utils;

import android.net.Uri;

import games.my.mrgs.utils.MRGSStringUtils;

public class LinkUtils {

    /**
     * True for an absolute http(s) link; anything else is taken as a path on the MRGS host.
     */
    public static boolean validateLink(String link) {
        if (MRGSStringUtils.isEmpty(link)) {
            return false;
        }
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme();
        // Scheme comparison ignores case, so an upper-case HTTPS scheme passes, while a relative
        // path has no scheme or host and fails.
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null;
    }
}
