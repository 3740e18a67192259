/*
 * Builds the request map that reports a campaign begin: the private constructor fixes the
 * iuas_begin_campaign action and createRequest posts the campaign id.
 */
package games.my.mrgs.gc.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

public class GCCampaignBeginRequest extends MRGSRequest {

    private GCCampaignBeginRequest() {
        super();

        mGet.put("action", "iuas_begin_campaign");
    }

    public static MRGSMap createRequest(String campaignId) {
        GCCampaignBeginRequest request = new GCCampaignBeginRequest();

        request.mPost.put("campaign_id", campaignId);

        return request.build();
    }
}
