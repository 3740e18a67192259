/*
 * Routes file-chooser requests from the web page to the host through OnUploadFileListener and
 * returns the picked file or files. Each entry point stores its pending callback, a single Uri for
 * the openFileChooser variants and an array for onShowFileChooser. It then opens an image and
 * video chooser with REQUEST_SELECT_FILE. The host must forward onActivityResult. The array
 * callback is answered first, and each callback is cleared after one answer.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

class UploadFileChromeClient extends WebChromeClient {

    private static final String TAG = UploadFileChromeClient.class.getSimpleName();
    /**
     * onActivityResult answers only results carrying this request code and ignores all others.
     */
    private static final int REQUEST_SELECT_FILE = 10276;

    /**
     * Pending callbacks from the page. onActivityResult answers at most one per result and then
     * clears it.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    @Nullable
    private UploadFileChromeClient.OnUploadFileListener listener;

    public interface OnUploadFileListener {
        void onUploadFile(@NonNull Intent intent, int requestCode);
    }

    UploadFileChromeClient(@Nullable OnUploadFileListener listener) {
        this.listener = listener;
    }

    /**
     * This method is not an override. It is looked up by name on older WebViews, as is the
     * three-argument variant below.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        this.uploadMessage = uploadMsg;
        openImageChooser();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        this.uploadMessageAboveL = filePathCallback;
        openImageChooser();
        // Returning true tells the WebView that the chooser was taken over and that
        // filePathCallback will be answered later.
        return true;
    }

    @SuppressWarnings("unused")
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        this.uploadMessage = uploadMsg;
        openImageChooser();
    }

    private void openImageChooser() {
        // Without a listener no chooser opens, and the stored callback stays pending.
        if (null != listener) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                intent.setType("*/*");
                String[] mimeTypes = {"image/*", "video/*"};
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            } else {
                intent.setType("image/*|video/*");
            }
            listener.onUploadFile(Intent.createChooser(intent, "Image Chooser"), REQUEST_SELECT_FILE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_SELECT_FILE) {
            return;
        }
        if (uploadMessage == null && uploadMessageAboveL == null) {
            return;
        }
        Uri result = null;
        // A cancelled pick or a missing intent leaves result null, and that null is still
        // delivered so the page's request ends.
        if (intent != null && resultCode == Activity.RESULT_OK) {
            result = intent.getData();
        }
        MRGSLog.vp(TAG + " onActivityResult data: " + result);
        if (uploadMessageAboveL != null) {
            onActivityResultAboveL(resultCode, intent);
        } else if (uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
    }

    @TargetApi(21)
    private void onActivityResultAboveL(int resultCode, Intent intent) {
        Uri[] results = null;
        if (intent != null) {
            if (resultCode == Activity.RESULT_OK) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Example: three picked items with no data string give an array of three. If a
                // data string is present, it replaces the array with a single Uri.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        // results stays null when the pick is cancelled or no intent comes back.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }

}
