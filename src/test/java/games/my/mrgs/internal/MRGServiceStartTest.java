package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import backend.LocalBackend;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.settings.MRGSSettings;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceStartTest {

    private Application app;
    private LocalBackend backend;

    @Before
    public void setUp() {
        backend = SdkRestart.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startsFromParamsInCode() throws Exception {
        backend.answer("/oauth/token/", 200, "{\"access_token\":\"token\",\"expires_in\":3600,\"access_token_expire\":3600}");
        MRGServiceParams params = MRGServiceParams.init("code-app", "code-secret", MRGSPlatform.HUAWEI);
        params.setTestDevice(true);
        MRGSExternalSDKParams.GameCenterParams gameCenter = MRGSExternalSDKParams.GameCenterParams.init();
        gameCenter.setTestMode(true);
        MRGService.init(app, params, Collections.<MRGSModuleParams>singletonList(gameCenter));

        assertTrue(MRGService.getInstance().isInitialized());
        assertTrue(MRGService.getInstance().isTestDevice());
        assertEquals("code-app", MRGSApplication.getInstance().getAppId());
        assertEquals(MRGSPlatform.HUAWEI, MRGSSettings.getDefault().getOptions().getPlatform());
        MRGSModuleParams stored = MRGSSettings.getDefault().getExtSdkOptions().get(MRGSExternalSDKParams.GameCenterParams.class);
        assertNotSame(gameCenter, stored);
        assertTrue(((MRGSExternalSDKParams.GameCenterParams) stored).isTestMode());
        // The modules in the build are created and started: the support module listens on its actions.
        assertFalse(((MRGServiceImpl) MRGService.getInstance()).getTransferManagerDelegates("deleteProfile").isEmpty());
        LocalBackend.Request config = backend.await("/code-app/config", 1, 10000).get(0);
        assertEquals("Bearer token", config.header("Authorization"));
    }

    @Test
    public void startsFromMRGServiceXml() {
        MRGService.init(app, "xml-app", "xml-secret");

        assertTrue(MRGService.getInstance().isInitialized());
        assertEquals("xml-app", MRGSApplication.getInstance().getAppId());
        assertEquals(MRGSPlatform.ANDROID, MRGSSettings.getDefault().getOptions().getPlatform());
    }

    @Test
    public void paramsWithoutAppIdAreRefused() {
        MRGService.init(app, null, "xml-secret");
        assertFalse(MRGService.getInstance().isInitialized());

        try {
            MRGServiceParams.init("", "secret", MRGSPlatform.ANDROID);
            throw new AssertionError("an empty app id was taken");
        } catch (IllegalArgumentException expected) {
            assertFalse(MRGService.getInstance().isInitialized());
        }
    }

    @Test
    public void activitiesStartedAndStoppedMakeTheAppActiveAndInactive() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        MRGService.init(app, MRGServiceParams.init("app", "secret", MRGSPlatform.ANDROID));
        assertTrue(MRGService.getInstance().isAppActive());
        assertSame(first.get(), MRGService.getInstance().getCurrentActivity());

        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        assertTrue(MRGService.getInstance().isAppActive());
        assertSame(second.get(), MRGService.getInstance().getCurrentActivity());

        second.pause().stop();
        assertFalse(MRGService.getInstance().isAppActive());
    }

    @Test
    public void savedParamsComeBackInALaterProcess() {
        MRGServiceParams params = MRGServiceParams.init("saved-app", "saved-secret", MRGSPlatform.SAMSUNG);
        params.setDebuggable(true);
        params.setUtmSource("store");
        MRGService.init(app, params);

        MRGSSettings.getDefault().setOptions(null);
        MRGServiceParams restored = MRGSSettings.getDefault().latestOptions(app);

        assertEquals("saved-app", restored.getAppId());
        assertEquals("saved-secret", restored.getAppSecret());
        assertEquals(MRGSPlatform.SAMSUNG, restored.getPlatform());
        assertTrue(restored.isDebuggable());
        assertEquals("store", restored.getUtmSource());
    }
}
