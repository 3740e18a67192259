// Stand-in for the Samsung In-App Purchase library (Galaxy Store IAP), which is not on Maven Central.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo extends PurchaseVo {
    private final String type;
    private final boolean consumable;

    public OwnedProductVo(PurchaseVo purchase, String type, boolean consumable) {
        super(purchase.getItemId(), purchase.getPurchaseId(), purchase.getPaymentId(), purchase.getPassThroughParam());
        this.type = type;
        this.consumable = consumable;
    }

    public String getType() {
        return type;
    }

    public boolean getIsConsumable() {
        return consumable;
    }
}
