/*
 * Keeps the user agreement version and the GDPR time taken from remote config, caching each lazily
 * in memory and persisting both in the "mrgsgdpr" preferences. onConfigUpdated is the entry point.
 * It stores the config time and raises the stored version only when the config's version is at
 * least the current one. On a first start of a user who has accepted before, it records the config
 * version as agreed without asking again. Reads go through the cache first and fall back to
 * preferences on the first call.
 */
package games.my.mrgs.gdpr.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.utils.optional.Optional;

public class VersionHandler implements MRGSRemoteConfig.OnUpdateConfigListener {
    /**
     * Stays empty until the first read or save, so an empty Optional means the preference has not
     * been loaded yet.
     */
    private Optional<Integer> optionalAgreementVersion = Optional.empty();
    private Optional<Integer> optionalAgreementTime = Optional.empty();

    private final Context context;

    public VersionHandler(Context context) {
        this.context = context;
    }

    /**
     * Loads from preferences on the first call only; later calls return the cached value, which
     * saveNewAgreementVersion keeps in step.
     */
    public int getAgreementVersion() {
        if (!optionalAgreementVersion.isPresent()) {
            optionalAgreementVersion = Optional.of(loadAgreementVersion());
        }

        return optionalAgreementVersion.get();
    }

    /**
     * Сохраняем версию соглашения на которую мы перешли после обновления
     *
     * @param newAgreementVersion версия на которую мы перешли
     */
    void saveNewAgreementVersion(int newAgreementVersion) {
        MRGSLog.vp("GDPRVersionHandler newAgreementVersion: " + newAgreementVersion);
        optionalAgreementVersion = Optional.of(newAgreementVersion);

        // apply writes to disk asynchronously but updates the in-memory preferences at once, so a
        // later load sees the new value.
        SharedPreferences.Editor editor = context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).edit();
        editor.putInt("ServerVersion", newAgreementVersion);
        editor.apply();
    }

    void saveGDPRTime(int newAgreementTime) {
        MRGSLog.vp("GDPRVersionHandler newAgreementTime: " + newAgreementTime);
        // The cached time is replaced only once it has been loaded; if not yet loaded, getGDPRTime
        // later reads back the value just written to preferences.
        if (optionalAgreementTime.isPresent()) {
            optionalAgreementTime = Optional.of(newAgreementTime);
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).edit();
        editor.putInt("ServerTime", newAgreementTime);
        editor.apply();
    }

    int getGDPRTime() {
        if (!optionalAgreementTime.isPresent()) {
            optionalAgreementTime = Optional.of(loadAgreementTime());
        }

        return optionalAgreementTime.get();
    }

    private int loadAgreementVersion() {
        SharedPreferences preferences = context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE);
        // With nothing stored, the fixed default in this line is returned and then cached by
        // getAgreementVersion.
        int agreementVersion = preferences.getInt("ServerVersion", 1591736400);

        MRGSLog.vp("GDPRVersionHandler loadAgreementVersion: " + agreementVersion);

        return agreementVersion;
    }

    private int loadAgreementTime() {
        SharedPreferences preferences = context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE);
        // Zero when no time has ever been saved.
        int agreementTime = preferences.getInt("ServerTime", 0);

        MRGSLog.vp("GDPRVersionHandler loadAgreementTime: " + agreementTime);

        return agreementTime;
    }

    /**
     * Слушаем обновление Конфигурации для того, что бы получить версию актуальной версии GDPR
     */
    @Override
    public void onConfigUpdated(MRGSConfig config) {
        MRGSLog.vp("GDPRVersionHandler, gdpr time: " + config.getGdprDate());
        saveGDPRTime(config.getGdprDate());

        MRGSLog.vp("GDPRVersionHandler, gdpr version: " + config.getGdprVersion());
        // The stored version only moves up or stays: with 3 stored, config 5 saves 5, config 3
        // rewrites 3 and config 2 leaves 3.
        if (config.getGdprVersion() >= getAgreementVersion()) {
            saveNewAgreementVersion(config.getGdprVersion());
        }

        MRGSGDPRImpl gdpr = (MRGSGDPRImpl) MRGSGDPR.getInstance();
        // Auto-accept uses the config version as sent, even when the check above kept a higher
        // stored version. Clearing the first-start flag stops it from running again on the next
        // config update.
        if (gdpr.isFirstStart() && gdpr.hasUserAcceptedAgreementAtLeastOnce(context)) {
            int newAgreementVersion = config.getGdprVersion();

            MRGSLog.vp("GDPRVersionHandler first run, auto accept new version: " + newAgreementVersion);
            gdpr.saveAgreedVersion(context, newAgreementVersion);
            gdpr.setFirstStart(false);
        }
    }
}
