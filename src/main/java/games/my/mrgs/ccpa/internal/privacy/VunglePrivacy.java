/*
 * Maps the choice to Vungle's CCPA status, OPTED_IN when sharing is allowed and OPTED_OUT when
 * not.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.vungle.warren.Vungle;

class VunglePrivacy extends BasePrivacy {
    VunglePrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isLibraryExists() {
        return exists("com.vungle.warren.Vungle");
    }

    @Override
    void setSale(boolean allowed) {
        Vungle.updateCCPAStatus(allowed ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT);
    }
}
