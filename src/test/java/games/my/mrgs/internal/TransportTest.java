/*
 * Checks the SDK's request transport end to end against the local backend: social calls are posted
 * to the API path, failed requests are kept and resent, the config follows an OAuth token, and
 * metrics go out in batches. setUp restarts the SDK and also drops the static transfer client and
 * metrics instance, and start() then initialises the SDK with app1/secret1. Recorder turns
 * delegate callbacks from SDK threads into blocking queues, so each test waits on them with a
 * timeout instead of sleeping.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.LocalBackend;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.metrics.MetricsCenter;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    private LocalBackend backend;

    /**
     * Callbacks arrive on SDK threads. The queues let the test thread poll for them with a
     * timeout. uploadFinished adds the request before the response, so once a response has been
     * seen, its request is already queued.
     */
    static final class Recorder implements MRGSTransferManager.MRGSTransferManagerDelegate {
        final BlockingQueue<String> finished = new LinkedBlockingQueue<>();
        final BlockingQueue<MRGSMap> sent = new LinkedBlockingQueue<>();
        final BlockingQueue<String> failed = new LinkedBlockingQueue<>();

        @Override
        public void uploadFinished(String response, MRGSMap request) {
            sent.add(request);
            finished.add(response);
        }

        @Override
        public void uploadFailed(MRGSMap request, String errorDescription, MRGSMap params) {
            failed.add(errorDescription);
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = LocalBackend.get();
        // This repeats the reset that SdkRestart.newProcess also performs. Clearing the backend
        // twice leaves it empty either way.
        backend.reset();
        SdkRestart.newProcess();
        setStatic(TransferManager.class, "client", null);
        // The metrics singleton is dropped so the next access builds a new one instead of carrying
        // metrics over from an earlier test.
        setStatic(MetricsCenter.class, "instance", null);
    }

    /**
     * Only static fields can be set this way: the null target fails for an instance field.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void start() {
        // The ids given here are the values the tests later find in request fields, as appId for
        // social calls and as client_id and client_secret for the token.
        MRGService.init(RuntimeEnvironment.getApplication(), MRGServiceParams.init("app1", "secret1", MRGSPlatform.ANDROID));
    }

    /**
     * Several recorders can be registered for one action. The social login test registers two and
     * expects both to be called.
     */
    private static Recorder register(String action) {
        Recorder recorder = new Recorder();
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate(action, recorder);
        return recorder;
    }

    @Test
    public void socialLoginReachesBackendAndEveryDelegateOfItsAction() throws Exception {
        start();
        String answer = "{\"action\":\"socialLogin\",\"response\":\"ok\"}";
        // The answer is scripted before any request is made, so the backend's reply is known when
        // the delegates are checked.
        backend.answer("action=socialLogin", 200, answer);
        Recorder first = register("socialLogin");
        Recorder second = register("socialLogin");

        MRGSSocial.onLogin("facebook");

        // await(pattern, count, timeoutMs) waits until that many matching requests have arrived
        // and returns them in arrival order.
        LocalBackend.Request request = backend.await("action=socialLogin", 1, 10000).get(0);
        assertEquals("/pub/api.php", request.path);
        assertEquals("facebook", request.fields().get("social"));
        assertEquals("app1", request.fields().get("appId"));
        // Both delegates receive the same raw body, which shows that every delegate of an action
        // is told, not just the first one.
        assertEquals(answer, first.finished.poll(10, TimeUnit.SECONDS));
        assertEquals(answer, second.finished.poll(10, TimeUnit.SECONDS));
        // The request map handed to the delegate keeps the form under "POST", next to "GET", which
        // holds the action.
        assertEquals("facebook", ((MRGSMap) first.sent.take().get("POST")).get("social"));
    }

    @Test
    public void requestQueuedBeforeTheStartGoesOutWhenTheSdkStarts() throws Exception {
        // onLogin is called before init. The request must be buffered and only sent once start()
        // runs.
        MRGSSocial.onLogin("vk");
        start();
        assertEquals("vk", backend.await("action=socialLogin", 1, 5000).get(0).fields().get("social"));
    }

    @Test
    public void failedRequestIsKeptAndSentOnNextChanceUnlessDontResend() throws Exception {
        start();
        // The 503 makes the first invite fail, so its delegate gets uploadFailed and the request
        // stays in the buffer.
        backend.answer("action=socialInvite", 503, "");
        Recorder invites = register("socialInvite");

        MRGSSocial.onInvite("vk", 3);
        assertNotNull(invites.failed.poll(10, TimeUnit.SECONDS));
        MRGSMap once = new MRGSMap("GET", new MRGSMap("action", "socialInvite"));
        once.put("POST", new MRGSMap("social", "once"));
        // DONT_RESEND under SENDING_PARAMS marks this hand-built request as one that is not kept
        // after a failed send.
        once.put("SENDING_PARAMS", new MRGSMap("DONT_RESEND", true));
        MRGSTransferManager.addToSendingBuffer(once);
        // Three failed invite requests are awaited: the first invite, then the kept invite and
        // "once" when the buffer is sent again.
        backend.await("action=socialInvite", 3, 10000);

        backend.answer("action=socialInvite", 200, "{\"action\":\"socialInvite\"}");
        // With the answer switched to 200, a login gives the buffer another chance, and its
        // arrival shows that chance has been taken.
        MRGSSocial.onLogin("vk");
        backend.await("action=socialLogin", 1, 10000);

        // other modules' requests may give the kept invite more chances; "once" goes out once
        List<LocalBackend.Request> sent = backend.requests("action=socialInvite");
        // "once" failed with 503 like the kept invite, yet it reached the backend exactly once.
        assertEquals(1, sent.stream().filter(r -> "once".equals(r.fields().get("social"))).count());
        // The last invite still carries invitedCount 3 from onInvite("vk", 3), so the kept request
        // went out unchanged.
        assertEquals("3", sent.get(sent.size() - 1).fields().get("invitedCount"));
        assertEquals("{\"action\":\"socialInvite\"}", invites.finished.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void configIsFetchedWithBearerTokenAndReachesListeners() throws Exception {
        // The token and config answers are set before start(), because the config fetch begins
        // during init.
        backend.answer("/oauth/token/", 200, "{\"access_token\":\"tok-1\",\"token_type\":\"bearer\",\"expires_in\":3600,\"access_token_expire\":3600}");
        backend.answer("/api/app1/config", 200, "{\"action\":\"config\",\"response\":{\"gdprVersion\":1700000000,\"testProject\":true,"
                + "\"showcase\":{\"imageUrl\":\"http://" + System.getProperty("mrgs.backend") + "/title.png\"}}}");
        BlockingQueue<MRGSConfig> configs = new LinkedBlockingQueue<>();
        ((RemoteConfigImpl) MRGSRemoteConfig.getInstance()).addOnUpdateConfigListener(configs::add);

        start();

        assertEquals(1700000000, configs.poll(10, TimeUnit.SECONDS).getGdprVersion());
        LocalBackend.Request token = backend.await("/oauth/token/", 1, 10000).get(0);
        assertEquals("app1", token.fields().get("client_id"));
        assertEquals("secret1", token.fields().get("client_secret"));
        assertEquals("client_credentials", token.fields().get("grant_type"));
        LocalBackend.Request config = backend.await("/api/app1/config", 1, 10000).get(0);
        // The config request uses the access_token from the token answer, sent as "Bearer tok-1".
        assertEquals("Bearer tok-1", config.header("Authorization"));
        assertEquals(1700000000, MRGSRemoteConfig.getInstance().getLatestConfig().getGdprVersion());
        // The showcase module, handed the config, loads its title image.
        backend.await("/title.png", 1, 10000);
    }

    @Test
    public void metricsAreSentInABatchOnceTheThresholdIsReached() throws Exception {
        backend.answer("/oauth/token/", 200, "{\"access_token\":\"tok-2\",\"expires_in\":3600,\"access_token_expire\":3600}");
        backend.answer("/event/metrics/add/", 200, "{\"action\":\"event_metrics_add\"}");
        start();
        Recorder metrics = register("event_metrics_add");

        // The first metric is sent on its own and awaited, so the next five make up the second
        // request.
        MRGSMetrics.addMetric(1, 1, 0, 0);
        backend.await("/event/metrics/add/", 1, 10000);
        for (int id = 2; id <= 6; id++) {
            MRGSMetrics.addMetric(id, 1, 0, 0);
        }

        // The second request body is a JSON array of five entries, one for each of the metrics
        // with ids 2 to 6.
        LocalBackend.Request batch = backend.await("/event/metrics/add/", 2, 10000).get(1);
        assertEquals("Bearer tok-2", batch.header("Authorization"));
        assertEquals(5, new JSONArray(batch.body).length());
        // The first take discards the params of the single-metric upload, so the poll gets the
        // batch.
        metrics.sent.take();
        MRGSMap params = metrics.sent.poll(10, TimeUnit.SECONDS);
        assertEquals(5, ((MRGSList) ((MRGSMap) params.get("POST")).get("metrics")).size());
    }
}
