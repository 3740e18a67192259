/*
 * Writes privacy.consent as the boolean choice into a new MetaData object built on the application
 * context; commit() applies the value.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.unity3d.ads.metadata.MetaData;

class UnityAdsPrivacy extends BasePrivacy {
    UnityAdsPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isLibraryExists() {
        return exists("com.unity3d.ads.metadata.MetaData");
    }

    @Override
    void setSale(boolean allowed) {
        MetaData metaData = new MetaData(context);
        metaData.set("privacy.consent", allowed);
        metaData.commit();
    }
}
