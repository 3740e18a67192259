/*
 * Builds the request map for the iuas_show_campaign action with a campaign_id post field;
 * createRequest constructs, fills and builds the request in one call.
 */
package games.my.mrgs.gc.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

public class GCCampaignCompleteRequest extends MRGSRequest {

    private GCCampaignCompleteRequest() {
        super();

        mGet.put("action", "iuas_show_campaign");
    }

    public static MRGSMap createRequest(String campaignId) {
        GCCampaignCompleteRequest request = new GCCampaignCompleteRequest();

        request.mPost.put("campaign_id", campaignId);

        return request.build();
    }
}
