/*
 * Flattens an MRGSUser into a Bundle of strings under the keys "social", "userId", "name", "nick",
 * "birthDate", "gender" and "avatarUrl", tagged with the given social name. A getter that returns
 * null stores null under its key.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSUser;

public final class UserUtils {

    @NonNull
    public static Bundle toBundle(@NonNull MRGSUser user, @NonNull String social) {
        Bundle bundle = new Bundle();
        bundle.putString("social", social);
        bundle.putString("userId", user.getUserId());
        bundle.putString("name", user.getFullName());
        bundle.putString("nick", user.getNickName());
        bundle.putString("birthDate", user.getBirthDate());
        bundle.putString("gender", user.getGender());
        bundle.putString("avatarUrl", user.getAvatarUrl());
        return bundle;
    }
}
