// Stand-in for Play Games v1's AchievementsClient (not served). Progress is kept per player in the
// app's preferences; an achievement becomes known when first unlocked, revealed or stepped
// (incremental when stepped). An incremental achievement's total is what a test sets up as the Play
// Console would (addAchievement); reaching it unlocks the achievement. The achievements screen is an
// intent for Play Games.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class AchievementsClient {
    private static final Map<String, Integer> totals = new HashMap<>();
    private final SharedPreferences prefs;

    /** An incremental achievement as set up in the Play Console, with its total steps. */
    public static synchronized void addAchievement(String id, int totalSteps) {
        totals.put(id, totalSteps);
    }

    private static synchronized int totalSteps(String id) {
        return totals.getOrDefault(id, 0);
    }

    AchievementsClient(Context context, GoogleSignInAccount account) {
        prefs = context.getSharedPreferences("com.google.android.gms.games.achievements." + account.getId(),
                Context.MODE_PRIVATE);
    }

    /**
     * forceReload is ignored, and only achievements this client has touched are listed, while the
     * real client returns every achievement defined for the game.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> list = new ArrayList<>();
        for (Map.Entry<String, ?> entry : new TreeMap<>(prefs.getAll()).entrySet()) {
            String[] v = String.valueOf(entry.getValue()).split(",");
            list.add(new Achievement(entry.getKey(), Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]),
                    totalSteps(entry.getKey())));
        }
        return done(new AnnotatedData<>(new AchievementBuffer(list)));
    }

    public Task<Intent> getAchievementsIntent() {
        return done(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS").setPackage("com.google.android.play.games"));
    }

    public void unlock(String id) {
        int[] a = get(id, Achievement.TYPE_STANDARD);
        put(id, a[0], Achievement.STATE_UNLOCKED, a[2]);
    }

    public Task<Void> revealImmediate(String id) {
        int[] a = get(id, Achievement.TYPE_STANDARD);
        put(id, a[0], Math.min(a[1], Achievement.STATE_REVEALED), a[2]);
        return done(null);
    }

    /**
     * A stored standard achievement is rewritten as incremental here, whereas the real client
     * rejects incrementing a standard achievement.
     */
    public void increment(String id, int steps) {
        int[] a = get(id, Achievement.TYPE_INCREMENTAL);
        setSteps(id, a[2] + steps);
    }

    /** The result is true when this call unlocked the achievement. */
    public Task<Boolean> setStepsImmediate(String id, int steps) {
        int[] a = get(id, Achievement.TYPE_INCREMENTAL);
        return done(setSteps(id, Math.max(a[2], steps)) && a[1] != Achievement.STATE_UNLOCKED);
    }

    /** Steps go up to the total; reaching it unlocks. Returns whether the achievement is unlocked. */
    private boolean setSteps(String id, int steps) {
        int total = totalSteps(id);
        // With no addAchievement the total is 0 and steps never unlock, unlike Play Games, where
        // every incremental achievement has its total set in the console.
        boolean unlocked = total > 0 && steps >= total;
        put(id, Achievement.TYPE_INCREMENTAL, unlocked ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED,
                unlocked ? total : steps);
        return unlocked;
    }

    private int[] get(String id, int type) {
        String value = prefs.getString(id, null);
        if (value == null) {
            return new int[]{type, Achievement.STATE_HIDDEN, 0};
        }
        String[] v = value.split(",");
        return new int[]{Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2])};
    }

    private void put(String id, int type, int state, int steps) {
        prefs.edit().putString(id, type + "," + state + "," + steps).apply();
    }

    private static <T> Task<T> done(T value) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(value);
        return source.getTask();
    }
}
