/*
 * Sets Flurry's data sale opt-out to the inverse of the choice, so it is opted out when sharing is
 * not allowed.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

class FlurryPrivacy extends BasePrivacy {
    FlurryPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isLibraryExists() {
        return exists("com.flurry.android.FlurryAgent");
    }

    @Override
    void setSale(boolean allowed) {
        FlurryAgent.setDataSaleOptOut(!allowed);
    }
}
