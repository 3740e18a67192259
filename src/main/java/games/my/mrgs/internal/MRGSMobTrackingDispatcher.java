/*
 * Forwards a store purchase's raw data to the mobile tracking bridge of the modules manager.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGService;

/**
 * Hands purchases to the mobile tracking module, when one was initialised.
 */
public final class MRGSMobTrackingDispatcher {

    private MRGSMobTrackingDispatcher() {
    }

    public static void dispatchPurchase(String skuDetails, String purchaseData, String signature) {
        // Casts MRGService.getInstance() to MRGServiceImpl; with no bridge present, the purchase
        // is dropped without a word.
        MobTrackingBridge bridge = ((MRGServiceImpl) MRGService.getInstance()).getModulesManager().getMobTrackingBridge();
        if (bridge != null) {
            bridge.dispatchPurchase(skuDetails, purchaseData, signature);
        }
    }
}
