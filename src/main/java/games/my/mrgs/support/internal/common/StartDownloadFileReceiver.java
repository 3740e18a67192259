/*
 * Passes the attachment id from a download-started broadcast to its listener. A broadcast without
 * the id, or a receiver without a listener, does nothing.
 */
package games.my.mrgs.support.internal.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Hears the local broadcast that a support attachment download was queued.
 */
public class StartDownloadFileReceiver extends BroadcastReceiver {
    /**
     * onReceive never compares the action, so only the filter this receiver is registered with
     * keeps other broadcasts out.
     */
    public static final String ACTION = "games.my.mrgs.support.action.DOWNLOAD_START";
    public static final String EXTRA_ATTACHMENT_ID = "attachment_id";

    public interface OnStartDownloadListener {
        void onStartDownload(@NonNull String attachmentId);
    }

    private final OnStartDownloadListener listener;

    public StartDownloadFileReceiver(OnStartDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String attachmentId = intent.getStringExtra(EXTRA_ATTACHMENT_ID);
        if (attachmentId != null && listener != null) {
            listener.onStartDownload(attachmentId);
        }
    }
}
