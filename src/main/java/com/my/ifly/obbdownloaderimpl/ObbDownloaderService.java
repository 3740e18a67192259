/*
 * Expansion-file download service built on the downloader library. It supplies the licence key,
 * the salt and the class name of its alarm receiver.
 */
package com.my.ifly.obbdownloaderimpl;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.my.ifly.appservicesinterfaces.ObbDownloaderSettings;

/**
 * The OBB download service that ObbDownloaderProxy starts. Its licence key comes from the
 * downloader.json asset.
 */
public class ObbDownloaderService extends DownloaderService {

    // Blank placeholder, as the app ships no salt.
    private static final byte[] SALT = new byte[20];

    @Override
    public String getPublicKey() {
        // Read from the app's settings each time the library asks for it.
        return ObbDownloaderSettings.GetServiceKey(this);
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // The library schedules its alarms by this class name, which links back to
        // ObbDownloaderAlarmReceiver.
        return ObbDownloaderAlarmReceiver.class.getName();
    }
}
