/*
 * Turns a history list into the watch_history payload that RollerAdsRequest and
 * RollerAdsTestRequest attach, splitting the items into a campaigns list and a rollers list under
 * one map.
 */
package games.my.mrgs.showcase.internal.history;

import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WatchHistory {
    private List<HistoryItem> items;

    public static WatchHistory from(List<HistoryItem> history) {
        // Returns null for an empty history; the request builders check for null and then leave
        // watch_history out.
        return history.isEmpty() ? null : new WatchHistory(history);
    }

    private WatchHistory(List<HistoryItem> history) {
        this.items = history;
    }

    public MRGSMap toMRGSMap() {
        List<MRGSMap> campaignsList = new ArrayList<>();
        List<MRGSMap> rollersList = new ArrayList<>();
        for (HistoryItem item : items) {
            MRGSMap map = new MRGSMap();
            // Campaign entries carry their type in lower case, e.g. "static", while roller entries
            // use the key roller_id and omit the type.
            if (item.campaignType != HistoryItem.CampaignType.ROLLER) {
                map.put("campaign_id", item.campaignId);
                map.put("campaign_type", item.campaignType.name().toLowerCase(Locale.ROOT));
                map.put("view_time", item.viewTimeSeconds);
                campaignsList.add(map);
            } else {
                map.put("roller_id", item.campaignId);
                map.put("view_time", item.viewTimeSeconds);
                rollersList.add(map);
            }

        }
        MRGSMap map = new MRGSMap();
        map.put("campaigns", campaignsList);
        map.put("rollers", rollersList);
        return map;
    }
}
