/*
 * Builds where advertising files sit in the app cache and checks campaign links. Everything lives
 * under an "advertising" folder with one sub-folder per campaign id. Each file is named after the
 * last segment of its URL, and image and video paths are built the same way. A user agent string
 * is also kept for the whole process, resolved once from WebView settings or, if that fails, from
 * the JVM property.
 */
package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebSettings;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

public final class MRGSAdvertisingUtils {

    /**
     * Shared by all callers. It holds a value only once a lookup returns non-null, so an empty
     * result is looked up again on the next call.
     */
    private static Optional<String> userAgent = Optional.empty();

    private MRGSAdvertisingUtils() {
    }

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "advertising");
    }

    /**
     * Returns the text after the last slash: "a/b/banner.png" gives "banner.png". Trailing empty
     * parts are dropped by split, so "a/b/" gives "b".
     */
    static String fileName(String url) {
        String[] parts = url.split("/");
        return parts[parts.length - 1];
    }

    /**
     * Null when the campaign has no image.
     */
    public static String getImageLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        if (MRGSStringUtils.isEmpty(campaign.getImageUrl())) {
            return null;
        }
        return new File(new File(cacheDir, campaign.getId()), fileName(campaign.getImageUrl())).getAbsolutePath();
    }

    /**
     * A zipped video is unpacked next to its archive under the archive's name without ".zip".
     */
    public static String getVideoLocalFilePath(MRGSAdvertisingCampaign campaign, File cacheDir) {
        if (MRGSStringUtils.isEmpty(campaign.getVideoUrl())) {
            return null;
        }
        String name = fileName(campaign.getVideoUrl());
        // The match is case-sensitive, so "clip.ZIP" keeps its name, while "clip.mp4.zip" becomes
        // "clip.mp4".
        if (name.endsWith(".zip")) {
            name = name.substring(0, name.length() - 4);
        }
        return new File(new File(cacheDir, campaign.getId()), name).getAbsolutePath();
    }

    public static Optional<String> getUserAgent(Context context) {
        if (!userAgent.isPresent()) {
            try {
                // Any failure of the WebView lookup, including Errors, falls back to the
                // "http.agent" system property.
                userAgent = Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
            } catch (Throwable e) {
                MRGSLog.vp("MRGSAdvertisingUtils.getUserAgent exception: " + e);
                userAgent = Optional.ofNullable(System.getProperty("http.agent"));
            }
        }
        return userAgent;
    }

    /**
     * True for an absolute http(s) link; anything else is a path on the MRGS host.
     */
    public static boolean validateLink(String link) {
        if (MRGSStringUtils.isEmpty(link)) {
            return false;
        }
        Uri uri = Uri.parse(link);
        // Both a http(s) scheme and a host are needed. "/promo/1" has no scheme and "https:promo"
        // parses without a host, so both give false. The scheme check ignores case.
        return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null;
    }
}
