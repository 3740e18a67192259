/*
 * Routes a WebView's link loads and main-page load failures to a WebClientHandler. Both
 * shouldOverrideUrlLoading overloads funnel into the handler's onUrl, and onReceivedError passes
 * only main-frame failures on, as text.
 */
package games.my.mrgs.coppa.internal.ui;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the pages' navigation and load errors to the presenter.
 */
class WebClient extends WebViewClient {

    interface WebClientHandler {
        /**
         * Returns true when the URL is a message of the flow's pages and was handled.
         */
        boolean onUrl(String url);

        void onPageError(String description);
    }

    private final WebClientHandler handler;

    WebClient(WebClientHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself, which happens when there is no
        // handler or when onUrl declines the URL.
        return handler != null && handler.onUrl(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The request form is reduced to its URL string, so both overloads decide the same way.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors of subresources such as images or scripts are ignored, so one missing asset does
        // not report the whole page as failed.
        if (handler != null && request.isForMainFrame()) {
            handler.onPageError(String.valueOf(error.getDescription()));
        }
    }
}
