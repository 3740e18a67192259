/*
 * Public entry point for Google Play Games. getInstance always returns the single
 * GoogleGamesWrapper, which forwards each call to the implementation currently installed.
 * Achievements and leaderboards may be null.
 */
package games.my.mrgs.authentication.googlegames;

import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.googlegames.internal.GoogleGamesWrapper;

/**
 * Google Play Games sign-in and achievements. Until the SDK starts with Google Play Games turned
 * on, calls only log a warning.
 */
public abstract class MRGSGoogleGames implements MRGSAuthentication {

    public static MRGSGoogleGames getInstance() {
        return GoogleGamesWrapper.INSTANCE;
    }

    @Nullable
    public abstract MRGSAchievements getAchievements();

    @Nullable
    public abstract MRGSLeaderBoards getLeaderBoards();
}
