/*
 * Builds the request that asks for campaigns, declaring supported features as POST flags set to 1
 * and attaching the user agent and watch history when present. Unlike the show and click builders,
 * it returns the MRGSRequest itself rather than a built map.
 */
package games.my.mrgs.showcase.internal.requests;

import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.showcase.internal.history.WatchHistory;
import games.my.mrgs.utils.MRGSStringUtils;

public class RollerAdsRequest extends MRGSRequest {

    private RollerAdsRequest(String userAgent, WatchHistory history) {
        mGet.put("action", "iuas_check_campaign");
        mPost.put("userAgentSupported", 1);
        mPost.put("full_url_supported", 1);
        mPost.put("market_url_supported", 1);
        mPost.put("md5_header", 1);
        mPost.put("forceroller", 1);
        mPost.put("roller_supported", 1);

        if (!MRGSStringUtils.isEmpty(userAgent)) {
            mPost.put("userAgent", userAgent);
        }

        // Null means WatchHistory.from found no history, and the field is then omitted.
        if (history != null) {
            mPost.put("watch_history", history.toMRGSMap());
        }

        mSendingParams.put("showcase", 1);
        mSendingParams.put("SEND_NOW", true);
        mSendingParams.put("DONT_RESEND", true);
    }

    public static MRGSRequest newRequest(String userAgent, WatchHistory history){
        return new RollerAdsRequest(userAgent, history);
    }
}
