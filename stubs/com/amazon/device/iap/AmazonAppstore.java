// Stand-in for the Amazon Appstore app behind the In-App Purchasing API: its catalogue, the
// signed-in Amazon customer (none until a test signs one in), the receipts a customer owns and the
// purchase screen, which the customer leaves without paying unless a test calls payNextPurchase().
package com.amazon.device.iap;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AmazonAppstore {

    private static final Map<String, Product> catalogue = new LinkedHashMap<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final Set<String> fulfilled = new HashSet<>();
    private static UserData user;
    private static boolean payNext;

    private AmazonAppstore() {
    }

    public static synchronized void reset() {
        catalogue.clear();
        receipts.clear();
        fulfilled.clear();
        user = null;
        payNext = false;
    }

    public static synchronized void signIn(String userId) {
        user = userId != null ? new UserData(userId) : null;
    }

    public static synchronized void addProduct(String sku, ProductType type, String price, String title) {
        // The product's description is set to its title here, so a test cannot give the two
        // different values.
        catalogue.put(sku, new Product(sku, type, price, title, title));
    }

    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    /**
     * A receipt the customer got earlier.
     */
    public static synchronized Receipt addReceipt(String sku) {
        Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, catalogue.get(sku).getProductType(), new Date());
        receipts.add(receipt);
        return receipt;
    }

    public static synchronized boolean isFulfilled(String receiptId) {
        return fulfilled.contains(receiptId);
    }

    static synchronized UserDataResponse userData(RequestId id) {
        return new UserDataResponse(id, user != null ? UserDataResponse.RequestStatus.SUCCESSFUL : UserDataResponse.RequestStatus.FAILED, user);
    }

    static synchronized ProductDataResponse productData(RequestId id, Set<String> skus) {
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                found.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        return new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable);
    }

    static synchronized PurchaseResponse answerPurchaseScreen(RequestId id, String sku) {
        if (!catalogue.containsKey(sku)) {
            return new PurchaseResponse(id, PurchaseResponse.RequestStatus.INVALID_SKU, user, null);
        }
        if (user == null || !payNext) {
            return new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, user, null);
        }
        payNext = false;
        return new PurchaseResponse(id, PurchaseResponse.RequestStatus.SUCCESSFUL, user, addReceipt(sku));
    }

    static synchronized PurchaseUpdatesResponse purchaseUpdates(RequestId id) {
        if (user == null) {
            return new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.FAILED, null, new ArrayList<>());
        }
        List<Receipt> open = new ArrayList<>();
        for (Receipt receipt : receipts) {
            if (receipt.getProductType() != ProductType.CONSUMABLE || !fulfilled.contains(receipt.getReceiptId())) {
                open.add(receipt);
            }
        }
        return new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, open);
    }

    static synchronized void fulfill(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            fulfilled.add(receiptId);
        }
    }
}
