/*
 * Tests a helper that OnCreate binds to one activity in setup. Permission checks and alert dialogs
 * answer through callbacks posted to the main thread, so those tests idle the main looper before
 * reading the answers. Package lookups, the Wi-Fi check, the Facebook link and the email share act
 * on the activity directly and can be checked at once.
 */
package com.my.ifly.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private Activity activity;
    /**
     * Gathers whatever the callbacks hand back, booleans from permission checks or button ids from
     * the dialog, in arrival order.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void create() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Tools.OnCreate(activity);
    }

    /**
     * Registers a package with the given version code in the shadow package manager, so version
     * lookups and the check for an installed Facebook app can find it.
     */
    private void install(String name, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void needRequestPermissionAnswersOnTheUiThread() {
        // Storage is never granted, so its answer is true; camera is granted before its check, so
        // its answer is false. Both answers are posted, hence the idle before the comparison.
        Tools.NeedRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, answers::add);
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        Tools.NeedRequestPermission(Manifest.permission.CAMERA, answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void packageVersionAndWifi() {
        install("com.example.other", 42);
        assertEquals(42, Tools.PackageVersion("com.example.other"));
        // An uninstalled package gives -1 instead of throwing.
        assertEquals(-1, Tools.PackageVersion("com.example.missing"));
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Both network infos are connected and differ only in type, so the result turns on the
        // type alone.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        assertEquals(false, Tools.IsWifiConnection());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals(true, Tools.IsWifiConnection());
    }

    @Test
    public void alertHandsThePressedButtonToTheCallback() {
        Tools.ShowAlertDialogOk("Title", "Message", "OK", answers::add);
        // The dialog is built on the main thread, so the looper has to run before the latest
        // dialog exists. The second idle delivers the pressed button id to the callback.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), answers);
    }

    @Test
    public void facebookUrlAndEmailStartTheirIntents() {
        Tools.OpenFacebookUrl("https://www.facebook.com/ifly");
        assertEquals("https://www.facebook.com/ifly", shadowOf(activity).getNextStartedActivity().getDataString());
        // Once a package of this name is installed, the same URL is wrapped in the fb facewebmodal
        // scheme with the original URL as href; without it, the plain URL is opened.
        install("com.facebook.katana", 3002850);
        Tools.OpenFacebookUrl("https://www.facebook.com/ifly");
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/ifly",
                shadowOf(activity).getNextStartedActivity().getDataString());
        Tools.SendEmail("support@example.com", "Subject", "Text");
        // The email goes through a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
