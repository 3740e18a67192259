/*
 * Exercises a download helper built on the system download manager. It keeps pending downloads so
 * that a later OnCreate reloads them, and it reports each result to a callback bound to the
 * download's id. The test enqueues two downloads, restarts, binds again, and then plays the
 * manager finishing one with success and one with failure. It checks that the finished file is
 * copied to its target, that a result nobody heard is replayed on binding, and that finished
 * downloads leave the pending list.
 */
package com.my.ifly.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Each OnComplete adds "name:success:error", so the order and content of all results can be
     * compared as one list.
     */
    private final List<String> results = new ArrayList<>();

    private Downloader.IDownloadCallback callback(final String name) {
        return new Downloader.IDownloadCallback() {
            @Override
            public void OnProgress(long current, long total) {
            }

            @Override
            public void OnComplete(boolean success, String error) {
                results.add(name + ":" + success + ":" + error);
            }
        };
    }

    /** Plays the download manager finishing a download: its status, its file, its broadcast. */
    private void finish(Activity activity, long id, int status, File file) {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        // The destination set on the recorded request is where the helper finds the finished file,
        // and the status set on the request's shadow is what the shadow manager reports for this
        // id.
        request.setDestinationUri(Uri.fromFile(file));
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper delivers the completion broadcast, so the helper has handled it
        // before finish returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadIsEnqueuedThenCopiedAndReported() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Downloader.OnCreate(activity);
        File dir = activity.getCacheDir();
        File target = new File(dir, "pack.bin");
        // Only this request passes true as its last argument, and it is the one later checked to
        // be limited to Wi-Fi.
        Downloader.Download(callback("pack"), "https://files.example/pack.bin", target.getPath(), true);
        Downloader.Download(callback("broken"), "https://files.example/broken.bin", new File(dir, "b").getPath(), false);
        shadowOf(Looper.getMainLooper()).idle();

        Downloader.OnCreate(activity); // a restart reloads the pending downloads
        // GetInfos gives one JSON object per pending download with its Id and Url; the ids are
        // told apart by URL suffix rather than by position.
        JSONArray infos = new JSONArray(Downloader.GetInfos());
        assertEquals(2, infos.length());
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long packId = -1, brokenId = -1;
        for (int i = 0; i < infos.length(); i++) {
            long id = infos.getJSONObject(i).getLong("Id");
            if (infos.getJSONObject(i).getString("Url").endsWith("pack.bin")) packId = id; else brokenId = id;
        }
        Downloader.BindCallback(brokenId, callback("broken")); // the game binds again after the restart
        DownloadManager.Request request = shadowOf(dm).getRequest(packId);
        ShadowDownloadManager.ShadowRequest shadowRequest = Shadow.extract(request);
        assertEquals("https://files.example/pack.bin", shadowRequest.getUri().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowRequest.getAllowedNetworkTypes());
        assertEquals(activity.getTitle() + ": downloading", shadowRequest.getTitle().toString());

        File downloaded = new File(dir, "dm-temp");
        Files.write(downloaded.toPath(), "obb data".getBytes(StandardCharsets.UTF_8));
        finish(activity, packId, DownloadManager.STATUS_SUCCESSFUL, downloaded);
        // Still empty: the pack finished while no callback was bound after the restart, and the
        // callback from before the restart did not fire.
        assertEquals(List.of(), results);
        Downloader.BindCallback(packId, callback("pack")); // a result no callback heard is replayed
        shadowOf(Looper.getMainLooper()).idle();
        finish(activity, brokenId, DownloadManager.STATUS_FAILED, new File(dir, "none"));

        // A success carries an empty error, a failure the text "Download failed", and the results
        // come in delivery order.
        assertEquals(List.of("pack:true:", "broken:false:Download failed"), results);
        assertEquals("obb data", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // Both downloads are done, so the pending list is an empty JSON array.
        assertEquals("[]", Downloader.GetInfos());
    }
}
