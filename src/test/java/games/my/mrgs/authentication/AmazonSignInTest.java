/*
 * Drives Amazon sign-in end to end under Robolectric. Each test resets the backend, starts the SDK
 * through AuthTestKit, then plays Amazon's redirect so MRGSAmazon completes the login. Calling
 * start() again between steps acts as a process restart, which shows what was persisted: the
 * token, its refresh when it nears expiry, and its removal on logout. Tokens saved directly
 * through AuthInfoStorage, with an expiry 60 seconds ahead, reach the refresh path without
 * waiting.
 */
package games.my.mrgs.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.amazon.identity.auth.device.workflow.WorkflowActivity;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.authentication.internal.AuthInfoStorage;
import games.my.mrgs.internal.MRGSDefine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmazonSignInTest {

    @Before
    public void setUp() {
        // Clears answers and requests left by earlier tests, so only the answers a test registers
        // itself are served.
        Backend.reset();
    }

    private void start() {
        // Every call resets the SDK as a new process would, so a second call checks only what the
        // first run saved.
        AuthTestKit.start(MRGSExternalSDKParams.AmazonAuthParams.init());
    }

    /** Plays Amazon's sign-in page: it redirects back with the token (or the error) handed in. */
    private AuthTestKit.Login login(String answer) {
        AuthTestKit.Login login = new AuthTestKit.Login();
        MRGSAmazon.getInstance().login(login);
        // login opened Amazon's page as a started activity; popping it here lets the test read the
        // page's URL.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The first test reads the user's location from postal_code, which only works if that
        // scope was requested.
        assertTrue(page.getData().getQueryParameter("scope").contains("postal_code"));
        String state = page.getData().getQueryParameter("state");
        Uri redirect = Uri.parse("amzn://com.my.ifly?" + answer + "&state=" + state);
        // A VIEW intent to WorkflowActivity delivers the redirect as the browser would. The
        // returned login may still be pending, so callers await it.
        Robolectric.buildActivity(WorkflowActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).setup();
        return login;
    }

    @Test
    public void logsInComesBackAfterRestartAndLogsOut() {
        // The postal_code 98109 in this answer is what getLocation returns below.
        Backend.answer("/user/profile", "{\"user_id\":\"amzn1.u\",\"name\":\"Dee\",\"postal_code\":\"98109\"}");
        start();
        MRGSCredentials credentials = login("access_token=Atza-1&expires_in=3600").await();

        assertEquals("amzn1.u", credentials.getUserId());
        assertEquals("98109", credentials.getUser().getLocation());
        assertEquals("Atza-1", credentials.getAuthInfo().accessToken());
        // Analytics are sent asynchronously, so this polls for up to 10 seconds for a socialLogin
        // request naming amazon.
        Backend.sent("socialLogin", "amazon");

        // After the restart the user is still logged in with the same token, so the login was
        // saved to storage.
        start();
        assertTrue(MRGSAmazon.getInstance().isLoggedIn());
        assertEquals("Atza-1", MRGSAmazon.getInstance().getAuthInfo().accessToken());

        MRGSAmazon.getInstance().logout();
        assertFalse(MRGSAmazon.getInstance().isLoggedIn());
        // A restart after logout still reports logged out, so logout removed the saved token and
        // not just the state in memory.
        start();
        assertFalse(MRGSAmazon.getInstance().isLoggedIn());
    }

    @Test
    public void almostExpiredTokenIsRefreshed() {
        Backend.answer("/user/profile", "{\"user_id\":\"amzn1.u\",\"name\":\"Dee\"}");
        start();
        login("access_token=Atza-2&expires_in=3600").await();
        // The key comes from MRGSDefine and is used to open the Amazon storage below.
        String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        // Overwrites the saved login with token "old" that expires 60 seconds from now, so the
        // next start finds it almost expired.
        AuthInfoStorage.createAmazonStorage(key).save(new MRGSAuthInfo("amazon", "old", "", MRGS.timeUnix() + 60));

        start();
        MRGSAuthInfo[] refreshed = new MRGSAuthInfo[1];
        // No await follows, so the assertions need this callback to have run by the time
        // getAuthInfo returns.
        MRGSAmazon.getInstance().getAuthInfo((info, error) -> refreshed[0] = info);

        assertEquals("Atza-2", refreshed[0].accessToken());
        // An expiry more than 3000 seconds ahead rules out the planted 60-second token, so the
        // value came from the refresh.
        assertTrue(refreshed[0].expirationDate() > MRGS.timeUnix() + 3000);
    }

    @Test
    public void refusedRefreshLogsOutAndTellsTheListener() {
        start();
        String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        // Nobody logged in during this test, so the restart must refresh the planted token and is
        // expected to fail.
        AuthInfoStorage.createAmazonStorage(key).save(new MRGSAuthInfo("amazon", "old", "", MRGS.timeUnix() + 60));
        start();
        String[] loggedOut = new String[1];
        // The listener is set only after the restart, yet the test expects it to be told "amazon"
        // for the logout that followed the refused refresh.
        MRGSAmazon.getInstance().setOnExternalLogoutListener(social -> loggedOut[0] = social);

        assertEquals("amazon", loggedOut[0]);
        assertFalse(MRGSAmazon.getInstance().isLoggedIn());
    }
}
