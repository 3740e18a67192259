/*
 * Outcomes are split by kind: a products load succeeds or fails, and a purchase succeeds, fails,
 * is cancelled or is pending. Each callback carries the response or result object, and one further
 * signal marks the end of a restore.
 */
package games.my.mrgs.billing;

/**
 * Receives every billing result; backends call it on the UI thread.
 */
public interface MRGSBillingDelegate {

    void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onTransactionsRestoreCompleted();
}
