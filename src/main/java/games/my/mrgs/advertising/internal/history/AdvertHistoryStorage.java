/*
 * Persists the advert history as one JSON array string under a single key in a private
 * SharedPreferences file, converting each item through its MRGSMap form.
 */
package games.my.mrgs.advertising.internal.history;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;

class AdvertHistoryStorage implements HistoryStorage<List<AdvertHistoryItem>> {

    private final Context context;

    public AdvertHistoryStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences pref() {
        return context.getSharedPreferences("piligrim.history", Context.MODE_PRIVATE);
    }

    @Override
    public List<AdvertHistoryItem> read() {
        List<AdvertHistoryItem> adverts = new ArrayList<>();
        String json = pref().getString("showed_adverts", "");
        // A missing or empty value gives an empty list, so read never returns null.
        if (MRGSStringUtils.isEmpty(json)) return adverts;

        MRGSList mrgsList = MRGSJson.listWithString(json);
        // A null parse result is treated as empty history.
        if (mrgsList != null) {
            // The elements are taken to be maps; any other element type would throw
            // ClassCastException.
            for (MRGSMap item : (Iterable<MRGSMap>) (Iterable) mrgsList) {
                adverts.add(AdvertHistoryItem.fromMRGSMap(item));
            }
        }
        return adverts;
    }

    @Override
    public void write(List<AdvertHistoryItem> value) {
        MRGSList mrgsList = new MRGSList(value.size());
        for (AdvertHistoryItem item : value) {
            mrgsList.add(item.toMRGSMap());
        }
        // apply() saves asynchronously and overwrites the previously stored list as a whole.
        pref().edit().putString("showed_adverts", MRGSJson.stringWithList(mrgsList)).apply();
    }
}
