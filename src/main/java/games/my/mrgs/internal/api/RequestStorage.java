/*
 * Persists a list of HttpRequest objects across runs as one encoded file in the app's writable
 * directory. write turns each request into JSON through ApiUtils, gathers them in a JSONArray,
 * encodes the text with a key rebuilt by encryptString and stores it, and read reverses those
 * steps. Both methods are synchronized on the instance, so calls on one RequestStorage don't
 * interleave, and both derive the same path and key, so a file written by one can be read by the
 * other.
 */
package games.my.mrgs.internal.api;

import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestStorage {

    /**
     * Both read and write build their key from this array, so changing it leaves files written
     * earlier undecodable.
     */
    public static final int[] ENCRIPT_BUFFER = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    public synchronized List<HttpRequest> read() {
        List<HttpRequest> requests = new ArrayList<>();

        final String encryptedPath = MRGSFileManager.getWritableAppPath() + "request_buf.buf";
        byte[] data = MRGSFileManager.readFile(encryptedPath);

        // A missing file or a failed decode gives an empty list rather than an error.
        if (data != null) {
            String key = encryptString(ENCRIPT_BUFFER);
            byte[] decodedData = MRGS.decode(data, key.getBytes());

            if (decodedData != null) {
                try {
                    String jsonStr = new String(decodedData, Charset.forName("utf-8"));
                    JSONArray jsonArray = new JSONArray(jsonStr);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each element is parsed on its own, so one malformed entry is logged and
                        // skipped while the rest still load.
                        try {
                            HttpRequest r = ApiUtils.fromJson(jsonArray.getJSONObject(i));
                            requests.add(r);
                        } catch (Exception ex) {
                            Log.e("MRGService", ex.getMessage(), ex);
                        }
                    }
                } catch (Exception ex) {
                    // Text that doesn't parse as a JSON array gives an empty list.
                    Log.e("MRGService", ex.getMessage(), ex);
                }
            }
        }
        return requests;
    }

    public synchronized void write(List<HttpRequest> httpRequests) throws IOException {
        JSONArray jsonArray = new JSONArray();

        for (HttpRequest request : httpRequests) {
            try {
                JSONObject jsonObject = ApiUtils.toJson(request);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                // A request that fails to serialize is left out of the file, so it is gone after
                // the next read.
                Log.e("MRGService", e.getMessage(), e);
            }
        }
        String jsonHttpRequests = jsonArray.toString();

        byte[] jsonData = jsonHttpRequests.getBytes();
        String encryptionKey = encryptString(ENCRIPT_BUFFER);
        byte[] encryptedData = MRGS.encode(jsonData, encryptionKey.getBytes());

        final String encryptedPath = MRGSFileManager.getWritableAppPath() + "request_buf.buf";

        MRGSFileManager.writeFile(encryptedData, encryptedPath);
    }

    // Each value is XOR-ed with its index plus 39 to restore the key.
    public static String encryptString(int[] protectedString) {
        String key = "";
        int key_length = protectedString.length;

        // The key gets one char per array element; for example the element at index 1 is XOR-ed
        // with 40.
        for (int i = 0; i < key_length; ++i) {
            char unval = (char) protectedString[i];
            int sum = 39 + i;
            key += (char) (unval ^ sum);
        }

        return key;
    }
}
