/*
 * Holds one roller of ad campaigns with its id and click and skip times in seconds. It converts to
 * and from the string-valued map form that is received and stored, and it can also be built from
 * the slimmer stored entity. fromMRGSMap and toMRGSMap use the same keys, with the times kept as
 * decimal strings. getCampaigns hands out only a copy, but removeCampaign changes the internal
 * list in place.
 */
package games.my.mrgs.showcase.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.data.storage.CampaignEntity;
import games.my.mrgs.showcase.internal.data.storage.RollerAdsEntity;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RollerAds {

    private static final String TAG = "RollerAds";

    private String id = "";
    private int clickTimeSeconds = 0;
    private int skipTimeSeconds = 0;

    /**
     * Starts as the immutable empty list, and both factories replace it with an ArrayList.
     */
    private List<Campaign> campaigns = Collections.emptyList();

    /**
     * A null map yields a roller with an empty id, zero times and no campaigns.
     */
    public static RollerAds fromMRGSMap(@Nullable MRGSMap responseMap) {
        RollerAds rollerAds = new RollerAds();

        if (responseMap != null) {
            // If the key is missing, id stays null; getId maps that to an empty string.
            rollerAds.id = (String) responseMap.get("id");
            String clickTimeStr = (String) responseMap.get("click_time");
            String skipTimeStr = (String) responseMap.get("skip_time");

            // A missing or empty time string leaves the time at zero, while a non-numeric string
            // makes parseInt throw NumberFormatException out of this factory.
            if (MRGSStringUtils.isNotEmpty(clickTimeStr)) {
                rollerAds.clickTimeSeconds = Integer.parseInt(clickTimeStr);
            }

            if (MRGSStringUtils.isNotEmpty(skipTimeStr)) {
                rollerAds.skipTimeSeconds = Integer.parseInt(skipTimeStr);
            }

            // printing campaigns
            MRGSList campaignsList = (MRGSList) responseMap.get("campaigns");
            StringBuilder campaignsListInfo = new StringBuilder();
            if (campaignsList != null) {

                // Capacity comes from the raw list size. Campaigns for which Campaign.fromMRGSMap
                // returns null are dropped, so the final size can be smaller.
                rollerAds.campaigns = new ArrayList<>(campaignsList.size());

                for (Object campaignObj : campaignsList) {
                    // Each element is cast to MRGSMap, so any other element type throws
                    // ClassCastException.
                    MRGSMap campaignMap = (MRGSMap) campaignObj;

                    Campaign campaign = Campaign.fromMRGSMap(campaignMap);
                    if (campaign != null) {
                        campaignsListInfo.append(campaign.getId());
                        campaignsListInfo.append(", ");

                        rollerAds.campaigns.add(campaign);
                    }
                }
            }
            // This logs even when there is no campaign list, printing empty text; each kept id is
            // followed by a comma and space.
            MRGSLog.vp(TAG + " campaigns: " + campaignsListInfo);
        }

        return rollerAds;
    }

    /**
     * The entity carries only the id and campaigns, so click and skip times stay zero here.
     * Campaign order follows the entity's list.
     */
    public static RollerAds fromRollerAdsEntity(RollerAdsEntity entity) {
        RollerAds rollerAds = new RollerAds();
        rollerAds.id = entity.getId();

        List<CampaignEntity> entityCampaigns = entity.getCampaigns();
        rollerAds.campaigns = new ArrayList<>(entityCampaigns.size());
        for (CampaignEntity campaignEntity : entityCampaigns) {
            Campaign campaign = Campaign.fromCampaignEntity(campaignEntity);
            rollerAds.campaigns.add(campaign);
        }

        return rollerAds;
    }

    public String getId() {
        return id == null ? "" : id;
    }

    public List<Campaign> getCampaigns() {
        // Returns a copy, so callers cannot change this roller's campaigns through the result.
        return new ArrayList<>(campaigns);
    }

    public Campaign removeCampaign(int index) {
        // Removes and returns the campaign, shrinking getCampaignsSize by one; an out-of-range
        // index throws.
        return campaigns.remove(index);
    }

    public int getCampaignsSize() {
        return campaigns.size();
    }

    public @NonNull MRGSMap toMRGSMap() {

        MRGSMap responseMap = new MRGSMap();

        // A null id is left out of the map, so reading it back yields a null id again.
        if (id != null) {
            responseMap.put("id", id);
        }

        responseMap.put("click_time", String.valueOf(clickTimeSeconds));
        responseMap.put("skip_time", String.valueOf(skipTimeSeconds));

        // The campaigns key is written only when there is at least one campaign. A map without it
        // reads back with the empty default, so emptiness survives a round trip.
        if (campaigns.size() > 0) {
            MRGSList campaignsList = new MRGSList(campaigns.size());
            for (Campaign campaign : campaigns) {
                MRGSMap campaignMap = campaign.toMRGSMap();
                campaignsList.add(campaignMap);
            }
            responseMap.put("campaigns", campaignsList);
        }

        return responseMap;
    }
}
