/*
 * Runs as a short-lived screen that hands one web download to the system DownloadManager and then
 * closes. startDownload packs the link, user agent, content disposition, MIME type and support
 * params into the Intent. onCreate decides whether the storage permission is needed: it downloads
 * at once, shows a rationale dialog, or asks the system. onRequestPermissionsResult and the dialog
 * buttons continue the same path, and every branch ends in finish. A numeric attachment id in the
 * link makes the download tracked and announced by a local broadcast.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.support.MRGSMyGamesSupportParams;
import games.my.mrgs.support.internal.common.CompleteDownloadFileReceiver;
import games.my.mrgs.support.internal.common.StartDownloadFileReceiver;

/**
 * Queues a support attachment in the system DownloadManager, asking for the storage permission
 * first where the OS needs it, then tells the support page that the download started.
 */
public class FileDownloaderActivity extends Activity {
    private static final String TAG = FileDownloaderActivity.class.getSimpleName();
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_USER_AGENT = "user_agent";
    private static final String EXTRA_CONTENT_DISPOSITION = "content_disposition";
    private static final String EXTRA_MIME_TYPE = "mime_type";
    private static final String EXTRA_PARAMS = "params";
    /**
     * Request code that ties onRequestPermissionsResult back to this activity's own storage
     * request; results with any other code are ignored.
     */
    private static final int REQUEST_WRITE = 10277;

    /**
     * Dialog texts and themes; never null after onCreate, because a default instance replaces a
     * missing extra.
     */
    private MRGSMyGamesSupportParams params;

