// Stand-in for Huawei HMS In-App Purchases (com.huawei.hms:iap), which is not on Maven Central.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * Owned purchases as three parallel lists: purchase JSON, product id and signature.
 */
public class OwnedPurchasesResult extends Result {
    private final List<String> inAppPurchaseDataList = new ArrayList<>();
    private final List<String> itemList = new ArrayList<>();
    private final List<String> inAppSignature = new ArrayList<>();

    public void add(String purchaseData, String productId, String signature) {
        inAppPurchaseDataList.add(purchaseData);
        itemList.add(productId);
        inAppSignature.add(signature);
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getItemList() {
        return itemList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }
}
