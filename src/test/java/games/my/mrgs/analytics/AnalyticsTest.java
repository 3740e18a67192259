/*
 * Checks that SDK analytics reach AppsFlyer, Firebase and the backend. It covers the config key at
 * init, user id forwarding, session milestones, purchase events after an accepted receipt,
 * Firebase parameter conversion, recommendation events, metric forwarding and AppsFlyer turned
 * off. setUp starts a fresh process with a token answer ready. It also resets the AppsFlyer record
 * and the analytics, Firebase and metrics singletons so nothing carries over between tests.
 * Asynchronous results are awaited by polling the main looper.
 */
package games.my.mrgs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.util.Xml;

import backend.LocalBackend;

import com.android.billingclient.api.PlayStore;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.internal.SdkRestart;
import games.my.mrgs.internal.settings.ExternalSDKDeserializer;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.recsys.MRGSRecSysEvent;
import games.my.mrgs.recsys.MRGSRecommendations;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Application app;
    private LocalBackend backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = SdkRestart.newProcess();
        // SDK calls to the backend need this token, so its answer is registered before any init.
        backend.answer("/oauth/token/", 200, "{\"access_token\":\"token\",\"expires_in\":3600,\"access_token_expire\":3600}");
        AppsFlyerLib.reset();
        // Setting the static instance fields to null makes the next getInstance build new objects
        // tied to this test's init, not to a previous test's.
        setStatic(MRGSAnalytics.class, "instance", null);
        setStatic(MRGSFirebaseAnalytics.class, "instance", null);
        setStatic(MetricsCenter.class, "instance", null);
    }

    /**
     * Writes a static field by name even when it is private. The receiver is null because the
     * field is static, and a wrong name throws NoSuchFieldException, failing setup.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Swaps the parsed external SDK config for one with AppsFlyer disabled before init reads it.
     * nextTag moves the parser onto the root element, which deserialize then reads.
     */
    private void startWithAppsFlyerOff() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<ExternalSDK><AppsFlyer enable=\"false\" app_key=\"AF_DEV_KEY\" /></ExternalSDK>"));
        parser.nextTag();
        Field xml = MRGSSettings.class.getDeclaredField("xmlParams");
        xml.setAccessible(true);
        xml.set(MRGSSettings.getDefault(), ExternalSDKDeserializer.newInstance().deserialize(parser));
        MRGServiceParams params = MRGServiceParams.init("app1", "secret1", MRGSPlatform.ANDROID);
        MRGSSettings.getDefault().setOptions(params);
        MRGService.init(app, params);
    }

    /**
     * Tries up to 100 times, each time idling the main looper and then sleeping 100 ms, about ten
     * seconds in all. The final assert fails the test if the condition never came true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Each event is rendered by toString as name=values, for example level_up={level=3}.
     */
    private static List<String> appsFlyerEvents() {
        return AppsFlyerLib.getInstance().getEvents().stream().map(Object::toString).collect(Collectors.toList());
    }

    private List<FirebaseAnalytics.Event> firebaseEvents() {
        return FirebaseAnalytics.getInstance(app).getLoggedEvents();
    }

    /**
     * The player buys a fuel pack on Google Play and the backend accepts the receipt.
     */
    private void buyFuelPack() throws Exception {
        // The accepted receipt reports paymentAmount 5.5, which is the value Firebase later gets,
        // not the store price.
        backend.answer("action=BankCheckReceipt", 200,
                "{\"action\":\"BankCheckReceipt\",\"response\":\"ok\",\"sq\":\"fuel_pack\",\"status\":0,\"paymentAmount\":5.5,\"firstPaymentUser\":1}");
        PlayStore.reset();
        // 4990000 micros divided by 1000000 is 4.99, the revenue AppsFlyer later receives in EUR.
        PlayStore.addProduct("fuel_pack", "inapp", "4.99 EUR", 4990000, "EUR", "Fuel pack");
        MRGSUsers.getInstance().setUserId("user-1");
        Robolectric.buildActivity(Activity.class).setup();
        MRGSBilling billing = MRGSBilling.getInstance();
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest().addItem("fuel_pack", "cons"));
        // buyItem needs the product info loaded first, hence the wait. The helper returns once the
        // receipt reaches the backend, not once the analytics have been sent.
        await(() -> billing.getProductInfo("fuel_pack") != null);
        PlayStore.payNextPurchase();
        billing.buyItem("fuel_pack");
        await(() -> !backend.requests("action=BankCheckReceipt").isEmpty());
    }

    @Test
    public void appsFlyerStartsWithTheKeyFromMRGServiceXmlAndGetsTheGamesEvent() {
        // With only id and secret, the AppsFlyer key comes from the MRGService config. Starting an
        // activity leads to exactly one AppsFlyer start.
        MRGService.init(app, "app1", "secret1");
        Robolectric.buildActivity(Activity.class).setup();

        assertEquals("AF_DEV_KEY", AppsFlyerLib.getInstance().getDevKey());
        assertEquals(1, AppsFlyerLib.getInstance().getStartCount());
        // The JSON string parameters arrive as a map, shown as {level=3}.
        MRGSAnalytics.getInstance().getAppsFlyer().sendEvent("level_up", "{\"level\":3}");
        assertEquals(List.of("level_up={level=3}"), appsFlyerEvents());
    }

    @Test
    public void theGamesUserIsAppsFlyersCustomerUserId() {
        MRGSExternalSDKParams.AppsFlyerParams appsFlyer = MRGSExternalSDKParams.AppsFlyerParams.init("AF_DEV_KEY");
        appsFlyer.setForwardUserIdEnabled(true);
        MRGService.init(app, MRGServiceParams.init("app1", "secret1", MRGSPlatform.ANDROID), List.of(appsFlyer));
        // Forwarding is enabled, so a user id set after init still becomes the customer user id.
        MRGSUsers.getInstance().setUserId("player-7");

        assertEquals("player-7", MRGSAnalytics.getInstance().getAppsFlyer().getCustomerUserId());
    }

    @Test
    public void tenMinutesOfPlaySendTheSessionMilestoneOnTheNextStart() {
        MRGService.init(app, "app1", "secret1");
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Ten minutes pass in the first session. Stopping it sends nothing, and the milestone
        // event, with no values, goes out when the next activity starts.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        first.pause().stop();
        assertTrue(appsFlyerEvents().isEmpty());
        Robolectric.buildActivity(Activity.class).setup();

        assertEquals(List.of("mrgs_cumulative_session_time_10min=null"), appsFlyerEvents());
    }

    @Test
    public void acceptedReceiptSendsThePurchaseToAppsFlyerAndFirebase() throws Exception {
        MRGService.init(app, "app1", "secret1");
        int firebaseBefore = firebaseEvents().size();
        buyFuelPack();

        // Waits for an AppsFlyer event and three new Firebase events. firebaseBefore leaves out
        // whatever init logged before the purchase.
        await(() -> !appsFlyerEvents().isEmpty() && firebaseEvents().size() > firebaseBefore + 2);
        Map<String, Object> purchase = AppsFlyerLib.getInstance().getEvents().get(0).values;
        assertEquals("af_purchase", AppsFlyerLib.getInstance().getEvents().get(0).name);
        assertEquals("fuel_pack", purchase.get("af_content_id"));
        assertTrue(((String) purchase.get("af_order_id")).startsWith("GPA."));
        assertEquals("EUR", purchase.get("af_currency"));
        assertEquals(4.99, (Double) purchase.get("af_revenue"), 1e-9);
        List<FirebaseAnalytics.Event> sent = firebaseEvents().subList(firebaseBefore, firebaseEvents().size());
        assertEquals("mrgs_valid_inapp_purchase", sent.get(0).name);
        // 5.5 is the backend's paymentAmount; the five-dollars-plus and Purchases1D events follow
        // it in that order.
        assertEquals(5.5, sent.get(0).params.getDouble("value"), 1e-9);
        assertEquals("mrgs_valid_inapp_5_dollars_plus", sent.get(1).name);
        assertEquals("Purchases1D", sent.get(2).name);
    }

    @Test
    public void firebaseEventWithAMapKeepsTheValuesItCanCarry() {
        MRGService.init(app, "app1", "secret1");
        Map<String, Object> values = new HashMap<>();
        values.put("track", "alps");
        values.put("place", 1);
        values.put("boost", true);
        values.put("time", 61.5f);
        values.put("distance", 2.5d);
        MRGSFirebaseAnalytics.getInstance().sendEvent("race_won", values);

        FirebaseAnalytics.Event event = firebaseEvents().get(firebaseEvents().size() - 1);
        Bundle params = event.params;
        assertEquals("race_won", event.name);
        assertEquals("alps", params.getString("track"));
        assertEquals(1, params.getInt("place"));
        assertTrue(params.getBoolean("boost"));
        assertEquals(61.5f, params.getFloat("time"), 0f);
        // The String, Integer, Boolean and Float values are kept under their keys, while the
        // Double is left out of the bundle.
        assertFalse(params.containsKey("distance"));
    }

    @Test
    public void recommendationEventReachesTheBackendThroughTheTracker() throws Exception {
        MRGService.init(app, "app1", "secret1");
        MRGSRecSysEvent event = MRGSRecSysEvent.create(MRGSRecSysEvent.EVENT_LVL_GAIN);
        event.putParam(MRGSRecSysEvent.PARAM_STAGE, 5);
        MRGSRecommendations.getInstance().trackEvent(event);
        // Only after an activity goes through pause and stop is the tracked event seen at the
        // backend. The body is a JSON array whose first object holds the event name with its
        // params flattened beside it.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();

        LocalBackend.Request sent = backend.await("/event/recsys/", 1, 10_000).get(0);
        JSONObject json = new JSONArray(sent.body).getJSONObject(0);
        assertEquals("level_gain", json.getString("eventName"));
        assertEquals(5, json.getInt("stage"));
    }

    @Test
    public void metricsAreForwardedToAppsFlyerExceptTheSdksOwn() throws Exception {
        backend.answer("metrics", 200, "{\"action\":\"event_metrics_add\"}");
        MRGService.init(app, "app1", "secret1");
        // Flushing first keeps metrics queued during init apart from the ones added below.
        MetricsCenter.getInstance().flush();
        // Id -6 is not forwarded. Ids 42 to 45 each become an AppsFlyer event named by the id, so
        // exactly four events are awaited.
        MRGSMetrics.addMetric(-6, 1, 0, 7);
        for (int id = 42; id < 46; id++) {
            MRGSMetrics.addMetric(id, 2, 3, id);
        }

        await(() -> appsFlyerEvents().size() >= 4);
        List<AppsFlyerLib.Event> events = AppsFlyerLib.getInstance().getEvents();
        assertEquals(List.of("42", "43", "44", "45"), events.stream().map(e -> e.name).collect(Collectors.toList()));
        // From addMetric(42, 2, 3, 42): the second argument becomes value, the third level and the
        // fourth objectId, all as strings.
        assertEquals(Map.of("value", "2", "level", "3", "objectId", "42"), events.get(0).values);
    }

    @Test
    public void appsFlyerTurnedOffInTheConfigGetsNothing() throws Exception {
        startWithAppsFlyerOff();
        Robolectric.buildActivity(Activity.class).setup();
        MRGSAnalytics.getInstance().getAppsFlyer().sendEvent("level_up", "{\"level\":3}");
        int firebaseBefore = firebaseEvents().size();
        buyFuelPack();
        // Waiting for Firebase shows the purchase was processed, so the empty AppsFlyer record
        // below means AppsFlyer was skipped, not just slow.
        await(() -> firebaseEvents().size() > firebaseBefore);

        assertNull(AppsFlyerLib.getInstance().getDevKey());
        assertEquals(0, AppsFlyerLib.getInstance().getStartCount());
        assertTrue(appsFlyerEvents().isEmpty());
        // With AppsFlyer disabled, the dev key stays null, it never starts, and its id reads as
        // empty.
        assertEquals("", MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId());
    }
}
