/*
 * Calls the static setCcpaUserConsent by name with the choice itself; the boolean is boxed for
 * invoke and matched to the primitive boolean parameter.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

class MyTargetPrivacy extends BasePrivacy {
    MyTargetPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isLibraryExists() {
        return exists("com.my.target.common.MyTargetPrivacy");
    }

    @Override
    void setSale(boolean allowed) {
        call("com.my.target.common.MyTargetPrivacy", "setCcpaUserConsent", new Class<?>[]{boolean.class}, allowed);
    }
}
