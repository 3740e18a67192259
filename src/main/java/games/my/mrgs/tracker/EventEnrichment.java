/*
 * Adds device, session, user, app and timing parameters to a tracker event, then passes the event
 * on. All the work runs inside the callback of the asynchronous open-UDID lookup, so the consumer
 * is called only after that lookup answers, on whatever thread delivers the answer.
 * Tracker.trackEvent uses this as its first step, and its consumer buffers the enriched event.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

final class EventEnrichment {

    /**
     * Returns at once. The event is changed in place and handed to consumer from the callback, so
     * if the callback never fires, consumer is never called.
     */
    public static void enrich(final MRGSTrackerEvent event, final Consumer<MRGSTrackerEvent> consumer) {

        MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {

                event.putParam("deviceId", openUDID);

                // The cast assumes the application singleton is the internal implementation; any
                // other type throws ClassCastException inside the callback.
                String sessionUDID = ((MRGSApplicationImpl) MRGSApplication.getInstance()).getSessionId();
                event.putParam("sessionId", sessionUDID);

                String userId = MRGSUsers.getInstance().getCurrentUserId();
                event.putParam("userId", userId);

                String mygamesUserId = MyGamesUtils.retrieveUserId();
                event.putParam("mygamesUserId", mygamesUserId);

                String idfa = DeviceUtils.getAdvertisingId();
                event.putParam("idfa", idfa);

                String idfv = DeviceUtils.getVendorId();
                event.putParam("idfv", idfv);

                String country = MRGSDevice.getInstance().getCountry();
                event.putParam("country", country);

                String language = MRGSDevice.getInstance().getLanguage();
                event.putParam("language", language);

                String appVersion = MRGSApplication.getInstance().getApplicationVersion();
                event.putParam("appVersion", appVersion);

                int appBuild = MRGSApplication.getInstance().getApplicationBuild();
                event.putParam("appBuild", appBuild);

                // The timestamp is read when the callback runs, not when enrich was called, so it
                // includes the identifier lookup delay.
                long currentTime = MRGS.timeUnix();
                event.putParam("eventTime", currentTime);

                String systemVersion = MRGSDevice.getInstance().getSystemVersion();
                event.putParam("systemVersion", systemVersion);

                String sdkVersion = "6.0.0-a02:11362";
                event.putParam("mrgsSDKVersion", sdkVersion);

                final String appsFlyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
                // appsflyerId is the only parameter left out when null or empty; every other value
                // goes to putParam whatever it holds.
                if (MRGSStringUtils.isNotEmpty(appsFlyerId)) {
                    event.putParam("appsflyerId", appsFlyerId);
                }

                // Called last so the consumer sees every parameter added above.
                consumer.accept(event);
            }
        });

    }

}
