/*
 * Tests the showcase against the local backend. The campaign check is answered with a roller whose
 * banners are served as BMP pictures with their md5 hashes, and starting a game activity makes the
 * SDK check for and download the content. The tests then cover the cache layout on disk, the
 * showcase screen's banner list, show and click reports, the closing callback, new-content
 * counting and cache pruning.
 */
package games.my.mrgs.showcase.internal;

import static games.my.mrgs.showcase.PromoTestSupport.openedFrom;
import static games.my.mrgs.showcase.PromoTestSupport.serveImage;
import static games.my.mrgs.showcase.PromoTestSupport.startGame;
import static games.my.mrgs.showcase.PromoTestSupport.startSdk;
import static games.my.mrgs.showcase.PromoTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import backend.LocalBackend;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.data.CampaignAdapter;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawable;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;
import games.my.mrgs.utils.MRGSJson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShowcaseTest {

    private Application app;
    private LocalBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = startSdk();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Campaign letter c gives id 10 + (c − 'a') and recipient 100 + (c − 'a'), so "a" is 10/100
     * and "b" is 11/101. The shades depend on position i: for i = 0 the -800 picture is 0x20 and
     * the plain one 0x30, for i = 1 they are 0x40 and 0x50.
     */
    private String roller(String id, String... campaigns) {
        StringBuilder json = new StringBuilder("{\"id\":\"" + id + "\",\"click_time\":\"0\",\"skip_time\":\"0\",\"campaigns\":[");
        for (int i = 0; i < campaigns.length; i++) {
            String c = campaigns[i];
            String h800 = serveImage(backend, "/img/" + c + "-800.bmp", 0x20 + i * 0x20);
            String h = serveImage(backend, "/img/" + c + ".bmp", 0x30 + i * 0x20);
            json.append(i > 0 ? "," : "").append("{\"id\":\"").append(10 + c.charAt(0) - 'a')
                    .append("\",\"app_id_recipient\":").append(100 + c.charAt(0) - 'a')
                    .append(",\"link\":\"https://store.example/").append(c)
                    .append("\",\"creative_file_800\":\"img/").append(c).append("-800.bmp\",\"creative_file_hash_800\":\"").append(h800)
                    .append("\",\"creative_file\":\"img/").append(c).append(".bmp\",\"creative_file_hash\":\"").append(h).append("\"}");
        }
        return json.append("]}").toString();
    }

    private MRGSShowcaseImpl loadRoller() throws Exception {
        // The roller is wrapped under "response". Building it also registers both pictures of
        // campaigns a and b on the backend.
        backend.answer("action=iuas_check_campaign", 200, "{\"response\":" + roller("77", "a", "b") + "}");
        final MRGSShowcase showcase = MRGSShowcase.getInstance();
        // The check starts when the game activity starts, and waitFor returns once every banner is
        // on disk.
        startGame();
        waitFor("banners on disk", showcase::canShowContent);
        return (MRGSShowcaseImpl) showcase;
    }

    /**
     * The bitmap is read from the shadow drawable by reflection. Until a bitmap is set the result
     * is 0, so a wait on a colour keeps polling.
     */
    private static int centrePixel(android.widget.ImageView view) throws Exception {
        java.lang.reflect.Field field = ShadowBitmapDrawable.class.getDeclaredField("mBitmap");
        field.setAccessible(true);
        android.graphics.Bitmap bitmap = (android.graphics.Bitmap) field.get(view.getDrawable());
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void loadsRollerAndCanShowOnceBannersAreOnDisk() throws Exception {
        assertFalse(MRGSShowcase.getInstance().canShowContent());
        MRGSShowcaseImpl showcase = loadRoller();

        LocalBackend.Request request = backend.await("action=iuas_check_campaign", 1, 5000).get(0);
        assertEquals("1", request.fields().get("forceroller"));
        File cache = new File(app.getCacheDir(), "showcase");
        // Banners are cached in one folder per campaign id, here 10 and 11.
        assertTrue(new File(cache, "10/a-800-800.bmp").exists());
        assertTrue(new File(cache, "11/b-800-800.bmp").exists());

        // A banner gone from disk makes the whole roller's cache go.
        assertTrue(new File(cache, "11/b-800-800.bmp").delete());
        // Losing one banner makes the roller unshowable and deletes the cache of the other
        // campaign too.
        assertFalse(showcase.canShowContent());
        assertFalse(new File(cache, "10").exists());
    }

    @Test
    public void showsBannersReportsSnapAndClickAndTellsWhenClosed() throws Exception {
        MRGSShowcaseImpl showcase = loadRoller();
        final List<String> finished = new ArrayList<>();
        showcase.setShowListener(() -> finished.add("closed"));
        // The current activity is the game activity started in loadRoller, which is the one the
        // showcase opens its screen from.
        Activity game = games.my.mrgs.MRGService.getInstance().getCurrentActivity();

        showcase.showContent();
        ActivityController<ShowcaseActivity> screen = openedFrom(game, ShowcaseActivity.class);
        final RecyclerView list = screen.get().findViewById(R.id.mrgs_showcase_list);
        // The list gets a CampaignAdapter only once the content is loaded, so both the adapter and
        // at least one child are waited for.
        waitFor("banners", () -> list.getAdapter() instanceof CampaignAdapter && list.getChildCount() > 0);
        assertEquals(2, list.getAdapter().getItemCount());
        // The banner shows its own picture, in high quality, in place of the placeholder.
        // A changed item may be bound to a new holder, so the banner is looked up on each try.
        waitFor("banner picture", () -> centrePixel(list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.mrgs_showcase_banner_image)) == 0xff303030);

        // Opening the screen reports the roller as shown, and then the first campaign with both
        // its id and the roller id.
        assertEquals("77", backend.await("action=iuas_show_roller", 1, 5000).get(0).fields().get("roller_id"));
        LocalBackend.Request first = backend.await("action=iuas_show_campaign", 1, 5000).get(0);
        assertEquals("10", first.fields().get("campaign_id"));
        assertEquals("77", first.fields().get("roller_id"));

        // A fast horizontal fling brings campaign b into view, which is reported as the second
        // campaign shown.
        assertTrue(list.fling(8000, 0));
        assertEquals("11", backend.await("action=iuas_show_campaign", 2, 5000).get(1).fields().get("campaign_id"));

        // A click on the first banner opens its store link as an ACTION_VIEW intent and reports a
        // click for campaign 10.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/a", store.getDataString());
        assertEquals("10", backend.await("action=iuas_click_campaign", 1, 5000).get(0).fields().get("campaign_id"));

        screen.get().findViewById(R.id.mrgs_showcase_close).performClick();
        // The close button must both call the show listener and finish the screen.
        waitFor("show listener", () -> !finished.isEmpty());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void newContentCountReachesListener() throws Exception {
        final List<Integer> counts = new ArrayList<>();
        // The listener is set before loading, so the first count is caught.
        MRGSShowcase.getInstance().setNewContentListener(counts::add);
        MRGSShowcaseImpl showcase = loadRoller();
        waitFor("new content", () -> !counts.isEmpty());
        // At the first load nothing has been shown yet, so both campaigns count as new.
        assertEquals(2, (int) counts.get(0));

        // Counted against the last shown roller: only recipients it did not have are new.
        RollerAds shown = RollerAds.fromMRGSMap(MRGSJson.mapWithString(roller("77", "a")));
        RollerAds current = RollerAds.fromMRGSMap(MRGSJson.mapWithString(roller("77", "a", "b", "c")));
        RollerAds other = RollerAds.fromMRGSMap(MRGSJson.mapWithString(roller("78", "a")));
        // Same roller 77: a was already shown, so b and c make 2. Roller 78 or none shown means
        // all 3 of a, b and c count.
        assertEquals(2, showcase.compareContent(current, shown));
        assertEquals(3, showcase.compareContent(current, other));
        assertEquals(3, showcase.compareContent(current, null));
    }

    @Test
    public void clearCacheEmptiesIt() throws Exception {
        MRGSShowcaseImpl showcase = loadRoller();
        // Clearing removes the whole showcase folder, after which nothing can be shown.
        showcase.clearCache();
        assertFalse(new File(app.getCacheDir(), "showcase").exists());
        assertFalse(showcase.canShowContent());
    }

    @Test
    public void sameRollerAgainDropsOnlyCampaignsItLost() throws Exception {
        MRGSShowcaseImpl showcase = loadRoller();
        File cache = new File(app.getCacheDir(), "showcase");
        // Roller 77 comes again with only campaign a, so a's banner stays and b's folder 11 is
        // removed.
        showcase.processContentCheck(MRGSJson.mapWithString(roller("77", "a")));
        assertTrue(new File(cache, "10/a-800-800.bmp").exists());
        assertFalse(new File(cache, "11").exists());
    }
}
