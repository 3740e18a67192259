/*
 * Builds GDPR open and accept events and sends them through EventSender, using EventStorage as the
 * retry queue. Every send ends in the callback of sendEvent. Success removes stored events with
 * that action, and failure stores the event for resendUnsentEvents. Accept events also need the
 * device OpenUDID, which is fetched asynchronously, and they are stored unsent while MRGS is not
 * initialized. The agreement version comes from VersionHandler when the event is built.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.VersionHandler;
import games.my.mrgs.gdpr.internal.statistics.events.AcceptedAgreementEvent;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.gdpr.internal.statistics.events.OpenAgreementEvent;
import games.my.mrgs.internal.MRGSIDCache;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Locale;

public class GDPREventManager implements EventManager {
    private final EventSender eventSender;
    private final EventStorage storage;
    private final VersionHandler versionHandler;

    public GDPREventManager(VersionHandler versionHandler) {
        this(new EventSender(), new EventStorage(MRGService.getAppContext()), versionHandler);
    }

    /**
     * Lets the sender and storage be supplied directly instead of built from the app context.
     */
    GDPREventManager(EventSender eventSender, EventStorage storage, VersionHandler versionHandler) {
        this.eventSender = eventSender;
        this.storage = storage;
        this.versionHandler = versionHandler;
    }

    @Override
    public void sendOpenAgreementEvent(String appId) {
        Event openAgreement = OpenAgreementEvent.builder()
                .withAppId(appId)
                .withAgreementVersion(versionHandler.getAgreementVersion())
                .withHash(MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash()))
                .build();

        Log.v("MRGSGDPR.EventManager", "sendOpenAgreement: " + openAgreement);
        sendEvent(openAgreement);
    }

    @Override
    public void sendAcceptAgreementEvent(String appId, boolean dialog, String country, boolean email) {
        final String bundleName = MRGSApplication.getInstance().getApplicationBundleName();
        // The bundle name is sent as the User-Agent header, with a fixed label used when it is
        // empty.
        final String userAgent = MRGSStringUtils.isEmpty(bundleName) ? "Unknown MRGS Application" : bundleName;

        Event event = AcceptedAgreementEvent.builder()
                .withAppId(appId)
                .withAppName(MRGSApplication.getInstance().getApplicationBundleName())
                .withAppVersion(MRGSApplication.getInstance().getApplicationVersion())
                .withAgreementVersion(versionHandler.getAgreementVersion())
                .withCounty(country)
                .withDialog(dialog ? 1 : 0)
                .withHash(MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash()))
                .withLanguage(Locale.getDefault().getLanguage())
                .withSendEmail(email ? 1 : 0)
                .withTime(MRGS.timeUnix())
                .withUserAgent(userAgent)
                .build();

        sendAcceptAgreementEvent(event);
    }

    /**
     * Shared by new events and by resends, so stored accept events also get the OpenUDID once MRGS
     * is initialized.
     */
    private void sendAcceptAgreementEvent(final Event event) {
        if (!MRGService.getInstance().isInitialized()) {
            Log.v("MRGSGDPR.EventManager", "sendUserAcceptedAgreement failed, cause MRGS is not initialized so we send the event later.");
            // Stored without idfa or openUDID; resendUnsentEvents routes it back here to add them.
            storage.write(event);

            return;
        }

        MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String idfv) {
                // Copies the event into a new one, so the stored or passed event is left as it
                // was; the same id fills both idfa and openUDID.
                Event identifiedEvent = AcceptedAgreementEvent.builder(event)
                        .withIdfa(idfv)
                        .withOpenUdid(idfv)
                        .build();

                Log.v("MRGSGDPR.EventManager", "sendUserAcceptedAgreement: " + event);
                sendEvent(identifiedEvent);
            }
        });
    }

    @Override
    public void resendUnsentEvents() {
        // Each stored event is sent again. Events with action "mrgsgdpr" go through the OpenUDID
        // path, and the rest go straight to the sender.
        for (Event event : storage.read()) {
            if ("mrgsgdpr".equals(event.getAction())) {
                sendAcceptAgreementEvent(event);
            } else {
                sendEvent(event);
            }
        }
    }

    private void sendEvent(final Event event) {
        eventSender.sendEvent(event, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isSent) {
                // Removal is by action, so a success also clears any other stored event with that
                // action.
                if (isSent) {
                    storage.remove(event);
                } else {
                    storage.write(event);
                }
            }
        });
    }
}
