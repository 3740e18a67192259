// Stand-in for the Mintegral ads SDK's factory and SDK object: keeps the do-not-track status.
package com.mbridge.msdk.out;

public final class MBridgeSDKFactory {
    private static final MBridgeSDK SDK = new MBridgeSDK();

    private MBridgeSDKFactory() {
    }

    public static MBridgeSDK getMBridgeSDK() {
        return SDK;
    }

    public static final class MBridgeSDK {
        private volatile boolean doNotTrack;

        public void setDoNotTrackStatus(boolean value) {
            doNotTrack = value;
        }

        public boolean getDoNotTrackStatus() {
            return doNotTrack;
        }
    }
}
