/*
 * Immutable record of one viewed advert: its id, whether it was a static campaign or a roller, and
 * its view time in seconds. HistoryStorage persists it through toMRGSMap and fromMRGSMap, which
 * share the keys campaign_id, campaign_type and view_time. HistoryManager and WatchHistory read
 * its package-private fields directly.
 */
package games.my.mrgs.showcase.internal.history;

import androidx.annotation.Keep;

import games.my.mrgs.MRGSMap;

public class HistoryItem {

    @Keep
    public enum CampaignType {
        STATIC, ROLLER
    }

    /**
     * Package-private so HistoryManager and WatchHistory in this package can read them without
     * getters.
     */
    final String campaignId;
    final CampaignType campaignType;
    final int viewTimeSeconds;

    private HistoryItem(String campaignId, CampaignType campaignType, int viewTimeSeconds) {
        this.campaignId = campaignId;
        this.campaignType = campaignType;
        this.viewTimeSeconds = viewTimeSeconds;
    }

    public static HistoryItem create(String campaignId, CampaignType campaignType, int viewTimeSeconds) {
        return new HistoryItem(campaignId, campaignType, viewTimeSeconds);
    }

    /**
     * Missing keys fall back to id "-1", view time 0 and type STATIC, and an unknown type string
     * also gives STATIC. view_time is read as an int.
     */
    public static HistoryItem fromMRGSMap(MRGSMap map) {
        String campaignId = map.get("campaign_id", "-1");
        int viewTimeSeconds = map.get("view_time", 0);

        CampaignType type = CampaignType.STATIC;
        String stringType = map.get("campaign_type", "");
        // Matching is exact and case-sensitive on the enum name, so a stored "roller" or an empty
        // string leaves the default STATIC.
        for (CampaignType candidate : CampaignType.values()) {
            if (candidate.name().equals(stringType)) {
                type = candidate;
                break;
            }
        }

        return create(campaignId, type, viewTimeSeconds);
    }

    public MRGSMap toMRGSMap() {
        MRGSMap map = new MRGSMap();
        map.put("campaign_id", campaignId);
        // Stored as the upper-case enum name so fromMRGSMap can match it back; WatchHistory sends
        // a lower-case form instead.
        map.put("campaign_type", campaignType.name());
        map.put("view_time", viewTimeSeconds);
        return map;
    }
}
