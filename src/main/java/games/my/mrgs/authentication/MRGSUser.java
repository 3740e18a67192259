/*
 * Profile of one social user as plain strings. It is Parcelable, so it can travel in Bundles and
 * Intents.
 */
package games.my.mrgs.authentication;

import android.os.Parcelable;

public interface MRGSUser extends Parcelable {
    String getUserId();

    String getSocialId();

    String getFullName();

    String getNickName();

    String getFirstName();

    String getLastName();

    String getMiddleName();

    String getBirthDate();

    String getGender();

    String getAvatarUrl();

    String getLocation();
}
