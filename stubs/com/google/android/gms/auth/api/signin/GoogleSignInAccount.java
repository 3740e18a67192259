// Stand-in for Play services' GoogleSignInAccount (not served): the account the user picked on the
// sign-in screen, with the tokens issued for it.
package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleSignInAccount implements Parcelable {
    private final String id;
    private final String displayName;
    private final String idToken;
    private final String serverAuthCode;

    /**
     * Only the id, name, id token and server auth code are kept here, while the real account also
     * carries email, photo Uri and granted scopes.
     */
    public GoogleSignInAccount(String id, String displayName, String idToken, String serverAuthCode) {
        this.id = id;
        this.displayName = displayName;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(displayName);
        dest.writeString(idToken);
        dest.writeString(serverAuthCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GoogleSignInAccount> CREATOR = new Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel in) {
            return new GoogleSignInAccount(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };
}
