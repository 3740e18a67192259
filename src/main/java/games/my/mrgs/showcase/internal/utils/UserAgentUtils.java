/*
 * Looks up the device's default user agent once and caches it in a static field for later calls.
 */
package games.my.mrgs.showcase.internal.utils;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

public class UserAgentUtils {

    private static Optional<String> userAgent = Optional.empty();

    public static Optional<String> getUserAgent(Context context) {

        // A null lookup leaves the cache empty, so the next call tries again. The WebView default
        // needs API 17. Below that level, or if the lookup throws, the http.agent system property
        // is used.
        if (!userAgent.isPresent()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    userAgent = Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
                } catch (Throwable e) {
                    MRGSLog.vp("MRGSAdvertisingUtils.getUserAgent exception: " + e);
                    userAgent = Optional.ofNullable(System.getProperty("http.agent"));
                }
            } else {
                userAgent = Optional.ofNullable(System.getProperty("http.agent"));
            }
        }

        return userAgent;
    }

}
