/*
 * Reports events for one campaign. A show in a slider is recorded in HistoryManager and queued as
 * a show request. A click is queued as a click request. A load failure is logged and counted as a
 * metric. Requests go out through MRGSTransferManager's sending buffer.
 */
package games.my.mrgs.showcase.internal.metrics;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.requests.AdvertisingClickAction;
import games.my.mrgs.showcase.internal.requests.AdvertisingCompleteRequest;
import games.my.mrgs.showcase.internal.utils.UserAgentUtils;
import games.my.mrgs.utils.optional.Optional;

public class AdsEvents {

    private final Campaign campaign;

    public AdsEvents(Campaign campaign) {
        this.campaign = campaign;
    }

    public void sendShowCampaignInSliderEvent(Context context, String rollerId){
        MRGSLog.d("AdsEvents sendCampaignShowAction " + rollerId);
        // Stores the campaign id with the current time, refreshing its seven-day entry in the
        // history before the request is queued.
        HistoryManager.getInstance().saveCampaign(campaign);
        MRGSMap request = AdvertisingCompleteRequest.newRequest(campaign.getId(), Optional.of(rollerId),
                UserAgentUtils.getUserAgent(context).orElse(""));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    public void sendAdvertisingClicked(Context context) {
        MRGSLog.vp("AdsEvents advertisingClicked id: " + campaign.getId());
        MRGSMap click = AdvertisingClickAction.createRequest(campaign.getId(),
                UserAgentUtils.getUserAgent(context).orElse(""));
        MRGSTransferManager.addToSendingBuffer(click);
    }

    public void sendCampaignFailed(String error) {
        MRGSLog.error("AdsEvents campaign not loaded: " + campaign.getId() + " " + error);
        // The campaign id must be numeric, since AdsMetrics parses it as an int.
        AdsMetrics.contentLoadingError(campaign.getId());
    }

}
