/*
 * Persists the view history as one JSON array string in a private SharedPreferences file,
 * converting each item through HistoryItem's map form. read rebuilds the list, and write replaces
 * the whole stored string.
 */
package games.my.mrgs.showcase.internal.history;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

class HistoryStorage implements Storage<List<HistoryItem>> {
    private final Context context;

    public HistoryStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences pref() {
        return context.getSharedPreferences("mrgs.showcase.history", Context.MODE_PRIVATE);
    }

    @Override
    public List<HistoryItem> read() {
        List<HistoryItem> history = new ArrayList<>();
        SharedPreferences pref = pref();
        // A missing key or an empty string means no history and yields an empty list.
        String value = pref.getString("showed_adverts", "");
        if (MRGSStringUtils.isEmpty(value)) {
            return history;
        }
        MRGSList list = MRGSJson.listWithString(value);
        // JSON that fails to parse comes back as null here and is treated as no history.
        if (list != null) {
            for (Object item : list) {
                // Each element must be a JSON object; anything else fails the cast and throws
                // ClassCastException.
                history.add(HistoryItem.fromMRGSMap((MRGSMap) item));
            }
        }
        return history;
    }

    @Override
    public void write(List<HistoryItem> values) {
        SharedPreferences pref = pref();
        MRGSList list = new MRGSList(values.size());
        for (HistoryItem item : values) {
            list.add(item.toMRGSMap());
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // write does not block on I/O.
        pref.edit()
                .putString("showed_adverts", MRGSJson.stringWithList(list))
                .apply();
    }
}
