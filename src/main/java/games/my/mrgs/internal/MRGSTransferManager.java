/*
 * Keeps one ordered queue of backend requests that callers fill through addToSendingBuffer and one
 * daemon worker thread drains. Every add and every drain first calls restore, which loads the
 * encoded file once per process and puts the stored requests ahead of those added since. Every
 * change to the queue is written back through store. The worker copies the queue, sends each
 * request with send, removes the ones that are done, and arms a single delayed retry if any
 * stayed. While the service is not yet initialised, the worker only arms that retry. All access to
 * the queue, restored and retryScheduled goes through the buffer's monitor.
 */
package games.my.mrgs.internal;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;

/**
 * Queues requests to the SDK's backend and hands each reply to every delegate registered for the
 * request's action. Requests are sent in order on one worker thread once the SDK is started. A
 * request that could not be sent (no answer, or a server error) stays queued and is sent again
 * on the next chance: the next queued request or a retry after RETRY_DELAY. Unless flagged
 * NOT_STORE, queued requests are kept in an encoded file and survive a restart; DONT_RESEND ones
 * are dropped after one try.
 */
public final class MRGSTransferManager {

    /**
     * Callbacks that run on the worker thread for each reply; every delegate registered for the
     * request's action through MRGServiceImpl.registerTransferManagerDelegate receives them.
     */
    public interface MRGSTransferManagerDelegate {
        /**
         * Gets the raw reply body and the whole queued map, with GET, POST and SENDING_PARAMS, for
         * any successful answer.
         */
        void uploadFinished(String response, MRGSMap request);

        /**
         * The first argument wraps the queued map under "params" and the third is the queued map
         * itself. The description is either the HTTP code and message or the IOException text.
         */
        void uploadFailed(MRGSMap request, String errorDescription, MRGSMap params);
    }

    /**
     * Appended straight to MRGSFileManager.getWritableAppPath(), with no separator added between
     * them.
     */
    private static final String BUFFER_FILE = "mrgs_sending_buffer.buf";
    /**
     * 30 000 ms: the wait before a request that got no answer or a 5xx is tried again.
     */
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(30);

    /**
     * The queue, and also the lock for restored and retryScheduled. Requests keep the order they
     * were added in, with restored ones ahead.
     */
    private static final List<MRGSMap> buffer = new ArrayList<>();
    private static final RestClient client = new RestClient();
    private static final MRGSLogSender logSender = new MRGSLogSender();
    /**
     * A single thread, so sends never overlap and go out in queue order. It is a daemon, so it
     * does not keep the process alive.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "MRGSTransferManager");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set the first time restore runs with a context, so the file is read at most once per
     * process.
     */
    private static boolean restored;
    /**
     * True while a delayed retry is pending; it keeps scheduleRetry from stacking a second timer.
     */
    private static boolean retryScheduled;

    private MRGSTransferManager() {
    }

