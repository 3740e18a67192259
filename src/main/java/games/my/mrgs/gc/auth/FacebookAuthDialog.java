/*
 * Shows a full-window web view that loads a Facebook OAuth page and watches for a redirect to the
 * game-center login address; when that redirect starts it reads access_token from the URL and
 * closes. Every close path (back press, redirect, load error) goes through dismiss, which reports
 * the captured token to the result listener, or a failure when none was captured. A progress bar
 * covers the web view while the page loads and is swapped out shortly after a page finishes.
 */
package games.my.mrgs.gc.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.Locale;

public class FacebookAuthDialog extends Dialog {

    private static final FrameLayout.LayoutParams MATCH =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    private WebView mWebView;
    private ProgressBar mProgress;

    private boolean mFullscreen;
    private String mErrorMessage = "Fail to load page";
    private String mErrorTitle = "Connection error";
    private String mErrorButton = "OK";

    /**
     * Set by dismiss so that a load error arriving after the dialog has closed returns early
     * instead of posting a second dismiss and a second result callback.
     */
    private boolean mAlreadyDismissed;

    /**
     * Filled from the redirect URL in onPageStarted; dismiss reports success only when it is
     * non-empty.
     */
    private String authToken;

    /**
     * Volatile because the delayed hide in setProgress reads it later on the main looper; if it is
     * true again by then, the progress bar stays up.
     */
    private volatile boolean mInProgress;

    private IGCAuthController.IAuthResult authResult;
    private IGCAuthController authController;

    public FacebookAuthDialog(Activity activity, IGCAuthController authController, IGCAuthController.IAuthResult authResult) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.authResult = authResult;
        this.authController = authController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MRGSLog.vp("FacebookAuthDialog onCreate");

        // Reset on create so that a re-created dialog reacts to load errors again.
        mAlreadyDismissed = false;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (mFullscreen) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().setSystemUiVisibility(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 3846 : 1798);
            }
        }

        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setBackgroundColor(Color.WHITE);

        addWebView(frameLayout);
        addProgressBar(frameLayout);

        // The web view stays invisible behind the spinner until the first onPageFinished.
        setProgress(true);

        setContentView(frameLayout);
        loadData();

        // Below KitKat this replaces the hardware layer chosen in addWebView with a software
        // layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as cancelling: dismiss reports a failure unless a token was already
        // captured.
        dismiss();
    }

    @Override
    public void dismiss() {

        // Set first, so any handleError call from this point on returns without posting another
        // dismiss.
        mAlreadyDismissed = true;
        mWebView.stopLoading();

        // The result is decided only here, so the listener hears nothing until the dialog is
        // closed.
        if (!MRGSStringUtils.isEmpty(this.authToken)) {
            authResult.onAuthorized(this.authToken);
        } else {
            authResult.onAuthFailed();
        }

        super.dismiss();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void addWebView(ViewGroup parent) {

        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        // The view client catches the redirect and load errors, and the chrome client logs page
        // console output.
        mWebView.setWebViewClient(new SupportWebViewClient());
        mWebView.setWebChromeClient(new SupportWebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        mWebView.setLayoutParams(MATCH);

        parent.addView(mWebView);
    }

    private void addProgressBar(ViewGroup parent) {

        mProgress = new ProgressBar(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(lp);
        parent.addView(mProgress);

    }

    private void setProgress(boolean status) {
        mInProgress = status;

        if (status) {
            mProgress.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the web view laid out while it loads.
            mWebView.setVisibility(View.INVISIBLE);
        } else {

            // hide the progress bar after a short delay unless loading started again
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (!mInProgress) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }, 50);

        }
    }

    private void loadData() {

        // redirect_uri must stay identical to the prefix tested in onPageStarted; otherwise the
        // redirect is never caught and the dialog never closes by itself.
        String url = String.format(
                Locale.getDefault(),
        "https://www.facebook.com/v3.0/dialog/oauth?client_id=%s&redirect_uri=https://gamecenter.example/gamecenter/login.php&state=%d&response_type=token",
        "YOUR_FACEBOOK_APP_ID",
        1
        );

        mWebView.loadUrl(url);
    }

    private void handleError(Exception e) {

        if (mAlreadyDismissed)
            return;

        // dismiss touches the web view, so it is posted to the UI thread; loading about:blank
        // first replaces the error page.
        MRGSThreadUtil.invokeInUiThread(new Runnable() {

            @Override
            public void run() {
                mWebView.loadUrl("about:blank");
                dismiss();
            }
        });
    }

    private void getAuthTokenFromUrl(String url){
        // Reads the access_token parameter out of the redirect URL; if the lookup yields null or
        // an empty string, dismiss reports a failure.
        this.authToken = (String)MRGS.fromHTTP(url).get("access_token");
    }

    private class SupportWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Checked when the redirect starts, so the redirect page itself is never shown; the
            // token is captured before dismiss reads it.
            if(url.startsWith("https://gamecenter.example/gamecenter/login.php")) {
                getAuthTokenFromUrl(url);
                dismiss();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the spinner for every finished page, including pages reached after the first
            // one.
            setProgress(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error closes the dialog, which reports a failure unless a token was already
            // captured.
            handleError(new IOException(description + " (" + errorCode + ")"));
        }
    }

    private class SupportWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

            MRGSLog.vp("FacebookAuthDialog Console " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));

            return super.onConsoleMessage(consoleMessage);
        }
    }

}
