/*
 * A Facebook token string and expiry, with a permission list that can change. Graph requests read
 * its game-login flag, and callers check validity and scopes. It is Parcelable for passing between
 * components.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.os.Parcel;
import android.os.Parcelable;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A Facebook access token. The expiry is unix time in seconds; 0 means it does not expire.
 * Tokens of a gaming login start with "GG" and are used against graph.fb.gg.
 */
public final class Token implements Parcelable {
    private final String accessToken;
    private final long expiresAt;
    private final ArrayList<String> permissions;

    public Token(String accessToken, long expiresAt, ArrayList<String> permissions) {
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
        // The given list is kept, not copied, so updateGrantedPermissions also changes the
        // caller's list; null becomes a new empty list.
        this.permissions = permissions != null ? permissions : new ArrayList<>();
    }

    /**
     * Must read in the order writeToParcel writes: token, expiry, then permissions.
     */
    private Token(Parcel in) {
        accessToken = in.readString();
        expiresAt = in.readLong();
        permissions = in.createStringArrayList();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpireDate() {
        return expiresAt;
    }

    public boolean isValid() {
        // Valid means a non-empty token and an expiry that is zero or below, or later than now.
        // With now at 1000, expiresAt 1000 is invalid and 1001 is valid.
        return MRGSStringUtils.isNotEmpty(accessToken) && (expiresAt <= 0 || expiresAt > MRGS.timeUnix());
    }

    public boolean isGameLogin() {
        // The "GG" prefix check is case-sensitive, and a null token is not a game login.
        return accessToken != null && accessToken.startsWith("GG");
    }

    public List<String> getGrantedScope() {
        // Returns a copy, so callers cannot change the held permissions.
        return new ArrayList<>(permissions);
    }

    public void updateGrantedPermissions(List<String> granted) {
        // Replaces the contents in place, and null leaves the list empty.
        permissions.clear();
        if (granted != null) {
            permissions.addAll(granted);
        }
    }

    public boolean hasScope(String scope) {
        return permissions.contains(scope);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken);
        dest.writeLong(expiresAt);
        dest.writeStringList(permissions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            return new Token(in);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };
}
