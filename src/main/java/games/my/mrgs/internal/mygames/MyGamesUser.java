package games.my.mrgs.internal.mygames;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The stored MyGames user as read back from its parcel; the user id is the parcel's first string.
 */
final class MyGamesUser implements Parcelable {

    public static final Parcelable.Creator<MyGamesUser> CREATOR = new Parcelable.Creator<MyGamesUser>() {
        @Override
        public MyGamesUser createFromParcel(Parcel in) {
            return new MyGamesUser(in.readString());
        }

        @Override
        public MyGamesUser[] newArray(int size) {
            return new MyGamesUser[size];
        }
    };

    final String userId;

    private MyGamesUser(String userId) {
        this.userId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
    }
}
