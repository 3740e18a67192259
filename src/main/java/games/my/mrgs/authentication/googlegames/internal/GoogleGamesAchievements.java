/*
 * Carries out achievement requests for a signed-in Google Play Games player. Each public operation
 * checks its arguments, fails through the callback when no account is held or no current activity
 * is available, and otherwise gets an achievements client for that activity and account. The
 * overloads taking an MRGSAchievement only pull out its ID and forward to the string versions.
 * Listing, showing, revealing and setting steps report the SDK task's outcome, while unlock and
 * increment report success as soon as the request is handed to the client. The account is fixed at
 * construction, so a later sign-in needs a new instance.
 */
package games.my.mrgs.authentication.googlegames.internal;

import static games.my.mrgs.authentication.internal.AuthErrors.activityNotAttached;
import static games.my.mrgs.authentication.internal.AuthErrors.apiError;
import static games.my.mrgs.authentication.internal.AuthErrors.notLoggedIn;
import static games.my.mrgs.internal.utils.Preconditions.checkNotNull;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the games.my.mrgs.authentication.MRGSAchievements interface
 * using Google Play Games Service SDK.
 */
final class GoogleGamesAchievements implements MRGSAchievements {

    /**
     * Account captured when this object was built; if it is empty, every operation ends in a
     * not-logged-in error. It is never replaced.
     */
    private final Optional<GoogleSignInAccount> signInAccount;


    GoogleGamesAchievements(@NonNull Optional<GoogleSignInAccount> signInAccount) {
        this.signInAccount = signInAccount;
    }


    /**
     * True when the construction-time account is empty; the sign-in state is never queried again.
     */
    private boolean isNotLoggedIn() {
        return !signInAccount.isPresent();
    }

    /**
     * Loads achievements, asking the SDK to bypass its cache when forceReload is true, and hands
     * the caller a list of wrappers in buffer order. Once the arguments pass the null check, one
     * callback method fires per call: an error before the request, an error from the task, or
     * success.
     */
    @Override
    public void getList(boolean forceReload, @NonNull final MRGSAchievementListCallback callback) {
        MRGSLog.function();
        checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        // Login is checked before the activity, so when neither is present the caller sees the
        // not-logged-in error.
        if (isNotLoggedIn()) {
            callback.onError(notLoggedIn());
            return;
        }

        // The client is bound to whichever activity MRGService reports as current at call time;
        // with none attached the request cannot be made.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(activityNotAttached());
            return;
        }

