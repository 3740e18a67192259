/*
 * Calls the Facebook SDK's static setDataProcessingOptions by name: an empty option list when
 * sharing is allowed, the single option "LDU" when not, with both int arguments 0.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

class FacebookPrivacy extends BasePrivacy {
    FacebookPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isLibraryExists() {
        return exists("com.facebook.FacebookSdk");
    }

    @Override
    void setSale(boolean allowed) {
        String[] options = allowed ? new String[0] : new String[]{"LDU"};
        call("com.facebook.FacebookSdk", "setDataProcessingOptions", new Class<?>[]{String[].class, int.class, int.class}, options, 0, 0);
    }
}
