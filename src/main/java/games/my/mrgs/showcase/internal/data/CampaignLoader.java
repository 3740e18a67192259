/*
 * Downloads campaign image files into one folder per campaign id under a given directory, running
 * FileLoader.LoadingTask on a three-thread pool. Each pending task is kept in _tasks by campaign
 * id. Task results come back through the FileLoadingDelegate callbacks, which drop the entry and
 * forward the outcome to the CampaignLoaderListener. The class can also check whether low-quality
 * images for the first three campaigns are already on disk, and it can delete a campaign's folder.
 * Availability is true only after a success and with no tasks pending.
 */
package games.my.mrgs.showcase.internal.data;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CampaignLoader implements FileLoader.FileLoadingDelegate {

    /**
     * Set true on any successful load, or when there is nothing to preload. Cleared when a load is
     * requested or when a cached file is deleted.
     */
    private boolean _contentLoaded;
    private final CampaignLoaderListener _delegate;
    private final Executor executor = Executors.newFixedThreadPool(3);

    /**
     * Holds at most one task per campaign id; the entry is removed in both result callbacks.
     */
    private final TreeMap<String, FileLoader.LoadingTask> _tasks = new TreeMap<>();

    public CampaignLoader(CampaignLoaderListener delegate) {
        _delegate = delegate;
    }

    /**
     * Loads low-quality images for at most the first three campaigns, so with five campaigns only
     * indices 0 to 2 are requested. An empty list reports success at once with an empty id.
     */
    public void preLoadContent(RollerAds slider, File path) {
        final List<Campaign> campaigns = slider.getCampaigns();
        if (!campaigns.isEmpty()) {
            final int maxCount = Math.min(campaigns.size(), 3);
            final List<Campaign> subList = campaigns.subList(0, maxCount);
            for (Campaign item : subList) {
                this.loadCampaign(item, path, AdsImageUtils.QUALITY.LOW);
            }
        } else {
            _contentLoaded = true;
            _delegate.onContentLoaded("");
        }
    }

    /**
     * A request that fails AdsImageUtils.isValid is reported as INVALID_REQUEST to the delegate on
     * the calling thread, and no task is started. The campaign must be non-null because its id is
     * read.
     */
    public void loadCampaign(Campaign campaign, File path, AdsImageUtils.QUALITY quality) {
        _contentLoaded = false;
        if (!AdsImageUtils.isValid(campaign, quality)) {
            _contentLoaded = false;
            _delegate.onContentLoadingFailed(campaign.getId(), FileLoader.LoadingStatus.INVALID_REQUEST);
            return;
        }

        loadStaticCampaign(campaign, path, quality);
    }

    /**
     * Builds at most one job. When there is no image name the job list is empty, and that task
     * ends with OK.
     */
    private void loadStaticCampaign(Campaign campaign, File path, AdsImageUtils.QUALITY quality) {
        MRGSLog.function();
        final String imageName = AdsImageUtils.getImageName(campaign, quality);

        // The per-campaign folder is created before any download; the result of mkdirs is not
        // checked.
        final File basePath = new File(path, campaign.getId());
        basePath.mkdirs();

        final ArrayList<FileLoader.Job> jobs = new ArrayList<>();
        if (imageName != null) {
            SuitableImage suitableImage = AdsImageUtils.getSuitableImage(campaign, quality);
            final FileLoader.Job job = new FileLoader.Job(suitableImage.url, new File(basePath, imageName), suitableImage.hash);
            jobs.add(job);
        }

        // A task is built every time but runs only if none is pending for this id. A second
        // request for the same campaign, even at another quality, is ignored while the first runs.
        FileLoader.LoadingTask task = new FileLoader.LoadingTask(campaign.getId(), jobs, this);
        if (!_tasks.containsKey(campaign.getId())) {
            _tasks.put(campaign.getId(), task);
            task.executeOnExecutor(executor);
        }
    }

    @Override
    public void onContentLoaded(String campaignId) {
        // The task entry is removed before the listener is told, so isContentAvailable called from
        // inside the listener sees the updated map.
        _contentLoaded = true;
        _tasks.remove(campaignId);
        _delegate.onContentLoaded(campaignId);
    }

    @Override
    public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus errorCode) {
        _tasks.remove(campaignId);
        _delegate.onContentLoadingFailed(campaignId, errorCode);
    }

    public boolean isContentAvailable() {
        return _contentLoaded && _tasks.size() == 0;
    }

    /**
     * True only if each of the first three campaigns has its low-quality file. A null argument
     * gives false. An empty campaign list gives true, because the loop never runs and the flag
     * stays at its starting value.
     */
    public boolean exists(RollerAds slider, File filesPath) {
        if (slider != null && filesPath != null) {
            boolean exists = true;
            final List<Campaign> campaigns = slider.getCampaigns();
            final int maxCount = Math.min(campaigns.size(), 3);
            final List<Campaign> subList = campaigns.subList(0, maxCount);
            for (Campaign item : subList) {
                exists &= exists(item, filesPath);
            }
            return exists;
        }
        return false;
    }

    /**
     * A missing folder or a null low-quality image name both count as absent.
     */
    private boolean exists(Campaign campaign, File filesPath) {
        File campaignFolder = new File(filesPath, campaign.getId());
        boolean exists = campaignFolder.exists();

        if (!exists) return false;

        final String imageName = AdsImageUtils.getImageName(campaign, AdsImageUtils.QUALITY.LOW);
        if (imageName != null) {
            exists = new File(campaignFolder, imageName).exists();
        } else {
            exists = false;
        }
        return exists;
    }

    /**
     * Deletes only the files directly inside the campaign folder and then the folder itself.
     * File.delete on the folder succeeds only if it is empty by then. Any successful file delete
     * clears _contentLoaded.
     */
    public void removeContent(Campaign campaign, File rootDir) {
        final File parentDir = new File(AdsImageUtils.getCampaignFolder(campaign, rootDir));
        if (parentDir.exists() && parentDir.isDirectory()) {
            final File[] files = parentDir.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.exists() && child.delete()) {
                        _contentLoaded = false;
                        MRGSLog.vp("CampaignLoader content deleted at path " + child.getAbsolutePath());
                    } else {
                        MRGSLog.vp("CampaignLoader con not deleted at path " + child.getAbsolutePath());
                    }
                }
            }
            boolean deleted = parentDir.delete();
            MRGSLog.vp("CampaignLoader delete content(id: " + campaign.getId() + ") success: " + deleted);
        } else {
            MRGSLog.error("CampaignLoader Can not delete content. No file at path " + rootDir.getAbsolutePath());
        }
    }

    public interface CampaignLoaderListener {
        void onContentLoaded(String campaignId);

        void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus errorCode);
    }
}
