/*
 * Runs one campaign at a time through three fields. loadContent sends a check request.
 * uploadFinished takes the first campaign from the reply and keeps it in pending while its files
 * download. onContentLoaded moves it to loaded, and showContent moves it from loaded to shown
 * before opening the activity. The activity's result comes back as a local broadcast to a one-shot
 * receiver, which reports any click and the outcome. The loading flag lets only one load run at a
 * time, and every delegate call is posted to the UI thread.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.history.WatchHistory;
import games.my.mrgs.advertising.internal.requests.AdvertisingCheckRequest;
import games.my.mrgs.advertising.internal.requests.AdvertisingClickAction;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen cross-promo advertising: asks the backend for a campaign, downloads its files and
 * shows them in MRGSAdvertisingActivity, reporting the result to the game's delegates.
 */
public final class MRGSAdvertisingImpl implements MRGSAdvert, MRGSTransferManager.MRGSTransferManagerDelegate, FileLoader.FileLoadingDelegate {

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built object.
     */
    private static volatile MRGSAdvertisingImpl instance;

    private final Context context;
    private final AdsDiagnostic diagnostic = new AdsDiagnostic();
    private LoadDelegate loadDelegate;
    private ShowDelegate showDelegate;
    /**
     * The campaign whose files are downloading; it is cleared whenever a load ends.
     */
    private MRGSAdvertisingCampaign pending;
    /**
     * The campaign ready to show; it is set only after its files have loaded.
     */
    private MRGSAdvertisingCampaign loaded;
    /**
     * The campaign on screen, kept so that a click can be reported with its ids.
     */
    private MRGSAdvertisingCampaign shown;
    private boolean loading;

    /**
     * One-shot: it unregisters itself first, so each show's result is handled once.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            boolean clicked = intent.getBooleanExtra("games.my.mrgs.advertising.callback.clicked", false);
            boolean skipped = intent.getBooleanExtra("games.my.mrgs.advertising.callback.skipped", false);
            boolean uncompleted = intent.getBooleanExtra("games.my.mrgs.advertising.callback.uncompleted", false);
            if (clicked && shown != null) {
                MRGSTransferManager.addToSendingBuffer(AdvertisingClickAction.createRequest(shown.getId(), shown.getSubId(),
                        MRGSAdvertisingUtils.getUserAgent(context).orElse("")));
            }
            // A click always counts as success. Without a click, success means neither skipped nor
            // uncompleted; for example, a skip without a click gives false.
            notifyShowFinished(clicked || !(skipped || uncompleted));
        }
    };

    private MRGSAdvertisingImpl(Context context) {
        this.context = context;
        MRGSIntegrationCheck.getInstance().addDiagnostic(diagnostic);
    }

    public static MRGSAdvertisingImpl getInstance() {
        MRGSAdvertisingImpl result = instance;
        if (result == null) {
            synchronized (MRGSAdvertisingImpl.class) {
                result = instance;
                if (result == null) {
                    // Takes the context that MRGService stored, so the first call must come after
                    // MRGService.init.
                    instance = result = new MRGSAdvertisingImpl(MRGService.getAppContext());
                }
            }
        }
        return result;
    }

    @Override
    public void loadContent() {
        MRGSLog.function();
        diagnostic.loadContent();
        // A second call during a load returns here, although the diagnostic above still counts it.
        if (loading) {
            return;
        }
        loading = true;
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate("iuas_check_campaign", this);
        MRGSTransferManager.addToSendingBuffer(new AdvertisingCheckRequest.Builder()
                .setUserAgent(MRGSAdvertisingUtils.getUserAgent(context).orElse(""))
                .setWatchHistory(WatchHistory.from(AdvertHistoryManager.getInstance().getShowedAdverts()))
                .build());
    }

    @Override
    public boolean canShowContent() {
        if (loaded == null) {
            return false;
        }
        File cacheDir = MRGSAdvertisingUtils.getCacheDir(context);
        String image = MRGSAdvertisingUtils.getImageLocalFilePath(loaded, cacheDir);
        String video = MRGSAdvertisingUtils.getVideoLocalFilePath(loaded, cacheDir);
        // Every file path the campaign has must exist on disk, and at least one path must be
        // known. For example, an existing image file with no video path gives true, and no paths
        // at all gives false.
        return (image == null || new File(image).exists()) && (video == null || new File(video).exists())
                && (image != null || video != null);
    }

    @Override
    public void showContent() {
        showContent(null);
    }

    @Override
    public void showContent(int viewType, String location) {
        showContent(location);
    }

    /**
     * The location travels with the show as its payload and comes back in the show event.
     */
    @Override
    public void showContent(String location) {
        MRGSLog.function();
        diagnostic.showContent();
        Activity activity = MRGService.getInstance().getCurrentActivity();
        // Failure is still reported to the show delegate, so a game waiting on it gets an answer.
        if (activity == null || !canShowContent()) {
            MRGSLog.error("MRGSAdvertising has no content to show");
            notifyShowFinished(false);
            return;
        }
        // Moving the campaign from loaded to shown means it cannot be shown twice; another
        // loadContent is needed first.
        shown = loaded;
        loaded = null;
        // Removing the receiver first keeps it from being registered twice when shows overlap.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("games.my.mrgs.advertising.callback"));
        boolean video = shown.getType() == MRGSAdvertisingCampaign.ContentType.VIDEO
                && MRGSAdvertisingUtils.getVideoLocalFilePath(shown, MRGSAdvertisingUtils.getCacheDir(context)) != null;
        // The campaign goes to the activity as the JSON text of its map.
        MRGSAdvertisingActivity.start(activity, shown.toMRGSMap().asJsonString(), location, video, true);
    }

