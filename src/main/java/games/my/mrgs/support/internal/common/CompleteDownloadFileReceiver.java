/*
 * Matches finished system downloads to support attachments through a static map that track fills
 * and onReceive drains. Each tracked download is then reported to the listener as a success or
 * failure for its attachment.
 */
package games.my.mrgs.support.internal.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hears the system's download-complete broadcast for the downloads the support screen queued and
 * tells whether each succeeded.
 */
public class CompleteDownloadFileReceiver extends BroadcastReceiver {
    /**
     * Static and concurrent, so ids tracked from any instance or thread are seen by every
     * receiver.
     */
    private static final Map<Long, String> DOWNLOADS = new ConcurrentHashMap<>();

    public interface OnCompleteDownloadListener {
        void onCompleteDownload(boolean success, @NonNull String attachmentId);
    }

    private final OnCompleteDownloadListener listener;

    public CompleteDownloadFileReceiver(OnCompleteDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Remembers which attachment a queued download belongs to.
     */
    public static void track(long downloadId, @NonNull String attachmentId) {
        DOWNLOADS.put(downloadId, attachmentId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // remove makes each download report once. An id that was never tracked, or was already
        // reported, gives null and is ignored. The entry is removed even when no listener is set.
        String attachmentId = DOWNLOADS.remove(downloadId);
        if (attachmentId == null || listener == null) {
            return;
        }
        boolean success = false;
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The status comes from the system's record of the download; try-with-resources closes the
        // cursor.
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                success = status == DownloadManager.STATUS_SUCCESSFUL;
            }
        } catch (Throwable ignored) {
        }
        // Any query error leaves success false, so a tracked download always produces exactly one
        // call.
        listener.onCompleteDownload(success, attachmentId);
    }
}
