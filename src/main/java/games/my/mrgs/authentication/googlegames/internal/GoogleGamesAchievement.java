/*
 * Wraps one Google Play Games achievement object and exposes it through the MRGS achievement
 * interface, reading each value from the wrapped object at call time instead of storing copies.
 * Each property is offered twice, as a getter-style method and a short-name method, and both
 * return the same value. Step counts and completion are worked out from the achievement's type.
 */
package games.my.mrgs.authentication.googlegames.internal;

import androidx.annotation.NonNull;

import com.google.android.gms.games.achievement.Achievement;

import games.my.mrgs.authentication.MRGSAchievements;

/**
 * An implementation of MRGSAchievement interface based on the Achievement object from Google Play Games Services SDK.
 */
final class GoogleGamesAchievement implements MRGSAchievements.MRGSAchievement {

    /**
     * Wrapped SDK object; every accessor delegates to it, so the values reflect whatever it holds
     * when a method is called.
     */
    private final Achievement achievement;


    GoogleGamesAchievement(@NonNull Achievement achievement) {
        this.achievement = achievement;
    }


    @Override
    public String getAchievementId() {
        return achievement.getAchievementId();
    }

    @Override
    public String achievementId() {
        return achievement.getAchievementId();
    }

    @Override
    public String getName() {
        return achievement.getName();
    }

    @Override
    public String name() {
        return achievement.getName();
    }

    @Override
    public String getDescription() {
        return achievement.getDescription();
    }

    @Override
    public String description() {
        return achievement.getDescription();
    }

    @Override
    public boolean isIncremental() {
        return achievement.getType() == Achievement.TYPE_INCREMENTAL;
    }

    /**
     * @return achievement state as reported by Google Play Games Services.
     */
    @Override
    public int getState() {
        return achievement.getState();
    }

    @Override
    public int state() {
        return achievement.getState();
    }

    @Override
    public int getCurrentSteps() {
        // Non-incremental achievements report 0 here rather than asking the SDK, so callers always
        // get a number.
        if (isIncremental())
            return achievement.getCurrentSteps();
        else
            return 0;
    }

    @Override
    public int currentSteps() {
        return getCurrentSteps();
    }

    @Override
    public int getTotalSteps() {
        if (isIncremental())
            return achievement.getTotalSteps();
        else
            return 0;
    }

    @Override
    public int totalSteps() {
        return getTotalSteps();
    }

    @Override
    public double getCompletionPercent() {
        // Non-incremental achievements are either fully unlocked (state 0) or not started.
        if (!isIncremental())
            return (getState() == 0) ? 1 : 0;

        // The result is a fraction, not a percentage: 3 current of 10 total steps gives 0.3. A
        // total of zero would divide by zero, so that case falls through to -1.0, which callers
        // get instead of a ratio.
        if (getTotalSteps() != 0) {
            return (double) getCurrentSteps() / getTotalSteps();
        }

        return -1.0;
    }

    @Override
    public double completionPercent() {
        return getCompletionPercent();
    }

}