    public static void addToSendingBuffer(MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    /**
     * The map must hold a map under GET, which is the query with the action. POST and
     * SENDING_PARAMS are optional.
     */
    public static void addToSendingBuffer(MRGSMap request) {
        if (request == null || !(request.get("GET") instanceof MRGSMap)) {
            MRGSLog.error("MRGSTransferManager: a request needs GET with an action: " + request);
            return;
        }
        synchronized (buffer) {
            // Restoring before the add keeps stored requests ahead of this one. It also stops
            // store below from overwriting the file with only the new request.
            restore();
            buffer.add(request);
            if (!isFlagSet(request, "NOT_STORE")) {
                store();
            }
        }
        // Each add posts a full drain, so quick adds queue several drains. The later drains find
        // the finished requests already removed.
        worker.execute(MRGSTransferManager::sendBuffer);
    }

    // Requests queued while the SDK was starting go out once it is initialised.
    static void sendBufferNow() {
        worker.execute(MRGSTransferManager::sendBuffer);
    }

    private static void sendBuffer() {
        // Before start has finished, nothing is sent, and the queue waits for the timed retry or
        // for sendBufferNow.
        MRGService service = MRGService.getInstance();
        if (service == null || !service.isInitialized()) {
            scheduleRetry();
            return;
        }
        logSender.sendIfReady(false);
        List<MRGSMap> pending;
        synchronized (buffer) {
            restore();
            // Works on a copy, so other threads can keep adding while this thread waits on the
            // network.
            pending = new ArrayList<>(buffer);
        }
        boolean keptAny = false;
        for (MRGSMap request : pending) {
            // A DONT_RESEND request leaves the queue after one try, even when send asks for it to
            // be sent again.
            boolean done = send((MRGServiceImpl) service, request) || isFlagSet(request, "DONT_RESEND");
            if (done) {
                synchronized (buffer) {
                    buffer.remove(request);
                    // Rewrites the file after every finished request, so requests already answered
                    // are not in the file if the process dies mid-drain.
                    store();
                }
            } else {
                keptAny = true;
            }
        }
        if (keptAny) {
            // Example: three requests are queued and the second gets a 503. The first and third
            // are removed, the second stays, and one retry runs 30 s later.
            scheduleRetry();
        }
    }

    /**
     * Does nothing when a retry is already pending or the queue is empty, so an empty queue leaves
     * no timer behind.
     */
    private static void scheduleRetry() {
        synchronized (buffer) {
            if (retryScheduled || buffer.isEmpty()) {
                return;
            }
            retryScheduled = true;
        }
        worker.schedule(() -> {
            synchronized (buffer) {
                // Cleared before draining, so this drain can arm the next retry if requests stay.
                retryScheduled = false;
            }
            sendBuffer();
        }, RETRY_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns false when the request should be sent again: no answer or a server error (5xx).
     */
    private static boolean send(MRGServiceImpl service, MRGSMap request) {
        // Copies GET so that appId goes into the sent query without changing the queued map that
        // is stored and handed to delegates.
        MRGSMap get = new MRGSMap();
        get.putAll((MRGSMap) request.get("GET"));
        // The action picks the delegates; a missing action becomes the text "null".
        String action = String.valueOf(get.get("action"));
        get.put("appId", MRGSApplication.getInstance().getAppId());
        MRGSHost host = service.getHost();
        // SENDING_PARAMS.SECURE picks the SSL API host. Both the GET and POST maps are encoded by
        // MRGS.formatForHTTP.
        String url = (isFlagSet(request, "SECURE") ? host.getSSLAPI() : host.getAPI()) + "?" + MRGS.formatForHTTP(get, null);
        MRGSMap post = request.get("POST", new MRGSMap());
        HttpRequest httpRequest = new HttpRequest.Builder()
                .url(url)
                .addHeader("User-Agent", "MRGSHTTPRequest")
                .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, MRGS.formatForHTTP(post, null)))
                .build();
        // Gets a copy of the list, so a delegate registered during this call is first called on
        // the next request.
        List<MRGSTransferManagerDelegate> delegates = service.getTransferManagerDelegates(action);
        try {
            HttpResponse response = client.newCall(httpRequest).execute();
            MRGSLog.vp("MRGSTransferManager " + action + " answer " + response.code() + ": " + response.body());
            if (response.isSuccessful()) {
                for (MRGSTransferManagerDelegate delegate : delegates) {
                    delegate.uploadFinished(response.body(), request);
                }
                return true;
            }
            fail(delegates, request, "code: " + response.code() + " message: " + response.message());
            // Example: a 404 gives true, so the request is dropped after the delegates hear of the
            // failure. A 503 gives false, and the request stays queued.
            return response.code() < 500;
        } catch (IOException e) {
            MRGSLog.error("MRGSTransferManager " + action + " failed: " + e);
            fail(delegates, request, e.toString());
            // No answer at all, so the request is kept for the next drain or the timed retry.
            return false;
        }
    }

    private static void fail(List<MRGSTransferManagerDelegate> delegates, MRGSMap request, String error) {
        for (MRGSTransferManagerDelegate delegate : delegates) {
            delegate.uploadFailed(new MRGSMap("params", request), error, request);
        }
    }

    private static boolean isFlagSet(MRGSMap request, String flag) {
        // Only a Boolean true under SENDING_PARAMS counts. A missing path or any other value means
        // the flag is not set.
        return Boolean.TRUE.equals(request.getFromPath("SENDING_PARAMS", flag));
    }

    private static String bufferPath() {
        return MRGSFileManager.getWritableAppPath() + BUFFER_FILE;
    }

    private static byte[] bufferKey() {
        // The key comes from MRGSDefine. restore and store both use this method, so they always
        // share one key.
        return MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes();
    }

    // Called with the buffer locked.
    private static void restore() {
        // Without an app context nothing is read and restored stays false, so a later call tries
        // again.
        if (restored || MRGService.getAppContext() == null) {
            return;
        }
        restored = true;
        byte[] decoded = MRGS.decode(MRGSFileManager.readFile(bufferPath()), bufferKey());
        // A missing or undecodable file gives nothing to restore, and the queue starts with only
        // what was added in memory.
        MRGSList stored = decoded == null ? null : MRGSJson.listWithString(new String(decoded, Charset.forName("utf-8")));
        if (stored != null) {
            List<MRGSMap> requests = new ArrayList<>();
            for (Object request : stored) {
                // Entries that are not maps are dropped.
                if (request instanceof MRGSMap) {
                    requests.add((MRGSMap) request);
                }
            }
            // Inserted at index 0, so requests from an earlier run go out before any added in this
            // run.
            buffer.addAll(0, requests);
        }
    }

    // Called with the buffer locked.
    private static void store() {
        // Before setAppContext nothing is written, and requests stay in memory only until a later
        // store.
        if (MRGService.getAppContext() == null) {
            return;
        }
        MRGSList stored = new MRGSList();
        for (MRGSMap request : buffer) {
            // The file mirrors the queue minus NOT_STORE requests. An empty queue writes an empty
            // list, which replaces the earlier entries.
            if (!isFlagSet(request, "NOT_STORE")) {
                stored.add(request);
            }
        }
        MRGSFileManager.writeFile(MRGS.encode(MRGSJson.stringWithList(stored).getBytes(Charset.forName("utf-8")), bufferKey()), bufferPath());
    }
}
