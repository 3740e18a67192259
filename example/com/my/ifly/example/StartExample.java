package com.my.ifly.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import backend.LocalBackend;

import com.my.ifly.StartActivity;
import com.unity3d.player.UnityPlayerActivity;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSInitProvider;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The game's start on Robolectric: Android launches the game, then the engine's scripts start
 * the SDK and read back what it reports. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android runs the SDK's init provider at process start
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.my.ifly.mrgsinitprovider";
        new MRGSInitProvider().attachInfo(app, provider);
        // Android launches the game; its expansion file is on the device, so the gate opens the player.
        ShadowEnvironment.addExternalDir("sd");
        try (FileOutputStream obb = new FileOutputStream(new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb"))) {
            obb.write(1);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, StartActivity.class));
        Robolectric.buildActivity(StartActivity.class, launcher).setup();
        Intent player = shadowOf(app).getNextStartedActivity();
        print("launch opens", player.getComponent().getClassName());
        Robolectric.buildActivity(UnityPlayerActivity.class, player).setup();

        // The SDK's backend is the local stand-in; it hands out a token and the project's config.
        LocalBackend backend = LocalBackend.get();
        backend.answer("/oauth/token/", 200, "{\"access_token\":\"example-token\",\"expires_in\":3600,\"access_token_expire\":3600}");
        backend.answer("/config", 200, "{\"action\":\"config\",\"response\":{\"bundleId\":\"com.my.ifly\",\"testProject\":true}}");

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
        print("current activity", MRGService.getInstance().getCurrentActivity() + ", app active: " + MRGService.getInstance().isAppActive());
        backend.await("/config", 1, 10000);
        backend.await("checkIntegration", 1, 10000);
        for (LocalBackend.Request request : backend.requests("/")) {
            print("backend got", request);
        }
        for (int i = 0; i < 50 && MRGSRemoteConfig.getInstance().getLatestConfig() == null; i++) {
            Thread.sleep(100);
        }
        print("remote config", MRGSRemoteConfig.getInstance().getLatestConfig());
    }

    private static void print(String what, Object value) {
        System.out.println("[StartExample] " + what + ": " + value);
    }
}
