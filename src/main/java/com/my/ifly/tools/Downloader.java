/*
 * Tracks file downloads handed to the system DownloadManager and copies each finished file to a
 * path the caller chooses. Download enqueues a request and records an Info keyed by download id.
 * After each change the map is saved to SharedPreferences, so OnCreate can reload and re-check it
 * after a restart. Three things move a download forward: a 500 ms timer that polls its status and
 * reports progress, the completion broadcast, and BindCallback, which attaches a callback and
 * replays a result that finished with no listener. OnCreate must run first, because it sets the
 * activity, handler and map that the other methods use.
 */
package com.my.ifly.tools;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.my.ifly.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Downloader
{
    /**
     * Receives progress and the final result of one download. Both calls come from the
     * state-checking code, never directly from the Timer thread.
     */
    public interface IDownloadCallback
    {
        void OnProgress(long current, long total);
        /**
         * A false success carries one of the fixed messages set in CheckDownloadTaskState; a true
         * success carries an empty string.
         */
        void OnComplete(boolean success, String error);
    }

    /////////////////////////////////////////////////////////////////////////
    //
    //  CALLED FROM UNITY API
    //
    /////////////////////////////////////////////////////////////////////////
    public static void OnCreate(Activity activity)
    {
        // On a repeated OnCreate the receiver is still registered with the previous activity, so
        // it is unregistered there first. Android throws IllegalArgumentException when the
        // receiver is not registered; that case is only logged.
        if (mActivity != null) {
            try {
                mActivity.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException ex) {
                logDownloaderDebug("Receiver was not registered: " + ex.getLocalizedMessage());
            }
        }
        mActivity = activity;
        // A fresh map drops any Info held in memory, including callbacks bound earlier, which must
        // be bound again with BindCallback. LoadInfos refills the map from preferences.
        mInfos = new HashMap<Long, com.my.ifly.tools.Downloader.Info>();

        if (mHandler == null) {
            // new Handler() binds to the looper of the thread that makes the first OnCreate call,
            // so every Runnable posted below runs there; later calls keep this handler.
            mHandler = new Handler();
        }

        if (mDownloadManager == null) {
            mDownloadManager = (DownloadManager)mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        // load miss downloads
        LoadInfos();

        // check download infos for complete state
        CheckInfos();

        // start update timer if has not completed downloads
        if (!mInfos.isEmpty()) {
            // CheckInfos runs after LoadInfos because it reads the reloaded map. A download that
            // finished while the app was closed is marked Completed there. Since it has no
            // callback yet, it stays in the map, keeps it non-empty and so starts the timer, until
            // BindCallback replays its result.
            StartUpdateTimer();
        }

        // start receiver for download intents
        mActivity.registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Serializes every tracked Info as a JSON array, including completed ones still waiting for a
     * callback. A caller can read the ids from it to pass to BindCallback. It reads mInfos
     * directly rather than going through the handler.
     */
    public static String GetInfos()
    {
        final JSONArray ret = new JSONArray();
        for (Map.Entry<Long, Info> entry : mInfos.entrySet())
        {
            ret.put(entry.getValue().toJsonObj());
        }
        return ret.toString();
    }

    public static void BindCallback(final long downloadId, final IDownloadCallback callback)
    {
        // Posting queues this after any Download posted earlier, so an id from that enqueue is
        // already in the map by the time this runs. Ids that are not tracked are ignored.
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                if (mInfos.containsKey(downloadId))
                {
                    final Info info = mInfos.get(downloadId);
                    if (info != null) {
                        info.Callback = callback;
                        if (info.Completed)
                        {
                            // A result that arrived before any callback existed is delivered here
                            // once. The Info is then removed and the map saved, so the result is
                            // not replayed again.
                            info.ReportComplete(info.Success, info.Error);

                            // remove this info and save infos
                            mInfos.remove(info.Id);
                            SaveInfos();
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns at once. The request is enqueued later on the handler thread, and the download id is
     * not returned to the caller.
     */
    public static void Download(final IDownloadCallback callback,
                                final String url, final String fileName, final boolean ignoreMobile)
    {
        mHandler.post(new Runnable() {
            @Override
            public void run()
            {
                final DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));

                // The notification title is the string resource filled in with the activity's
                // title.
                final String app = mActivity.getTitle().toString();
                final String title = mActivity.getString(
                        R.string.downloader_download_title, app);
                req.setTitle(title);

                // If ignoreMobile is true the download is limited to Wi‑Fi; if false, both mobile
                // and Wi‑Fi networks are allowed.
                final int type =
                        ignoreMobile
                                ? (DownloadManager.Request.NETWORK_WIFI)
                                : (DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                req.setAllowedNetworkTypes(type);

                // enqueue returns the id the system uses for this download in queries, broadcasts
                // and remove.
                final long id = mDownloadManager.enqueue(req);

                logDownloaderDebug ("Started download with id " + id);

                final Info info = new Info();
                info.Id = id;
                info.Url = url;
                info.FileName = fileName;
                info.Callback = callback;
                info.Completed = false;
                info.Error = null;
                info.Success = false;

                // The Info is recorded and saved right after enqueue, so a restart before
                // completion can still find the download by its id.
                mInfos.put(id, info);
                SaveInfos();

                // start update timer if not started
                StartUpdateTimer();
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////
    //
    //  INTERNAL
    //
    /////////////////////////////////////////////////////////////////////////
    private static Activity mActivity;
    /**
     * Null while no polling runs. StartUpdateTimer and TryStopUpdateTimer use it as the running
     * flag.
     */
    private static Timer mUpdateTimer;

    /**
     * Maps download id to Info. It holds running downloads and completed ones whose result no
     * callback has heard yet.
     */
    private static Map<Long, Info> mInfos;
    /**
     * Preferences file and key under which SaveInfos writes the JSON array of Infos.
     */
    private static final String PrefsName = "DownloaderPrefs";
    private static final String PrefsInfosName = "Infos";

    private static final String TAG = "downloader";
    private static Handler mHandler;
    private static DownloadManager mDownloadManager;

    /**
     * Per-download record. Every field except Callback is persisted, so after a reload Callback
     * stays null until BindCallback sets it.
     */
    private static class Info
    {
        public long Id;
        public String Url;
        public String FileName;
        public IDownloadCallback Callback;
        public String Error;
        public boolean Success;
        public boolean Completed;

        /**
         * Stores the result even when nobody is listening, so it can be replayed later. The return
         * value tells the caller whether the Info may be dropped.
         */
        public boolean ReportComplete(boolean success, String error)
        {
            Completed = true;
            Success = success;
            Error = error;

            if (Callback != null)
            {
                Callback.OnComplete(success, error);
                return true;
            }
            return false;
        }

        public void ReportProgress(long current, long total)
        {
            if (Callback != null)
                Callback.OnProgress(current, total);
        }

        /**
         * Uses the same keys that FromJson reads. A JSONException is only logged, and the partly
         * filled object is still returned.
         */
        public JSONObject toJsonObj()
        {
            final JSONObject ret = new JSONObject();
            try {
                ret.put("Id", Id);
                ret.put("Url", Url);
                ret.put("FileName", FileName);
                ret.put("Completed", Completed);
                ret.put("Success", Success);
                ret.put("Error", Error);
            } catch (JSONException ex) {
                logDownloaderError("Can't serialize info: " + ex.getLocalizedMessage());
            }
            return ret;
        }

        /**
         * Returns null if any field but Error is missing; a null Error is not stored, so it reads
         * back as null. The caller skips null records, so one bad entry does not stop the others
         * from loading.
         */
        public static Info FromJson(JSONObject obj)
        {
            final Info ret = new Info();
            try {
                ret.Completed = obj.getBoolean("Completed");
                ret.Success = obj.getBoolean("Success");
                ret.Error = obj.optString("Error", null);
                ret.FileName = obj.getString("FileName");
                ret.Url = obj.getString("Url");
                ret.Id = obj.getLong("Id");
            } catch (JSONException ex) {
                logDownloaderError("Can't parse json obj to info: " + ex.getLocalizedMessage());
                return null;
            }
            return ret;
        }
    }

    /**
     * Receives completion broadcasts for any download. Ids not in mInfos, including the -1 default
     * used when the extra is missing, are ignored.
     */
    private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
            {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                logDownloaderDebug("Got ACTION_DOWNLOAD_COMPLETE intent for " + downloadId);

                if (mInfos.containsKey(downloadId)) {
                    CheckDownloadTaskState(downloadId);
                }
            }
        }
    };

    /**
     * Rewrites the whole map as one JSON string on every call. apply() updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void SaveInfos()
    {
        final JSONArray ret = new JSONArray();
        for (Map.Entry<Long, Info> entry : mInfos.entrySet())
        {
            ret.put(entry.getValue().toJsonObj());
        }

        try {
            final String data = ret.toString();
            final SharedPreferences pref = mActivity.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = pref.edit();
            editor.putString(PrefsInfosName, data);
            editor.apply();
        } catch (Exception ex) {
            logDownloaderError("Can't save downloads map: " + ex.getLocalizedMessage());
        }
    }

    private static void LoadInfos()
    {
        // Cleared first so the map mirrors exactly what was saved.
        mInfos.clear();

        final SharedPreferences pref = mActivity.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
        final String data = pref.getString(PrefsInfosName, null);
        // No saved string means there were no earlier downloads, so the map stays empty.
        if (data != null)
        {
            try {
                final JSONArray ar = new JSONArray(data);
                final int len = ar.length();
                for (int i=0; i < len; i++)
                {
                    final Info info = Info.FromJson(ar.getJSONObject(i));
                    if (info != null)
                    {
                        mInfos.put(info.Id, info);
                    }
                }
            } catch (JSONException ex) {
                // An array that can't be parsed stops the loop; entries already read stay in the
                // map.
                logDownloaderError("Can't parse stored infos: " + ex.getLocalizedMessage());
            }
        }
    }

    private static void CheckInfos()
    {
        // Iterates over a copy of the keys because CheckDownloadTaskState can remove entries.
        // Iterating the live key set while removing would throw ConcurrentModificationException.
        final Set<Long> ids = new HashSet<>(mInfos.keySet());
        for (Long id : ids)
        {
            CheckDownloadTaskState(id);
        }
    }

    /**
     * Creates the timer once; calls made while it is running do nothing. The TimerTask runs on the
     * Timer's own thread, so it only posts to mHandler and the polling work itself runs on the
     * handler thread.
     */
    private static void StartUpdateTimer()
    {
        if (mUpdateTimer == null)
        {
            mUpdateTimer = new Timer();
            // The first run is immediate, then the task repeats every 500 ms.
            mUpdateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Copies the keys for the same reason as CheckInfos, because entries
                            // can be removed during the loop.
                            final Set<Long> ids = new HashSet<>(mInfos.keySet());
                            for (Long id : ids) {
                                final Info info = mInfos.get(id);
                                if (!info.Completed) {
                                    CheckDownloadTaskState(id);
                                }
                                // Completed is read again because the call above may have just
                                // finished the download. Progress is reported only for downloads
                                // still running.
                                if (!info.Completed) {
                                    ReportProgressForDownload(id);
                                }
                            }
                        }
                    });
                }
            }, 0, 500);
        }
    }

    /**
     * Cancels the timer only when the map is empty. A cancelled Timer can't be rescheduled, so the
     * field is cleared and StartUpdateTimer will create a new one.
     */
    private static void TryStopUpdateTimer()
    {
        if (mUpdateTimer != null)
        {
            if (mInfos.size() < 1)
            {
                mUpdateTimer.cancel();
                mUpdateTimer = null;
            }
        }
    }

    // for updates
    private static void ReportProgressForDownload(long downloadId)
    {
        if (mInfos.containsKey(downloadId))
        {
            Info info = mInfos.get(downloadId);
            if (info != null)
            {
                // Reads the byte counters from this download's row. Until the size is known, the
                // total column holds -1, and that value is passed on unchanged.
                final DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadId);

                final DownloadManager dm = mDownloadManager;
                final Cursor c = dm != null ? dm.query(q) : null;
                // If there is no cursor or no row, no progress is reported for this tick.
                if (c != null) {
                    if (c.moveToFirst()) {
                        int columnTotalSize = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        int columnDownloadedSoFar = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                        long totalSize = c.getInt(columnTotalSize);
                        long currentSize = c.getInt(columnDownloadedSoFar);
                        c.close();

                        info.ReportProgress(currentSize, totalSize);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the download reached a terminal state. Its Info is removed once a callback
     * heard the result, else kept (and saved) for BindCallback to replay. A successful download is
     * copied to info.FileName first, and the DownloadManager entry is removed after that, which
     * also deletes its temporary file.
     */
    private static boolean CheckDownloadTaskState(long downloadId)
    {
        // Callers only pass ids taken from the map: the receiver checks containsKey, and
        // CheckInfos and the timer iterate over its keys.
        final Info info = mInfos.get(downloadId);
        boolean completed = false;
        boolean reported = false;
        // A result already stored is not reported again; replaying it is BindCallback's job.
        if (info.Completed) {
            return true;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = mDownloadManager.query(query);
        // moveToFirst returns false when no row matches the id.
        if (cursor.moveToFirst())
        {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);

            // status handle
            if (DownloadManager.STATUS_SUCCESSFUL == status)
            {
                // LOCAL_URI is a URI string, which copy opens through the ContentResolver.
                String src = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (copy(src, info.FileName)) {
                    logDownloaderDebug("Downloaded file: " + src + ", moved to: " + info.FileName);
                    reported = info.ReportComplete(true, "");
                } else {
                    reported = info.ReportComplete(false, "Can't move file");
                }

                // delete downloaded file
                mDownloadManager.remove(downloadId);
                // stop timer if not active downloads
                TryStopUpdateTimer();

                // This line is also reached when the copy failed, so a failed copy is a final
                // outcome too.
                completed = true;
            }
            else if (DownloadManager.STATUS_FAILED == status)
            {
                // complete download request with false and error msg
                reported = info.ReportComplete(false, "Download failed");

                // remove failed download
                mDownloadManager.remove(downloadId);
                // stop timer if not active downloads
                TryStopUpdateTimer();

                completed = true;
            }
            else if (DownloadManager.STATUS_PAUSED == status)
            {
                // nothing
            }
            else if (DownloadManager.STATUS_PENDING == status)
            {
                // nothing
            }
            else if (DownloadManager.STATUS_RUNNING == status)
            {
                // nothing
            }
            else
            {
                // Status values not handled above are only logged, and the download stays pending
                // until the next check.
                logDownloaderDebug("Download " + downloadId + " status is " + status + " (" + info.Url + ")");
            }

            cursor.close();
        }
        else
        {
            // With no row, the system no longer knows this id. The failure is reported and the
            // Info is dropped even if no callback heard it.
            info.ReportComplete(false, "Can't get download info");

            // unknown download: drop its info
            mInfos.remove(downloadId);
            SaveInfos();
        }

        if (completed)
        {
            if (reported) {
                mInfos.remove(downloadId);
            }
            // The map is saved even when the Info is kept, so the Completed flag and its result
            // survive a restart until BindCallback replays them.
            SaveInfos();
        }

        return completed;
    }

    /**
     * Copies the content at srcUrl to destPath, truncating any file already there. Returns false,
     * with the cause logged, when the source can't be opened or any step throws.
     */
    private static boolean copy(String srcUrl, String destPath)
    {
        try
        {
            InputStream in = mActivity.getContentResolver().openInputStream(Uri.parse(srcUrl));
            if (in != null)
            {
                OutputStream out = new FileOutputStream(destPath);

                int read;
                byte[] buff = new byte[64 * 1024];
                // read returns -1 at end of stream; each chunk of up to 64 KiB is written as soon
                // as it is read.
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }

                in.close();
                out.close();

                return true;
            }
            else
            {
                logDownloaderError("Can't read downloaded file \"" + srcUrl + "\"");
                return false;
            }
        }
        catch (Exception ex)
        {
            logDownloaderError("Can't copy file " + srcUrl + " to " + destPath + ": " +
                    ex.getLocalizedMessage());
            return false;
        }
    }

    private static void logDownloaderDebug(final String str)
    {
        Log.d(TAG, str);
    }

    private static void logDownloaderError(final String str)
    {
        Log.e(TAG, str);
    }
}
