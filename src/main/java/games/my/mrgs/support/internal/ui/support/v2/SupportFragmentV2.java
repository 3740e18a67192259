/*
 * Shows the support web page in a WebView and connects it to the host activity and a
 * SupportContractV2 presenter. Once the view exists it sets up the WebView and asks the presenter
 * to authenticate. The presenter answers through onLogin, which loads the URL, or through onError
 * followed by finish. Between onStart and onStop it listens for start-download and
 * download-complete broadcasts and passes each into the page as a dispatchMrgsEvent JavaScript
 * call. The close paths (back with no history, a "#/close" URL, finish, and view destruction while
 * the activity finishes) all go through invokeListenerClose, which sends the close broadcast at
 * most once.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.R;
import games.my.mrgs.support.internal.common.CompleteDownloadFileReceiver;
import games.my.mrgs.support.internal.common.StartDownloadFileReceiver;
import games.my.mrgs.support.internal.ui.BaseFragment;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;

public class SupportFragmentV2 extends BaseFragment implements DownloadListener, CompleteDownloadFileReceiver.OnCompleteDownloadListener, StartDownloadFileReceiver.OnStartDownloadListener, SupportContractV2.View, UploadFileChromeClient.OnUploadFileListener {

    public static final String TAG = SupportFragmentV2.class.getSimpleName();

    /**
     * Set through setPresenter and may still be null, so auth in onViewCreated and downloads in
     * onDownloadStart are skipped until a presenter is attached.
     */
    private SupportContractV2.Presenter presenter;

    /**
     * Null until onViewCreated looks it up from the inflated layout.
     */
    @Nullable
    private WebView webView;
    @Nullable
    private ProgressBar loaderView;

    /**
     * Created in setUpWebView. onActivityResult hands file-picker results to it.
     */
    private UploadFileChromeClient chromeClient;

    /**
     * Several close paths can fire for one exit, for example a "#/close" URL and then
     * onDestroyView, and this flag keeps the close broadcast to a single send.
     */
    private boolean isCloseEventSent = false;

    /**
     * Kept as fields so that onStop unregisters the same receiver instances that onStart
     * registered.
     */
    @NonNull
    private final StartDownloadFileReceiver startDownloadFileReceiver = new StartDownloadFileReceiver(this);

    @NonNull
    private final CompleteDownloadFileReceiver completeDownloadFileReceiver = new CompleteDownloadFileReceiver(this);

    public static SupportFragmentV2 newInstance() {
        return new SupportFragmentV2();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mrgs_fragment_support, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.webView = view.findViewById(R.id.web_view);
        this.loaderView = view.findViewById(R.id.loader_view);

        // Must follow the lookups above because setUpWebView uses webView without a null check.
        setUpWebView();

        if (presenter != null) {
            // The result comes back later through onLogin, or through onError and finish.
            presenter.auth();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        if (context != null) {
            IntentFilter filter = new IntentFilter(StartDownloadFileReceiver.ACTION);
            // The start event comes through LocalBroadcastManager, so only broadcasts sent inside
            // the app reach this receiver. The complete event is a system DownloadManager
            // broadcast, so it is registered on the context.
            LocalBroadcastManager.getInstance(context).registerReceiver(startDownloadFileReceiver, filter);

            IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            context.registerReceiver(completeDownloadFileReceiver, completeFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Context context = getContext();
        if (context != null) {
            // Undoes both registrations from onStart. Each receiver is registered only while the
            // fragment is started.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(startDownloadFileReceiver);
            context.unregisterReceiver(completeDownloadFileReceiver);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        // Cookies are enabled so that the site's session cookies and the branch cookie set in
        // onLogin are sent with later requests.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
        }
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new SupportWebViewClient());
        chromeClient = new UploadFileChromeClient(this);
        // Downloads started by the page go to onDownloadStart instead of being handled by the
        // WebView.
        webView.setDownloadListener(this);
        webView.setWebChromeClient(chromeClient);

        webView.getSettings().setJavaScriptEnabled(true);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        // On API 26 and above, Safe Browsing checks are turned off for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            settings.setSafeBrowsingEnabled(false);
    }

    //SupportContractV2.View

    @Override
    public void setPresenter(SupportContractV2.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onLogin(@NonNull String url, @NonNull String branch) {
        if (MRGSStringUtils.isNotEmpty(branch)) {
            Uri uri = Uri.parse(url);
            String host = uri.getScheme() + "://" + uri.getHost();
            String cookie = String.format("oprdev=%s; path=/", branch);
            CookieManager.getInstance().setCookie(host, cookie);
        }
        webView.loadUrl(url);

        loaderView.setVisibility(View.GONE);
    }

    @Override
    public void onError(@NonNull String message) {
        // Only reports the error to listeners through a broadcast carrying ERROR_MESSAGE. Closing
        // is left to the caller, either the presenter's finish or handleError.
        MRGSLog.vp(TAG + " " + message);
        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent("MRGSMyGamesSupportActivityCallback");
            intent.putExtra("ERROR_MESSAGE", message);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void onUploadFile(@NonNull Intent intent, int requestCode) {
        // The result comes back through onActivityResult, which forwards it to chromeClient.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onBackPressed() {
        // Back first walks the WebView history and closes the screen only when no history is left.
        // It always returns true, so the host never does its own back handling.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            invokeListenerClose();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        chromeClient.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        invokeListenerClose();
    }

    //UI

    private void handleError(@NonNull final Exception ex) {
        // Posted to the UI thread because it touches the WebView and finishes the activity.
        if (isDetached()) return;

        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                // The blank page replaces the failed page before the error is reported.
                webView.loadUrl("about:blank");

                String message = ex.getMessage();
                if (message == null)
                    message = "unknown";
                onError(message);

                Activity activity = getActivity();
                if (null != activity) {
                    // This path does not set isCloseEventSent. When the view is then destroyed
                    // while the activity finishes, onDestroyView also sends the close broadcast
                    // after the error broadcast.
                    activity.finish();
                }
            }
        });
    }

    private void invokeListenerClose() {
        Activity activity = getActivity();
        // With no activity attached nothing is sent and the flag stays false, so a later call can
        // still send the close broadcast.
        if (activity != null && !isCloseEventSent) {
            MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
            // getInstance can return null, and then only the marking call is skipped.
            if (support != null)
                support.setUserHasInSupport();
            isCloseEventSent = true;
            // The close broadcast carries no extras, which tells it apart from the error broadcast
            // sent with ERROR_MESSAGE.
            Intent intent = new Intent("MRGSMyGamesSupportActivityCallback");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

            // When called from onDestroyView the activity is already finishing, so finish is not
            // called a second time.
            if (!activity.isFinishing())
                activity.finish();
        }
    }

    @Override
    public void onDestroyView() {
        if (null != presenter) {
            // Detaching first makes the presenter drop this view and cancel any pending auth, so
            // no callbacks reach a destroyed view.
            presenter.detach();
        }

        Activity activity = getActivity();
        // Covers exits that bypass back and the close URL, such as the activity being finished
        // elsewhere. The flag prevents a duplicate broadcast.
        if (activity != null && activity.isFinishing())
            invokeListenerClose();

        super.onDestroyView();
    }

    //WebViewClient

    private class SupportWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The close URL is checked on both page start and page finish. isCloseEventSent keeps
            // the two checks from sending twice.
            dismissIfNeeded(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView itself load every URL, including links.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissIfNeeded(url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Example: description "Host lookup failed" with errorCode -2 is reported as "Host
            // lookup failed (-2)".
            MRGSMetrics.addMetric(-18, 0, 0, 1);
            handleError(new IOException(description + " (" + errorCode + ")"));
        }

        private void dismissIfNeeded(String url) {
            if (url.contains("#/close") && !isDetached()) {
                invokeListenerClose();
            }
        }
    }

    //DownloadListener

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Context context = getContext();
        if (context != null && presenter != null) {
            // The download is handed to FileDownloaderActivity together with the presenter's extra
            // params. Nothing happens without a context or a presenter.
            FileDownloaderActivity.startDownload(context, url, userAgent, contentDisposition,
                    mimetype, presenter.getExtraParams());
        }
    }

    //OnStartDownloadListener

    @Override
    public void onStartDownload(@NonNull String attachmentId) {
        // Broadcasts can arrive while the fragment is not added or before the WebView exists, and
        // those are dropped.
        if (!isAdded() || null == webView) {
            return;
        }

        // params
        StringBuilder params = new StringBuilder();
        params.append("{");
        params.append("\"type\": \"start\"");
        // Example: attachmentId "42" builds {"type": "start", "attachment_id": 42}, with the id
        // inserted exactly as received.
        params.append(", \"attachment_id\": ").append(attachmentId);
        params.append("}");

        // script
        StringBuilder command = new StringBuilder();
        command.append("javascript:dispatchMrgsEvent('");
        command.append("file_download").append("'");
        command.append(", ").append(params);
        command.append(")");

        // Loading a javascript: URL runs the script inside the current page instead of navigating
        // away.
        webView.loadUrl(command.toString());
    }

    //OnCompleteDownloadListener

    @Override
    public void onCompleteDownload(boolean success, @NonNull String attachmentId) {
        if (!isAdded() || null == webView) {
            return;
        }

        // params
        StringBuilder params = new StringBuilder();
        params.append("{");
        // Sends the same event shape as onStartDownload, with type "success" or "fail". For
        // example, a failed "42" gives {"type": "fail", "attachment_id": 42}.
        if (success)
            params.append("\"type\": \"success\"");
        else
            params.append("\"type\": \"fail\"");
        params.append(", \"attachment_id\": ").append(attachmentId);
        params.append("}");

        // script
        StringBuilder command = new StringBuilder();
        command.append("javascript:dispatchMrgsEvent('");
        command.append("file_download").append("'");
        command.append(", ").append(params);
        command.append(")");

        webView.loadUrl(command.toString());
    }
}
