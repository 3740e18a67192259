/*
 * Builds the test-campaign request for a given iuas_id. It has the same feature flags as
 * RollerAdsRequest plus roller, but no userAgentSupported flag and no user agent.
 */
package games.my.mrgs.showcase.internal.requests;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.showcase.internal.history.WatchHistory;

public class RollerAdsTestRequest extends MRGSRequest {
    private RollerAdsTestRequest(int iuasId, WatchHistory history) {
        mGet.put("action", "iuas_test_campaign");
        mPost.put("iuas_id", iuasId);
        mPost.put("full_url_supported", 1);
        mPost.put("market_url_supported", 1);
        mPost.put("md5_header", 1);
        mPost.put("roller", 1);
        mPost.put("roller_supported", 1);
        mPost.put("forceroller", 1);

        if (history != null) {
            mPost.put("watch_history", history.toMRGSMap());
        }

        mSendingParams.put("showcase", 1);
        // Unlike RollerAdsRequest, DONT_RESEND is not set here.
        mSendingParams.put("SEND_NOW", true);
    }

    public static MRGSRequest newRequest(int iuasId, WatchHistory history){
        return new RollerAdsTestRequest(iuasId, history);
    }
}
