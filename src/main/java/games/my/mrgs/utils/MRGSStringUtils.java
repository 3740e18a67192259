/*
 * Null-tolerant string helpers: emptiness checks, joining with a delimiter, and shortening
 * credentials for display.
 */
package games.my.mrgs.utils;

import java.util.Collection;
import java.util.Iterator;

public class MRGSStringUtils {

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    /**
     * A null collection gives "". The delimiter goes only between elements, so [a,b,c] with ","
     * gives "a,b,c".
     */
    public static String join(Collection<String> values, String delimiter) {
        if (values == null) {
            return "";
        }

        StringBuilder buffer = new StringBuilder();
        Iterator<String> iter = values.iterator();

        while (iter.hasNext()) {
            buffer.append(iter.next());
            if (iter.hasNext()) {
                buffer.append(delimiter);
            }
        }

        return buffer.toString();
    }

    /**
     * Each token is rendered by StringBuilder.append, so a null token appears as "null". An empty
     * array gives "".
     */
    public static String join(CharSequence delimiter, Object[] tokens) {
        int length = tokens.length;
        if (length == 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(tokens[0]);
        for (int i = 1; i < length; i++) {
            sb.append(delimiter);
            sb.append(tokens[i]);
        }
        return sb.toString();
    }

    public static String cutCredentials(String accessToken) {
        if (isEmpty(accessToken)) {
            return accessToken;
        }

        // Longer than 8 characters keeps the first and last four: "abcdefghij" becomes
        // "abcd...ghij". Anything of 8 characters or fewer is returned unchanged.
        if (accessToken.length() > 8) {
            return new StringBuilder(accessToken.substring(0, 4))
                    .append("...")
                    .append(accessToken.substring(accessToken.length() - 4)).toString();
        } else {
            return accessToken;
        }
    }

}
