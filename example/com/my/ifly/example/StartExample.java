/*
 * Drives the game's start-up inside Robolectric as one scripted test that prints each result and
 * asserts nothing. It first plays Android's part: it attaches the SDK's init provider, places an
 * expansion file and builds the launcher activity, so the gate records a start of the player
 * activity. The player is then built from that recorded intent. Canned backend answers are
 * registered before each SDK call that needs them. Billing, Amazon sign-in, notifications,
 * analytics, showcase, game center, support and CCPA then run in turn. Asynchronous results are
 * counted in the shared heard list, and each step waits for the count to pass its own threshold,
 * so the steps must keep this order.
 */
package com.my.ifly.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;

import backend.LocalBackend;

import com.amazon.identity.auth.device.workflow.WorkflowActivity;
import com.android.billingclient.api.PlayStore;
import com.appsflyer.AppsFlyerLib;
import com.my.ifly.StartActivity;
import com.unity3d.player.UnityPlayerActivity;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingDelegate;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.gc.MRGSGameCenter;
import games.my.mrgs.internal.MRGSInitProvider;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The game's start on Robolectric: Android launches the game, then the engine's scripts start
 * the SDK, call its public API as the game does and read back what it reports.
 * Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android runs the SDK's init provider at process start
        ProviderInfo provider = new ProviderInfo();
        // The authority is filled in because attachInfo is given this ProviderInfo instead of
        // reading one from a manifest.
        provider.authority = "com.my.ifly.mrgsinitprovider";
        // On Android, attachInfo also runs the provider's onCreate, so this is the point where the
        // SDK's start-up code runs.
        new MRGSInitProvider().attachInfo(app, provider);
        // Android launches the game; its expansion file is on the device, so the gate opens the player.
        ShadowEnvironment.addExternalDir("sd");
        // The name follows the expansion-file pattern main.<version>.<package>.obb with version 1.
        // The single written byte only makes the file exist.
        try (FileOutputStream obb = new FileOutputStream(new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb"))) {
            obb.write(1);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, StartActivity.class));
        // setup runs create, start and resume, so StartActivity chooses its downloader and lets it
        // decide during this call.
        Robolectric.buildActivity(StartActivity.class, launcher).setup();
        // This pops the intent that the launcher recorded. If no activity was started it is null,
        // and the next print fails.
        Intent player = shadowOf(app).getNextStartedActivity();
        print("launch opens", player.getComponent().getClassName());
        // The player is built from the launcher's own intent, so it sees exactly what the launcher
        // sent. It is kept as the activity that game center and CCPA use later.
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class, player).setup().get();

        // The SDK's backend is the local stand-in; it hands out a token and the project's config.
        LocalBackend backend = LocalBackend.get();
        // These answers are registered before MRGService.init so they are already in place when
        // the SDK's start-up requests reach the backend.
        backend.answer("/oauth/token/", 200, "{\"access_token\":\"example-token\",\"expires_in\":3600,\"access_token_expire\":3600}");
        backend.answer("/config", 200, "{\"action\":\"config\",\"response\":{\"bundleId\":\"com.my.ifly\",\"testProject\":true}}");
        backend.answer("/country", 200, "{\"country\":\"US\",\"region\":\"CA\"}");

        // The engine starts the SDK; assets/MRGService.xml gives the module blocks.
        MRGServiceParams params = MRGServiceParams.init("ifly-app-id", "ifly-app-secret", MRGSPlatform.ANDROID);
        params.setDebuggable(true);
        MRGService.init(app, params, Arrays.asList(MRGSExternalSDKParams.GameCenterParams.init(),
                MRGSExternalSDKParams.AmazonAuthParams.init()));

        print("initialised", MRGService.getInstance().isInitialized());
        print("app id", MRGSApplication.getInstance().getAppId());
        print("bundle", MRGSApplication.getInstance().getApplicationBundleName());
        print("version", MRGSApplication.getInstance().getApplicationVersion() + " (" + MRGSApplication.getInstance().getApplicationBuild() + ")");
        MRGSDevice device = MRGSDevice.getInstance();
        print("device", device.getSystemName() + " " + device.getSystemVersion() + ", " + device.getLanguage() + "-" + device.getCountry());
        // A lambda can only capture effectively final locals, so a one-element array carries the
        // id out of the callback.
        final String[] udid = new String[1];
        device.getOpenUDID(id -> udid[0] = id);
        // The loop idles the main looper, so a callback posted there can run and fill the array.
        waitFor(() -> udid[0] != null);
        print("device id", udid[0]);
        print("current activity", MRGService.getInstance().getCurrentActivity() + ", app active: " + MRGService.getInstance().isAppActive());
        // Waits for one request to each path, at most 10000 ms each, before the recorded requests
        // are listed.
        backend.await("/config", 1, 10000);
        backend.await("checkIntegration", 1, 10000);
        for (LocalBackend.Request request : backend.requests("/")) {
            print("backend got", request);
        }
        // Polls at most 50 times with 100 ms between polls, so about 5 s. Unlike waitFor, it does
        // not idle the main looper.
        for (int i = 0; i < 50 && MRGSRemoteConfig.getInstance().getLatestConfig() == null; i++) {
            Thread.sleep(100);
        }
        print("remote config", MRGSRemoteConfig.getInstance().getLatestConfig());

        // Billing: the player buys coins in the shop and pays.
        MRGSUsers.getInstance().setUserId("player-1");
        // The price is given twice: as text, and in micros as Play Billing counts it, 0.99 ×
        // 1,000,000 = 990000.
        PlayStore.addProduct("coins", "inapp", "0.99 USD", 990000, "USD", "Coins");
        MRGSBilling billing = MRGSBilling.getInstance();
        billing.setDelegate(new BillingPrinter());
        billing.requestProductsInfo(new MRGSBankProductsRequest().addItem("coins", "cons"));
        // The first entry in heard is either the products response or the products error. A price
        // is only read after one of them arrives.
        waitFor(() -> !heard.isEmpty());
        print("price of coins", billing.getProductInfo("coins").getPrice());
        PlayStore.payNextPurchase();
        // The receipt check is answered before buyItem so the purchase's verification request
        // finds a reply.
        backend.answer("sq=coins", 200, "{\"action\":\"BankCheckReceipt\",\"response\":\"ok\",\"sq\":\"coins\"}");
        // The second argument comes back as the developer payload in BillingPrinter's
        // purchase-done print.
        billing.buyItem("coins", "level-3");
        // The thresholds count every entry heard so far: 1 is products, 2 is the purchase, 3 is
        // sign-in and 4 is the deletion ticket. A step that fires two callbacks would let later
        // waits pass early.
        waitFor(() -> heard.size() > 1);

        // Sign-in with Amazon: the browser page comes back with the player's token.
        backend.answer("/user/profile", 200, "{\"user_id\":\"amzn1.pilot\",\"name\":\"Pilot\"}");
        MRGSAmazon.getInstance().login(new MRGSLoginCallback() {
            public void onSuccess(MRGSCredentials credentials) {
                hear("signed in", credentials.getUserId() + " " + credentials.getUser().getFullName());
            }

            public void onError(MRGSError error) {
                hear("sign-in failed", error);
            }
        });
        // login opens the sign-in page as a started activity. Its URI carries the state value that
        // the redirect has to echo.
        Uri page = shadowOf(app).getNextStartedActivity().getData();
        print("sign-in page", page.getHost() + page.getPath());
        // The redirect copies the page's state parameter, so the login flow can match the reply to
        // its own request.
        Uri redirect = Uri.parse("amzn://com.my.ifly?access_token=Atza-pilot&expires_in=3600&state=" + page.getQueryParameter("state"));
        // WorkflowActivity receives the redirect as an ACTION_VIEW intent, as it would from the
        // browser, and completes the login.
        Robolectric.buildActivity(WorkflowActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).setup();
        waitFor(() -> heard.size() > 2);

        // Notifications and analytics.
        MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        // The push is scheduled 60,000 ms, one minute, ahead.
        MRGSPushNotification push = MRGSPushNotification.create("Your fuel is full", 7, new Date(System.currentTimeMillis() + 60_000));
        push.setTitle("iFly");
        center.addLocalPush(push);
        print("local pushes", center.getAllLocalPushes().size());
        Map<String, Object> values = new HashMap<>();
        values.put("level", 3);
        MRGSAnalytics.getInstance().getAppsFlyer().sendEvent("level_up", values);
        MRGSFirebaseAnalytics.getInstance().sendEvent("level_up", values);
        print("AppsFlyer events", AppsFlyerLib.getInstance().getEvents());

        // Showcase and game center.
        MRGSShowcase.getInstance().setNewContentListener(count -> print("showcase new content", count));
        print("showcase can show", MRGSShowcase.getInstance().canShowContent());
        // Game center starts its screen from the player activity, so it is the game's shadow that
        // records the intent.
        MRGSGameCenter.getInstance().open(game);
        print("game center opens", shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        // Support and privacy: the player asks to delete the account, and opts out of data sale.
        MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
        support.setDelegate(new MRGSMyGamesSupport.MRGSMyGamesSupportDelegate() {
            public void onAccountDeletionRequested(MRGSMyGamesSupportTicket ticket, MRGSError error) {
                hear("deletion ticket", error == null ? ticket : error);
            }

            public void onAccountDeletionCancelled(long ticketId, MRGSError error) {
                hear("deletion cancelled", ticketId);
            }
        });
        // The deletion answer is registered before requestAccountDeletion, because that call sends
        // the request.
        backend.answer("support/deleteProfile", 200, "{\"action\":\"support_deleteProfile\",\"response\":{\"ticket\":"
                + "{\"id\":7,\"mask\":\"p***\",\"dateline\":1700000000,\"cancel_to\":1700600000}}}");
        support.requestAccountDeletion();
        waitFor(() -> heard.size() > 3);
        MRGSCCPA ccpa = MRGSCCPA.getInstance(game);
        // waitFor gives up silently after about 10 s. The print that follows shows whatever state
        // was reached.
        waitFor(ccpa::isUnderCCPA);
        ccpa.setCCPAUserPreference(1);
        print("under CCPA", ccpa.isUnderCCPA() + ", do not sell: " + ccpa.getCCPAUserPreference());
    }

    /**
     * This list is written by SDK callbacks and read by the polling test thread. A copy-on-write
     * list lets both touch it without locking.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Only the label is stored, because the waits use the size of the list and never its contents.
     */
    private void hear(String what, Object value) {
        heard.add(what);
        print(what, value);
    }

    /** Runs the main looper until done, for at most 10 s, as the SDK's own threads finish. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Every billing callback goes through hear, so each products, purchase or restore event raises
     * the count that the waits test.
     */
    private class BillingPrinter implements MRGSBillingDelegate {
        public void onReceiveProductsResponse(MRGSBankProductsResponse response) {
            hear("products", response.getValidProducts().size() + " valid, invalid " + response.getInvalidProductIds());
        }

        public void onReceiveProductsError(MRGSBankProductsResponse response) {
            hear("products error", response.getError());
        }

        public void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result) {
            hear("purchase done", result.getProductId() + " " + result.getDeveloperPayload());
        }

        public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
            hear("purchase failed", result.getProductId() + " " + result.getError());
        }

        public void onReceiveCancelledPurchase(MRGSBankPurchaseResult result) {
            hear("purchase cancelled", result.getProductId());
        }

        public void onReceivePendingPurchase(MRGSBankPurchaseResult result) {
            hear("purchase pending", result.getProductId());
        }

        public void onTransactionsRestoreCompleted() {
            hear("restored", "");
        }
    }

    private static void print(String what, Object value) {
        System.out.println("[StartExample] " + what + ": " + value);
    }
}