    /**
     * Builds an explicit Intent that carries every download input as an extra; the params travel
     * as a Parcelable and are read back in onCreate.
     */
    static void startDownload(Context context, String url, String userAgent, String contentDisposition,
                              String mimetype, MRGSMyGamesSupportParams params) {
        Intent intent = new Intent(context, FileDownloaderActivity.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_USER_AGENT, userAgent)
                .putExtra(EXTRA_CONTENT_DISPOSITION, contentDisposition)
                .putExtra(EXTRA_MIME_TYPE, mimetype)
                .putExtra(EXTRA_PARAMS, params);
        // A non-Activity context such as the application has no task to start into, so Android
        // requires FLAG_ACTIVITY_NEW_TASK there.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = getIntent().getParcelableExtra(EXTRA_PARAMS);
        if (params == null) {
            params = new MRGSMyGamesSupportParams();
        }
        // A saved state means the activity is being recreated after the flow had already begun, so
        // the permission check is not run a second time. params are still read first because the
        // later callbacks use them.
        if (savedInstanceState != null) {
            return;
        }
        // Public Downloads need the storage permission only before Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Reached on Android 10 and up, below Android 6 where permissions are granted at
            // install (checkSelfPermission is never called there), or when the permission is
            // already held.
            downloadAndFinish();
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The user denied once before, so the reason is explained first. Title and message
            // fall back from the write-permission params to the generic rationale params; the
            // buttons fall back to the system OK and Cancel labels. The final false makes the
            // positive button ask for the permission again.
            showDialog(params.getRequestRationalDialogTheme(),
                    first(params.getWritePermissionRationaleTitle(), params.getRequestRationalDialogHeader()),
                    first(params.getWritePermissionRationaleMessage(), params.getRequestRationalDialogText()),
                    first(params.getWritePermissionRationaleOkButton(), getString(android.R.string.ok)),
                    first(params.getWritePermissionRationaleCancelButton(), getString(android.R.string.cancel)),
                    false);
        } else {
            // First request, or a request the system will refuse on its own; either way the answer
            // arrives in onRequestPermissionsResult with REQUEST_WRITE.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Ignores results that belong to other request codes.
        if (requestCode != REQUEST_WRITE) {
            return;
        }
        // An empty grantResults array, as after an interrupted request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadAndFinish();
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Denied for good: only the app settings can grant it now.
            showDialog(params.getRequestSettingsDialogTheme(),
                    first(params.getWritePermissionSettingsTitle(), params.getRequestSettingsDialogHeader()),
                    first(params.getWritePermissionSettingsMessage(), params.getRequestSettingsDialogText()),
                    first(params.getWritePermissionSettingsSettingsButton(), params.getRequestSettingsPositiveButton()),
                    first(params.getWritePermissionSettingsCancelButton(), params.getRequestSettingsNegativeButton()),
                    true);
        } else {
            // Denied this time, but the system would still ask again, so the activity just closes
            // without downloading.
            finish();
        }
    }

    /**
     * Keeps the supplied text unless it is null or empty; for example first("", "OK") returns
     * "OK".
     */
    private static String first(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Shows a dialog that cannot be dismissed by back or an outside tap, so the user must pick a
     * button. A theme of 0 means none was set, and the platform default is used. With settings
     * true, the positive button opens this app's system details page and closes; otherwise it
     * requests the permission again. The negative button always closes without downloading.
     */
    private void showDialog(int theme, String title, String message, String positive, String negative, final boolean settings) {
        AlertDialog.Builder builder = theme != 0 ? new AlertDialog.Builder(this, theme) : new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(first(positive, getString(android.R.string.ok)), (dialog, which) -> {
                    if (settings) {
                        // The toast appears only when a message was configured.
                        if (!TextUtils.isEmpty(params.getRequestSettingsToastMessage())) {
                            Toast.makeText(this, params.getRequestSettingsToastMessage(), Toast.LENGTH_LONG).show();
                        }
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                        finish();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE);
                    }
                })
                .setNegativeButton(first(negative, getString(android.R.string.cancel)), (dialog, which) -> finish())
                .show();
    }

    /**
     * Any failure while building or enqueuing the request, for instance an unparsable URL, is
     * logged instead of crashing, and the activity closes either way.
     */
    private void downloadAndFinish() {
        try {
            download(getIntent());
        } catch (Throwable e) {
            MRGSLog.error(TAG + " download failed", e);
        }
        finish();
    }

    /**
     * Reads everything from the launch Intent, so it needs no state beyond what startDownload
     * packed.
     */
    private void download(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        String mimeType = intent.getStringExtra(EXTRA_MIME_TYPE);
        // Derives a file name from the URL, the Content-Disposition value and the MIME type. The
        // name is used both as the notification title and as the file name in the public Downloads
        // folder.
        String fileName = URLUtil.guessFileName(url, intent.getStringExtra(EXTRA_CONTENT_DISPOSITION), mimeType);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setMimeType(mimeType)
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        String userAgent = intent.getStringExtra(EXTRA_USER_AGENT);
        // The WebView's user agent and the cookies stored for this URL are sent with the request,
        // so the server sees the same client session that offered the link.
        if (!TextUtils.isEmpty(userAgent)) {
            request.addRequestHeader("User-Agent", userAgent);
        }
        String cookie = CookieManager.getInstance().getCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            request.addRequestHeader("Cookie", cookie);
        }
        // enqueue returns the id the system assigns; the transfer goes on in the system service
        // after this activity finishes.
        long downloadId = ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        MRGSLog.vp(TAG + " download " + downloadId + " queued: " + url);

        // Only links that yield an attachment id are tracked and announced; other files still
        // download, but nothing is broadcast.
        String attachmentId = attachmentId(uri);
        if (attachmentId != null) {
            // Registers the download id against the attachment id before telling local listeners
            // that this attachment started.
            CompleteDownloadFileReceiver.track(downloadId, attachmentId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(StartDownloadFileReceiver.ACTION)
                    .putExtra(StartDownloadFileReceiver.EXTRA_ATTACHMENT_ID, attachmentId));
        }
    }

    /**
     * The attachment id is the "attachment_id" query value, or else the last numeric path segment.
     */
    @Nullable
    static String attachmentId(Uri uri) {
        // Example: .../files/123/download has no attachment_id query, so the loop keeps the last
        // all-digit segment, 123, and ?attachment_id=77 gives 77. A non-numeric query value such
        // as abc is rejected by the final check and gives null, with no fallback to the path.
        String id = uri.getQueryParameter("attachment_id");
        if (TextUtils.isEmpty(id)) {
            id = null;
            // Later matches overwrite earlier ones, so the last numeric segment wins.
            for (String segment : uri.getPathSegments()) {
                if (TextUtils.isDigitsOnly(segment)) {
                    id = segment;
                }
            }
        }
        return id != null && TextUtils.isDigitsOnly(id) ? id : null;
    }
}
