/*
 * Broadcast receiver for the download service's alarms. When an alarm fires, it restarts
 * ObbDownloaderService only if the downloader library finds the download still needed.
 */
package com.my.ifly.obbdownloaderimpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Alarm receiver named by ObbDownloaderService: restarts the download service when its alarm fires.
 */
public class ObbDownloaderAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // If the package's info cannot be read, the exception is printed and the alarm is
            // dropped without a restart.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ObbDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
