/*
 * Turns a Play Games Player into the shared MRGSUser form.
 */
package games.my.mrgs.authentication.googlegames.internal;

import android.net.Uri;

import com.google.android.gms.games.Player;

import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;

final class Utils {

    private Utils() {
    }

    /**
     * The avatar is the hi-res image when there is one, else the icon.
     */
    static MRGSUser toMRGSUser(Player player) {
        Uri image = player.getHiResImageUri() != null ? player.getHiResImageUri() : player.getIconImageUri();
        // The display name fills both the full name and the nickname, and the social id is always
        // "google_games". With no image at all, the avatar URL is an empty string, not null.
        return AuthUser.builder(player.getPlayerId(), "google_games")
                .withFullName(player.getDisplayName())
                .withNickName(player.getDisplayName())
                .withAvatarUrl(image != null ? image.toString() : "")
                .build();
    }
}
