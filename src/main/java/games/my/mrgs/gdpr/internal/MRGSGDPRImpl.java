/*
 * Tracks the user's GDPR agreement. Version questions go to the AgreementCenter singleton,
 * acceptance is written to the "mrgsgdpr" preferences, and shown or accepted events go out through
 * a GDPREventManager built on the same VersionHandler. The constructor registers that handler for
 * remote config updates, so a new agreement version from the config reaches it. Accepting saves
 * the handler's current version and clears the first-start flag, then fetches the country before
 * the accept event is sent.
 */
package games.my.mrgs.gdpr.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.data.Country;
import games.my.mrgs.gdpr.internal.statistics.EventManager;
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.optional.Consumer;

public final class MRGSGDPRImpl extends MRGSGDPR {
    private final Context context;
    private final VersionHandler versionHandler;
    private final EventManager eventManager;

    /**
     * The cast below needs the remote config instance to be a RemoteConfigImpl, or the constructor
     * throws ClassCastException.
     */
    public MRGSGDPRImpl() {
        context = MRGService.getAppContext();
        versionHandler = AgreementCenter.getInstance().getVersionHandler();
        // The event manager and the config listener share one VersionHandler, so events carry the
        // version the config last set.
        eventManager = new GDPREventManager(versionHandler);
        ((RemoteConfigImpl) MRGSRemoteConfig.getInstance()).addOnUpdateConfigListener(versionHandler);
    }

    /**
     * Called by the SDK's start: sends the events kept while the SDK was not initialised.
     */
    public void resendUnsentEvents() {
        eventManager.resendUnsentEvents();
    }

    private SharedPreferences getPrefs(Context context) {
        return MRGSSharedPreferences.newInstance(context, "mrgsgdpr");
    }

    @Override
    public int getAgreedVersion() {
        return AgreementCenter.getInstance().getAgreedVersion();
    }

    @Override
    public boolean shouldShowAgreement() {
        return AgreementCenter.getInstance().hasNewAgreementVersion();
    }

    @Override
    public void onAgreementShown(String appId) {
        eventManager.sendOpenAgreementEvent(appId);
    }

    @Override
    public void onAgreementAccepted(final String appId, final boolean withEmail) {
        // The version and flag are stored at once; only the event waits for the country lookup,
        // and a null country is sent as an empty string.
        saveAgreedVersion(context, versionHandler.getAgreementVersion());
        setFirstStart(false);
        CountryFetcher.fetchCountry(new Consumer<Country>() {
            @Override
            public void accept(Country country) {
                eventManager.sendAcceptAgreementEvent(appId, false, country != null ? country.country : "", withEmail);
            }
        });
    }

    boolean isFirstStart() {
        // Reads true when the flag was never written, so a fresh install counts as a first start.
        return getPrefs(context).getBoolean("first_start", true);
    }

    void setFirstStart(boolean firstStart) {
        getPrefs(context).edit().putBoolean("first_start", firstStart).apply();
    }

    boolean hasUserAcceptedAgreementAtLeastOnce(Context context) {
        return AgreementCenter.getInstance().isAgreementAcceptedAtLeastOnce();
    }

    void saveAgreedVersion(Context context, int version) {
        MRGSLog.vp("MRGSGDPR saveAgreedVersion: " + version);
        getPrefs(context).edit().putInt("version", version).apply();
    }
}
