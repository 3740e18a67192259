/*
 * Turns a list of history items into one MRGSMap with separate "campaigns" and "rollers" lists,
 * each using its own key layout.
 */
package games.my.mrgs.advertising.internal.history;

import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WatchHistory {

    private List<AdvertHistoryItem> items;

    public static WatchHistory from(List<AdvertHistoryItem> items) {
        // Returns null for an empty list, so callers must check for null before using it.
        return items.isEmpty() ? null : new WatchHistory(items);
    }

    private WatchHistory(List<AdvertHistoryItem> items) {
        this.items = items;
    }

    public MRGSMap toMRGSMap() {
        List<MRGSMap> campaigns = new ArrayList<>();
        List<MRGSMap> rollers = new ArrayList<>();

        for (AdvertHistoryItem item : items) {
            MRGSMap map = new MRGSMap();
            if (item.campaignType != AdvertHistoryItem.CampaignType.ROLLER) {
                map.put("campaign_id", item.campaignId);
                // Lowercased here, unlike the stored form, e.g. VIDEO becomes "video".
                map.put("campaign_type", item.campaignType.name().toLowerCase(Locale.ROOT));
                map.put("view_time", item.viewTimeSeconds);
                campaigns.add(map);
            } else {
                // Rollers carry their id under roller_id and include no type.
                map.put("roller_id", item.campaignId);
                map.put("view_time", item.viewTimeSeconds);
                rollers.add(map);
            }
        }

        MRGSMap history = new MRGSMap();
        history.put("campaigns", campaigns);
        history.put("rollers", rollers);

        return history;
    }
}
