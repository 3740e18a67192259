/*
 * Records one shown advert (id, type and view time in seconds) and converts it to and from the
 * MRGSMap form used for storage under the keys campaign_id, campaign_type and view_time.
 */
package games.my.mrgs.advertising.internal.history;

import androidx.annotation.Keep;

import games.my.mrgs.MRGSMap;

public class AdvertHistoryItem {

    final String campaignId;
    final CampaignType campaignType;
    final int viewTimeSeconds;

    private AdvertHistoryItem(String campaignId, CampaignType campaignType, int viewTimeSeconds) {
        this.campaignId = campaignId;
        this.campaignType = campaignType;
        this.viewTimeSeconds = viewTimeSeconds;
    }

    public static AdvertHistoryItem create(String campaignId, CampaignType campaignType, int viewTimeSeconds) {
        return new AdvertHistoryItem(campaignId, campaignType, viewTimeSeconds);
    }

    /**
     * Missing keys default to id "-1" and time 0. The type is matched case-sensitively against the
     * enum names, so a missing or unknown value, e.g. "video", falls back to STATIC.
     */
    public static AdvertHistoryItem fromMRGSMap(MRGSMap map) {
        String campaignId = map.get("campaign_id", "-1");
        int viewTimeSeconds = map.get("view_time", 0);

        CampaignType campaignType = CampaignType.STATIC;
        String campaignTypeString = map.get("campaign_type", "");
        for (CampaignType ct : CampaignType.values()) {
            if (ct.name().equals(campaignTypeString)) {
                campaignType = ct;
                break;
            }
        }

        return AdvertHistoryItem.create(campaignId, campaignType, viewTimeSeconds);
    }

    public MRGSMap toMRGSMap() {
        MRGSMap map = new MRGSMap();
        map.put("campaign_id", campaignId);
        // The exact enum name is stored so that fromMRGSMap can match it back.
        map.put("campaign_type", campaignType.name());
        map.put("view_time", viewTimeSeconds);
        return map;
    }

    @Keep
    public enum CampaignType {
        STATIC,
        ROLLER,
        VIDEO
    }
}
