/*
 * Robolectric tests for the launcher StartActivity, which either opens UnityPlayerActivity or
 * first downloads the OBB expansion file. Each test starts with mounted external storage and no
 * OBB; writing a one-byte OBB makes the file count as present. Subclasses override getAssets to
 * hide the settings file and getObbDir to make storage refuse writes. Download tests bind a
 * service built by Robolectric and check that its licence failure reaches the status text while
 * the activity stays open. The last test drives the static RequestPermission helper through its
 * own StartActivity.
 */
package com.my.ifly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.my.ifly.obbdownloaderimpl.ObbDownloaderService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Robolectric's application; its shadow records started activities, started services and
     * permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The shipped downloader.json turns the downloader on; this one reads no settings. */
    public static class NoSettingsStartActivity extends StartActivity {
        /**
         * The system AssetManager lacks the app's own assets, so the settings file is not found.
         */
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    /**
     * Runs before every test: mounts an external directory so storage checks pass, and deletes any
     * OBB left by an earlier test so each test starts with it missing.
     */
    @Before
    public void mountStorage() {
        ShadowEnvironment.addExternalDir("sd");
        obb().delete();
    }

    /**
     * Builds the MAIN/LAUNCHER Intent a home screen would send, aimed at the given activity class.
     */
    private static Intent launcher(Class<?> cls) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), cls));
    }

    private void assertPlayerOpened(StartActivity activity) {
        // getNextStartedActivity pops the recorded Intent, so each call consumes one start.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private File obb() {
        // Name pattern main.<version>.<package>.obb with version 1; it has to match the name
        // StartActivity looks for, or presentObbOpensThePlayer fails.
        return new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb");
    }

    private void writeObb() throws Exception {
        try (FileOutputStream out = new FileOutputStream(obb())) {
            // A single byte is written; presentObbOpensThePlayer shows this is enough for
            // StartActivity to treat the OBB as present.
            out.write(1);
        }
    }

    @Test
    public void downloaderOffOpensThePlayer() {
        // With no settings the downloader is off, so the player opens even though mountStorage
        // removed the OBB.
        StartActivity activity = Robolectric.buildActivity(NoSettingsStartActivity.class,
                launcher(NoSettingsStartActivity.class)).setup().get();
        assertPlayerOpened(activity);
    }

    @Test
    public void presentObbOpensThePlayer() throws Exception {
        writeObb();
        assertPlayerOpened(Robolectric.buildActivity(StartActivity.class, launcher(StartActivity.class)).setup().get());
    }

    /** Storage that can't be written until the player grants the permission. */
    public static class UnwritableStorageStartActivity extends StartActivity {
        @Override
        public File getObbDir() {
            // A subdirectory that was never created but still reports that it exists, so checks
            // for the directory pass while writing a file into it fails.
            return new File(super.getObbDir(), "not-yet") {
                @Override
                public boolean exists() {
                    return true;
                }
            };
        }
    }

    private ServiceController<ObbDownloaderService> downloaderService() {
        // Creates the service and registers its binder with the shadow application, so a
        // bindService call from the activity connects to this instance.
        ServiceController<ObbDownloaderService> service = Robolectric.buildService(ObbDownloaderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ObbDownloaderService.class), service.get().onBind(new Intent()));
        return service;
    }

    private void assertLicenceRefusalShown(ActivityController<? extends StartActivity> controller,
                                           ServiceController<ObbDownloaderService> service) {
        // The activity must have started the downloader service. Its Intent is replayed into the
        // controller by hand, because Robolectric only records started services and does not run
        // them.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ObbDownloaderService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).startCommand(0, 1);
        // Running the queued main-looper tasks delivers the service's callbacks to the activity
        // before the view is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The status must show the unlicensed message, no activity may have started, and the
        // activity must still be open.
        TextView status = controller.get().findViewById(R.id.ifly_status_text);
        assertEquals(app.getString(com.my.ifly.obbdownloaderimpl.R.string.state_failed_unlicensed), status.getText().toString());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertTrue(!controller.get().isFinishing());
    }

    @Test
    public void missingObbStartsTheDownloadAndShowsTheLicenceRefusal() {
        // The service is registered before setup, because the activity binds while it is being set
        // up.
        ServiceController<ObbDownloaderService> service = downloaderService();
        assertLicenceRefusalShown(Robolectric.buildActivity(StartActivity.class, launcher(StartActivity.class)).setup(), service);
    }

    @Test
    public void downloadStartedByTheGrantedPermissionHearsTheService() {
        ServiceController<ObbDownloaderService> service = downloaderService();
        ActivityController<UnwritableStorageStartActivity> controller = Robolectric.buildActivity(
                UnwritableStorageStartActivity.class, launcher(UnwritableStorageStartActivity.class)).setup();
        // Taps the dialog's positive button and idles the looper; any activity this started is
        // popped so that assertLicenceRefusalShown later sees none.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).getNextStartedActivity();

        // Answers the recorded permission request as granted, reusing its request code, which the
        // following check expects to start the download.
        controller.get().onRequestPermissionsResult(shadowOf(controller.get()).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertLicenceRefusalShown(controller, service);
    }

    @Test
    public void pauseTappedBeforeTheServiceConnectsIsIgnored() {
        // Only create runs, so the activity never starts or binds a service. The button label must
        // still read Pause after the click.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, launcher(StartActivity.class)).create().get();
        Button pause = activity.findViewById(R.id.ifly_pause_button);
        pause.performClick();
        assertEquals(app.getString(com.my.ifly.obbdownloaderimpl.R.string.btn_pause), pause.getText().toString());
    }

    @Test
    public void requestPermissionAsksAndAnswersOnce() throws Exception {
        writeObb();
        // With the OBB present, setup opens the player; that start is popped so the next recorded
        // Intent is the permission helper's.
        Robolectric.buildActivity(StartActivity.class, launcher(StartActivity.class)).setup();
        shadowOf(app).getNextStartedActivity();

        List<Boolean> answers = new ArrayList<>();
        // The helper reports each answer through the callback and launches a separate
        // StartActivity Intent to ask for the permission.
        StartActivity.RequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, answers::add);
        Intent asking = shadowOf(app).getNextStartedActivity();
        StartActivity helper = Robolectric.buildActivity(StartActivity.class, asking).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(helper).getLastRequestedPermission().requestedPermissions[0]);
        // Reads both theme flags with false defaults, so a missing attribute fails the check.
        TypedArray look = helper.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent, android.R.attr.windowNoTitle});
        assertTrue("the game stays visible behind the request", look.getBoolean(0, false) && look.getBoolean(1, false));

        // Granting in the shadow application as well makes any permission check agree with the
        // granted result delivered next.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        helper.onRequestPermissionsResult(shadowOf(helper).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Exactly one true answer shows the callback ran once, and the helper must have finished
        // itself after answering.
        assertEquals(List.of(true), answers);
        assertTrue(helper.isFinishing());
    }
}
