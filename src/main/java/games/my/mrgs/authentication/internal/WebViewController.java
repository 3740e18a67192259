/*
 * The contract between a web dialog screen and the logic behind it: the screen loads getUrl,
 * passes each navigation to shouldOverrideUrlLoading, and reports dismissal and state saves to the
 * controller.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

/**
 * Drives one web dialog: the page to open and the redirect that ends it.
 */
public interface WebViewController {
    String getUrl();

    /**
     * @return true when the url was the dialog's redirect and has been handled.
     */
    boolean shouldOverrideUrlLoading(String url);

    /**
     * The user left the dialog.
     */
    void dismiss();

    void saveStateToBundle(Bundle bundle);
}
