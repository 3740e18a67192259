/*
 * Sets the SDK's do-not-track status to the inverse of the choice, so tracking is marked off when
 * sharing is not allowed.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;

import com.mbridge.msdk.out.MBridgeSDKFactory;

class MintegralPrivacy extends BasePrivacy {
    MintegralPrivacy(Activity activity) {
        super(activity);
    }

    @Override
    public boolean isLibraryExists() {
        return exists("com.mbridge.msdk.out.MBridgeSDKFactory");
    }

    @Override
    void setSale(boolean allowed) {
        MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(!allowed);
    }
}
