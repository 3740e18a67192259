/*
 * Builds the show-campaign request that AdsEvents queues when a campaign is shown; the roller id
 * and user agent are optional POST fields added only when present.
 */
package games.my.mrgs.showcase.internal.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

public class AdvertisingCompleteRequest extends MRGSRequest {

    private AdvertisingCompleteRequest() {
        mGet.put("action", "iuas_show_campaign");
    }

    public static MRGSMap newRequest(String campaignId, Optional<String> rollerId,
                                     String userAgent) {
        AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();
        request.mPost.put("campaign_id",campaignId);

        // An empty Optional leaves roller_id out of the body entirely.
        if (rollerId.isPresent()) {
            request.mPost.put("roller_id", rollerId.get());
        }
        if (!MRGSStringUtils.isEmpty(userAgent)) {
            request.mPost.put("userAgent", userAgent);
        }
        return request.build();
    }
}
