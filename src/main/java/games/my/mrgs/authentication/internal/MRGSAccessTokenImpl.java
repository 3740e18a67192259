/*
 * An immutable token value that can only be built through the from factory, which copies the
 * access token and expiration date out of the auth info.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;

public final class MRGSAccessTokenImpl implements MRGSAccessToken {
    private final String token;
    private final long expirationDate;

    private MRGSAccessTokenImpl(String token, long expirationDate) {
        this.token = token;
        this.expirationDate = expirationDate;
    }

    /**
     * Null on the error paths, where there is no auth info.
     */
    @Nullable
    public static MRGSAccessToken from(@Nullable MRGSAuthInfo info) {
        // Both values are read once, here, so this token keeps them even if newer auth info later
        // replaces this one.
        return info == null ? null : new MRGSAccessTokenImpl(info.accessToken(), info.expirationDate());
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public long getExpirationDate() {
        return expirationDate;
    }
}
