/*
 * Sends one GDPR statistics event as an HTTP POST on a background thread and reports the result on
 * the UI thread. The event's get params become the query string on the GDPR host URL, its post
 * params the request parameters and its header params the request headers. Success means a
 * response code of exactly 200. No network, any thrown error or any other code reports false.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Map;

final class EventSender {
    void sendEvent(Event event, Consumer<Boolean> callback) {
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isSent = false;
                // Without reachability no request is made and the callback gets false.
                if (MRGSDevice.getInstance().getReachability() > MRGSDevice.NOT_REACHABLE) {
                    try {
                        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
                        String url = service.getHost().getGDPR() + "?" + MRGS.formatForHTTP(event.getGetParams(), null);

                        MRGSRestClient client = new MRGSRestClient(url);
                        // Keys and values are cast to String, so a non-String entry throws inside
                        // the try and the event counts as unsent.
                        for (Map.Entry<Object, Object> param : event.getPostParams().entrySet()) {
                            client.AddParam((String) param.getKey(), (String) param.getValue());
                        }

                        for (Map.Entry<Object, Object> param : event.getHeaderParams().entrySet()) {
                            client.AddHeader((String) param.getKey(), (String) param.getValue());
                        }

                        client.Execute(MRGSRestClient.RequestMethod.POST);
                        isSent = client.getResponseCode() == 200;
                    } catch (Throwable throwable) {
                        Log.e("MRGSGDPR.EventSender", "Could not send event, cause: " + throwable);
                    }
                }

                onServerResponse(isSent, callback);
            }
        };

        MRGSThreadUtil.invokeInBackground(runnable);
    }

    private void onServerResponse(final boolean isSent, final Consumer<Boolean> callback) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                // A null callback is allowed; the result is then dropped.
                if (callback != null) {
                    callback.accept(isSent);
                }
            }
        });
    }
}