    @Override
    public void setLoadDelegate(LoadDelegate delegate) {
        this.loadDelegate = delegate;
    }

    @Override
    public void setShowDelegate(ShowDelegate delegate) {
        this.showDelegate = delegate;
    }

    //region Transfer
    @Override
    public void uploadFinished(String response, MRGSMap request) {
        if (!isAdvertisingRequest(request)) return;
        MRGSMap answer = MRGSJson.mapWithString(response);
        Object data = answer != null ? answer.get("response") : null;
        Object campaigns = data instanceof MRGSMap ? ((MRGSMap) data).get("campaigns") : null;
        // Expects the reply JSON to hold response.campaigns as a non-empty list. Anything else
        // counts as a failed load.
        if (!(campaigns instanceof MRGSList) || ((MRGSList) campaigns).isEmpty()) {
            MRGSLog.vp("MRGSAdvertising no campaign in response");
            notifyLoaded(false);
            return;
        }
        // Only the first campaign in the list is used.
        MRGSAdvertisingCampaign campaign = MRGSAdvertisingCampaign.fromMRGSMap((MRGSMap) ((MRGSList) campaigns).get(0));
        // Files go in a folder named after the campaign id inside the cache dir, so each campaign
        // keeps its files apart.
        File dir = new File(MRGSAdvertisingUtils.getCacheDir(context), campaign.getId());
        List<FileLoader.Job> jobs = new ArrayList<>();
        if (MRGSStringUtils.isNotEmpty(campaign.getImageUrl())) {
            jobs.add(new FileLoader.Job(campaign.getImageUrl(), new File(dir, MRGSAdvertisingUtils.fileName(campaign.getImageUrl())), campaign.getImageHash()));
        }
        // A video file is fetched only for VIDEO campaigns, even if a static campaign sends a
        // video URL.
        if (campaign.getType() == MRGSAdvertisingCampaign.ContentType.VIDEO && MRGSStringUtils.isNotEmpty(campaign.getVideoUrl())) {
            jobs.add(new FileLoader.Job(campaign.getVideoUrl(), new File(dir, MRGSAdvertisingUtils.fileName(campaign.getVideoUrl())), campaign.getVideoHash()));
        }
        // A campaign with no file to fetch could never pass canShowContent, so it ends the load as
        // a failure.
        if (jobs.isEmpty()) {
            notifyLoaded(false);
            return;
        }
        // Must be set before the task starts, because onContentLoaded promotes whatever pending
        // holds.
        pending = campaign;
        new FileLoader.ZipLoadingTask(campaign.getId(), jobs, this).executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    @Override
    public void uploadFailed(MRGSMap answer, String cause, MRGSMap request) {
        if (!isAdvertisingRequest(request)) return;
        MRGSLog.error("MRGSAdvertising load failed: " + cause);
        notifyLoaded(false);
    }

    private boolean isAdvertisingRequest(MRGSMap request) {
        // A request counts as an advertising one when its map holds a value at SENDING_PARAMS,
        // then cross_promo.
        return request != null && request.getFromPath("SENDING_PARAMS", "cross_promo") != null;
    }
    //endregion

    //region FileLoader
    @Override
    public void onContentLoaded(String campaignId) {
        // The campaign id is not compared; the pending campaign becomes the loaded one.
        loaded = pending;
        notifyLoaded(true);
    }

    @Override
    public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus status) {
        MRGSLog.error("MRGSAdvertising can not load campaign " + campaignId + " files: " + status);
        notifyLoaded(false);
    }
    //endregion

    private void notifyLoaded(final boolean success) {
        // Cleared before the delegate runs, so a delegate that calls loadContent again starts a
        // fresh load.
        loading = false;
        pending = null;
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                // The delegate is read when the task runs on the UI thread, so a delegate set
                // after the load ended still gets the result.
                if (loadDelegate == null) return;
                if (success) {
                    loadDelegate.onAdvertisingLoaded();
                } else {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        });
    }

    private void notifyShowFinished(final boolean success) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (showDelegate != null) {
                    showDelegate.onAdvertisingFinished(success);
                }
            }
        });
    }
}
