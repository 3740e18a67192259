/*
 * A module providing this turns on the mob-tracking config flag.
 */
package games.my.mrgs.internal;

/**
 * A module that reports purchases to a mobile tracking SDK.
 */
public interface MobTrackingBridge {

    void dispatchPurchase(String skuDetails, String purchaseData, String signature);
}
