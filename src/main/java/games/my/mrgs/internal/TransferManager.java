/*
 * Builds the authorized REST client lazily and sends the GET and JSON calls for config, metrics
 * and tracker events. Each enqueue runs on the ServiceApi worker. It reads the leftovers from
 * storage, appends the new request, tries them all in order through send, and writes back only
 * those that send says to keep. Delegates come from the same MRGServiceImpl table that
 * MRGSTransferManager uses, looked up by the action that TransferUtils finds for each request.
 */
package games.my.mrgs.internal;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RequestStorage;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.api.RetryRequestInterceptor;
import games.my.mrgs.internal.auth.AuthCenterImpl;
import games.my.mrgs.internal.auth.AuthHeaderProvider;
import games.my.mrgs.internal.utils.TransferUtils;
import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.tracker.MRGSTrackerEvent;

/**
 * The REST side of the transport: an authorized client for the backend's API host, and the
 * service calls (config, metrics, tracker events). Calls run in order on one worker; one that
 * got no answer (or a server error) is kept in RequestStorage and sent again before the next call.
 * Each answer goes to the delegates registered for the action derived from the URL path.
 */
public final class TransferManager {

    /**
     * Created on first use by getClient; it is volatile for the double-checked locking there.
     */
    private static volatile RestClient client;
    private static final ServiceApi serviceApi = new ServiceApi();

    private TransferManager() {
    }

    public static RestClient getClient() {
        RestClient result = client;
        // The unlocked read covers the usual case. The second read under the lock keeps two
        // threads from each building a client.
        if (result == null) {
            synchronized (TransferManager.class) {
                result = client;
                if (result == null) {
                    MRGSApplication application = MRGSApplication.getInstance();
                    // Casts the service to MRGServiceImpl. The app id, appSecret and host are read
                    // once here, so later changes don't reach the client.
                    MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
                    // Interceptors run in the order added: the retry interceptor wraps the auth
                    // one, which wraps the network send in CallImpl.
                    client = result = new RestClient.Builder()
                            .addInterceptor(new RetryRequestInterceptor())
                            .addInterceptor(new AuthHeaderProvider(new AuthCenterImpl(application.getAppId(), application.getAppSecret(), host)))
                            .build();
                }
            }
        }
        return result;
    }

    public static ServiceApi serviceApi() {
        return serviceApi;
    }

    public static final class ServiceApi {

        /**
         * A single thread, so enqueued calls and the storage read-then-write never interleave.
         */
        private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "MRGSServiceApi");
            thread.setDaemon(true);
            return thread;
        });
        /**
         * Holds the requests kept by the last run; only the worker touches it.
         */
        private final RequestStorage storage = new RequestStorage();

        private ServiceApi() {
        }

        public void config(boolean mobTrackingEnabled) {
            // A GET with no body; mobTracking is sent as 1 or 0.
            enqueue(new HttpRequest.Builder()
                    .url(host().getConfig(appId()) + "?mobTracking=" + (mobTrackingEnabled ? 1 : 0))
                    .build());
        }

        public void metrics(List<MetricEvent> events) {
            JSONArray array = new JSONArray();
            for (MetricEvent event : events) {
                try {
                    // An event that can't become JSON is logged and left out, and the rest are
                    // still sent.
                    array.put(event.toJson());
                } catch (JSONException e) {
                    MRGSLog.error("MRGSTransferManager metrics: " + e.getMessage());
                }
            }
            enqueue(new HttpRequest.Builder()
                    .url(host().getMetrics(appId()))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, array.toString()))
                    .build());
        }

        public void events(String endpoint, List<MRGSTrackerEvent> events) {
            JSONArray array = new JSONArray();
            for (MRGSTrackerEvent event : events) {
                try {
                    array.put(event.toJson());
                } catch (JSONException e) {
                    MRGSLog.error("MRGSTransferManager events: " + e.getMessage());
                }
            }
            // Same shape as metrics; only the URL differs, built from the caller's endpoint.
            enqueue(new HttpRequest.Builder()
                    .url(host().makeEndpoint(appId(), endpoint))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, array.toString()))
                    .build());
        }

        private static MRGSHost host() {
            return ((MRGServiceImpl) MRGService.getInstance()).getHost();
        }

        private static String appId() {
            return MRGSApplication.getInstance().getAppId();
        }

        private void enqueue(final HttpRequest request) {
            worker.execute(() -> {
                // Leftovers come first, so an earlier failed call is sent again before the new
                // one.
                List<HttpRequest> pending = storage.read();
                pending.add(request);
                List<HttpRequest> kept = new ArrayList<>();
                for (HttpRequest each : pending) {
                    // Every request is tried even after one fails, and the kept list keeps their
                    // order.
                    if (!send(each)) {
                        kept.add(each);
                    }
                }
                try {
                    // Replaces storage with only the kept requests; a write error is just logged.
                    storage.write(kept);
                } catch (IOException e) {
                    MRGSLog.error("MRGSTransferManager can't store requests", e);
                }
            });
        }

        /**
         * Returns false when the request should be sent again.
         */
        private boolean send(HttpRequest request) {
            // Expects TransferUtils to give a map whose params hold a GET map with an action;
            // delegates receive that params map.
            MRGSMap sent = TransferUtils.toMRGSMap(request);
            MRGSMap params = (MRGSMap) sent.get("params");
            String action = String.valueOf(((MRGSMap) params.get("GET")).get("action"));
            List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates =
                    ((MRGServiceImpl) MRGService.getInstance()).getTransferManagerDelegates(action);
            try {
                HttpResponse response = getClient().newCall(request).execute();
                MRGSLog.vp("MRGSTransferManager " + action + " answer " + response.code() + ": " + response.body());
                if (response.isSuccessful()) {
                    for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : delegates) {
                        delegate.uploadFinished(response.body(), params);
                    }
                    return true;
                }
                for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : delegates) {
                    // Delegates get the whole converted map first and its params last, the same
                    // order of arguments as in MRGSTransferManager.
                    delegate.uploadFailed(sent, "code: " + response.code() + " message: " + response.message(), params);
                }
                // As in MRGSTransferManager, 4xx answers are dropped and 5xx answers are kept. For
                // example, 400 gives true and 502 gives false.
                return response.code() < 500;
            } catch (IOException e) {
                MRGSLog.error("MRGSTransferManager " + action + " failed: " + e);
                for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : delegates) {
                    delegate.uploadFailed(sent, e.toString(), params);
                }
                // No answer, so the request stays in storage and is tried again on the next
                // enqueue.
                return false;
            }
        }
    }
}
