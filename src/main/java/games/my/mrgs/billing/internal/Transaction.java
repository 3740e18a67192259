/*
 * Value object pairing a transaction id with a user id, serialisable to and from a JSON object
 * with the keys "transaction" and "userId". Equality and hashing use both fields, so two records
 * match only when both ids agree.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {

    private static final String TAG = "Transaction";
    private final String transactionId;
    private final String userId;

    public Transaction(String transactionId, String userId) {
        this.transactionId = transactionId;
        this.userId = userId;
    }

    /**
     * Missing keys become empty strings, so a record read from JSON never holds null ids.
     */
    protected Transaction(JSONObject json) {
        this.transactionId = json.optString("transaction", "");
        this.userId = json.optString("userId", "");
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getUserId() {
        return userId;
    }

    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        try {
            out.put("transaction", transactionId);
            out.put("userId", userId);
        } catch (JSONException e) {
            MRGSLog.error(TAG + " " + e);
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Transaction that = (Transaction) o;
        if (!transactionId.equals(that.transactionId)) return false;
        return userId.equals(that.userId);
    }

    @Override
    public int hashCode() {
        int result = transactionId.hashCode();
        result = 31 * result + userId.hashCode();
        return result;
    }
}
