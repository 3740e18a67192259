// Stand-in for the Galaxy Store app behind the Samsung IAP library: its catalogue, the items a
// buyer owns and the payment screen, which the buyer cancels unless a test calls
// payNextPurchase(), as a buyer paying would.
package com.samsung.android.sdk.iap.lib.helper;

import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GalaxyStore {

    static volatile boolean installed = true;
    private static final Map<String, ProductVo> catalogue = new LinkedHashMap<>();
    private static final List<OwnedProductVo> owned = new ArrayList<>();
    private static boolean payNext;

    private GalaxyStore() {
    }

    public static synchronized void reset() {
        installed = true;
        catalogue.clear();
        owned.clear();
        payNext = false;
    }

    public static void setInstalled(boolean value) {
        installed = value;
    }

    /**
     * type: "item" or "subscription".
     */
    public static synchronized void addProduct(String itemId, String name, double price, String currency, String type) {
        catalogue.put(itemId, new ProductVo(itemId, name, price, currency, type));
    }

    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /**
     * An item the buyer bought earlier and has not consumed.
     */
    public static synchronized PurchaseVo addOwnedPurchase(String itemId, String passThroughParam) {
        return newPurchase(itemId, passThroughParam);
    }

    public static synchronized int ownedCount() {
        return owned.size();
    }

    static synchronized ArrayList<ProductVo> products(String itemIds) {
        ArrayList<ProductVo> out = new ArrayList<>();
        List<String> wanted = Arrays.asList(itemIds.split(","));
        for (ProductVo vo : catalogue.values()) {
            if (itemIds.isEmpty() || wanted.contains(vo.getItemId())) {
                out.add(vo);
            }
        }
        return out;
    }

    static synchronized PurchaseVo answerPaymentScreen(String itemId, String passThroughParam) {
        if (!payNext || !catalogue.containsKey(itemId)) {
            return null;
        }
        payNext = false;
        return newPurchase(itemId, passThroughParam);
    }

    static synchronized ArrayList<OwnedProductVo> owned(String type) {
        ArrayList<OwnedProductVo> out = new ArrayList<>();
        for (OwnedProductVo vo : owned) {
            if ("all".equals(type) || vo.getType().equals(type)) {
                out.add(vo);
            }
        }
        return out;
    }

    static synchronized ArrayList<ConsumeVo> consume(String purchaseIds) {
        ArrayList<ConsumeVo> out = new ArrayList<>();
        for (String id : purchaseIds.split(",")) {
            boolean removed = owned.removeIf(vo -> vo.getPurchaseId().equals(id));
            out.add(new ConsumeVo(id, removed ? 0 : 1));
        }
        return out;
    }

    private static PurchaseVo newPurchase(String itemId, String passThroughParam) {
        PurchaseVo purchase = new PurchaseVo(itemId, UUID.randomUUID().toString(), "TPMT" + UUID.randomUUID(), passThroughParam);
        String type = catalogue.get(itemId).getType();
        owned.add(new OwnedProductVo(purchase, type, "item".equals(type)));
        return purchase;
    }
}
