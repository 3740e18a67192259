/*
 * Converts between the billing module's types. Products and receipts become BankTransaction
 * objects, and Amazon IAP receipts and products become MRGS receipts and a sku-keyed
 * BillingProduct map. Module or JSON configuration becomes Samsung billing parameters. The Amazon
 * product type maps to the module's "subs", "noncons" and "cons" strings in one place, amazonType,
 * which receipts and products share. For Samsung settings, an explicitly registered params object
 * takes priority over the "SamsungBilling" JSON block.
 */
package games.my.mrgs.billing;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Utils for billing module.
 */
final class BillingUtils {

    /**
     * Only BillingProduct exposes transactionId and rawPurchaseInfo, so any other
     * MRGSBillingProduct yields null, and callers must handle a null transaction.
     */
    public static MRGSBillingEntities.MRGSBankTransaction toTransaction(MRGSBillingProduct product) {
        BankTransaction transaction = null;
        if (product instanceof BillingProduct) {
            BillingProduct bankProduct = (BillingProduct) product;
            transaction = new BankTransaction();
            transaction.setTransactionId(bankProduct.transactionId);
            transaction.setRawPurchaseResult(bankProduct.rawPurchaseInfo);
        }
        return transaction;
    }

    /**
     * The receipt id becomes the transaction id; the signature stays null and the quantity stays
     * one.
     */
    static MRGSBillingEntities.MRGSBankTransaction toTransaction(MRGSBillingEntities.MRGSBankReceipt receipt) {
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(receipt.getReceiptId());
        transaction.setRawPurchaseResult(receipt.getRawReceipt());
        return transaction;
    }

    /**
     * Copies the transaction id onto the product; a null transaction or a foreign product changes
     * nothing.
     */
    static void setTransactionId(MRGSBillingProduct product, MRGSBillingEntities.MRGSBankTransaction transaction) {
        if (product instanceof BillingProduct && transaction != null) {
            ((BillingProduct) product).transactionId = transaction.getTransactionIdentifier();
        }
    }

    /**
     * Null for a missing receipt or one without an id.
     */
    static MRGSBillingEntities.MRGSBankReceipt createReceipt(Receipt receipt) {
        if (receipt == null || MRGSStringUtils.isEmpty(receipt.getReceiptId())) {
            return null;
        }
        // The raw result is the receipt's own JSON, so consumers of the raw result see the store's
        // original fields.
        return new MRGSBillingEntities.MRGSBankReceipt(receipt.getReceiptId(), receipt.getSku(),
                amazonType(receipt.getProductType()), receipt.toJSON().toString());
    }

    static MRGSBillingEntities.MRGSBankReceipt createReceipt(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        return result.getReceipt();
    }

    /**
     * Amazon products keyed by sku.
     */
    static Map<String, BillingProduct> convert(Collection<Product> products) {
        // A later product with the same sku replaces an earlier one in the map.
        Map<String, BillingProduct> out = new HashMap<>();
        for (Product product : products) {
            BillingProduct item = new BillingProduct(product.getSku());
            item.title = product.getTitle();
            item.description = product.getDescription();
            item.price = product.getPrice();
            item.type = amazonType(product.getProductType());
            out.put(item.sku, item);
        }
        return out;
    }

    /**
     * A subscription becomes "subs", an entitlement "noncons", and a consumable, any other type or
     * null becomes "cons".
     */
    private static String amazonType(ProductType type) {
        if (type == ProductType.SUBSCRIPTION) {
            return "subs";
        }
        return type == ProductType.ENTITLED ? "noncons" : "cons";
    }

    static MRGSExternalSDKParams.SamsungBillingParams findSamsungParams(
            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesMap,
            Map<String, JSONObject> jsonParams
    ) {
        // When a params object is registered, it is returned as stored and the JSON is not
        // consulted at all.
        if (modulesMap.containsKey(MRGSExternalSDKParams.SamsungBillingParams.class)) {
            return (MRGSExternalSDKParams.SamsungBillingParams) modulesMap.get(MRGSExternalSDKParams.SamsungBillingParams.class);
        }
        // A missing key gives null, which parseSamsungBilling turns into a null result.
        JSONObject modulesJson = jsonParams.get("SamsungBilling");
        return parseSamsungBilling(modulesJson);
    }

    static MRGSExternalSDKParams.SamsungBillingParams parseSamsungBilling(JSONObject samsungBillingObj) {
        // Parameters are built only when "enable" is explicitly true; a missing block or a false
        // or absent flag returns null.
        if (samsungBillingObj != null && samsungBillingObj.optBoolean("enable", false)) {
            final MRGSExternalSDKParams.SamsungBillingParams.OperationMode mode = readOperationMode(samsungBillingObj.optString("mode"));
            return MRGSExternalSDKParams.SamsungBillingParams.init(mode);
        } else {
            return null;
        }
    }

    private static MRGSExternalSDKParams.SamsungBillingParams.OperationMode readOperationMode(String value) {
        // Compares the "mode" string exactly, case-sensitive, with each mode's modeName in
        // declaration order. An empty or missing value, or one that matches no modeName, falls
        // back to PRODUCTION.
        if (MRGSStringUtils.isNotEmpty(value)) {
            for (MRGSExternalSDKParams.SamsungBillingParams.OperationMode mode : MRGSExternalSDKParams.SamsungBillingParams.OperationMode.values()) {
                if (mode.modeName.equals(value)) {
                    return mode;
                }
            }
        }
        return MRGSExternalSDKParams.SamsungBillingParams.OperationMode.PRODUCTION;
    }

}
