/*
 * WebView client for the store page. It watches for navigation to the store's 400 error page on
 * either of its two hosts and reports it through OnBillingWebListener, and it logs SSL errors.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.MRGSLog;

final class BillingWebViewClient extends WebViewClient {

    interface OnBillingWebListener {
        void onInvalidParams();
    }

    private final OnBillingWebListener listener;

    BillingWebViewClient(OnBillingWebListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null
                && (url.startsWith("https://store.example/pub/400.html")
                || url.startsWith("https://store-dev.example/pub/400.html"))) {
            listener.onInvalidParams();
            // Returning true stops the WebView from loading the error page; every other URL loads
            // normally.
            return true;
        }
        return false;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError: " + (error != null ? "ssl error with code: " + error.getPrimaryError() : "ssl error"));
        // The base implementation cancels the load, so SSL errors are only logged and never
        // bypassed.
        super.onReceivedSslError(view, handler, error);
    }
}
