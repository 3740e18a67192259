/*
 * Asynchronous achievement operations: list, show all, unlock, reveal, increment and set steps.
 * Each changing call comes in two forms, by MRGSAchievement or by id. Results come back through
 * one of the callback types declared below.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * Achievements of a games service.
 */
public interface MRGSAchievements {

    void getList(boolean forceReload, MRGSAchievementListCallback callback);

    void showAll(MRGSShowAchievementsCallback callback);

    void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback);

    void unlock(String achievementId, MRGSAchievementCallback callback);

    void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback);

    void reveal(String achievementId, MRGSAchievementCallback callback);

    /**
     * steps is a plain int, and the interface enforces no range on it.
     */
    void increment(MRGSAchievement achievement, int steps, MRGSAchievementCallback callback);

    void increment(String achievementId, int steps, MRGSAchievementCallback callback);

    void setSteps(MRGSAchievement achievement, int steps, MRGSAchievementCallback callback);

    void setSteps(String achievementId, int steps, MRGSAchievementCallback callback);

    /**
     * Values are exposed twice, once with a get prefix and once without, for example getName and
     * name.
     */
    interface MRGSAchievement {
        String getAchievementId();

        String achievementId();

        String getName();

        String name();

        String getDescription();

        String description();

        boolean isIncremental();

        int getState();

        int state();

        int getCurrentSteps();

        int currentSteps();

        int getTotalSteps();

        int totalSteps();

        double getCompletionPercent();

        double completionPercent();
    }

    /**
     * Delivers the whole list at once, or one error for the request.
     */
    interface MRGSAchievementListCallback {
        void onSuccess(List<MRGSAchievement> achievements);

        void onError(MRGSError error);
    }

    interface MRGSShowAchievementsCallback {
        void onSuccess();

        void onError(MRGSError error);
    }

    /**
     * Both outcomes carry the achievement id, so one callback instance can tell apart the results
     * of several calls.
     */
    interface MRGSAchievementCallback {
        void onSuccess(String achievementId);

        void onError(String achievementId, MRGSError error);
    }
}
