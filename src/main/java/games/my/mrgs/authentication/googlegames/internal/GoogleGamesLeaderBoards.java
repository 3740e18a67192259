/*
 * Holds the Play Games implementation it belongs to and the signed-in account, both fixed at
 * construction.
 */
package games.my.mrgs.authentication.googlegames.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.utils.optional.Optional;

/**
 * Leaderboards of the signed-in Play Games account.
 */
final class GoogleGamesLeaderBoards implements MRGSLeaderBoards {
    private final GoogleGamesImpl googleGames;
    /**
     * The Optional is marked non-null but may be empty, so it can stand for the case where no
     * account is present.
     */
    private final Optional<GoogleSignInAccount> signInAccount;

    GoogleGamesLeaderBoards(@NonNull GoogleGamesImpl googleGames, @NonNull Optional<GoogleSignInAccount> signInAccount) {
        this.googleGames = googleGames;
        this.signInAccount = signInAccount;
    }
}
