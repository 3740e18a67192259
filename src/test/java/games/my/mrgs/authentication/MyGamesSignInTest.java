/*
 * Drives MyGames sign-in end to end under Robolectric. Before each test, setUp resets Backend,
 * installs a browser, answers the profile request with a fixed user and starts the game activity.
 * Login is tested through the custom-tab redirect and through the web dialog. In both, the test
 * reads the authorization page the SDK opened, builds the success redirect from that page's
 * redirect_uri host and state, and waits on the login callback. Other tests seed auth info through
 * AuthInfoStorage to check refresh, logout and the credentials given to billing, and they call
 * start() again before checking what remains.
 */
package games.my.mrgs.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.internal.AuthInfoStorage;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.ui.CustomTabMainActivity;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.functions.Provider;

import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyGamesSignInTest {
    /**
     * Profile answer for /pub/mygamesauth.php. The assertions expect user_id 4242 to become the
     * string "4242", first and last name to be joined by one space, and gender "m" to be reported
     * as "male".
     */
    private static final String USER = "{\"user\":{\"user_id\":4242,\"profile_fields\":{\"nickname\":\"gus\","
            + "\"first_name\":\"Gus\",\"last_name\":\"Lee\",\"gender\":\"m\",\"birthday\":\"1990-05-17\"}}}";

    private Activity game;

    @Before
    public void setUp() {
        Backend.reset();
        AuthTestKit.installBrowser();
        Backend.answer("/pub/mygamesauth.php", USER);
        // The kept activity is where the SDK starts its tab activity and dialog fragment; later
        // start() calls return new activities, which the tests discard.
        game = start();
    }

    private static Activity start() {
        return AuthTestKit.start(MRGSExternalSDKParams.MyGamesAuthParams.init("mg-client"));
    }

    /**
     * Copies the state value from the authorization page URL into the success query, e.g. token
     * "mg-1" gives access_token=mg-1&refresh_token=r-mg-1&expires_in=3600&state= followed by that
     * page's state.
     */
    private static String answer(String page, String token) {
        return "access_token=" + token + "&refresh_token=r-" + token + "&expires_in=3600&state="
                + Uri.parse(page).getQueryParameter("state");
    }

    @Test
    public void logsInThroughTheCustomTabRedirect() {
        AuthTestKit.Login login = new AuthTestKit.Login();
        MRGSMyGames.getInstance().login(login);
        // The intent the game started is used to build CustomTabMainActivity, which then starts
        // the authorization page for a result; that intent's data string is the page URL.
        ActivityController<CustomTabMainActivity> tab =
                Robolectric.buildActivity(CustomTabMainActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        String page = shadowOf(tab.get()).getNextStartedActivityForResult().intent.getDataString();
        assertTrue(page.startsWith("https://account.my.games/oauth2/?client_id=mg-client"));
        // The redirect reaches the same tab activity as a new intent; the scheme is fixed and the
        // host comes from the page's redirect_uri.
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "mygms-com.my.ifly://" + hostOf(page) + "pub/mygamesloginsuccess.php?" + answer(page, "mg-1"))));
        MRGSCredentials credentials = login.await();

        assertEquals("4242", credentials.getUserId());
        assertEquals("Gus Lee", credentials.getUser().getFullName());
        assertEquals("male", credentials.getUser().getGender());
        assertEquals("mg-1", credentials.getAuthInfo().accessToken());
        // The token from the redirect must be the one then posted to /pub/mygamesauth.php, whose
        // answer is USER.
        assertEquals("mg-1", Backend.last("/pub/mygamesauth.php").fields().get("access_token"));
        Backend.sent("socialLogin", "mygames");
    }

    @Test
    public void logsInThroughTheWebDialogAndStaysAfterRestart() {
        // With brand occurrences hidden, the dialog page is expected to carry show_auth_btn=false.
        MRGSMyGames.getInstance().setHideBrandOccurrences(true);
        AuthTestKit.Login login = new AuthTestKit.Login();
        MRGSMyGames.getInstance().login(login);
        // Runs the pending fragment transaction so the dialog tagged MRGSMyGames can be found.
        game.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) game.getFragmentManager().findFragmentByTag("MRGSMyGames");
        WebView web = (WebView) dialog.getView();
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page.contains("show_auth_btn=false"));
        // Hands the redirect URL straight to the WebView's client as if the page had navigated
        // there; here the scheme is https.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://" + hostOf(page) + "pub/mygamesloginsuccess.php?" + answer(page, "mg-2"));
        assertEquals("4242", login.await().getUserId());

        // After this second start, isLoggedIn and getCurrentUser are expected to answer from what
        // the login stored.
        start();
        assertTrue(MRGSMyGames.getInstance().isLoggedIn());
        MRGSUser[] user = new MRGSUser[1];
        // The callback fills a one-element array, and the assertion below reads it at once without
        // waiting, so the user must be delivered before getCurrentUser returns.
        MRGSMyGames.getInstance().getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser u) {
                user[0] = u;
            }

            @Override
            public void onError(games.my.mrgs.MRGSError error) {
                throw new AssertionError(error.toString());
            }
        });
        assertEquals("gus", user[0].getNickName());
    }

    @Test
    public void almostExpiredTokenIsRefreshedAndLogoutForgetsIt() {
        // In this test /pub/mygamesauth.php answers with fresh tokens instead of the profile.
        Backend.answer("/pub/mygamesauth.php", "{\"access_token\":\"mg-3\",\"refresh_token\":\"r-3\",\"expires_in\":3600}");
        String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        // Stored info expires 60 seconds from now; getAuthInfo is expected to refresh it by
        // posting the stored refresh token r-old and to return mg-3.
        AuthInfoStorage.createMyGamesStorage(key).save(new MRGSAuthInfo("mygames", "mg-old", "r-old", MRGS.timeUnix() + 60));
        start();
        MRGSAuthInfo[] info = new MRGSAuthInfo[1];
        MRGSMyGames.getInstance().getAuthInfo((authInfo, error) -> info[0] = authInfo);
        AuthTestKit.await(() -> info[0] != null);

        assertEquals("mg-3", info[0].accessToken());
        assertEquals("r-old", Backend.last("/pub/mygamesauth.php").fields().get("refresh_token"));

        // After logout and another start, nothing may count as logged in.
        MRGSMyGames.getInstance().logout();
        start();
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void credentialsProviderHandsBillingTheToken() throws Exception {
        String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        AuthInfoStorage.createMyGamesStorage(key).save(new MRGSAuthInfo("mygames", "mg-4", "r-4", MRGS.timeUnix() + 3600));
        start();
        // CredentialsProvider is built through its no-argument constructor, made accessible first,
        // and cast to a Provider of a list of maps. One entry is expected, with network mygames
        // and the stored token.
        Constructor<?> constructor = Class.forName("games.my.mrgs.authentication.internal.CredentialsProvider").getDeclaredConstructor();
        constructor.setAccessible(true);
        List<MRGSMap> credentials = ((Provider<List<MRGSMap>>) constructor.newInstance()).get();

        assertEquals(1, credentials.size());
        assertEquals("mygames", credentials.get(0).get("network"));
        assertEquals("mg-4", credentials.get(0).get("token"));
    }

    /**
     * Returns the authority of the page's redirect_uri plus a trailing slash so a path can be
     * appended directly; e.g. an authority a.b gives "a.b/".
     */
    private static String hostOf(String page) {
        String redirect = Uri.parse(page).getQueryParameter("redirect_uri");
        Uri uri = Uri.parse(redirect);
        return uri.getAuthority() + "/";
    }
}
