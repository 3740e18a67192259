package games.my.mrgs.billing;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * Utils for billing module.
 */
final class BillingUtils {

    /**
     * Returns null for any product that is not a BillingProduct; callers must handle that.
     */
    public static MRGSBillingEntities.MRGSBankTransaction toTransaction(MRGSBillingProduct product) {
        BankTransaction transaction = null;
        if (product instanceof BillingProduct) {
            BillingProduct bankProduct = (BillingProduct) product;
            transaction = new BankTransaction();
            // Takes the deprecated transactionId field, which createWithPurchaseInfoWithType never
            // fills, so it stays "" unless set elsewhere.
            transaction.setTransactionId(bankProduct.transactionId);
            transaction.setRawPurchaseResult(bankProduct.rawPurchaseInfo);
        }
        return transaction;
    }

    /**
     * Explicitly registered module params take precedence over the "SamsungBilling" JSON block.
     */
    static MRGSExternalSDKParams.SamsungBillingParams findSamsungParams(
            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesMap,
            Map<String, JSONObject> jsonParams
    ) {
        if (modulesMap.containsKey(MRGSExternalSDKParams.SamsungBillingParams.class)) {
            return (MRGSExternalSDKParams.SamsungBillingParams) modulesMap.get(MRGSExternalSDKParams.SamsungBillingParams.class);
        }
        JSONObject modulesJson = jsonParams.get("SamsungBilling");
        return parseSamsungBilling(modulesJson);
    }

    static MRGSExternalSDKParams.SamsungBillingParams parseSamsungBilling(JSONObject samsungBillingObj) {
        // Returns null both when the block is absent and when "enable" is missing or false.
        if (samsungBillingObj != null && samsungBillingObj.optBoolean("enable", false)) {
            final MRGSExternalSDKParams.SamsungBillingParams.OperationMode mode = readOperationMode(samsungBillingObj.optString("mode"));
            return MRGSExternalSDKParams.SamsungBillingParams.init(mode);
        } else {
            return null;
        }
    }

    /**
     * Matches on modeName exactly (case-sensitive); an empty or unknown value falls back to
     * PRODUCTION.
     */
    private static MRGSExternalSDKParams.SamsungBillingParams.OperationMode readOperationMode(String value) {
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
