/*
 * Persists showcase data in one private SharedPreferences file. It keeps the most recently loaded
 * roller as a map JSON string with its save time. It also keeps a history of shown rollers as a
 * JSON array keyed by roller id, capped at twelve entries. updateStorage brings older data to
 * format 2, marking unversioned data as version 1 first. Writes use apply, which updates the
 * in-memory values at once and writes to disk in the background.
 */
package games.my.mrgs.showcase.internal.data.storage;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowcaseStorage {

    private static final String TAG = "ShowcaseStorage";
    private final Context context;

    public ShowcaseStorage(@NonNull Context context) {
        this.context = context;
    }

    /**
     * With existing data but no version, fixStorageVersion writes 1, and migration then brings it
     * to 2. With no known keys, version stays -1 and 2 is written directly, so empty storage never
     * migrates. A stored version above 2 is left alone.
     */
    public void updateStorage() {
        // актуальная версия хранилища
        final int maxVersionStorage = 2;

        SharedPreferences sp = getPrefs();

        fixStorageVersion(sp);

        // The version written by fixStorageVersion through apply is already in memory, so this
        // read sees it.
        int currentVersion = sp.getInt("version", -1);
        if (currentVersion != -1) {

            // миграция
            if (currentVersion < maxVersionStorage) {
                onMigration(sp, currentVersion);
            }

        } else {
            // последняя версия хранилища
            sp.edit().putInt("version", maxVersionStorage).apply();
        }
    }

    @VisibleForTesting
    void fixStorageVersion(@NonNull SharedPreferences sp) {

        // Any stored version, even an unknown one, ends the check.
        if (sp.getInt("version", -1) != -1) {
            return;
        }

        // Any one of the three known keys is enough to treat the data as version 1.
        boolean namesIsExist = sp.contains("roller_ads");
        namesIsExist |= sp.contains("roller_ads_shown");
        namesIsExist |= sp.contains("timestamp");

        if (namesIsExist) {
            // данные без версии считаются первой версией
            sp.edit().putInt("version", 1).apply();
        }
    }

    @VisibleForTesting
    void onMigration(SharedPreferences sp, int fromVersion) {

        if (fromVersion < 2) {
            migrationFrom1To2(sp);
        }
    }

    @VisibleForTesting
    void migrationFrom1To2(SharedPreferences sp) {
        // Wrapping in brackets turns a stored text such as {"id":"a"},{"id":"b"} into JSON array
        // text, the form the history readers parse.
        String show = sp.getString("roller_ads_shown", null);

        if (MRGSStringUtils.isNotEmpty(show)) {
            show = "[" + show + "]";
        }
        // A null history is written back as null, which SharedPreferences treats as removing the
        // key. The version is set in the same edit, so the migration does not run again.
        sp.edit()
                .putString("roller_ads_shown", show)
                .putInt("version", 2)
                .apply();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences("mrgs.showcase.ads", Context.MODE_PRIVATE);
    }

    @Nullable
    public RollerAds readLastLoadedRollerAds() {
        SharedPreferences sp = getPrefs();
        // Returns null only when nothing was saved. Parsing goes through RollerAds.fromMRGSMap, so
        // click and skip times come back as well.
        String jString = sp.getString("roller_ads", null);
        if (jString != null) {
            MRGSMap responseMap = MRGSJson.mapWithString(jString);
            return RollerAds.fromMRGSMap(responseMap);
        }
        return null;
    }

    public void saveLastLoadedRollerAds(@NonNull RollerAds rollerAds) {
        MRGSMap responseMap = rollerAds.toMRGSMap();
        // The save time is written in the same edit as the roller; after clearLastLoadedRollerAds,
        // readTimestamp returns 0.
        getPrefs()
                .edit()
                .putString("roller_ads", responseMap.asJsonString())
                .putLong("timestamp", System.currentTimeMillis())
                .apply();
    }

    public long readTimestamp() {
        return getPrefs().getLong("timestamp", 0);
    }

    public void clearLastLoadedRollerAds() {
        getPrefs()
                .edit()
                .remove("roller_ads")
                .remove("timestamp")
                .apply();
    }

    @Nullable
    public RollerAds readShowedRollerAds(@NonNull String id) {

        // Returns null for an empty id, unreadable history, no matching entry, or an entry that
        // fails to parse. A found roller comes back through RollerAdsEntity, so it has zero click
        // and skip times.
        if (MRGSStringUtils.isEmpty(id)) {
            return null;
        }

        RollerAdsEntity ads = null;
        SharedPreferences prefs = getPrefs();
        JSONArray jAllRolls;

        // A missing history defaults to an empty array, which returns null just below.
        String jAllRollsStr = prefs.getString("roller_ads_shown", "[]");

        try {
            jAllRolls = new JSONArray(jAllRollsStr);
        } catch (JSONException e) {
            MRGSLog.error(TAG + " readShownRollerAds, failed read history", e);
            return null;
        }

        if (jAllRolls.length() == 0) {
            return null;
        }

        JSONObject jRoller = null;

        // jRoller is reset after each non-matching or failing element, so after the loop it is
        // non-null only when break stopped on a match. For example, with ids a and b and a search
        // for b, index 0 is reset and index 1 breaks with b kept.
        for (int i = 0; i < jAllRolls.length(); i++) {

            try {
                jRoller = jAllRolls.getJSONObject(i);
                String existId = jRoller.getString("id");
                if (existId.equals(id)) {
                    break;
                }
            } catch (JSONException e) {
                MRGSLog.error(TAG + " readShownRollerAds, failed read roller", e);
            }
            jRoller = null;
        }

        if (jRoller == null) {
            return null;
        }

        try {
            ads = RollerAdsEntity.fromJson(jRoller);
        } catch (JSONException e) {
            MRGSLog.error(TAG + " readShownRollerAds, failed parse roller", e);
        }

        return ads != null ? RollerAds.fromRollerAdsEntity(ads) : null;
    }

    /**
     * A new id is appended with the current time after evicting the oldest entry if twelve are
     * stored, so the history stays at twelve. An existing id gets the new campaigns merged in and
     * its timestamp refreshed, keeping its place in the array.
     */
    public void saveShowedRollerAds(@Nullable RollerAds rollerAds) {
        if (rollerAds == null) {
            return;
        }

        if (MRGSStringUtils.isEmpty(rollerAds.getId())) {
            return;
        }

        RollerAdsEntity adsEntity = RollerAdsEntity.fromRollerAds(rollerAds);

        // The history is read fresh on every save. If the stored text fails to parse, this list is
        // empty, and the write below replaces the whole history with just this roller.
        List<RollerAdsEntity> allRollers = readAllShowedRollers();

        RollerAdsEntity findedRoller = null;

        for (RollerAdsEntity rollerAdsEntity : allRollers) {
            if (adsEntity.getId().equals(rollerAdsEntity.getId())) {
                findedRoller = rollerAdsEntity;
                break;
            }
        }

        if (findedRoller == null) {

            if (allRollers.size() >= 12) {
                removeOneOldestRoller(allRollers);
            }

            // Only the new or updated entry gets the current time; other entries keep theirs.
            adsEntity.setTimestamp(System.currentTimeMillis());
            allRollers.add(adsEntity);
        } else {
            findedRoller.addCampaigns(adsEntity.getCampaigns());
            findedRoller.setTimestamp(System.currentTimeMillis());
        }

        // Entries that fail to serialise are logged and left out of the saved array.
        JSONArray jArray = new JSONArray();

        for (RollerAdsEntity r : allRollers) {
            try {
                jArray.put(r.toJson());
            } catch (JSONException e) {
                MRGSLog.error(TAG + " saveShownRollerAds, failed read roller", e);
            }
        }

        getPrefs()
                .edit()
                .putString("roller_ads_shown", jArray.toString())
                .apply();
    }

    @VisibleForTesting
    List<RollerAdsEntity> readAllShowedRollers() {
        List<RollerAdsEntity> rollers = new ArrayList<>();
        SharedPreferences prefs = getPrefs();
        JSONArray jAllRolls = null;

        // Unlike readShowedRollerAds, a missing history here returns an empty list without
        // parsing.
        String jAllRollsStr = prefs.getString("roller_ads_shown", null);

        if (jAllRollsStr == null) {
            return rollers;
        }

        try {
            jAllRolls = new JSONArray(jAllRollsStr);
        } catch (JSONException e) {
            MRGSLog.error(TAG + " readAllRollers, failed read roller", e);
        }

        if (jAllRolls == null) {
            return rollers;
        }

        // Entries that fail to parse are dropped from the result, and so disappear from the
        // history on the next save.
        for (int i = 0; i < jAllRolls.length(); i++) {
            RollerAdsEntity ads;

            try {
                ads = RollerAdsEntity.fromJson(jAllRolls.getJSONObject(i));
                rollers.add(ads);
            } catch (JSONException e) {
                MRGSLog.error(TAG + " readAllRollers, failed parse roller", e);
            }
        }

        return rollers;
    }

    @VisibleForTesting
    void removeOneOldestRoller(@NonNull List<RollerAdsEntity> rollers) {
        RollerAdsEntity oldestRoller = null;

        // The strict comparison keeps the first of equal timestamps. For example, timestamps 5, 3,
        // 3 remove the entry at index 1.
        for (RollerAdsEntity roller : rollers) {

            if (oldestRoller == null || oldestRoller.getTimestamp() > roller.getTimestamp()) {
                oldestRoller = roller;
            }
        }

        if (oldestRoller != null) {
            // RollerAdsEntity does not override equals, so the chosen instance itself is removed.
            rollers.remove(oldestRoller);
        }
    }

    public void reset() {
        // Clearing also drops the version key, so the next updateStorage on the now-empty file
        // writes version 2 directly.
        getPrefs()
                .edit()
                .clear()
                .apply();
    }
}
