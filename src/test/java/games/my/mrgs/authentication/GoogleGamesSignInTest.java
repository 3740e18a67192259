/*
 * Tests Google Play Games sign-in, which goes through ResultReceiverActivity. loginOnScreen opens
 * the trampoline from the game's started intent, checks that it launches GOOGLE_SIGN_IN for a
 * result once and not again after a restart, then delivers the picked account or a cancel. Other
 * tests cover silent sign-in after a restart, the login types, cancellation and achievements. One
 * test also checks that a provider left out of the module params stays on its Fake.
 */
package games.my.mrgs.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSExternalSDKParams.GooglePlayGamesParams;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.authentication.googlegames.MRGSGoogleGames;
import games.my.mrgs.authentication.internal.ResultReceiverActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleGamesSignInTest {

    @Before
    public void setUp() {
        Backend.reset();
    }

    private Activity game;

    private void start(GooglePlayGamesParams.LoginType type) {
        GooglePlayGamesParams params = GooglePlayGamesParams.init("client-1");
        // The login type chooses what getAuthInfo returns: the id token for TOKEN, the server auth
        // code for SERVER_AUTH_CODE.
        params.setLoginType(type);
        game = AuthTestKit.start(params);
    }

    /** Plays the Play services sign-in screen: the user picks the account, or backs out with null. */
    private AuthTestKit.Login loginOnScreen(GoogleSignInAccount picked) {
        AuthTestKit.Login login = new AuthTestKit.Login();
        MRGSGoogleGames.getInstance().login(login);
        // Runs the queued login work so the trampoline has been started before the game's started
        // activity is read.
        AuthTestKit.idle();
        Intent trampoline = shadowOf(game).getNextStartedActivity();
        ActivityController<ResultReceiverActivity> receiver =
                Robolectric.buildActivity(ResultReceiverActivity.class, trampoline).setup();
        ShadowActivity.IntentForResult signIn = shadowOf(receiver.get()).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());
        // Back from the sign-in screen, the trampoline starts again before it hears the result.
        receiver.pause().stop().restart();
        ShadowActivity.IntentForResult next = shadowOf(receiver.get()).getNextStartedActivityForResult();
        // A restart that launched GOOGLE_SIGN_IN a second time would show the sign-in screen
        // twice. This assertion catches that.
        assertFalse("sign-in launched again", next != null && signIn.intent.getAction().equals(next.intent.getAction()));
        Intent result = new Intent();
        // A null account plays the user backing out: the result is RESULT_CANCELED with an empty
        // intent.
        if (picked != null) {
            result.putExtra("googleSignInAccount", picked);
        }
        shadowOf(receiver.get()).receiveResult(signIn.intent,
                picked != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        AuthTestKit.await(login::done);
        return login;
    }

    @Test
    public void providerNotTurnedOnStaysOnItsFake() {
        start(GooglePlayGamesParams.LoginType.TOKEN);
        AuthTestKit.Login login = new AuthTestKit.Login();
        // Only Google Play Games params were passed, so Amazon is expected never to finish the
        // login or report being logged in.
        MRGSAmazon.getInstance().login(login);
        AuthTestKit.idle();

        assertFalse(login.done());
        assertFalse(MRGSAmazon.getInstance().isLoggedIn());
        assertNotNull(MRGSGoogleGames.getInstance().getAchievements());
    }

    @Test
    public void signsInOnTheScreenThenSilentlyAndOut() {
        start(GooglePlayGamesParams.LoginType.TOKEN);
        // With TOKEN login type, "id-token-7" is expected as the access token.
        MRGSCredentials credentials = loginOnScreen(new GoogleSignInAccount("g-7", "Ann", "id-token-7", "code-7")).credentials;

        assertEquals("g-7", credentials.getUserId());
        assertEquals("Ann", credentials.getUser().getFullName());
        assertEquals("id-token-7", credentials.getAuthInfo().accessToken());
        Backend.sent("socialLogin", "google_games");

        start(GooglePlayGamesParams.LoginType.TOKEN);
        // Drains activities started during startup, so the null check below sees only what the
        // silent login starts.
        while (shadowOf(game).getNextStartedActivity() != null) {
            AuthTestKit.idle();
        }
        AuthTestKit.Login silent = new AuthTestKit.Login();
        MRGSGoogleGames.getInstance().login(silent);
        assertEquals("g-7", silent.await().getUserId());
        // A saved sign-in must finish without starting any activity.
        assertNull(shadowOf(game).getNextStartedActivity());
        assertTrue(MRGSGoogleGames.getInstance().isLoggedIn());

        MRGSGoogleGames.getInstance().logout();
        assertFalse(MRGSGoogleGames.getInstance().isLoggedIn());
    }

    @Test
    public void serverAuthCodeLoginTypeGivesTheCode() {
        start(GooglePlayGamesParams.LoginType.SERVER_AUTH_CODE);
        loginOnScreen(new GoogleSignInAccount("g-8", "Bo", "id-token-8", "code-8")).await();

        // SERVER_AUTH_CODE makes the access token the account's server auth code, "code-8", and
        // not its id token.
        assertEquals("code-8", MRGSGoogleGames.getInstance().getAuthInfo().accessToken());
    }

    @Test
    public void cancelledSignInReachesTheCallbackAsCancelled() {
        start(GooglePlayGamesParams.LoginType.TOKEN);
        MRGSError error = loginOnScreen(null).error;

        // A cancelled result must reach the callback with the CANCELED code and leave no login
        // behind.
        assertEquals(MRGSAuthenticationError.CANCELED.code, error.getErrorCode());
        assertFalse(MRGSGoogleGames.getInstance().isLoggedIn());
    }

    @Test
    public void achievementsUnlockIncrementAndList() {
        start(GooglePlayGamesParams.LoginType.TOKEN);
        loginOnScreen(new GoogleSignInAccount("g-9", "Cy", "t", "c")).await();
        // "loops" has 10 steps, and the two increments of 2 and 3 should leave it at 5 of 10.
        AchievementsClient.addAchievement("loops", 10);
        MRGSAchievements achievements = MRGSGoogleGames.getInstance().getAchievements();
        List<String> done = new ArrayList<>();
        MRGSAchievements.MRGSAchievementCallback callback = new MRGSAchievements.MRGSAchievementCallback() {
            @Override
            public void onSuccess(String id) {
                done.add(id);
            }

            @Override
            public void onError(String id, MRGSError error) {
                throw new AssertionError(error.toString());
            }
        };
        achievements.unlock("first_flight", callback);
        achievements.increment("loops", 2, callback);
        achievements.increment("loops", 3, callback);
        List<MRGSAchievements.MRGSAchievement> list = new ArrayList<>();
        achievements.getList(true, new MRGSAchievements.MRGSAchievementListCallback() {
            @Override
            public void onSuccess(List<MRGSAchievements.MRGSAchievement> loaded) {
                list.addAll(loaded);
            }

            @Override
            public void onError(MRGSError error) {
                throw new AssertionError(error.toString());
            }
        });

        // Nothing is awaited, so all callbacks must run before these calls return. The three
        // successes are one unlock and two increments.
        assertEquals(3, done.size());
        // The list order is expected to put first_flight first, complete at 1.0, then loops as
        // incremental at 5 of 10 steps.
        assertEquals(2, list.size());
        assertEquals("first_flight", list.get(0).getAchievementId());
        assertEquals(1.0, list.get(0).getCompletionPercent(), 0);
        assertTrue(list.get(1).isIncremental());
        assertEquals(5, list.get(1).getCurrentSteps());
        assertEquals(10, list.get(1).getTotalSteps());
    }
}
