/*
 * Returning true tells the WebView each console message was handled, after it is logged under
 * MRGSCoppaDialog at debug level.
 */
package games.my.mrgs.coppa.internal.ui;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Writes the pages' console output to the log.
 */
class ChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Log.d("MRGSCoppaDialog", "console: " + message.message());
        return true;
    }
}
