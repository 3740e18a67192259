/*
 * Records a roller that has been shown: its id, the set of campaigns shown from it, and the time
 * it was last saved. These records are stored as JSON in the shown-history. An entity is built
 * either from a live RollerAds or from stored JSON. addCampaigns merges further campaigns, so
 * duplicates collapse. Click and skip times are not kept.
 */
package games.my.mrgs.showcase.internal.data.storage;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.RollerAds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RollerAdsEntity {

    private final String id;
    /**
     * A HashSet keeps each campaign once but no order, so getCampaigns and the JSON output follow
     * the set's iteration order.
     */
    private final Set<CampaignEntity> campaigns = new HashSet<>();
    /**
     * Starts at zero when built from a RollerAds; the storage sets it before saving.
     */
    private long timestamp = 0;

    private RollerAdsEntity(@NonNull RollerAds rollerAds) {
        this.id = rollerAds.getId();

        for (Campaign campaign : rollerAds.getCampaigns()) {
            campaigns.add(CampaignEntity.fromCampaign(campaign));
        }
    }

    private RollerAdsEntity(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getString("id");
        // A missing timestamp reads as 0, which makes this entry the first picked as oldest when
        // the history is trimmed.
        this.timestamp = jsonObject.optLong("timestamp", 0);

        // A missing campaigns array throws. A single malformed campaign is logged and skipped, so
        // the rest are kept.
        JSONArray jsonCampaigns = jsonObject.getJSONArray("campaigns");
        for (int i = 0; i < jsonCampaigns.length(); i++) {
            try {
                campaigns.add(CampaignEntity.fromJson(jsonCampaigns.getJSONObject(i)));
            } catch (JSONException e) {
                MRGSLog.error("RollerAdsEntity.init(json) exception", e);
            }
        }
    }

    @NonNull
    public static RollerAdsEntity fromRollerAds(@NonNull RollerAds rollerAds) {
        return new RollerAdsEntity(rollerAds);
    }

    @NonNull
    public static RollerAdsEntity fromJson(@NonNull JSONObject jsonObject) throws JSONException {
        return new RollerAdsEntity(jsonObject);
    }

    public String getId() {
        return id;
    }

    @NonNull
    public List<CampaignEntity> getCampaigns() {
        // Returns a fresh list, so changing it does not touch the set.
        return new ArrayList<>(campaigns);
    }

    public void addCampaigns(List<CampaignEntity> otherCampaigns) {
        // Campaigns equal to ones already held are ignored by the set.
        campaigns.addAll(otherCampaigns);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("timestamp", timestamp);

        JSONArray jsonCampaigns = new JSONArray();
        for (CampaignEntity campaign : campaigns) {
            jsonCampaigns.put(campaign.toJson());
        }

        json.put("campaigns", jsonCampaigns);
        return json;
    }
}
