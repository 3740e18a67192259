/*
 * Shared helpers for the sign-in tests. start resets the SDK as a new process, re-registers the
 * saved backend answers, uses reflection to point each provider wrapper's base at a new instance
 * of its Fake class, then inits MRGService and returns a set-up Activity that plays the game.
 * await and Login drive the main looper until asynchronous callbacks land, failing after 10
 * seconds. installBrowser registers a browser that supports Custom Tabs, so login dialogs open in
 * a tab.
 */
package games.my.mrgs.authentication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.SdkRestart;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Starts the SDK as a fresh process would (providers back on their Fakes) and waits for answers.
 */
final class AuthTestKit {

    private AuthTestKit() {
    }

    static Activity start(MRGSModuleParams... moduleParams) {
        return start(MRGSPlatform.ANDROID, moduleParams);
    }

    static Activity start(MRGSPlatform platform, MRGSModuleParams... moduleParams) {
        // The restart clears the backend's answers, so answerAgain must come after it and before
        // init, where the first requests may be sent.
        SdkRestart.newProcess();
        Backend.answerAgain();
        // Each name gives two classes. For example, "amazon.internal.Amazon" gives
        // games.my.mrgs.authentication.amazon.internal.AmazonWrapper and AmazonFake.
        for (String provider : new String[]{"amazon.internal.Amazon", "facebook.internal.Facebook",
                "googlegames.internal.GoogleGames", "mygames.internal.MyGames"}) {
            try {
                Class<?> wrapper = Class.forName("games.my.mrgs.authentication." + provider + "Wrapper");
                Constructor<?> fake = Class.forName("games.my.mrgs.authentication." + provider + "Fake").getDeclaredConstructor();
                // The Fake's no-argument constructor and the wrapper's base field may not be
                // public, so both are made accessible.
                fake.setAccessible(true);
                Field base = wrapper.getDeclaredField("base");
                base.setAccessible(true);
                // INSTANCE is static, so the Fake is set on the wrapper singleton, and each start
                // gives it a new Fake with no state from the previous run.
                base.set(wrapper.getField("INSTANCE").get(null), fake.newInstance());
            } catch (ReflectiveOperationException e) {
                // A missing class, field or constructor fails the test directly instead of leaking
                // a checked exception.
                throw new AssertionError(e);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // Module params go in as a list. The one-argument overload always passes
        // MRGSPlatform.ANDROID.
        MRGService.init(app, MRGServiceParams.init("app", "secret", platform), Arrays.asList(moduleParams));
        // The activity is created, started and resumed. Tests use it as the game to see which
        // activities it started.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A browser with Custom Tabs, as a phone with Chrome has. */
    static void installBrowser() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName activity = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        IntentFilter view = new IntentFilter("android.intent.action.VIEW");
        view.addCategory("android.intent.category.BROWSABLE");
        view.addDataScheme("http");
        // The IfNotPresent calls let several tests in one run call this without adding the
        // activity and service twice.
        pm.addActivityIfNotPresent(activity);
        pm.addIntentFilterForActivity(activity, view);
        ComponentName service = new ComponentName("com.android.chrome", "com.android.chrome.CustomTabsService");
        pm.addServiceIfNotPresent(service);
        // The service with the Custom Tabs action is what marks the browser as able to host a
        // Custom Tab.
        pm.addIntentFilterForService(service, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    /**
     * Checks done, then runs queued main-looper tasks, then sleeps 5 ms so background threads can
     * progress. It fails with "timed out" once 10 seconds pass without done turning true.
     */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main-looper tasks queued so far, without waiting for new ones.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records whichever callback arrives. Tests read the credentials and error fields directly.
     */
    static final class Login implements MRGSLoginCallback {
        MRGSCredentials credentials;
        MRGSError error;

        @Override
        public void onSuccess(MRGSCredentials credentials) {
            this.credentials = credentials;
        }

        @Override
        public void onError(MRGSError error) {
            this.error = error;
        }

        boolean done() {
            return credentials != null || error != null;
        }

        /**
         * Expects success. Tests that expect an error wait on done and read error instead.
         */
        MRGSCredentials await() {
            AuthTestKit.await(this::done);
            if (error != null) {
                throw new AssertionError("login failed: " + error);
            }
            return credentials;
        }
    }
}
