/*
 * Stores the identity of a shown campaign, its id and recipient id, and converts it to and from a
 * JSON object with keys "id" and "recipient_id". Equality and hashing use both fields, so a set of
 * these entities holds each id and recipient pair once. RollerAdsEntity relies on this to merge
 * campaigns that are shown again.
 */
package games.my.mrgs.showcase.internal.data.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.showcase.internal.data.Campaign;

import org.json.JSONException;
import org.json.JSONObject;

public final class CampaignEntity {

    private final String id;
    private final int recipientId;

    private CampaignEntity(@NonNull Campaign campaign) {
        this.id = campaign.getId();
        this.recipientId = campaign.getRecipientId();
    }

    private CampaignEntity(JSONObject jsonObject) throws JSONException {
        // getString and getInt throw JSONException when a key is missing or cannot be converted,
        // and fromJson passes that exception to its caller.
        this.id = jsonObject.getString("id");
        this.recipientId = jsonObject.getInt("recipient_id");
    }

    @NonNull
    public static CampaignEntity fromCampaign(@NonNull Campaign campaign) {
        return new CampaignEntity(campaign);
    }

    @NonNull
    public static CampaignEntity fromJson(JSONObject jsonObject) throws JSONException {
        return new CampaignEntity(jsonObject);
    }

    public String getId() {
        return id;
    }

    public int getRecipientId() {
        return recipientId;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("recipient_id", recipientId);
        return json;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CampaignEntity that = (CampaignEntity) o;
        if(recipientId != that.recipientId) {
            return false;
        }

        // A null id would make equals and hashCode throw NullPointerException.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // This combines the same two fields as equals, so equal entities hash alike.
        return id.hashCode() * 31 + recipientId;
    }
}
