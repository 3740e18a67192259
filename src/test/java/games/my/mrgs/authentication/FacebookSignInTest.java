/*
 * Robolectric tests of Facebook sign-in and social calls driven through a fake Backend and a
 * simulated Custom Tab. Each test starts the SDK in setUp with canned permission and profile
 * answers. Login runs through redirect, which opens the tab the game launched and feeds it a
 * fragment URL as the dialog would. Callbacks write into small arrays that AuthTestKit.await
 * polls, because anonymous classes and lambdas can only capture effectively final locals. Beyond
 * login, the tests check token refresh and its refusal, logout persistence, cloud-platform login,
 * game requests, share results and cancellation when the tab's host is recreated.
 */
package games.my.mrgs.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.facebook.AccessToken;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.CustomTabMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {
    /**
     * Two permissions are granted and one is declined, which is why a successful login expects
     * exactly 2 granted scopes.
     */
    private static final String PERMISSIONS = "{\"data\":[{\"permission\":\"public_profile\",\"status\":\"granted\"},"
            + "{\"permission\":\"user_friends\",\"status\":\"granted\"},{\"permission\":\"email\",\"status\":\"declined\"}]}";

    private Activity game;

    @Before
    public void setUp() {
        // The backend is reset first so answers and recorded requests from an earlier test cannot
        // leak in; the answers must be registered before the start so the first profile query
        // finds them.
        Backend.reset();
        AuthTestKit.installBrowser();
        Backend.answer("/v11.0/me/permissions", PERMISSIONS);
        Backend.answer("/v11.0/me?", "{\"id\":\"fb-1\",\"name\":\"Eve Doe\",\"first_name\":\"Eve\",\"gender\":\"female\"}");
        game = AuthTestKit.start(MRGSExternalSDKParams.FacebookParams.init("fb-app"));
    }

    /** Plays the browser: the dialog opened in the Custom Tab redirects back with what it is given. */
    private void redirect(String answer) {
        // The game's next started activity is the intent that hosts the Custom Tab, so redirect
        // must run after a call that opens the dialog.
        Intent host = shadowOf(game).getNextStartedActivity();
        ActivityController<CustomTabMainActivity> tab = Robolectric.buildActivity(CustomTabMainActivity.class, host).setup();
        Uri page = shadowOf(tab.get()).getNextStartedActivity().getData();
        // The page the tab opens must be on m.facebook.com; its state parameter is echoed back so
        // the redirect matches the request that opened it.
        assertEquals("m.facebook.com", page.getHost());
        String state = page.getQueryParameter("state");
        // The answer goes after '#', and the state is appended only when the page carried one;
        // with answer "access_token=EAA-1&expires_in=60" and state s the URI ends
        // "#access_token=EAA-1&expires_in=60&state=s".
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fbconnect://cct.com.my.ifly#" + answer
                + (state != null ? "&state=" + state : ""))));
        // The tab is paused and resumed after the new intent arrives, as it is when a browser
        // hands control back.
        tab.pause().resume();
    }

    /**
     * expiresIn is the token lifetime in seconds, placed in the redirect as expires_in.
     */
    private MRGSCredentials login(String token, long expiresIn) {
        AuthTestKit.Login login = new AuthTestKit.Login();
        MRGSFacebook.getInstance().login(login);
        redirect("access_token=" + token + "&expires_in=" + expiresIn);
        MRGSCredentials credentials = login.await();
        // Idling lets queued main-thread work run, so a cancel posted after success shows up in
        // login.error before the assert.
        AuthTestKit.idle();
        assertEquals("a cancel followed the login", null, login.error);
        return credentials;
    }

    @Test
    public void logsInThroughTheRedirect() {
        // 5184000 seconds is 60 days, far from expiry, so no refresh is expected here.
        MRGSCredentials credentials = login("EAA-1", 5184000);

        assertEquals("fb-1", credentials.getUserId());
        assertEquals("Eve Doe", credentials.getUser().getFullName());
        assertEquals("EAA-1", credentials.getAuthInfo().accessToken());
        // Only the two granted permissions from PERMISSIONS are counted; the declined email
        // permission is left out.
        assertEquals(2, credentials.getAuthInfo().getGrantedScopes().size());
        Backend.sent("socialLogin", "facebook");
        Backend.sent("socialUser", "facebook");
    }

    @Test
    public void paddedTokenKeepsItsPadding() {
        // A token ending in '=' padding must come out of the redirect fragment unchanged, not
        // trimmed or decoded.
        assertEquals("EAA-3==", login("EAA-3==", 5184000).getAuthInfo().accessToken());
    }

    @Test
    public void usersNotAllCachedAreFetchedWithTheFriends() {
        // Only fb-2 gets a single-user answer; fb-3 appears only in the friends list, so a batch
        // result of 2 users means the user not fetched before was resolved through the friends
        // data.
        Backend.answer("/v11.0/me/friends", "{\"data\":[{\"id\":\"fb-2\",\"name\":\"Finn\"},{\"id\":\"fb-3\",\"name\":\"Gil\"}]}");
        Backend.answer("/v11.0/fb-2?", "{\"id\":\"fb-2\",\"name\":\"Finn\"}");
        login("EAA-1", 5184000);
        Object[] result = new Object[2];
        MRGSFacebook.getInstance().getUserWithId("fb-2", new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                result[0] = user;
            }

            @Override
            public void onError(MRGSError error) {
                result[0] = error;
            }
        });
        // The single fetch of fb-2 finishes first, so the batch call below starts with fb-2
        // already looked up and fb-3 not.
        AuthTestKit.await(() -> result[0] != null);
        MRGSFacebook.getInstance().getUsersWithId(Arrays.asList("fb-2", "fb-3"), new MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(List<MRGSUser> users) {
                result[1] = users;
            }

            @Override
            public void onError(MRGSError error) {
                result[1] = error;
            }
        });
        AuthTestKit.await(() -> result[1] != null);

        // The cast throws ClassCastException if the callback stored an MRGSError, which fails the
        // test as intended.
        assertEquals(2, ((List<?>) result[1]).size());
    }

    @Test
    public void friendsAndAvatarFromGraph() {
        Backend.answer("/v11.0/me/friends", "{\"data\":[{\"id\":\"fb-2\",\"name\":\"Finn\"},{\"id\":\"fb-3\",\"name\":\"Gil\"}]}");
        Backend.answer("/v11.0/fb-2/picture", "avatar");
        login("EAA-1", 5184000);
        Object[] result = new Object[2];
        MRGSFacebook.getInstance().getFriends(new MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(List<MRGSUser> friends) {
                result[0] = friends;
            }

            @Override
            public void onError(MRGSError error) {
                result[0] = error;
            }
        });
        AuthTestKit.await(() -> result[0] != null);
        List<?> friends = (List<?>) result[0];
        // The first friend in the list is fb-2, whose picture path is answered above.
        MRGSUser finn = (MRGSUser) friends.get(0);
        MRGSFacebook.getInstance().getUserAvatar(finn, new MRGSAvatarCallback() {
            @Override
            public void onSuccess(Bitmap avatar) {
                result[1] = avatar;
            }

            @Override
            public void onError(MRGSError error) {
                result[1] = error;
            }
        });
        AuthTestKit.await(() -> result[1] != null);

        assertEquals(2, friends.size());
        assertEquals("Finn", finn.getFullName());
        assertTrue(result[1] instanceof Bitmap);
        Backend.sent("socialFriends", "facebook");
    }

    @Test
    public void gameRequestsAreSentListedAndDeleted() {
        login("EAA-1", 5184000);
        Object[] result = new Object[3];
        // One recipient is asked for, but the result list is built from the ids the dialog returns
        // in its redirect, not from this argument.
        MRGSFacebook.getInstance().sendGameRequest("Fly with me", "Join", false, Collections.singletonList("fb-2"),
                new MRGSSocial.GameRequestResultCallback() {
                    @Override
                    public void onSuccess(List<String> ids) {
                        result[0] = ids;
                    }

                    @Override
                    public void onError(MRGSError error) {
                        result[0] = error;
                    }
                });
        // Builds "request=777" followed by to[0] to to[10], with brackets URL-encoded as %5B and
        // %5D; i runs 0..10 inclusive, giving 11 recipients fb-2 to fb-12, hence the expected size
        // 11.
        StringBuilder to = new StringBuilder("request=777");
        for (int i = 0; i <= 10; i++) {
            to.append("&to%5B").append(i).append("%5D=fb-").append(i + 2);
        }
        redirect(to.toString());
        AuthTestKit.await(() -> result[0] != null);
        assertEquals(11, ((List<?>) result[0]).size());
        Backend.sent("socialInvite", "facebook");

        // Both answers are registered before either call starts, since listing and deletion run
        // concurrently and the await waits for both slots.
        Backend.answer("/v11.0/me/apprequests", "{\"data\":[{\"id\":\"777_fb-1\",\"message\":\"Join\"}]}");
        Backend.answer("/v11.0/777_fb-1", "{\"success\":true}");
        MRGSFacebook.getInstance().getGameRequests(new MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(MRGSList requests) {
                result[1] = requests;
            }

            @Override
            public void onError(MRGSError error) {
                result[1] = error;
            }
        });
        MRGSFacebook.getInstance().deleteGameRequest("777_fb-1", new MRGSSocial.GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                result[2] = "deleted";
            }

            @Override
            public void onError(MRGSError error) {
                result[2] = error;
            }
        });
        AuthTestKit.await(() -> result[1] != null && result[2] != null);

        assertEquals(1, ((MRGSList) result[1]).size());
        assertEquals("deleted", result[2]);
        // Deletion must reach the request's own path with the HTTP DELETE method.
        assertEquals("DELETE", Backend.last("/v11.0/777_fb-1").method);
    }

    @Test
    public void sentShareAnswersOnceAndClosesTheTab() {
        // Builds the tab directly with share dialog params instead of going through the SDK, so
        // the ResultReceiver here is the only listener.
        List<Bundle> results = new ArrayList<>();
        Bundle params = new Bundle();
        params.putString("DIALOG_TYPE", "SHARE");
        params.putString("facebook_app_id", "fb-app");
        // With a null Handler, ResultReceiver runs onReceiveResult on the sending thread, so
        // results fills without the looper being idled.
        params.putParcelable("RESULT_RECEIVER_KEY", new ResultReceiver((Handler) null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultData);
            }
        });
        ActivityController<CustomTabMainActivity> tab =
                Robolectric.buildActivity(CustomTabMainActivity.class, CustomTabMainActivity.newIntent(game, params)).setup();
        // The fragment carries one recipient, to[0]=fb-2, which must arrive as the single entry
        // under RESPONSE_KEY.
        tab.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fbfb-app://authorize#to%5B0%5D=fb-2")));
        tab.pause().resume();
        // Exactly one result after the resume shows the tab answers once, and it must be finishing
        // afterwards.
        assertEquals(1, results.size());
        assertEquals(Collections.singletonList("fb-2"), results.get(0).getStringArrayList("RESPONSE_KEY"));
        assertTrue(tab.get().isFinishing());
    }

    @Test
    public void almostExpiredTokenIsRefreshedAndLogoutForgetsIt() {
        // The refresh answer expires 5184000 seconds after now, and the login token lasts only 60
        // seconds, so the next async getAuthInfo refreshes it to EAA-2.
        Backend.answer("/v11.0/oauth/access_token", "{\"access_token\":\"EAA-2\",\"expires_at\":" + (MRGS.timeUnix() + 5184000) + "}");
        login("EAA-1", 60);
        MRGSAuthInfo[] info = new MRGSAuthInfo[1];
        MRGSFacebook.getInstance().getAuthInfo((authInfo, error) -> info[0] = authInfo);
        AuthTestKit.await(() -> info[0] != null);
        assertEquals("EAA-2", info[0].accessToken());
        // Starting the SDK again and reading the token synchronously proves the refreshed token
        // was stored, not just held in memory.
        AuthTestKit.start(MRGSExternalSDKParams.FacebookParams.init("fb-app"));
        assertEquals("EAA-2", MRGSFacebook.getInstance().getAuthInfo().accessToken());

        MRGSFacebook.getInstance().logout();
        // After logout, a fresh start must find no stored session.
        AuthTestKit.start(MRGSExternalSDKParams.FacebookParams.init("fb-app"));
        assertFalse(MRGSFacebook.getInstance().isLoggedIn());
    }

    @Test
    public void cloudLoginTakesTheCloudPlayersTokenOnly() {
        // On the FACEBOOK_CLOUD platform the login takes the current AccessToken, so with none set
        // the first attempt must fail.
        AuthTestKit.start(MRGSPlatform.FACEBOOK_CLOUD, MRGSExternalSDKParams.FacebookParams.init("fb-app"));
        AuthTestKit.Login refused = new AuthTestKit.Login();
        MRGSFacebook.getInstance().login(refused);
        AuthTestKit.await(refused::done);
        assertNotNull(refused.error);

        // The token lasts one hour, so it is valid; its id fb-1 must become the user id and GG-1
        // must be sent as access_token on the profile request.
        AccessToken.setCurrentAccessToken(new AccessToken("GG-1", "fb-app", "fb-1", new Date(System.currentTimeMillis() + 3600_000)));
        try {
            AuthTestKit.Login login = new AuthTestKit.Login();
            MRGSFacebook.getInstance().login(login);
            assertEquals("fb-1", login.await().getUserId());
            assertEquals("GG-1", MRGSFacebook.getInstance().getAuthInfo().accessToken());
            assertEquals("GG-1", Backend.last("/me?").fields().get("access_token"));
        } finally {
            AccessToken.setCurrentAccessToken(null);
            CloudGameLoginHandler.reset();
        }
    }

    @Test
    public void refusedRefreshLogsOutAndTellsTheListener() {
        // The refresh answers with error code 190; with a 60-second login token, getAccessToken
        // tries that refresh and gets refused.
        Backend.answer("/v11.0/oauth/access_token", "{\"error\":{\"message\":\"Session has expired\",\"code\":190}}");
        login("EAA-1", 60);
        String[] loggedOut = new String[1];
        MRGSFacebook.getInstance().setOnExternalLogoutListener(social -> loggedOut[0] = social);
        MRGSError[] refused = new MRGSError[1];
        MRGSFacebook.getInstance().getAccessToken((token, error) -> refused[0] = error);
        AuthTestKit.await(() -> refused[0] != null);

        // A refusal must carry the server's message, tell the external logout listener "facebook"
        // and leave the user logged out.
        assertEquals("Session has expired", refused[0].getErrorText());
        assertEquals("facebook", loggedOut[0]);
        assertFalse(MRGSFacebook.getInstance().isLoggedIn());
        assertNotNull(game);
    }

    @Test
    public void leavingTheTabAfterItsHostWasRecreatedCancelsTheLogin() {
        AuthTestKit.Login login = new AuthTestKit.Login();
        MRGSFacebook.getInstance().login(login);
        // The tab is built from the game's intent but gets no redirect; it is stopped and
        // recreated, and that alone must end the login with an error.
        ActivityController<CustomTabMainActivity> tab =
                Robolectric.buildActivity(CustomTabMainActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        tab.pause().stop();
        tab.recreate();
        AuthTestKit.await(login::done);
        assertNotNull(login.error);
    }
}
