/*
 * Returning true tells the WebView the message was handled, after it has been written to the SDK
 * log.
 */
package games.my.mrgs.billing.internal.mygames;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import games.my.mrgs.MRGSLog;

/**
 * Passes the checkout page's console messages to the SDK log.
 */
final class BillingWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        MRGSLog.vp("MyGamesBilling web: " + consoleMessage.message());
        return true;
    }
}
