/*
 * Static helpers that act through one Activity stored by OnCreate: a snapshot of whether other
 * music is playing, permission checks, package version lookup, opening Facebook links, a Wi‑Fi
 * check, an email chooser and modal alert dialogs. Most public methods use mActivity, so OnCreate
 * must run first. Methods that start activities, show dialogs or call back do that work through
 * runOnUiThread, so they return before it happens and their callbacks fire on the UI thread.
 */
package com.my.ifly.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.my.ifly.StartActivity;

@SuppressWarnings("unused")
public class Tools
{
    /**
     * Records the activity and whether music was already playing at start. IsExternalMusicPlaying
     * returns this snapshot, which is refreshed only here and in OnResume.
     */
    public static void OnCreate(Activity activity)
    {
        mActivity = activity;

        final AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        mIsExternalMusicPlaying = am.isMusicActive();

        logToolsDebug("START: IsExternalMusicPlaying: " + mIsExternalMusicPlaying);
    }

    public static void OnResume()
    {
        final AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        mIsExternalMusicPlaying = am.isMusicActive();

        logToolsDebug("RESUME: IsExternalMusicPlaying: " + mIsExternalMusicPlaying);
    }

    /*
     * Open facebook page:
     * If has facebook app installed is versionCode < 3002850, open via fb://page/
     * If exist more new facebook app, open via fb://facewebmodal/f?href=
     * else open via browser
     */
    private static String splitFacebookUrl(final String url)
    {
        String ret;
        try {
            final String[] splits = url.split("facebook.com/");
            ret = splits.length == 2
                    ? splits[1]
                    : url;
        }
        catch (Exception ex)
        {
            ret = url;
        }
        return ret;
    }

    private static String getFacebookUrl(Context context, final String originalUrl)
    {
        final PackageManager pm = context.getPackageManager();
        try
        {
            logToolsDebug("try find fb app to open url \"" + originalUrl + "\"...");
            // If the app is not installed, NameNotFoundException falls through to returning the
            // url unchanged, so it opens in a browser.
            PackageInfo info = pm.getPackageInfo("com.facebook.katana", 0);
            if (info.versionCode >= 3002850) {
                final String url = "fb://facewebmodal/f?href=" + originalUrl;
                logToolsDebug("Has new FB app, final URL = " + url);
                return url;
            } else {
                final String url = "fb://page/" + splitFacebookUrl(originalUrl);
                logToolsDebug("Has old FB app, final URL = " + url);
                return url;
            }
        }
        catch (PackageManager.NameNotFoundException ignore) {}
        return originalUrl;
    }

    /**
     * The callback receives true when the permission is not yet granted, meaning it still needs to
     * be requested.
     */
    public static void NeedRequestPermission(final String permission, final StartActivity.RequestPermissionCallback callback)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final int check = ContextCompat.checkSelfPermission(mActivity, permission);
                callback.OnPermissionsResult(check != PackageManager.PERMISSION_GRANTED);
            }
        });
    }

    public static void RequestPermission(final String permission, final StartActivity.RequestPermissionCallback callback)
    {
        StartActivity.RequestPermission(permission, callback);
    }

    /**
     * button is the dialog's which value: DialogInterface.BUTTON_POSITIVE (-1) for the OK button
     * and BUTTON_NEGATIVE (-2) for cancel.
     */
    public interface DialogsCallback {
        void OnComplete(int button);
    }

    private static Activity mActivity;
    private static boolean mIsExternalMusicPlaying;

    public static boolean IsExternalMusicPlaying()
    {
        return mIsExternalMusicPlaying;
    }

    /**
     * Returns the installed versionCode, or -1 when the package is missing or disabled. Example:
     * versionCode 12 on an enabled app gives 12, and the same app disabled gives -1. A negative
     * versionCode is returned before the enabled check.
     */
    public static int PackageVersion(final String packageName)
    {
        final PackageManager pm = mActivity.getPackageManager();
        try
        {
            int ret = pm.getPackageInfo(packageName, 0).versionCode;
            if (ret < 0) {
                return ret;
            }
            return pm.getApplicationInfo(packageName, 0).enabled ? ret : -1;
        }
        catch (PackageManager.NameNotFoundException ignore) {}
        return -1;
    }

    public static void OpenFacebookUrl(final String url)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Any failure, such as no activity being able to handle the fb: URI, is logged and
                // nothing opens.
                try
                {
                    final String facebookUrl = getFacebookUrl(mActivity, url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(facebookUrl));
                    mActivity.startActivity(intent);
                }
                catch (Exception ex)
                {
                    Log.e("iFly Tools", "Can't open facebook url \"" + url + "\": " + ex.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Returns false when there is no active network or when it is not Wi‑Fi. The current state is
     * read on each call.
     */
    public static boolean IsWifiConnection()
    {
        final ConnectivityManager conn = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = conn.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static void SendEmail(final String email, final String subj, final String msg)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // The recipient also goes into EXTRA_EMAIL as a one-element array; the chooser
                // lets the user pick the app that sends it.
                Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", email, null));
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ email });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
                emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
                mActivity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        });
    }

    public static void ShowAlertDialogOk(final String title, final String msg, final String btnOk, final DialogsCallback cb)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                // The dialog is not cancelable, so back presses or outside taps can't dismiss it,
                // and the callback fires only from a button.
                dialog.setTitle(title).setMessage(msg).setCancelable(false);
                dialog.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cb.OnComplete(which);
                    }
                });
                dialog.setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });
    }

    public static void ShowAlertDialogOkCancel(final String title,
                                               final String msg,
                                               final String btnOk,
                                               final String btnCancel,
                                               final DialogsCallback cb)
    {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
                dialog.setTitle(title).setMessage(msg).setCancelable(false);
                dialog.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cb.OnComplete(which);
                    }
                });
                // Both buttons report through the same callback, and the which value tells them
                // apart.
                dialog.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cb.OnComplete(which);
                    }
                });
                dialog.setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });
    }

    private static void logToolsDebug(final String str)
    {
        final String tag = "Unity iFly Tools";
        Log.d(tag, str);
    }
}
