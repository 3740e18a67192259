/*
 * A Parcelable holder of a single string. The creator reads one string from the parcel, and
 * writeToParcel writes that same string back. If fields are added, both sides must keep the same
 * order or ids will be read into the wrong fields.
 */
package games.my.mrgs.internal.mygames;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The MyGames user as stored by the sign-in part; only its leading user id is read here.
 */
public final class MyGamesUser implements Parcelable {

    public final String userId;

    MyGamesUser(Parcel in) {
        userId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
    }

    /**
     * The Parcelable contract needs this to rebuild instances; newArray only allocates an empty
     * array.
     */
    public static final Parcelable.Creator<MyGamesUser> CREATOR = new Parcelable.Creator<MyGamesUser>() {
        @Override
        public MyGamesUser createFromParcel(Parcel in) {
            return new MyGamesUser(in);
        }

        @Override
        public MyGamesUser[] newArray(int size) {
            return new MyGamesUser[size];
        }
    };
}
