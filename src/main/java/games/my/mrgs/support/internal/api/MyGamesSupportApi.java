/*
 * Builds the URLs for the support site's auth endpoint, passing the auth code, the OS name, the OS
 * version and a redirect path as query parameters. Both methods hit the same endpoint and differ
 * only in the redirect value.
 */
package games.my.mrgs.support.internal.api;

import android.net.Uri;

public abstract class MyGamesSupportApi {

    public static Uri home(String code, String os, String osVersion) {
        // The redirect here is the site root, "/".
        return Uri.parse("https://mobile.support.my.games/api/auth").buildUpon()
                .appendQueryParameter("code", code)
                .appendQueryParameter("redirect", "/")
                .appendQueryParameter("os", os)
                .appendQueryParameter("os_version", osVersion).build();
    }

    /**
     * The redirect is the category prefixed with a slash: category "faq" gives redirect "/faq".
     * appendQueryParameter encodes each value, so a category containing spaces or slashes is
     * escaped rather than breaking the query.
     */
    public static Uri category(String code, String category, String os, String osVersion) {
        return Uri.parse("https://mobile.support.my.games/api/auth").buildUpon()
                .appendQueryParameter("code", code)
                .appendQueryParameter("redirect", "/" + category)
                .appendQueryParameter("os", os)
                .appendQueryParameter("os_version", osVersion).build();
    }
}
