/*
 * Sets the IronSource metadata do_not_sell as text, "false" when sharing is allowed and "true"
 * when not, the inverse of the choice.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;

class IronSourcePrivacy extends BasePrivacy {
    IronSourcePrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isLibraryExists() {
        return exists("com.ironsource.mediationsdk.IronSource");
    }

    @Override
    void setSale(boolean allowed) {
        IronSource.setMetaData("do_not_sell", allowed ? "false" : "true");
    }
}
