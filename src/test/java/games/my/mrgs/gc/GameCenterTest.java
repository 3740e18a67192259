/*
 * These tests check the game center against a local backend that answers the iuas_get_gamecenter
 * action with campaign JSON and serves the campaigns' images. loadTwoGames sets up the shared game
 * activity and loaded data used by most tests. The tests cover the six-hour cache in
 * GameCenter/gc.json, the new-content delegate, the cards drawn by GCActivity with their show,
 * click and begin events, and Facebook login and logout with stored credentials. Data loads on
 * background threads, so the tests join on the provider's lock, idle the main looper or poll with
 * waitFor.
 */
package games.my.mrgs.gc;

import static games.my.mrgs.showcase.PromoTestSupport.host;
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
import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.LocalBackend;
import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.gc.data.StorageManager;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {

    private Application app;
    private LocalBackend backend;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        backend = startSdk();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds one campaign's JSON. registered and lastLogin are counts of days before now, turned
     * into unix seconds with 86400 per day; 0 leaves the field at 0. For example, registered 40
     * gives registerTime = now − 3,456,000. The icon and art hashes come from serveImage, so they
     * match the bytes the backend serves.
     */
    private String game(String id, String title, String rating, String bonus, int install, int registered, int lastLogin) {
        String icon = serveImage(backend, "/img/icon" + id + ".bmp", 0x10);
        String art = serveImage(backend, "/img/art" + id + ".bmp", 0x50);
        int now = MRGS.timeUnix();
        return "{\"id\":\"" + id + "\",\"app_id_recipient\":1" + id + ",\"title\":\"" + title + "\",\"rating\":\"" + rating
                + "\",\"description\":\"About " + title + "\",\"bonus_title\":\"" + bonus + "\",\"install\":" + install
                + ",\"registerTime\":" + (registered > 0 ? now - registered * 86400 : 0)
                + ",\"lastActiveTime\":" + (lastLogin > 0 ? now - lastLogin * 86400 : 0)
                + ",\"icon\":\"img/icon" + id + ".bmp\",\"icon_hash\":\"" + icon + "\",\"creative_file\":\"img/art" + id
                + ".bmp\",\"creative_file_hash\":\"" + art + "\",\"link\":\"https://store.example/" + id + "\"}";
    }

    /**
     * Wraps the campaigns in a response with game center id 900. The coin image named by
     * money_file is what a "[money_file]" marker in a bonus title is drawn from.
     */
    private void answer(String... games) {
        String coin = serveImage(backend, "/img/coin.bmp", 0x70);
        backend.answer("action=iuas_get_gamecenter", 200, "{\"response\":{\"id\":\"900\",\"money_file\":\"img/coin.bmp\",\"money_file_hash\":\""
                + coin + "\",\"campaigns\":[" + String.join(",", games) + "]}}");
    }

    private void loadTwoGames() throws Exception {
        // Sky Racers has no install and a bonus with the coin marker. Deep Dive is installed,
        // registered 40 days ago and last seen 2 days ago. The card test depends on exactly these
        // values.
        answer(game("31", "Sky Racers", "4.5", "Get 100 [money_file]", 0, 0, 0), game("32", "Deep Dive", "3", "", 1, 40, 2));
        game = startGame();
        waitFor("game center data", () -> MRGSGameCenter.getInstance().getDataProvider().getDataItems().size() == 2);
        saved();
    }

    /** proceedData holds the provider until the cache is saved and its news posted. */
    private static void saved() {
        // The block is empty: entering it waits for whichever thread holds the provider's lock.
        // Idling the main looper then runs the work that thread posted.
        synchronized (MRGSGameCenter.getInstance().getDataProvider()) { }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<GCActivity> open() {
        MRGSGameCenter.getInstance().open(game);
        return openedFrom(game, GCActivity.class);
    }

    private View card(final RecyclerView slider, final int position) throws Exception {
        // The RecyclerView binds holders during layout, so the test scrolls and then polls until
        // the holder at that position exists and is visible.
        slider.scrollToPosition(position);
        waitFor("card " + position, () -> {
            RecyclerView.ViewHolder holder = slider.findViewHolderForAdapterPosition(position);
            return holder != null && holder.itemView.getVisibility() == View.VISIBLE;
        });
        return slider.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private void makeCacheOlderThan(int hours) {
        // Waiting for the save first means a pending write can't overwrite the changed timestamp.
        saved();
        String path = new File(app.getCacheDir(), "GameCenter/gc.json").getAbsolutePath();
        MRGSMap saved = MRGSJson.mapWithString(new String(MRGSFileManager.readFile(path), StandardCharsets.UTF_8));
        // With hours = 7 the cache looks saved 25,200 seconds ago, past the six-hour window, so
        // the next load goes to the backend.
        saved.put("last_update_time", MRGS.timeUnix() - hours * 3600);
        MRGSFileManager.writeFile(MRGSJson.stringWithMap(saved).getBytes(StandardCharsets.UTF_8), path);
    }

    @Test
    public void loadsFromBackendThenFromCacheWithinSixHours() throws Exception {
        loadTwoGames();
        // The first request carries md5_header "1".
        assertEquals("1", backend.requests("action=iuas_get_gamecenter").get(0).fields().get("md5_header"));

        final MRGSGameCenter again = new MRGSGameCenter(app, false);
        // A second instance finds the fresh cache, so the backend count below stays at 1.
        again.getDataProvider().loadData(false);
        waitFor("cached data", () -> again.getDataProvider().getDataItems().size() == 2);
        assertEquals(1, backend.requests("action=iuas_get_gamecenter").size());

        makeCacheOlderThan(7);
        final MRGSGameCenter later = new MRGSGameCenter(app, false);
        later.getDataProvider().loadData(false);
        // After the cache is aged, a second request to the backend is expected.
        backend.await("action=iuas_get_gamecenter", 2, 5000);
    }

    @Test
    public void newContentDelegateHearsNewBonus() throws Exception {
        loadTwoGames();
        final MRGSGameCenter gameCenter = MRGSGameCenter.getInstance();
        final List<String> heard = new ArrayList<>();
        gameCenter.setNewContentDelegate(() -> heard.add("new content"));
        // The first games ever loaded count as new and wait for a delegate.
        assertEquals(1, heard.size());
        heard.clear();

        // Six hours later the same games come again: nothing new.
        makeCacheOlderThan(7);
        // invalidate comes before loadData so the aged cache is loaded again. The backend answers
        // with the same two games, so the delegate hears nothing.
        gameCenter.getDataProvider().invalidate();
        gameCenter.getDataProvider().loadData(false);
        backend.await("action=iuas_get_gamecenter", 2, 5000);
        waitFor("refresh", () -> gameCenter.dataProvider.isDataAvailable());
        assertTrue(heard.isEmpty());

        // Game 33 replaces game 32. The changed set counts as new content and is the third backend
        // request.
        answer(game("31", "Sky Racers", "4.5", "Get 100 [money_file]", 0, 0, 0), game("33", "Cave Quest", "5", "Free chest", 0, 0, 0));
        makeCacheOlderThan(7);
        gameCenter.getDataProvider().invalidate();
        gameCenter.getDataProvider().loadData(false);
        waitFor("new content", () -> !heard.isEmpty());
        assertEquals(3, backend.requests("action=iuas_get_gamecenter").size());
    }

    @Test
    public void clearedDelegateLeavesNewContentForTheNextOne() throws Exception {
        loadTwoGames();
        MRGSGameCenter gameCenter = MRGSGameCenter.getInstance();
        // Clearing the delegate does not drop the pending new content; the delegate set next still
        // hears it once.
        gameCenter.setNewContentDelegate(null);
        List<String> heard = new ArrayList<>();
        gameCenter.setNewContentDelegate(() -> heard.add("new content"));
        assertEquals(1, heard.size());
    }

    @Test
    public void opensShowsEachGameAndReportsShowAndClick() throws Exception {
        loadTwoGames();
        ActivityController<GCActivity> screen = open();
        RecyclerView slider = screen.get().findViewById(R.id.gc_slider);

        View first = card(slider, 0);
        assertEquals("Sky Racers", text(first, R.id.game_title));
        // The rating arrives as the string "4.5" and is shown on the RatingBar as 4.5 stars.
        assertEquals(4.5f, ((RatingBar) first.findViewById(R.id.rating)).getRating(), 0.01f);
        assertEquals("NEW", text(first, R.id.game_status));
        TextView bonus = first.findViewById(R.id.bonus_button);
        assertEquals(View.VISIBLE, bonus.getVisibility());
        assertTrue(bonus.getText().toString().startsWith("Get 100 "));
        // The "[money_file]" marker in the bonus title becomes exactly one ImageSpan, after the
        // text "Get 100 ".
        assertEquals(1, ((Spanned) bonus.getText()).getSpans(0, bonus.length(), ImageSpan.class).length);
        // Showing the screen sends a show event with the game center id, and showing the card
        // sends a show event with the campaign id.
        assertEquals("900", backend.await("action=iuas_show_gamecenter", 1, 5000).get(0).fields().get("gamecenter_id"));
        assertEquals("31", backend.await("action=iuas_show_campaign", 1, 5000).get(0).fields().get("campaign_id"));

        // A click opens the campaign's link and sends both a click event and a begin event for
        // campaign 31.
        first.performClick();
        assertEquals("https://store.example/31", shadowOf(screen.get()).getNextStartedActivity().getDataString());
        assertEquals("31", backend.await("action=iuas_click_campaign", 1, 5000).get(0).fields().get("campaign_id"));
        assertEquals("31", backend.await("action=iuas_begin_campaign", 1, 5000).get(0).fields().get("campaign_id"));

        View second = card(slider, 1);
        assertEquals("Deep Dive", text(second, R.id.game_title));
        assertEquals("INSTALLED", text(second, R.id.game_status));
        assertEquals(View.GONE, second.findViewById(R.id.bonus_button).getVisibility());
        // 40 days since registration is shown as "1 month 9 days".
        assertEquals("1 month 9 days\nin the game", text(second, R.id.game_registered));
        assertEquals("2 days ago\nlast login", text(second, R.id.game_last_login));
    }

    @Test
    public void facebookLoginStoresCredentialsAndLogoutAsksFirst() throws Exception {
        loadTwoGames();
        ActivityController<GCActivity> screen = open();
        GCActivity activity = screen.get();
        // While no one is logged in, the logout button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.gc_logout).getVisibility());

        activity.findViewById(R.id.gc_login).performClick();
        WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        URL login = new URL(shadowOf(page).getLastLoadedUrl());
        assertEquals("www.facebook.com", login.getHost());

        // The browser: the stand-in answers the login page, whose redirect carries the token.
        backend.answer("/v3.0/dialog/oauth", 200, "<meta http-equiv=\"refresh\" content=\"0;url="
                + "https://gamecenter.example/gamecenter/login.php#access_token=fb-token-7&state=1\">");
        // The test requests the login page's path from the local host and takes the redirect URL
        // out of the refresh meta tag, from after "url=" up to the last quote.
        String html = new String(new URL(host() + login.getFile()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        String redirect = html.substring(html.indexOf("url=") + 4, html.lastIndexOf('"'));
        // The redirect is handed to the WebViewClient as a page start, the way a browser would
        // report it, so the client can read the token from the fragment.
        shadowOf(page).getWebViewClient().onPageStarted(page, redirect, null);
        waitFor("login", () -> activity.findViewById(R.id.gc_logout).getVisibility() == View.VISIBLE);

        // A new StorageManager reads the credentials back from storage, which proves they were
        // saved and not only kept in memory.
        MRGSGameCenter.GameCenterCredentials stored = new MRGSGameCenter.GameCenterCredentials(new StorageManager(app));
        assertEquals("fb-token-7", stored.getToken());
        assertEquals("facebook", stored.getSocial());
        // After login the game center is loaded again, and the second request carries the social
        // network and its token.
        Map<String, String> reload = backend.await("action=iuas_get_gamecenter", 2, 5000).get(1).fields();
        assertEquals("facebook", reload.get("social"));
        assertEquals("fb-token-7", reload.get("socialAccessToken"));

        activity.findViewById(R.id.gc_logout).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // Rejecting the logout prompt closes it and keeps the credentials.
        ask.findViewById(R.id.reject).performClick();
        assertFalse(ask.isShowing());
        assertTrue(MRGSGameCenter.getInstance().getCredentials().hasAny());

        activity.findViewById(R.id.gc_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        assertFalse(MRGSGameCenter.getInstance().getCredentials().hasAny());
        // Accepting the prompt clears the credentials, deletes GameCenter/cred.data and shows the
        // login button again.
        assertFalse(new File(app.getCacheDir(), "GameCenter/cred.data").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gc_login).getVisibility());
    }

    /**
     * Depth-first search of the view tree. It returns the first WebView found, or null if there is
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
