/*
 * Records and looks up verified transactions. Each check passes the storage both the transaction
 * id and the user id, the same pair that saveTransaction writes.
 */
package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.google.GoogleTransaction;
import games.my.mrgs.billing.internal.google.TransactionStorage;

/**
 * Transactions already verified for a user, kept in the shared transaction storage.
 */
final class MRGSBillingTransactions {

    private final TransactionStorage storage = new TransactionStorage();

    void saveTransaction(String transactionId, String userId) {
        storage.write(new GoogleTransaction(transactionId, userId));
    }

    boolean isTransactionSent(String transactionId, String userId) {
        return storage.isExist(transactionId, userId);
    }
}