        Games.getAchievementsClient(activity, signInAccount.get())
                .load(forceReload)
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        callback.onError(AuthErrors.apiError("Couldn't get achievements."));
                        return;
                    }

                    // A successful task can still carry no buffer, so null is reported as an API
                    // error instead of producing an empty list.
                    AchievementBuffer buffer = task.getResult().get();
                    if (buffer == null) {
                        callback.onError(AuthErrors.apiError("AchievementBuffer is null."));
                        return;
                    }

                    // Each entry is wrapped as it is; an empty buffer gives an empty list passed
                    // to onSuccess.
                    List<MRGSAchievement> achievements = new ArrayList<>(buffer.getCount());
                    for (int i = 0; i < buffer.getCount(); i++) {
                        Achievement achievement = buffer.get(i);
                        achievements.add(new GoogleGamesAchievement(achievement));
                    }
                    callback.onSuccess(achievements);
                });
    }

    /**
     * Shows achievements screen where user can see all achievements.
     */
    @Override
    public void showAll(@NonNull MRGSShowAchievementsCallback callback) {
        // Success is reported right after the achievements screen is launched, not when the player
        // closes it.
        MRGSLog.function();
        checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        if (isNotLoggedIn()) {
            callback.onError(notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(activityNotAttached());
            return;
        }

        Games.getAchievementsClient(activity, signInAccount.get())
                .getAchievementsIntent()
                .addOnSuccessListener(intent -> {
                    // 9003 is the request code that the activity's onActivityResult receives when
                    // this screen returns.
                    activity.startActivityForResult(intent, 9003);
                    callback.onSuccess();
                })
                .addOnFailureListener(e -> callback.onError(apiError("GoogleGamesAchievements showAll error: " + e.getMessage())));
    }


    /**
     * Unlocks the given achievement.
     * MRGSAchievementCallback.onSuccess() or MRGSAchievementCallback.onError() being called after it.
     */
    @Override
    public void unlock(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        // Only the achievement's ID is used; the wrapper's other data plays no part.
        unlock(achievement.getAchievementId(), callback);
    }

    /**
     * Unlocks achievement by the given achievement ID.
     * MRGSAchievementCallback.onSuccess() or MRGSAchievementCallback.onError() being called after it.
     */
    @Override
    public void unlock(@NonNull String achievementId, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        // Both arguments are checked before login or activity, so a null here is rejected even
        // when signed out.
        checkNotNull(achievementId, "achievementId cannot be null.");
        checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, activityNotAttached());
            return;
        }

        // The unlock request's task is not observed, so the onSuccess below means the request was
        // submitted, not that the server accepted it.
        Games.getAchievementsClient(activity, signInAccount.get())
                .unlock(achievementId);
        callback.onSuccess(achievementId);
    }


    /**
     * Reveals the given achievement to a player.
     * MRGSAchievementCallback.onSuccess() or MRGSAchievementCallback.onError() being called after it.
     */
    @Override
    public void reveal(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        reveal(achievement.getAchievementId(), callback);
    }

    /**
     * Reveals achievement by the given achievement ID.
     * MRGSAchievementCallback.onSuccess() or MRGSAchievementCallback.onError() being called after it.
     */
    @Override
    public void reveal(@NonNull String achievementId, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        checkNotNull(achievementId, "achievementId cannot be null.");
        checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            // Every failure path passes the achievement ID along with the error, so the caller can
            // tell which request failed.
            callback.onError(achievementId, notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, activityNotAttached());
            return;
        }

        // Unlike unlock, the task of this immediate variant is awaited, so the callback reflects
        // the actual outcome.
        Games.getAchievementsClient(activity, signInAccount.get())
                .revealImmediate(achievementId)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful())
                        callback.onSuccess(achievementId);
                    else
                        callback.onError(achievementId, AuthErrors.apiError("Can not reveal achievement"));
                });
    }


    /**
     * Increments incremental achievement value by the given amount.
     * MRGSAchievementCallback.onSuccess() or MRGSAchievementCallback.onError() being called after it.
     */
    @Override
    public void increment(@NonNull MRGSAchievement achievement, int steps, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        increment(achievement.getAchievementId(), steps, callback);
    }

    /**
     * Increments incremental achievement value by the given amount.
     * MRGSAchievementCallback.onSuccess() or MRGSAchievementCallback.onError() being called after it.
     */
    @Override
    public void increment(@NonNull String achievementId, int steps, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        checkNotNull(achievementId, "achievementId cannot be null.");
        checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, activityNotAttached());
            return;
        }

        // steps is passed through unchecked, and as with unlock the callback fires without waiting
        // for the result.
        Games.getAchievementsClient(activity, signInAccount.get())
                .increment(achievementId, steps);
        callback.onSuccess(achievementId);
    }


    /**
     * Sets incremental achievement value to the given value.
     * MRGSAchievementCallback.onSuccess() or MRGSAchievementCallback.onError() being called after it.
     */
    @Override
    public void setSteps(@NonNull MRGSAchievement achievement, int newSteps, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        setSteps(achievement.getAchievementId(), newSteps, callback);
    }

    /**
     * Sets incremental achievement value to the given value.
     * MRGSAchievementCallback.onSuccess() or MRGSAchievementCallback.onError() being called after it.
     */
    @Override
    public void setSteps(@NonNull String achievementId, int newSteps, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();
        checkNotNull(achievementId, "achievementId cannot be null.");
        checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, notLoggedIn());
            return;
        }

        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, activityNotAttached());
            return;
        }

        // newSteps is an absolute target rather than a delta as in increment; the task outcome
        // decides which callback runs.
        Games.getAchievementsClient(activity, signInAccount.get())
                .setStepsImmediate(achievementId, newSteps)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful())
                        callback.onSuccess(achievementId);
                    else
                        callback.onError(achievementId, AuthErrors.apiError("Couldn't set achievement step."));
                });
    }

}
