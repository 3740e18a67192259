/*
 * Receives a purchase operation's outcome together with the purchases it concerns.
 */
package games.my.mrgs.billing.internal.mygames;

import java.util.List;

public interface OnPurchasesUpdatedListener {
    void onPurchasesUpdated(OperationResult result, List<Purchase> purchases);
}
