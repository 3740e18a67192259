/*
 * Carries a provider's sign-in result: social id, access token, token secret, expiry and granted
 * scopes. It can go into a Parcel and come back through CREATOR, or be flattened to a Bundle.
 */
package games.my.mrgs.authentication;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A provider's token. The expiration date is unix time in seconds; 0 means no expiry.
 */
public class MRGSAuthInfo implements Parcelable {
    private String socialId;
    private final String accessToken;
    private final String tokenSecret;
    private final long expirationDate;
    /**
     * Set up here so the Parcel constructor can fill it in place with readStringList.
     */
    private List<String> grantedScopes = new ArrayList<>();

    public MRGSAuthInfo(String socialId, String accessToken, String tokenSecret, long expirationDate) {
        this.socialId = socialId;
        this.accessToken = accessToken;
        this.tokenSecret = tokenSecret;
        this.expirationDate = expirationDate;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one side without the
     * other shifts every later field.
     */
    protected MRGSAuthInfo(Parcel in) {
        socialId = in.readString();
        accessToken = in.readString();
        tokenSecret = in.readString();
        expirationDate = in.readLong();
        in.readStringList(grantedScopes);
    }

    public String getSocialId() {
        return socialId;
    }

    public void setSocialId(String socialId) {
        this.socialId = socialId;
    }

    public String accessToken() {
        return accessToken;
    }

    public String tokenSecret() {
        return tokenSecret;
    }

    public long expirationDate() {
        return expirationDate;
    }

    /**
     * Returns the held list itself, so changes made by callers alter this object.
     */
    public List<String> getGrantedScopes() {
        return grantedScopes;
    }

    public void setGrantedScopes(List<String> scopes) {
        // Stores a copy, so later changes to the caller's list have no effect here; null becomes
        // an empty list.
        grantedScopes = scopes != null ? new ArrayList<>(scopes) : new ArrayList<>();
    }

    public Bundle toBundle() {
        // Only accessToken, tokenSecret and expirationDate are put in; socialId and the scopes are
        // left out.
        Bundle bundle = new Bundle();
        bundle.putString("accessToken", accessToken);
        bundle.putString("tokenSecret", tokenSecret);
        bundle.putLong("expirationDate", expirationDate);
        return bundle;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(socialId);
        dest.writeString(accessToken);
        dest.writeString(tokenSecret);
        dest.writeLong(expirationDate);
        dest.writeStringList(grantedScopes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Prints only the social id, expiry and scopes, leaving out the token and the secret.
        return "MRGSAuthInfo{socialId=" + socialId + ", expirationDate=" + expirationDate
                + ", grantedScopes=" + grantedScopes + "}";
    }

    /**
     * Parcelable needs this public static CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<MRGSAuthInfo> CREATOR = new Creator<MRGSAuthInfo>() {
        @Override
        public MRGSAuthInfo createFromParcel(Parcel in) {
            return new MRGSAuthInfo(in);
        }

        @Override
        public MRGSAuthInfo[] newArray(int size) {
            return new MRGSAuthInfo[size];
        }
    };
}
