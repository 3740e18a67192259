package games.my.mrgs.authentication.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Utility {

    // Matches a key with an index: "ids[0]" and "ids[10]" both give group 1 "ids".
    private static final Pattern arrayPattern = Pattern.compile("(\\w+)(\\[\\d+\\])");

    private static final String[] CHROME_PACKAGES = {
            "com.android.chrome",
            "com.chrome.beta",
            "com.chrome.dev",
    };


    /**
     * Parse a Response URL to a {@link Bundle}.
     * @param url
     * @return Bundle
     */
    public static Bundle parseResponseUri(String url) {
        Uri u = Uri.parse(url);

        // Get the response query params
        String responseQuery = u.getQuery();
        Bundle b = parseUrlQueryString(responseQuery);

        // Get the response fragment params
        String responseFragment = u.getFragment();
        Bundle b2 = parseUrlQueryString(responseFragment);

        // Fragment values overwrite query values that have the same key.
        b.putAll(b2);
        return b;
    }

    /**
     * Parse URL query parameters into a key-value bundle.
     *
     * @param query
     * @return Bundle
     */
    public static Bundle parseUrlQueryString( String query ) {
        Bundle params = new Bundle();
        if (MRGSStringUtils.isEmpty(query)) {
            return params;
        }

        // An empty or null query returns early above, so it never reaches split.
        String array[] = query.split("&");
        Map<String, ArrayList<String>> arrays =
                new HashMap<String, ArrayList<String>>();
        for (String parameter : array) {

            // split stops at the first "=", so "a=" has length 2 and maps to "". "a=b=c" has
            // length 2 and maps "a" to "b=c".
            String v[] = parameter.split("=", 2);

            try {
                if (v.length == 2) {
                    String key = URLDecoder.decode(v[0], "UTF-8");
                    String val = URLDecoder.decode(v[1], "UTF-8");

                    // Check to see if this is an array type of key.
                    // If so, then process it as an array.
                    Matcher m = arrayPattern.matcher(key);
                    if (m.matches()) {
                        // Get the key and the array index
                        key = m.group(1);
                        // Values collect in the order they appear; the bracket index is discarded,
                        // so "x[1]=b&x[0]=a" gives [b, a].
                        ArrayList<String> a = arrays.get(key);
                        if (a == null) {
                            a = new ArrayList<String>();
                            arrays.put(key, a);
                        }
                        a.add(val);
                    } else {
                        // Not in array format, so put directly into the bundle as a
                        // normal string.
                        params.putString(key, val);
                    }
                } else if (v.length == 1){
                    String key = URLDecoder.decode(v[0], "UTF-8");
                    // A bare name such as "flag" is stored with an empty string value.
                    params.putString(key, "");
                }
            } catch (UnsupportedEncodingException e) {
                MRGSLog.error(e);
            }
        }

        // Process arrays and add them to the parameters
        if (!arrays.isEmpty()) {
            for (Map.Entry<String, ArrayList<String>> entry : arrays.entrySet()) {
                // Arrays are written last, so an array key replaces a plain key with the same base
                // name.
                params.putStringArrayList(entry.getKey(), entry.getValue());
            }
        }

        return params;
    }

    /**
     * Parse a long value from the bundle
     *
     * @param b the bundle
     * @param param to parse
     * @return the value, 0 if not found
     */
    public static long getBundleLong(Bundle b, String param) {
        // A null bundle, a missing key, any other type and an unparsable string all give 0.
        if (b == null) {
            return 0;
        }
        Object o = b.get(param);
        if (o instanceof Long) {
            return (Long)o;
        } else if (o instanceof String) {
            try {
                return Long.parseLong((String) o);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Make a URL safe string
     *
     * @param param to escape
     * @return escaped string
     */
    public static String encodeUrl(String param) {
        try {
            return URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is a charset Java must support, so this fallback to the raw input should not
            // happen.
            return param;
        }
    }

    /**
     * Decode a URL string
     *
     * @param param to decode
     * @return decoded string
     */
    public static String decodeUrl(String param) {
        try {
            return URLDecoder.decode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return param;
        }
    }

    /**
     *
     * @return true if the device supports deep link for Custom tabs
     */
    public static boolean isCustomTabSupported(Context context)
    {
        MRGSLog.function();
        PackageManager pm = context.getPackageManager();

        // Finds browsers for a plain http VIEW intent, then keeps only packages that also expose
        // the Custom Tabs service. Any such package counts.
        Intent customTabIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));

        List<ResolveInfo> list = pm.queryIntentActivities(customTabIntent, 0);
        List<ResolveInfo> deepLinkApplications = new ArrayList<>();
        for (ResolveInfo resolveInfo: list) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(resolveInfo.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                MRGSLog.vp("MRGSAuthentication found an application supported custom tabs " + resolveInfo.activityInfo.packageName);
                deepLinkApplications.add(resolveInfo);
            }
        }
        MRGSLog.vp("MRGSAuthentication total found applications: " + deepLinkApplications.size());
        return !deepLinkApplications.isEmpty();
    }
}
