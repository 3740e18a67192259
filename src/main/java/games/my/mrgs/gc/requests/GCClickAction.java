/*
 * Builds the request map for a campaign click, posting the campaign id with the old user id and
 * old open udid, and always marks the request with SEND_NOW.
 */
package games.my.mrgs.gc.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

public class GCClickAction extends MRGSRequest {

    private GCClickAction() {
        super();

        mGet.put("action", "iuas_click_campaign");
    }

    public static MRGSMap createRequest(String campaignId, String oldUid, String oldAuid) {
        GCClickAction request = new GCClickAction();

        request.mPost.put("campaign_id", campaignId);
        request.mPost.put("oldUserId", oldUid);
        request.mPost.put("oldOpenUdid", oldAuid);

        request.mSendingParams.put("SEND_NOW", true);

        return request.build();
    }
}
