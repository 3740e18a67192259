/*
 * Argument guards that return the checked value unchanged so they can be used inline; the thrown
 * message is String.valueOf(errorMessage), so a null message becomes "null".
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.utils.MRGSStringUtils;

public final class Preconditions {
    public static <T extends CharSequence> T checkStringNotEmpty(T string, Object errorMessage) {
        if (MRGSStringUtils.isEmpty(string)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }

        return string;
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }

        return reference;
    }
}
