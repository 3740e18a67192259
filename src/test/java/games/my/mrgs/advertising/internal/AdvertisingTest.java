/*
 * Drives the advertising module against a local backend. load asks the backend for campaigns and
 * fetches their creative files. showContent opens the advertising activity over the game. Clicks,
 * closes and skips then go to the show delegate and back to the backend as show and click
 * requests. setUp starts the SDK and a game activity before every test, and load installs
 * delegates whose records the tests wait on.
 */
package games.my.mrgs.advertising.internal;

import static games.my.mrgs.showcase.PromoTestSupport.openedFrom;
import static games.my.mrgs.showcase.PromoTestSupport.serveFile;
import static games.my.mrgs.showcase.PromoTestSupport.serveImage;
import static games.my.mrgs.showcase.PromoTestSupport.startGame;
import static games.my.mrgs.showcase.PromoTestSupport.startSdk;
import static games.my.mrgs.showcase.PromoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import backend.LocalBackend;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.R;
import games.my.mrgs.internal.SdkRestart;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {

    /**
     * The diagnostic test replaces this with the backend of a fresh process.
     */
    private LocalBackend backend;
    private Activity game;
    /**
     * One "loaded" or "error" entry per load callback; shows keeps each boolean the show delegate
     * receives.
     */
    private final List<String> loads = new ArrayList<>();
    private final List<Boolean> shows = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = startSdk();
        game = startGame();
    }

    /**
     * Serves a creative image and returns the campaign JSON without its closing brace, so callers
     * can add video fields before closing it. The served image's hash is used unless imageHash
     * overrides it, and a wrong hash makes the load fail. skip_time 3 matches the three seconds
     * before the video close button shows.
     */
    private String campaign(String id, String type, String imageHash) {
        String hash = serveImage(backend, "/img/ad" + id + ".bmp", 0x41);
        return "{\"id\":\"" + id + "\",\"sub_id\":\"s" + id + "\",\"type\":\"" + type + "\",\"skip_time\":\"3\",\"click_time\":\"0\","
                + "\"link\":\"https://store.example/ad" + id + "\",\"creative_file\":\"img/ad" + id + ".bmp\","
                + "\"creative_file_hash\":\"" + (imageHash != null ? imageHash : hash) + "\"";
    }

    /**
     * The backend answer is set before loadContent, and loads is cleared after the delegates are
     * installed, so waitFor sees only this load's result.
     */
    private MRGSAdvert load(String campaigns) throws Exception {
        backend.answer("action=iuas_check_campaign", 200, "{\"response\":{\"campaigns\":[" + campaigns + "]}}");
        MRGSAdvert advert = MRGSAdvert.getInstance();
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            @Override
            public void onAdvertisingLoaded() {
                loads.add("loaded");
            }

            @Override
            public void onAdvertisingLoadingError() {
                loads.add("error");
            }
        });
        advert.setShowDelegate(shows::add);
        loads.clear();
        advert.loadContent();
        waitFor("load result", () -> !loads.isEmpty());
        return advert;
    }

    @Test
    public void imageAdvertShowsAndItsClickReachesDelegateAndBackend() throws Exception {
        MRGSAdvert advert = load(campaign("501", "static", null) + "}");
        assertEquals("[loaded]", loads.toString());
        // The campaign check request carries md5_header set to 1.
        assertEquals("1", backend.requests("action=iuas_check_campaign").get(0).fields().get("md5_header"));
        assertTrue(advert.canShowContent());

        advert.showContent("level_end");
        // openedFrom returns the controller of the advertising activity that showContent started
        // from the game.
        ActivityController<MRGSAdvertisingActivity> screen = openedFrom(game, MRGSAdvertisingActivity.class);
        ImageView image = screen.get().findViewById(R.id.image);
        assertNotNull(image.getDrawable());
        // The show report is sent asynchronously, so await polls up to five seconds for one
        // request. An image is reported as not skipped, and the payload given to showContent is
        // forwarded.
        Map<String, String> show = backend.await("action=iuas_show_campaign", 1, 5000).get(0).fields();
        assertEquals("501", show.get("campaign_id"));
        assertEquals("0", show.get("skipped"));
        assertEquals("level_end", show.get("payload"));

        // One click starts a view intent for the campaign link, gives the show delegate true, and
        // sends a click report with campaign and sub ids. It also uses up the advert, so
        // canShowContent turns false.
        image.performClick();
        Intent store = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals("https://store.example/ad501", store.getDataString());
        waitFor("show delegate", () -> !shows.isEmpty());
        assertEquals("[true]", shows.toString());
        Map<String, String> click = backend.await("action=iuas_click_campaign", 1, 5000).get(0).fields();
        assertEquals("501", click.get("campaign_id"));
        assertEquals("s501", click.get("sub_id"));
        assertFalse(advert.canShowContent());
    }

    @Test
    public void clickOnALinkThatNoAppOpensStillClosesTheAdvert() throws Exception {
        MRGSAdvert advert = load(campaign("504", "static", null) + "}");
        advert.showContent();
        ActivityController<MRGSAdvertisingActivity> screen = openedFrom(game, MRGSAdvertisingActivity.class);
        // checkActivities(true) makes starting an activity fail when nothing resolves the intent.
        // The store link then has no handler, and the advert must still report and finish.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        screen.get().findViewById(R.id.image).performClick();
        waitFor("show delegate", () -> !shows.isEmpty());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void videoAdvertClosedBeforeItsEndIsReportedSkipped() throws Exception {
        String videoHash = serveFile(backend, "/vid/ad502.mp4", "video frames");
        MRGSAdvert advert = load(campaign("502", "video", null)
                + ",\"video_file\":\"vid/ad502.mp4\",\"video_file_hash\":\"" + videoHash + "\"}");
        // Creatives are cached under advertising/ and the campaign id in the cache directory. The
        // frame is registered for exactly that path, so a frame lookup on the downloaded video
        // succeeds.
        String videoPath = new File(RuntimeEnvironment.getApplication().getCacheDir(), "advertising/502/ad502.mp4").getAbsolutePath();
        ShadowMediaMetadataRetriever.addFrame(videoPath, 1, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));

        advert.showContent();
        ActivityController<MRGSAdvertisingActivity> screen = openedFrom(game, MRGSAdvertisingActivity.class);
        VideoView video = screen.get().findViewById(R.id.video);
        assertEquals(videoPath, shadowOf(video).getVideoPath());
        View close = screen.get().findViewById(R.id.close_button);
        // While the close button is hidden, back presses are ignored and the activity keeps
        // running.
        assertEquals(View.GONE, close.getVisibility());
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());

        // After the three-second skip time the close button appears. Closing a video before its
        // end gives the delegate false and reports skipped as 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        waitFor("show delegate", () -> !shows.isEmpty());
        assertEquals("[false]", shows.toString());
        Map<String, String> show = backend.await("action=iuas_show_campaign", 1, 5000).get(0).fields();
        assertEquals("502", show.get("campaign_id"));
        assertEquals("1", show.get("skipped"));
    }

    @Test
    public void theIntegrationCheckOfADebugStartLogsTheAdsDiagnostic() throws Exception {
        // A fresh process means no SDK is running when loadContent is called. The debug init
        // afterwards runs the integration check, whose answer is registered first, and it logs
        // that only a load call was seen.
        backend = SdkRestart.newProcess();
        backend.answer("action=checkIntegration", 200, "{\"response\":{}}");
        MRGSAdvert.getInstance().loadContent();
        MRGServiceParams params = MRGServiceParams.init("promo-app", "promo-secret", MRGSPlatform.ANDROID);
        params.setDebuggable(true);
        MRGService.init(RuntimeEnvironment.getApplication(), params);

        waitFor("ads diagnostic", () -> ShadowLog.getLogsForTag("MRGService").stream().anyMatch(log ->
                log.msg.contains("isLoadContentCalled: true") && log.msg.contains("Only load advertising method call was detected")));
    }

    @Test
    public void failedLoadReachesLoadDelegate() throws Exception {
        // This hash does not match the served image, so the load reports an error and nothing can
        // be shown. A 404 on the next check fails the same way. showContent with nothing loaded
        // still answers the show delegate with false.
        MRGSAdvert advert = load(campaign("503", "static", "0123456789abcdef0123456789abcdef") + "}");
        assertEquals("[error]", loads.toString());
        assertFalse(advert.canShowContent());

        backend.answer("action=iuas_check_campaign", 404, "");
        loads.clear();
        advert.loadContent();
        waitFor("load result", () -> !loads.isEmpty());
        assertEquals("[error]", loads.toString());

        advert.showContent();
        waitFor("show delegate", () -> !shows.isEmpty());
        assertEquals("[false]", shows.toString());
    }
}
