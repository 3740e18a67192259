/*
 * Connects the showcase loader to the view: loadContent registers this presenter as a load
 * delegate, and onAdvertisingLoaded either reports no ads or builds a CampaignAdapter, records and
 * queues the roller show, and hands the adapter to the view. Snap and click callbacks then send
 * per-campaign show and click events through AdsEvents objects cached by campaign id. The view can
 * go away, so every view call is null-checked and onDetach unregisters the delegate. onClose
 * broadcasts completion at most once.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;
import games.my.mrgs.showcase.internal.common.ClickableRecyclerAdapter;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.CampaignAdapter;
import games.my.mrgs.showcase.internal.data.DataSource;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.metrics.AdsEvents;
import games.my.mrgs.showcase.internal.metrics.AdsMetrics;
import games.my.mrgs.showcase.internal.requests.AdevertisingShowRollerRequest;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ShowcasePresenter implements MRGSShowcaseImpl.LoadDelegate, ClickableRecyclerAdapter.OnItemClickListener, Contract.Presenter {
    private static final String TAG = "ShowcasePresenter";

    private final MRGSShowcaseImpl showcase;
    /**
     * Starts false and only onResume sets it true, so clicks before the first resume are ignored.
     */
    private boolean bannerClickEnabled;
    private boolean isCloseSent;
    /**
     * Positions whose show event was already sent, so each slider slot is reported at most once
     * per presenter.
     */
    private final SparseBooleanArray showed;

    private Contract.View view;
    private RollerAds rollerAds;
    private CampaignAdapter adapter;
    /**
     * One AdsEvents per campaign id, created lazily by getAdsEvent.
     */
    private final HashMap<String, AdsEvents> adsEvents;

    private ShowcasePresenter(Contract.View view, MRGSShowcaseImpl showcase) {
        super();

        this.isCloseSent = false;
        this.showed = new SparseBooleanArray();
        this.adsEvents = new HashMap<>();

        this.view = view;
        this.showcase = showcase;

        // The presenter hands itself to the view during construction, so the view holds it from
        // newInstance on.
        this.view.setPresenter(this);
    }

    public static Contract.Presenter newInstance(Contract.View view, MRGSShowcaseImpl showcase) {
        return new ShowcasePresenter(view, showcase);
    }

    @Override
    public ShowcaseConfig getShowCaseConfig() {
        return showcase.getConfig();
    }

    @Override
    public Bitmap getTitleBitmap() {
        return showcase.getTitleBitmap();
    }

    @Override
    public void loadContent() {
        // The delegate is added before loading starts so a result reported during loadContent is
        // not missed.
        showcase.addLoadDelegate(this);
        showcase.loadContent(true);
    }

    @Override
    public void onStart() {
        if (adapter != null) {
            adapter.onStart();
        }
    }

    @Override
    public void onResume() {
        bannerClickEnabled = true;
    }

    @Override
    public void onStop() {
        if (adapter != null) {
            adapter.onStop();
        }
    }

    @Override
    public void onDetach() {
        // Clearing the view makes later load callbacks and onClose skip UI calls, and removing the
        // delegate stops further load callbacks.
        view = null;
        showcase.removeLoadDelegate(this);
    }

    @Override
    public void onClose() {
        // isCloseSent keeps repeated close requests from broadcasting SHOW_COMPLETED or dismissing
        // the view a second time.
        if (!isCloseSent) {
            isCloseSent = true;

            Intent intent = new Intent("games.my.mrgs.showcase.action.SHOW_COMPLETED");
            LocalBroadcastManager.getInstance(MRGService.getAppContext()).sendBroadcast(intent);

            if (view != null) {
                view.dismiss();
            }
        }
    }

    private AdsEvents getAdsEvent(Campaign campaign) {
        AdsEvents adsEvent = adsEvents.get(campaign.getId());

        if (adsEvent == null) {
            adsEvent = new AdsEvents(campaign);
            adsEvents.put(campaign.getId(), adsEvent);
        }

        return adsEvent;
    }

    @Override
    public void onSnapToPosition(int position) {
        onShowSliderAtPosition(position);
    }

    private void onShowSliderAtPosition(int position) {
        if (rollerAds != null) {
            final List<Campaign> campaigns = rollerAds.getCampaigns();
            // Example: snapping to position 2, then 3, then back to 2 sends events for 2 and 3
            // only; positions beyond the campaign list are ignored and left unmarked.
            if (!showed.get(position, false)) {
                if (position < campaigns.size()) {
                    showed.put(position, true);

                    final Context context = MRGService.getAppContext();
                    final Campaign campaign = campaigns.get(position);
                    AdsEvents adsEvent = getAdsEvent(campaign);
                    adsEvent.sendShowCampaignInSliderEvent(context, rollerAds.getId());
                }
            }
        }
    }

    /**
     * Called when an item in the RecyclerView is clicked.
     *
     * @param view     The view that was clicked.
     * @param position The position of the clicked item.
     */
    @Override
    public void onItemClick(View view, final int position) {
        if (rollerAds != null && bannerClickEnabled) {
            // Further clicks are ignored until onResume re-enables them.
            bannerClickEnabled = false;
            openStoreLink(rollerAds.getCampaigns().get(position));
        }
    }

    private void openStoreLink(Campaign campaign) {
        try {
            MRGSLog.vp(TAG + " openStoreLink: " + campaign.getLink());
            final Context context = MRGService.getAppContext();
            final AdsEvents adsEvent = getAdsEvent(campaign);
            // The click event is sent before launching, so it is counted even when no activity can
            // open the link.
            adsEvent.sendAdvertisingClicked(context);

            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getLink()));
            // NEW_TASK is required because the application context, not an Activity, starts the
            // intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            MRGSLog.vp(TAG + " openStoreLink error: browser not found");
            // A missing handler is logged and reported against the campaign id instead of
            // propagating.
            AdsMetrics.linkCheckingError(campaign.getId());
        }
    }

    @Override
    public void onAdvertisingLoaded(RollerAds rolerAds) {
        // An empty roller leaves rollerAds and adapter unset, so later clicks and snaps do nothing
        // and onStart and onStop skip the adapter.
        if (rolerAds.getCampaignsSize() == 0) {
            if (view != null) {
                view.onNoAds();
            }
            return;
        }

        this.rollerAds = rolerAds;
        File cacheDir = AdsImageUtils.getCacheDir(MRGService.getAppContext());
        DataSource dataSource = new DataSource(this.rollerAds, cacheDir);
        this.adapter = new CampaignAdapter(MRGService.getAppContext(), dataSource, showcase.isDebugModeEnabled());
        this.adapter.setItemClickListener(this);

        // The roller id is saved to history and a show request queued before the first slide is
        // reported, since position 0 is visible without any snap.
        sendSliderShowAction(this.rollerAds.getId());
        onShowSliderAtPosition(0);

        if (view != null) {
            view.showContent(adapter);
        }
    }

    private void sendSliderShowAction(String id) {
        MRGSLog.function();
        HistoryManager manager = HistoryManager.getInstance();
        manager.saveRoller(id);

        MRGSMap makeShowEvent = AdevertisingShowRollerRequest.createRequest(id);
        MRGSTransferManager.addToSendingBuffer(makeShowEvent);
    }

    @Override
    public void onAdvertisingLoadingError() {
        MRGSLog.vp(TAG + " onAdvertisingLoadingError, close showcase.");
        if (view != null) {
            view.onLoadFailedAds();
        }
    }
}
