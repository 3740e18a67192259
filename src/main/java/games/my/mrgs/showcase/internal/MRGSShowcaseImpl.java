/*
 * Drives the showcase ad flow: loading a roller-ads set, caching its images, reporting new content
 * and opening the showcase screen. loadContent either reuses the set restored from storage or
 * queues a server request, and the module passes the reply back into processContentCheck. That
 * method swaps in the new set, prunes cached files of dropped campaigns and asks CampaignLoader to
 * preload images. The loader calls back onContentLoaded or onContentLoadingFailed, and load
 * delegates are then notified on the UI thread. isDownloadRun blocks overlapping loads until a
 * reply, a failure or a cache hit clears it. The new-content count compares the current set with
 * the last one saved as shown.
 */
package games.my.mrgs.showcase.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.CampaignLoader;
import games.my.mrgs.showcase.internal.data.FileLoader;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.showcase.internal.data.TitleManager;
import games.my.mrgs.showcase.internal.data.storage.ShowcaseStorage;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.history.WatchHistory;
import games.my.mrgs.showcase.internal.metrics.AdsMetrics;
import games.my.mrgs.showcase.internal.requests.RollerAdsRequest;
import games.my.mrgs.showcase.internal.requests.RollerAdsTestRequest;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;
import games.my.mrgs.showcase.internal.utils.FileUtils;
import games.my.mrgs.showcase.internal.utils.UserAgentUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class MRGSShowcaseImpl extends MRGSShowcase implements MRGSRemoteConfig.OnUpdateConfigListener, CampaignLoader.CampaignLoaderListener {

    /**
     * Six hours, that is 21,600,000 ms; cached ads older than this are fetched again instead of
     * reused.
     */
    private static final long ADS_UPDATE_TIMEOUT = TimeUnit.HOURS.toMillis(6);

    private final List<LoadDelegate> loadDelegates = new ArrayList<>();
    private final Context context;
    private final CampaignLoader loader;
    private final ShowcaseStorage storage;
    private TitleManager titleManager;
    private RollerAds rollerAds;
    /**
     * Set when a load starts and cleared by processContentCheck, onRequestFailure or a cache hit;
     * while true, further loadContent calls do nothing.
     */
    private boolean isDownloadRun = false;
    /**
     * Holds a new-content notice that arrived while no listener was set, so setNewContentListener
     * can deliver it later.
     */
    private boolean hasNewContent;
    private int newContents = 0;
    /**
     * Keeps the force flag of the latest loadContent call; while it is true, notifyHasNewContent
     * reports nothing.
     */
    private boolean isForceDownloading = false;
    /**
     * -1 means no test campaign. A higher value sends the test request and invalidates a cached
     * set whose id differs.
     */
    private int testRollerAdsId = -1;
    private boolean isDebugModeEnabled = false;
    private OnShowListener showListener;
    private OnNewContentListener newContentListener;
    /**
     * Unregisters itself after any broadcast, so each registration made by showContent handles one
     * completion event.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && "games.my.mrgs.showcase.action.SHOW_COMPLETED".equals(intent.getAction())) {
                if (rollerAds != null) {
                    AdsMetrics.appWasClosed(rollerAds.getId());
                }
                if (showListener != null) {
                    showListener.onShowFinished();
                }
            }
            unRegisterReceiver();
        }
    };

    public MRGSShowcaseImpl(Context context) {
        this.context = context;
        storage = new ShowcaseStorage(context);
        // The stored set is restored at construction, so loadContent(false) can reuse it without a
        // network request.
        storage.updateStorage();
        rollerAds = storage.readLastLoadedRollerAds();
        loader = new CampaignLoader(this);
    }

    //region Public
    public void addLoadDelegate(LoadDelegate delegate) {
        loadDelegates.add(delegate);
    }

    public void removeLoadDelegate(LoadDelegate delegate) {
        loadDelegates.remove(delegate);
    }

    public ShowcaseConfig getConfig() {
        MRGSConfig latestConfig = MRGSRemoteConfig.getInstance().getLatestConfig();
        if (latestConfig != null) {
            return latestConfig.getShowcaseConfig();
        } else {
            return null;
        }
    }

    @Override
    public void setNewContentListener(OnNewContentListener newContentListener) {
        this.newContentListener = newContentListener;
        // The buffered notice is delivered once and then cleared, using the count from the last
        // notifyHasNewContent run.
        if (hasNewContent && newContentListener != null) {
            newContentListener.onNewContent(newContents);
            hasNewContent = false;
        }
    }

    @Override
    public void setShowListener(OnShowListener showListener) {
        this.showListener = showListener;
    }
    //endregion

    //region Load
    public void loadContent(boolean force) {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().showcaseLoadContentCalled();
        if (!isDownloadRun) {
            isDownloadRun = true;
            isForceDownloading = force;
            // A cached set is reused only when the call is not forced; with no cached set, a
            // request is always sent.
            if (rollerAds != null && !force) {
                loadContentIfNeed(rollerAds);
            } else {
                loadContentForce();
            }
        }
    }

    private void loadContentIfNeed(RollerAds rollerAds) {
        // For example, a test id of 42 with a cached id of "17" forces a reload, so the test
        // campaign replaces whatever was cached.
        if (testRollerAdsId > -1 && !String.valueOf(testRollerAdsId).equals(rollerAds.getId())) {
            loadContentForce();
            return;
        }
        long timestamp = storage.readTimestamp();
        // Example: ads saved 7 hours ago give 25,200,000 ms, which is at least the 6-hour timeout,
        // so they are requested again.
        if (System.currentTimeMillis() - timestamp >= ADS_UPDATE_TIMEOUT) {
            loadContentForce();
            return;
        }

        MRGSLog.vp(TAG + " content already loaded");
        isDownloadRun = false;
        // Delegates are only served when some are registered. If the files are not on disk, the
        // loader, whose listener is this instance, fetches them and reports through
        // onContentLoaded.
        if (loadDelegates.size() > 0) {
            if (canShowContent()) {
                notifyLoadDelegateSuccess(rollerAds);
            } else {
                File cacheDir = AdsImageUtils.getCacheDir(context);
                loader.preLoadContent(rollerAds, cacheDir);
            }
        }
        notifyHasNewContent();
    }

    private void loadContentForce() {
        // The shown-adverts history goes with both request kinds, so the server can take past
        // views into account.
        WatchHistory history = WatchHistory.from(HistoryManager.getInstance().getShowedAdverts());
        if (testRollerAdsId > -1) {
            MRGSLog.vp(TAG + " loadContent with campaignId: " + testRollerAdsId);
            MRGSTransferManager.addToSendingBuffer(RollerAdsTestRequest.newRequest(testRollerAdsId, history));
        } else {
            MRGSLog.vp(TAG + " loadContent");
            // An empty string is sent when no user agent is available.
            MRGSTransferManager.addToSendingBuffer(RollerAdsRequest.newRequest(UserAgentUtils.getUserAgent(context).orElse(""), history));
        }
    }

    @Override
    public boolean canShowContent() {
        MRGSLog.function();
        if (context == null) {
            return false;
        }
        // Content counts as showable only if the loader has it and every file for the current set
        // exists in the cache directory. Otherwise the partial files are deleted and false is
        // returned.
        if (loader.isContentAvailable() && rollerAds != null) {
            boolean isLoadedContentExists = loader.exists(rollerAds, AdsImageUtils.getCacheDir(context));
            if (isLoadedContentExists) {
                return true;
            } else {
                deleteSliderResources(rollerAds);
            }
        }
        return false;
    }

    @Override
    public void showContent() {
        MRGSLog.function();
        // Registered before the activity starts so the completion broadcast is not missed;
        // registering again replaces the earlier registration.
        registerReceiver();
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity != null) {
            showContent(activity);
        }
    }

    private void showContent(Activity activity) {
        // Saving the set as shown makes later compareContent runs count only campaigns added after
        // this showing.
        storage.saveShowedRollerAds(rollerAds);
        MRGSIntegrationCheck.getInstance().showcaseShowContentCalled();
        ShowcaseActivity.start(activity);
    }

    @Override
    public void onContentLoaded(String contentId) {
        MRGSLog.vp(TAG + " content loaded");
        // Delegates are notified on the UI thread, and the set is saved as shown at that point as
        // well.
        if (rollerAds != null && loader.isContentAvailable()) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadDelegates.size() > 0) {
                        storage.saveShowedRollerAds(rollerAds);
                        notifyLoadDelegateSuccess(rollerAds);
                    }
                }
            });
        }
    }

    @Override
    public void onContentLoadingFailed(String contentId, FileLoader.LoadingStatus status) {
        MRGSLog.error(TAG + " can not load content " + status);
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                notifyLoadDelegateError();
            }
        });
    }
    //endregion

    //region BroadcastReceiver
    private void registerReceiver() {
        if (context != null) {
            // Unregistering first stops repeated showContent calls from registering the same
            // receiver twice.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
            IntentFilter intentFilter = new IntentFilter("games.my.mrgs.showcase.action.SHOW_COMPLETED");
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    private void unRegisterReceiver() {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
    }
    //endregion

    //region Processing
    public void processContentCheck(MRGSMap data) {
        // Clears the in-flight flag before handling the reply, so a later loadContent can start a
        // new request.
        isDownloadRun = false;
        RollerAds rollerAds = RollerAds.fromMRGSMap(data);
        processSlider(rollerAds);
        notifyHasNewContent();
    }

    private void processSlider(RollerAds newSlider) {
        // This must run before the assignment below: when the id changes, sliderComplete deletes
        // the files of the set still held in the field, which is the old one.
        clearCacheIfNeed(newSlider, rollerAds);
        rollerAds = newSlider;
        MRGSLog.vp(TAG + " processContent for slider id: " + rollerAds.getId());
        storage.saveLastLoadedRollerAds(rollerAds);

        if(context != null) {
            File cacheDir = AdsImageUtils.getCacheDir(context);
            // Images are preloaded right away so that canShowContent can later find them in the
            // cache.
            loader.preLoadContent(rollerAds, cacheDir);
        }
    }

    private void clearCacheIfNeed(RollerAds newRollerAds, RollerAds oldRollerAds) {
        if (oldRollerAds == null) {
            return;
        }
        // A different set id discards the stored set and every cached file of the old set.
        if (!oldRollerAds.getId().equals(newRollerAds.getId())) {
            storage.clearLastLoadedRollerAds();
            sliderComplete();
            return;
        }
        // Same set id: only campaigns missing from the new set are deleted. For example, old
        // campaigns {a,b,c} and new {b,c,d} remove only a's files.
        Set<String> newCampaignsIds = new HashSet<>();
        for (Campaign campaign : newRollerAds.getCampaigns()) {
            newCampaignsIds.add(campaign.getId());
        }

        List<Campaign> campaignsToDelete = new ArrayList<>();
        for (Campaign campaign : oldRollerAds.getCampaigns()) {
            if (!newCampaignsIds.contains(campaign.getId())) {
                campaignsToDelete.add(campaign);
            }
        }

        for (Campaign campaign : campaignsToDelete) {
            deleteCampaignResources(campaign);
        }
    }

    private void sliderComplete() {
        MRGSLog.function();
        if (rollerAds != null) {
            MRGSLog.vp(TAG + " sliderComplete id: " + rollerAds.getId());
            deleteSliderResources(rollerAds);
            rollerAds = null;
        }
    }

    private void deleteSliderResources(RollerAds rollerAds) {
        for (Campaign campaign : rollerAds.getCampaigns()) {
            deleteCampaignResources(campaign);
        }
    }

    private void deleteCampaignResources(Campaign campaign) {
        if (context != null) {
            File cacheDir = AdsImageUtils.getCacheDir(context);
            loader.removeContent(campaign, cacheDir);
        }
    }

    /**
     * Counts distinct recipient ids in the current set that the last shown set lacked. This
     * differs from clearCacheIfNeed, which matches campaign ids. Example: current {1,2,3} against
     * a shown set with the same id and {1,2} gives 1. A null or differently-identified shown set
     * counts all, here 3.
     */
    int compareContent(RollerAds rollerAds, RollerAds lastWatchedRollerAds) {
        Set<Integer> currentCampaignIds = new HashSet<>();
        for (Campaign campaign : rollerAds.getCampaigns()) {
            currentCampaignIds.add(campaign.getRecipientId());
        }

        if (lastWatchedRollerAds == null) {
            return currentCampaignIds.size();
        }

        if (!rollerAds.getId().equals(lastWatchedRollerAds.getId())) {
            return currentCampaignIds.size();
        }

        Map<Integer, Campaign> campaignsMap = new TreeMap<>();
        for (Campaign campaign : lastWatchedRollerAds.getCampaigns()) {
            campaignsMap.put(campaign.getRecipientId(), campaign);
        }

        int newCampaignsCount = 0;
        for (Integer id : currentCampaignIds) {
            if (!campaignsMap.containsKey(id)) {
                newCampaignsCount++;
            }
        }

        return newCampaignsCount;
    }

    public void onRequestFailure(MRGSMap data, String cause, MRGSMap headers) {
        MRGSLog.vp(TAG + " onRequestFailure, cause: " + cause);
        // Clearing the flag lets the next loadContent retry; delegates then get the error on the
        // UI thread.
        isDownloadRun = false;
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                notifyLoadDelegateError();
            }
        });
    }

    private void notifyHasNewContent() {
        if (isForceDownloading) {
            return;
        }

        if (rollerAds == null) {
            return;
        }

        // The shown set is read by the current set's id, so it is compared with its own last
        // showing.
        RollerAds lastWatchedAds = storage.readShowedRollerAds(rollerAds.getId());
        newContents = compareContent(rollerAds, lastWatchedAds);

        if (newContents > 0) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no listener yet, the notice is kept in hasNewContent for
                    // setNewContentListener to deliver.
                    if (newContentListener != null) {
                        newContentListener.onNewContent(newContents);
                    } else {
                        hasNewContent = true;
                    }
                }
            });
        }
    }

    public boolean isDebugModeEnabled() {
        return isDebugModeEnabled;
    }
    //endregion

    //region Test
    @Override
    public void clearLoadedData() {
        // Resets the test id, the in-memory set, the storage and the image cache, so the next load
        // always requests new content.
        testRollerAdsId = -1;
        rollerAds = null;
        storage.reset();
        clearCache();
    }

    @Override
    public void clearCache() {
        File file = AdsImageUtils.getCacheDir(context);
        FileUtils.deleteDirectory(file);
    }
    //endregion

    //region Load delegate
    private void notifyLoadDelegateSuccess(RollerAds rollerAds) {
        // Iterates over a copy so a delegate can remove itself during its callback without
        // breaking the loop.
        for (LoadDelegate delegate : new ArrayList<>(loadDelegates)) {
            delegate.onAdvertisingLoaded(rollerAds);
        }
    }

    private void notifyLoadDelegateError() {
        for (LoadDelegate delegate : new ArrayList<>(loadDelegates)) {
            delegate.onAdvertisingLoadingError();
        }
    }

    public interface LoadDelegate {

        void onAdvertisingLoaded(RollerAds rollerAds);

        void onAdvertisingLoadingError();
    }
    //endregion

    //region MRGSRemoteConfig.OnUpdateConfigListener
    @Override
    public void onConfigUpdated(MRGSConfig config) {
        if(config.getShowcaseConfig() != null) {
            checkShowcaseImageTitle(config.getShowcaseConfig());
        }
    }

    public Bitmap getTitleBitmap(){
        // Returns null until a config update with a visible header and an image URL has created
        // the title manager.
        if(null != titleManager){
            return this.titleManager.getTitleImage();
        }else{
            MRGSLog.d("Showcase Title Manager is null.");
            return null;
        }
    }

    private void checkShowcaseImageTitle(ShowcaseConfig showcaseConfig){
        // When the header is hidden or has no URL, any earlier titleManager is kept as it was.
        if(showcaseConfig.shouldHideHeader() || MRGSStringUtils.isEmpty(showcaseConfig.getImgUrl())){
            MRGSLog.d(  "Title Load not needed!!!");
            return;
        }
        titleManager = new TitleManager(showcaseConfig.getImgUrl());
        titleManager.loadTitleImageFile();
    }

    //endregion
}
