/*
 * Supplies one bitmap per list position for the campaigns held by RollerAds, and turns background
 * results into listener callbacks. For each position it looks first for the high-quality file and
 * then the low-quality file. Decoded bitmaps come from an LRU memory cache; a cache miss starts an
 * asynchronous decode from storage. When no file exists, CampaignLoader downloads one. Decode
 * tasks run on a three-thread pool and are tracked by absolute path. Completed decodes fill the
 * cache and notify the listener. Failed decodes and broken downloads remove the campaign from the
 * slider and report it as failed.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;

import androidx.collection.LruCache;
import androidx.collection.SparseArrayCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;
import games.my.mrgs.showcase.internal.utils.BitmapLoaderUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DataSource implements CampaignLoader.CampaignLoaderListener, BitmapLoaderUtils.BitmapLoaderListener {

    private static final String TAG = "DataSource";

    private final File cacheDir;
    private final Executor executor = Executors.newFixedThreadPool(3);
    /**
     * Pending decode tasks, keyed by absolute file path so one file is never decoded twice at the
     * same time.
     */
    private final HashMap<String, BitmapLoaderUtils.BitmapLoaderTask> tasks = new HashMap<>();
    /**
     * With the default entry size of one, this holds up to ten decoded bitmaps keyed by absolute
     * path.
     */
    private final LruCache<String, Bitmap> images = new LruCache<>(10);
    private final CampaignLoader campaignLoader = new CampaignLoader(this);
    private final RollerAds slider;
    /**
     * Last reported download percent for each position.
     */
    private final SparseArrayCompat<Integer> _status;

    private SourceUpdateListener _listener;

    public DataSource(RollerAds rollerAds, File cacheDir) {
        slider = rollerAds;
        this.cacheDir = cacheDir;
        _status = new SparseArrayCompat<>(slider.getCampaignsSize());
    }

    public int getSize() {
        return slider.getCampaignsSize();
    }

    public void setDelegate(SourceUpdateListener listener) {
        this._listener = listener;
    }

    /**
     * Worked case: the high-quality file is on disk but not yet decoded, so a decode starts and
     * the cached low-quality bitmap (or the default image) is returned. When the decode completes,
     * onItemChanged causes a rebind, and this call then returns the cached HIGH bitmap. A position
     * past the end returns the default image.
     */
    public Image getBitmap(int width, int height, int position) {
        final List<Campaign> campaigns = slider.getCampaigns();
        if (position >= campaigns.size()) {
            MRGSLog.vp(TAG + " trying to get bitmap at position: " + position + " but has only: " + campaigns.size());
            return Image.defaultImage();
        }

        final Campaign campaign = campaigns.get(position);
        File highQualityImagePath = AdsImageUtils.getImageFile(campaign, this.cacheDir, AdsImageUtils.QUALITY.HIGH);
        if (highQualityImagePath != null && highQualityImagePath.exists()) {
            final Bitmap bitmap = images.get(highQualityImagePath.getAbsolutePath());
            if (bitmap != null) {
                return Image.newImage(bitmap, AdsImageUtils.QUALITY.HIGH);
            }
            loadImageFromStorage(highQualityImagePath, width, height, position);
            return lowQualityImage(campaign);
        } else {
            File lowQualityImagePath = AdsImageUtils.getImageFile(campaign, this.cacheDir, AdsImageUtils.QUALITY.LOW);
            if (lowQualityImagePath != null && lowQualityImagePath.exists()) {
                final Bitmap bitmap = images.get(lowQualityImagePath.getAbsolutePath());
                if (bitmap != null) {
                    // The cached low-quality bitmap is shown while the high-quality file is
                    // requested; CampaignLoader ignores the request if a task for this campaign is
                    // already pending.
                    loadImageFromNetwork(campaign, AdsImageUtils.QUALITY.HIGH);
                    return Image.newImage(bitmap, AdsImageUtils.QUALITY.LOW);
                }
                loadImageFromStorage(lowQualityImagePath, width, height, position);
                return Image.defaultImage();
            } else {
                // With nothing on disk, the low-quality file is downloaded. On success
                // onContentLoaded rebinds this position, and the next call decodes the file from
                // storage.
                loadImageFromNetwork(campaign, AdsImageUtils.QUALITY.LOW);
            }
        }

        return Image.defaultImage();
    }

    /**
     * Returns the low-quality image only if it is already decoded in the cache; it never starts a
     * decode.
     */
    private Image lowQualityImage(Campaign campaign) {
        File lowQualityImagePath = AdsImageUtils.getImageFile(campaign, this.cacheDir, AdsImageUtils.QUALITY.LOW);
        if (lowQualityImagePath != null && lowQualityImagePath.exists()) {
            final Bitmap bitmap = images.get(lowQualityImagePath.getAbsolutePath());
            return bitmap != null ? Image.newImage(bitmap, AdsImageUtils.QUALITY.LOW) : Image.defaultImage();
        } else {
            return Image.defaultImage();
        }
    }

    /**
     * A decode starts only if none is pending for this path, so repeated binds during a decode
     * start no extra work.
     */
    private void loadImageFromStorage(File imagePath, int width, int height, int position) {
        final BitmapLoaderUtils.BitmapLoaderTask task = tasks.get(imagePath.getAbsolutePath());
        if (task == null) {
            final BitmapLoaderUtils.BitmapLoaderTask loaderTask = BitmapLoaderUtils.with(imagePath, width, height, position);
            tasks.put(imagePath.getAbsolutePath(), loaderTask);
            loaderTask.load(executor, this);
        }
    }

    public void loadImageFromNetwork(Campaign campaign, AdsImageUtils.QUALITY quality) {
        this.campaignLoader.loadCampaign(campaign, cacheDir, quality);
    }

    @Override
    public void onLoadComplete(Bitmap bitmap, String bitmapPath, final int position, final String errorReason) {
        tasks.remove(bitmapPath);
        if (bitmap != null) {
            images.put(bitmapPath, bitmap);
        }
        if (_listener != null) {
            if (bitmap != null) {
                _listener.onItemChanged(position);
            }
            else if (position < slider.getCampaignsSize()) {
                final Campaign campaign = slider.removeCampaign(position);
                _listener.onItemFailed(campaign, errorReason);
            }
        }
    }

    @Override
    public void onLoadProgress(int position, int percent) {
        _status.put(position, percent);
        if (_listener != null) {
            _listener.onProgress(position, percent);
        }
    }

    @Override
    public void onContentLoaded(String campaignId) {
        if (_listener != null) {
            int position = -1;

            final List<Campaign> campaigns = slider.getCampaigns();
            for (int i = 0; i < slider.getCampaignsSize(); i++) {
                final Campaign campaign = campaigns.get(i);
                if (campaignId.equals(campaign.getId())) {
                    position = i;
                    break;
                }
            }

            _listener.onItemChanged(position);
        }
    }

    @Override
    public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus cause) {
        MRGSLog.vp(TAG + " onContentLoadingFailed campaignId: " + campaignId + ", cause: " + cause.name());
        if (_listener == null) return;

        if (cause == FileLoader.LoadingStatus.BROKEN_FILE || cause == FileLoader.LoadingStatus.INVALID_LINK) {
            int position = -1;

            final List<Campaign> campaigns = slider.getCampaigns();
            for (int i = 0; i < slider.getCampaignsSize(); i++) {
                final Campaign campaign = campaigns.get(i);
                if (campaignId.equals(campaign.getId())) {
                    position = i;
                    break;
                }
            }

            if (position >= 0) {
                Campaign campaign = slider.removeCampaign(position);
                _listener.onItemFailed(campaign, "cannot load file");
            }
        }
    }

    /**
     * Cancels decode tasks with false and clears the map so later binds can start new ones;
     * downloads in CampaignLoader are not touched.
     */
    public void onStop() {
        for (BitmapLoaderUtils.BitmapLoaderTask task : tasks.values()) {
            task.cancel(false);
        }
        tasks.clear();
    }

    public void onStart() {

    }

    interface SourceUpdateListener {
        void onItemChanged(int position);
        void onItemFailed(Campaign campaign, String reason);
        void onProgress(int position, int percent);
    }

}
