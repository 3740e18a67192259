// Stand-in for the APK Expansion Downloader library's download service base (not served). Before any
// download it checks the app's licence; there is no licence server here, so that check always
// refuses, and every client is told STATE_FAILED_UNLICENSED. Nothing is downloaded.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    private final List<Messenger> clients = new ArrayList<>();
    private int state = IDownloaderClient.STATE_IDLE;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // MSG_SET_DOWNLOAD_FLAGS has no case here, so flags a client sets are dropped, unlike
            // the library's service, which stores them in its download database.
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
                    if (msg.replyTo != null && !clients.contains(msg.replyTo)) {
                        clients.add(msg.replyTo);
                    }
                    notifyState(msg.replyTo);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    checkLicence();
                    break;
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * The licence check runs at once on the main thread for each start, where the library's
     * service handles its start intent on a worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicence();
        return START_NOT_STICKY;
    }

    public int getState() {
        return state;
    }

    private void checkLicence() {
        setState(IDownloaderClient.STATE_CONNECTING);
        String key = getPublicKey();
        byte[] salt = getSALT();
        Log.w(TAG, "licence check refused: no licence server (key " + (key == null ? 0 : key.length())
                + " chars, salt " + (salt == null ? 0 : salt.length) + " bytes)");
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void setState(int newState) {
        state = newState;
        for (Messenger client : new ArrayList<>(clients)) {
            notifyState(client);
        }
    }

    private void notifyState(Messenger client) {
        if (client == null) {
            return;
        }
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            clients.remove(client);
        }
    }
}
