package com.my.ifly.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's start on Robolectric: Android launches the game, then the engine's scripts start
 * the SDK and read back what it reports. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android launches the game (lead: once StartActivity is in the build):
        // Robolectric.buildActivity(com.my.ifly.StartActivity.class).setup();

        // The engine starts the SDK; assets/MRGService.xml gives the module blocks.
        MRGServiceParams params = MRGServiceParams.init("ifly-app-id", "ifly-app-secret", MRGSPlatform.ANDROID);
        params.setDebuggable(true);
        MRGSExternalSDKParams.GameCenterParams gameCenter = MRGSExternalSDKParams.GameCenterParams.init();
        MRGService.init(app, params, Collections.<MRGSModuleParams>singletonList(gameCenter));

        print("initialised", MRGService.getInstance().isInitialized());
        print("app id", MRGSApplication.getInstance().getAppId());
        print("bundle", MRGSApplication.getInstance().getApplicationBundleName());
        print("version", MRGSApplication.getInstance().getApplicationVersion() + " (" + MRGSApplication.getInstance().getApplicationBuild() + ")");
        MRGSDevice device = MRGSDevice.getInstance();
        print("device", device.getSystemName() + " " + device.getSystemVersion() + ", " + device.getLanguage() + "-" + device.getCountry());
        final String[] udid = new String[1];
        device.getOpenUDID(id -> udid[0] = id);
        for (int i = 0; i < 50 && udid[0] == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print("device id", udid[0]);
    }

    private static void print(String what, Object value) {
        System.out.println("[StartExample] " + what + ": " + value);
    }
}
