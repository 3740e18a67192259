/*
 * Robolectric tests of the COPPA, GDPR and CCPA flows against a LocalBackend, each run as if in a
 * fresh process. setUp nulls the privacy singletons and the cached country by reflection, so every
 * test re-reads preferences and re-fetches the country. start initialises the SDK and builds an
 * activity. Backend answers are registered before the code that requests them runs. await polls
 * the main looper until a condition holds. COPPA tests drive the dialog's WebView by passing
 * custom-scheme URLs to its WebViewClient. GDPR tests check stored versions and the gdpr.php
 * event, and the CCPA test reads each ad SDK's privacy setting back.
 */
package games.my.mrgs.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import backend.LocalBackend;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.gdpr.internal.AgreementCenter;
import games.my.mrgs.gdpr.internal.CountryFetcher;
import games.my.mrgs.internal.SdkRestart;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.appsflyer.AppsFlyerLib;
import com.chartboost.sdk.Chartboost;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.my.target.common.MyTargetPrivacy;
import com.tapjoy.TJPrivacyPolicy;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.warren.Vungle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    /**
     * Answered for every oauth/token request so SDK calls that need an auth token get one.
     */
    private static final String TOKEN = "{\"access_token\":\"t\",\"token_type\":\"bearer\",\"expires_in\":3600,\"access_token_expire\":3600}";

    private LocalBackend backend;
    private Activity game;
    private final List<String> results = new ArrayList<>();
    /**
     * Each COPPA outcome is recorded as its reason name, or "error " plus the code, so a whole
     * sequence can be checked with one toString comparison.
     */
    private final MRGSCOPPA.OnShowResultCallback callback = (result, error) ->
            results.add(result != null ? result.getReason().name() : "error " + error.getErrorCode());

    @Before
    public void setUp() throws Exception {
        // SdkRestart.newProcess supplies the backend the restarted SDK talks to.
        backend = SdkRestart.newProcess();
        // The privacy singletons start afresh, as in a new process.
        clear(MRGSCOPPA.class, null, "instance");
        clear(MRGSGDPR.class, null, "instance");
        clear(AgreementCenter.class, null, "instance");
        clear(MRGSCCPA.class, null, "instance");
        clear(MRGSRemoteConfig.class, null, "instance");
        // CountryFetcher keeps its singleton in INSTANCE; its cached country is cleared so each
        // test's /country answer is fetched anew rather than reused.
        Field fetcher = CountryFetcher.class.getDeclaredField("INSTANCE");
        fetcher.setAccessible(true);
        clear(CountryFetcher.class, fetcher.get(null), "country");
        backend.answer("oauth/token", 200, TOKEN);
    }

    private void start() {
        MRGService.init(RuntimeEnvironment.getApplication(), MRGServiceParams.init("app", "secret", MRGSPlatform.ANDROID));
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Passing null as target clears a static field; a non-null target clears that object's field.
     */
    private static void clear(Class<?> owner, Object target, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, null);
    }

    /**
     * Up to 250 rounds of idling the main looper, checking and sleeping 20 ms, about 5 seconds in
     * all. A Boolean condition counts as met only when TRUE, and any non-null other value is
     * returned as is.
     */
    private static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private LocalBackend.Request first(String match) throws Exception {
        // Waits for at least one matching request and returns the earliest one recorded.
        return await(() -> backend.requests(match).isEmpty() ? null : backend.requests(match).get(0));
    }

    private MRGSCOPPA coppaFor(String country) {
        start();
        // The country is answered after the start but before setUp, so the COPPA lookup finds it.
        backend.answer("/country", 200, "{\"country\":\"" + country + "\",\"region\":\"NY\"}");
        MRGSCOPPA coppa = MRGSCOPPA.getInstance();
        coppa.setUp("app", "secret");
        return coppa;
    }

    private WebView coppaPage() throws Exception {
        // Waits for the dialog fragment by its tag, then separately for its web view, since the
        // fragment can be present before the view is found.
        DialogFragment dialog = await(() -> (DialogFragment) game.getFragmentManager().findFragmentByTag("MRGSCoppaDialog"));
        return await(() -> dialog.getDialog().findViewById(R.id.web_view));
    }

    private static String page(WebView web) {
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static void tap(WebView web, String url) {
        // Calls the client directly with the URL, as a link tap in the page would, without loading
        // anything.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void coppaShowsForUsPlayerAndNotAgainOnceOfAge() throws Exception {
        MRGSCOPPA coppa = coppaFor("US");
        coppa.showCoppaFlowIfNeed(game, callback);
        WebView web = coppaPage();
        assertTrue(page(web).contains("When is your birthday?"));

        // A 2000 birth year makes the player of age; the second show answers USER_OVERAGED again
        // without asking.
        tap(web, "mrgscoppa://birthday?date=2000-01-01");
        await(() -> !results.isEmpty());
        coppa.showCoppaFlowIfNeed(game, callback);
        await(() -> results.size() == 2);

        assertEquals("[USER_OVERAGED, USER_OVERAGED]", results.toString());
    }

    @Test
    public void coppaIsNotShownOutsideItsScope() throws Exception {
        // For a DE player the flow answers OUTSIDE_SCOPE_COPPA and no dialog is added.
        coppaFor("DE").showCoppaFlowIfNeed(game, callback);
        await(() -> !results.isEmpty());

        assertEquals("[OUTSIDE_SCOPE_COPPA]", results.toString());
        assertNull(game.getFragmentManager().findFragmentByTag("MRGSCoppaDialog"));
    }

    @Test
    public void coppaEmailIsSentAndCheckedThroughBackendAndResetClearsIt() throws Exception {
        MRGSCOPPA coppa = coppaFor("US");
        coppa.showCoppaFlowIfNeed(game, callback);
        WebView web = coppaPage();
        // A 2020 birth year makes the player under age, so the page moves on to asking for a
        // parent's e-mail.
        tap(web, "mrgscoppa://birthday?date=2020-01-01");
        assertTrue(page(web).contains("Enter your parent's e-mail"));

        backend.answer("/email/create", 200, "{\"response\":{\"email\":\"parent@example.com\",\"token\":\"tok-1\"}}");
        tap(web, "mrgscoppa://email?email=parent%40example.com");
        await(() -> page(web).contains("Waiting for your parent"));
        // The address is sent form-encoded, with '@' as %40.
        assertEquals("email=parent%40example.com", backend.requests("/email/create").get(0).body);

        backend.answer("/email/check", 200, "{\"response\":[{\"token\":\"tok-1\",\"isValid\":1,\"proceeded\":1}]}");
        tap(web, "mrgscoppa://check");
        await(() -> !results.isEmpty());
        // The check posts the token from the create answer as a JSON list; the gdpr.php event must
        // then carry sendEmail 1.
        assertEquals("{\"token\":[\"tok-1\"]}", backend.requests("/email/check").get(0).body);
        assertEquals("1", first("gdpr.php").fields().get("sendEmail"));

        coppa.showCoppaFlowIfNeed(game, callback);
        await(() -> results.size() == 2);
        ((CoppaIml) coppa).reset();
        coppa.showCoppaFlowIfNeed(game, callback);
        await(() -> results.size() == 3);
        assertEquals("[EMAIL_CONFIRMED, NO_AGREEMENT_UPDATES, AGREEMENT_ACCEPTED]", results.toString());
    }

    @Test
    public void gdprAcceptsTheVersionFromTheConfigOfTheStartAndSendsTheEvent() throws Exception {
        backend.answer("/config?", 200, "{\"action\":\"config\",\"response\":{\"gdprVersion\":1700000000,\"gdprDate\":1700000001}}");
        start();
        first("/config?");
        MRGSGDPR gdpr = MRGSGDPR.getInstance();
        // The config's gdprVersion must be stored as ServerVersion in the "mrgsgdpr" preferences;
        // nothing is agreed yet, so the agreement must be shown.
        await(() -> game.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).getInt("ServerVersion", 0) == 1700000000);
        assertTrue(gdpr.shouldShowAgreement());

        backend.answer("/country", 200, "{\"country\":\"GB\",\"region\":\"\"}");
        // With withEmail false the event must carry sendEmail 0, the config's version and the
        // country GB from the answer above.
        gdpr.onAgreementAccepted("app", false);
        Map<String, String> event = first("gdpr.php").fields();

        assertEquals("mrgsgdpr", event.get("action"));
        assertEquals("1700000000", event.get("agreementVersion"));
        assertEquals("GB", event.get("country"));
        assertEquals("0", event.get("sendEmail"));
        assertEquals("0", event.get("dialog"));
        assertEquals(1700000000, gdpr.getAgreedVersion());
        assertFalse(gdpr.shouldShowAgreement());
    }

    @Test
    public void gdprAutoAcceptsANewVersionOnFirstStartForAUserWhoAcceptedBefore() throws Exception {
        // A version is stored under the key saveAgreedVersion writes, as if accepted before, and
        // the GDPR instance is taken before the start.
        RuntimeEnvironment.getApplication().getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).edit().putInt("version", 1591736400).commit();
        MRGSGDPR gdpr = MRGSGDPR.getInstance();
        backend.answer("/config?", 200, "{\"action\":\"config\",\"response\":{\"gdprVersion\":1700000000}}");
        start();

        // On first start with a newer config version, a user who accepted before must get the new
        // version agreed without being asked.
        await(() -> gdpr.getAgreedVersion() == 1700000000);
        assertFalse(gdpr.shouldShowAgreement());
    }

    @Test
    public void gdprAcceptanceBeforeTheStartIsSentOnceTheSdkStarts() throws Exception {
        backend.answer("/country", 200, "{\"country\":\"GB\",\"region\":\"\"}");
        // Accepting before MRGService.init cannot send: the event must be kept under unsent_events
        // in "mrgs.gdpr", and no gdpr.php request may appear until the start.
        MRGSGDPR.getInstance().onAgreementAccepted("app", false);
        await(() -> RuntimeEnvironment.getApplication().getSharedPreferences("mrgs.gdpr", Context.MODE_PRIVATE).contains("unsent_events"));
        assertTrue(backend.requests("gdpr.php").isEmpty());

        start();
        // The start resends the kept event; the version is the one set without any config answer.
        assertEquals("1591736400", first("gdpr.php").fields().get("agreementVersion"));
    }

    private String sdkSettings() {
        // Joins 14 privacy settings, one per SDK plus the gad_rdp preference, space-separated in
        // fixed order so one string holds them all; gad_rdp reads -1 when never set.
        return IronSource.getMetaData("do_not_sell") + " " + AppLovinPrivacySettings.isDoNotSell(game) + " "
                + Chartboost.getPIDataUseConsent() + " " + FlurryAgent.isDataSaleOptOut() + " "
                + InneractiveAdManager.getUSPrivacyString() + " " + MBridgeSDKFactory.getMBridgeSDK().getDoNotTrackStatus() + " "
                + TJPrivacyPolicy.getInstance().getUSPrivacy() + " " + MetaData.getCommitted("privacy.consent") + " "
                + Vungle.getCCPAStatus() + " " + PreferenceManager.getDefaultSharedPreferences(game).getInt("gad_rdp", -1) + " "
                + String.join(",", AppsFlyerLib.getInstance().getSharingFilter()) + " " + Arrays.toString(FacebookSdk.getDataProcessingOptions()) + " "
                + FirebaseAnalytics.getInstance(game).getUserProperty("allow_personalized_ads") + " " + MyTargetPrivacy.getCcpaUserConsent();
    }

    @Test
    public void ccpaCaliforniaIsUnderItAndDoNotSellSwitchesEveryAdapterOffAndOn() throws Exception {
        start();
        // US with region CA must put the player under CCPA; the answer is registered before the
        // CCPA instance fetches the country.
        backend.answer("/country", 200, "{\"country\":\"US\",\"region\":\"CA\"}");
        MRGSCCPA ccpa = MRGSCCPA.getInstance(game);
        await(ccpa::isUnderCCPA);

        // Preference 1 switches each adapter to do-not-sell, for example gad_rdp becomes 1 and the
        // Facebook options [LDU]; preference 0 switches every value back, giving 0 and [].
        ccpa.setCCPAUserPreference(1);
        assertEquals("true true NO_BEHAVIORAL true 1YY- true 1YY- false OPTED_OUT 1 all [LDU] false false", sdkSettings());
        ccpa.setCCPAUserPreference(0);
        assertEquals("false false YES_BEHAVIORAL false 1YN- false 1YN- true OPTED_IN 0 None [] true true", sdkSettings());
    }
}
