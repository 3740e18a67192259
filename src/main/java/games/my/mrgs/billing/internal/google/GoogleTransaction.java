/*
 * Transaction that also records when it was created, in MRGS.timeUnix units, and carries that time
 * through its JSON form as "transactionTime".
 */
package games.my.mrgs.billing.internal.google;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleTransaction extends Transaction {

    private static final String TAG = "GoogleTransaction";

    private long transactionTime;

    /**
     * The order id becomes the transaction id and the developer payload fills the user id slot.
     * The time is stamped at construction.
     */
    public GoogleTransaction(String orderId, String developerPayload) {
        super(orderId, developerPayload);
        this.transactionTime = MRGS.timeUnix();
    }

    private GoogleTransaction(JSONObject json) {
        super(json);
        // A missing transactionTime reads as 0.
        this.transactionTime = json.optLong("transactionTime");
    }

    public static GoogleTransaction fromJson(JSONObject json) {
        return new GoogleTransaction(json);
    }

    public long getTransactionTime() {
        return transactionTime;
    }

    @Override
    public JSONObject toJson() {
        JSONObject out = super.toJson();
        try {
            out.put("transactionTime", transactionTime);
        } catch (JSONException e) {
            MRGSLog.error(TAG + " " + e);
        }
        return out;
    }
}
