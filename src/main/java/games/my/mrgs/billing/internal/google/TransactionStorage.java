/*
 * Keeps an in-memory list of Google transactions mirrored to an encoded JSON file, so isExist can
 * tell whether an order was already seen for a user within the cache window. read decodes the file
 * with the key built by getEncryptionKey. write appends one record and rewrites the whole file.
 * The list is reloaded whenever it is empty. write and isExist are synchronized, while loadData,
 * read and save are not.
 */
package games.my.mrgs.billing.internal.google;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Хранилище данных о совершённых покупках.
 */
public class TransactionStorage {

    private static final String TAG = "TransactionStorage";
    /**
     * Ten days in seconds, 864000.
     */
    private static final long CACHE_TIME_MAX = TimeUnit.DAYS.toSeconds(10); // 10 days
    // placeholder key
    private static final int[] ENCRYPT_KEY = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * An empty list is taken as a cue to reload from disk, so a file with no records is reread on
     * each call.
     */
    private List<GoogleTransaction> transactions = new ArrayList<>();

    private String getStorageFile() {
        return MRGSFileManager.getPastboardPath() + "transactions.dat";
    }

    public void loadData() {
        transactions = read();
    }

    /**
     * Returns a new list and leaves the field alone. A missing file, a failed decode or malformed
     * JSON each give an empty list, and the last two also log an error.
     */
    public List<GoogleTransaction> read() {
        MRGSLog.function();
        List<GoogleTransaction> transactions;

        byte[] data = MRGSFileManager.readFile(getStorageFile());
        if (data == null) {
            transactions = new ArrayList<>();
            return transactions;
        }
        
        byte[] decoded = MRGS.decode(data, getEncryptionKey().getBytes());
        if (decoded == null) {
            MRGSLog.error(TAG + " cannot decode transactions");
            transactions = new ArrayList<>();
        } else {
            transactions = new ArrayList<>();
            String transactionsAsString = new String(decoded, Charset.forName("utf-8"));
            try {
                JSONArray array = new JSONArray(transactionsAsString);
                for (int i = 0; i < array.length(); i++) {
                    transactions.add(GoogleTransaction.fromJson(array.getJSONObject(i)));
                }
            } catch (JSONException e) {
                MRGSLog.error(TAG + " cannot create JSONArray, cause: " + e);
                transactions = new ArrayList<>();
            }
        }
        return transactions;
    }

    public synchronized void write(GoogleTransaction transaction) {
        MRGSLog.function();
        // A record without a transaction id is dropped without writing.
        if (MRGSStringUtils.isNotEmpty(transaction.getTransactionId())) {
            // Loading first keeps earlier records from being overwritten when the whole list is
            // saved.
            if (transactions.isEmpty()) {
                loadData();
            }
            transactions.add(transaction);
            save(transactions);
        }
    }

    public void save(List<GoogleTransaction> transactions) {
        MRGSLog.function();
        // An empty list writes nothing and leaves any existing file as it is.
        if (!transactions.isEmpty()) {
            JSONArray array = new JSONArray();
            for (GoogleTransaction transaction : transactions) {
                array.put(transaction.toJson());
            }
            MRGSFileManager.writeFile(
                    MRGS.encode(array.toString().getBytes(Charset.forName("utf-8")), getEncryptionKey().getBytes()),
                    getStorageFile());
        }
    }

    public synchronized boolean isExist(String transactionId, String userId) {
        // An empty transaction id or user id never matches.
        if (MRGSStringUtils.isEmpty(transactionId) || MRGSStringUtils.isEmpty(userId)) {
            return false;
        }

        if (transactions.isEmpty()) {
            loadData();
        }
        GoogleTransaction selected = null;
        for (GoogleTransaction transaction : transactions) {
            if (transaction.getTransactionId().equals(transactionId)
                    && transaction.getUserId().equals(userId)) {
                selected = transaction;
                break;
            }
        }
        // Only the first record with both ids is checked. For example, with the clock at 1000000,
        // a record stamped 200000 is 800000 behind and still counts. One stamped 100000 is 900000
        // behind and is treated as absent.
        return selected != null && isNotExpired(selected);
    }

    private boolean isNotExpired(GoogleTransaction transaction) {
        return (MRGS.timeUnix() - transaction.getTransactionTime() < CACHE_TIME_MAX);
    }

    private String getEncryptionKey() {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < ENCRYPT_KEY.length; i++) {
            // Each entry is XORed with its index plus 39. Because + binds tighter than ^, the
            // offset is added before the XOR.
            out.append((char) (39 + i ^ ENCRYPT_KEY[i]));
        }
        return out.toString();
    }
}
