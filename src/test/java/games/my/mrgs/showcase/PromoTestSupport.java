/*
 * Helpers for the showcase tests that start the SDK as a new game process would and script the
 * local backend. startSdk clears the showcase and advertising singletons by class name, restarts
 * the SDK through SdkRestart and initialises it as promo-app. serveImage and serveFile register a
 * body on the backend and return its md5, so campaign JSON can carry matching hashes. startGame
 * and openedFrom drive activities, and waitFor polls while the main looper runs.
 */
package games.my.mrgs.showcase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import backend.LocalBackend;
import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.SdkRestart;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the SDK afresh against the local backend stand-in, as a new process of the game would,
 * and hands that stand-in the images a campaign names.
 */
public final class PromoTestSupport {

    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private PromoTestSupport() {
    }

    public static LocalBackend startSdk() throws Exception {
        // The module singletons are cleared before init, so the SDK start that follows builds them
        // anew rather than reusing those of an earlier test.
        clear("games.my.mrgs.showcase.MRGSShowcase", "instance");
        clear("games.my.mrgs.showcase.internal.history.HistoryManager", "instance");
        clear("games.my.mrgs.advertising.internal.history.AdvertHistoryManager", "instance");
        clear("games.my.mrgs.advertising.internal.MRGSAdvertisingImpl", "instance");
        LocalBackend backend = SdkRestart.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        MRGService.init(app, MRGServiceParams.init("promo-app", "promo-secret", MRGSPlatform.ANDROID));
        return backend;
    }

    /** The game's own screen, started as Android would; the SDK's modules hear its start. */
    public static Activity startGame() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        return controller.get();
    }

    /** Builds the screen the SDK asked to open from the given activity. */
    public static <T extends Activity> ActivityController<T> openedFrom(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Both a missing start and a start of another activity fail the test, and the message
        // names what was started instead.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be opened, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Serves a small BMP picture at path and returns its md5. The stand-in answers text, so every
     * byte of the picture is kept under 0x80.
     */
    public static String serveImage(LocalBackend backend, String path, int shade) {
        // 54 is the 14-byte BMP file header plus the 40-byte info header. Rows are 40 × 3 = 120
        // bytes, a multiple of 4, so there is no padding, and the size is 54 + 3600 = 3654.
        int width = 40, height = 30, size = 54 + width * 3 * height;
        StringBuilder bmp = new StringBuilder("BM");
        // File size, reserved bytes, pixel offset 54, info header size 40, width and height are
        // written in BMP order.
        int[] header = {size, 0, 54, 40, width, height};
        for (int value : header) {
            appendInt(bmp, value);
        }
        // One colour plane and 24 bits per pixel, each written as a 16-bit little-endian value.
        bmp.append((char) 1).append((char) 0).append((char) 24).append((char) 0);
        // No compression, the pixel data size of 3600, a resolution of 2835 pixels per metre on
        // both axes, and no palette counts.
        int[] tail = {0, width * 3 * height, 2835, 2835, 0, 0};
        for (int value : tail) {
            appendInt(bmp, value);
        }
        for (int i = 0; i < width * 3 * height; i++) {
            // Every byte gets the same shade, masked to 0x7f. A shade of 0x30 gives a grey picture
            // whose pixels read back as 0xff303030.
            bmp.append((char) (shade & 0x7f));
        }
        backend.answer(path, 200, bmp.toString());
        // The hash is taken over the same string that is served, so it matches what the SDK
        // downloads.
        return MRGS.md5(bmp.toString());
    }

    public static String serveFile(LocalBackend backend, String path, String content) {
        backend.answer(path, 200, content);
        return MRGS.md5(content);
    }

    private static void appendInt(StringBuilder out, int value) {
        for (int i = 0; i < 4; i++) {
            // The value is written low byte first. 3654 becomes 0x46, 0x0E, 0, 0, and every header
            // byte here stays under 0x80.
            out.append((char) ((value >> (8 * i)) & 0xff));
        }
    }

    /** Runs the main looper until the condition holds, as the app's own threads finish their work. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The main looper is idled before every check, so callbacks that background threads
            // posted to it have run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that becomes true
            // just at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static String host() {
        // The backend host comes from the mrgs.backend system property, the same one the transport
        // test builds image URLs from.
        return "http://" + System.getProperty("mrgs.backend");
    }

    private static void clear(String className, String field) throws Exception {
        // These fields are static, so the target is null and the value set is null.
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
