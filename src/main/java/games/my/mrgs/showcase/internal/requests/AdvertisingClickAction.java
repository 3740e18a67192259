/*
 * Builds the click request for a campaign, with the campaign id in the POST body and SEND_NOW set
 * among the sending params.
 */
package games.my.mrgs.showcase.internal.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

public class AdvertisingClickAction extends MRGSRequest {

    private AdvertisingClickAction() {
        mGet.put("action", "iuas_click_campaign");
    }

    public static MRGSMap createRequest(String campaign_id, String userAgent) {
        AdvertisingClickAction request = new AdvertisingClickAction();
        request.mPost.put("campaign_id", campaign_id);
        request.mSendingParams.put("SEND_NOW", true);

        // An empty user agent is left out rather than sent as an empty field.
        if (!MRGSStringUtils.isEmpty(userAgent)) {
            request.mPost.put("userAgent", userAgent);
        }
        return request.build();
    }

}
