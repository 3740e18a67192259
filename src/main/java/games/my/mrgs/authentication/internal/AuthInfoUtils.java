/*
 * Checks a token's expiry against MRGS.timeUnix() in seconds; an expirationDate of 0 or less
 * counts as never expiring, so both checks return false for it.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.authentication.MRGSAuthInfo;

import java.util.concurrent.TimeUnit;

public class AuthInfoUtils {

    private static final long MIN_EXPIRED_TIME = TimeUnit.MINUTES.toSeconds(5);

    public static boolean isExpired(@NonNull MRGSAuthInfo info) {
        long expirationDate = info.expirationDate();
        return expirationDate > 0 && expirationDate <= MRGS.timeUnix();
    }

    /**
     * With a 300-second window, a token expiring at now+300 counts as almost expired and one at
     * now+301 does not; a token that has already expired also counts.
     */
    public static boolean isAlmostExpired(@NonNull MRGSAuthInfo info) {
        return info.expirationDate() > 0 &&
                info.expirationDate() - MRGS.timeUnix() <= MIN_EXPIRED_TIME;
    }
}
