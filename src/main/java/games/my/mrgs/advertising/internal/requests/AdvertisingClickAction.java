/*
 * Builds the campaign-click request map. Each call makes a new instance with the click action,
 * campaign id and SEND_NOW flag, adds sub_id and userAgent only when they are non-empty, and
 * returns the inherited build() result.
 */
package games.my.mrgs.advertising.internal.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

public class AdvertisingClickAction extends MRGSRequest {

    private AdvertisingClickAction() {
        mGet.put("action", "iuas_click_campaign");
    }

    public static MRGSMap createRequest(String campaignId, String subId, String userAgent) {

        AdvertisingClickAction action = new AdvertisingClickAction();
        action.mPost.put("campaign_id", campaignId);
        action.mSendingParams.put("SEND_NOW", true);
        if(MRGSStringUtils.isNotEmpty(subId)) {
            action.mPost.put("sub_id", subId);
        }
        if(!MRGSStringUtils.isEmpty(userAgent)) {
            action.mPost.put("userAgent", userAgent);
        }

        return action.build();
    }
}
