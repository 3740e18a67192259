/*
 * Adds device, user and app fields to an existing event asynchronously. It requests the OpenUDID
 * and, inside that callback, copies the event, attaches the identifiers, and rebuilds it with a
 * new eventTime. It then passes the result to the consumer, which is called only from that
 * callback.
 */
package games.my.mrgs.metrics;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

final class MetricEventEnrichment {
    public static void enrich(final MetricEvent event, final Consumer<MetricEvent> consumer) {
        MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                // putOpt drops null values, so an unavailable identifier, such as an advertising
                // id filtered out by DeviceUtils, is simply absent from the event.
                MetricEvent.Builder eventBuilder = event.newBuilder()
                        .putOpt("deviceId", openUDID)
                        .putOpt("userId", MRGSUsers.getInstance().getCurrentUserId())
                        .putOpt("mygamesUserId", MyGamesUtils.retrieveUserId())
                        .putOpt("idfa", DeviceUtils.getAdvertisingId())
                        .putOpt("idfv", DeviceUtils.getVendorId())
                        .putOpt("country", MRGSDevice.getInstance().getCountry())
                        .putOpt("language", MRGSDevice.getInstance().getLanguage())
                        .putOpt("appVersion", MRGSApplication.getInstance().getApplicationVersion())
                        .putOpt("appBuild", MRGSApplication.getInstance().getApplicationBuild());

                // Requires the service instance to be MRGServiceImpl. The emptiness check keeps
                // out an empty string, which putOpt alone would store.
                String appsflyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
                if (MRGSStringUtils.isNotEmpty(appsflyerId)) {
                    eventBuilder.putOpt("appsflyerId", appsflyerId);
                }

                consumer.accept(eventBuilder.build());
            }
        });
    }
}
