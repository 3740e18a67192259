/*
 * Passes a US Privacy string to the ad manager; the two values differ only in the third character,
 * the opt-out flag, which is N when allowed and Y when not.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;

class FyberPrivacy extends BasePrivacy {
    FyberPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isLibraryExists() {
        return exists("com.fyber.inneractive.sdk.external.InneractiveAdManager");
    }

    @Override
    void setSale(boolean allowed) {
        InneractiveAdManager.setUSPrivacyString(allowed ? "1YN-" : "1YY-");
    }
}
