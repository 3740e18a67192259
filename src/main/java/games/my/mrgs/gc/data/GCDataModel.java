/*
 * Holds the game center campaign list and serves its text fields by position, while fetching and
 * caching three kinds of images: an avatar and an image per item, and one bonus icon for the whole
 * game center. update copies items from an IDataProvider and tells the receiver on the main
 * thread. Each load call looks for a local file; if it exists, a FileLoader task runs with its URL
 * and hash, and then the file is either decoded into an LruCache through
 * MRGSAdvertisingBitmapLoader or downloaded again. Otherwise it is downloaded directly, and the
 * outcome goes to the GCDataReceiver by position. Views read bitmaps back through the
 * get...AtPosition methods, which stay empty until a decode has finished. For avatars and the
 * bonus icon, in-progress sets keep a second validation or download for the same key from
 * starting.
 */
package games.my.mrgs.gc.data;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.advertising.internal.FileLoader;
import games.my.mrgs.advertising.internal.data.MRGSAdvertisingBitmapLoader;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GCDataModel {

    /**
     * Target decode sizes in pixels. Avatar and item sizes are used as given, while bonus sizes
     * are multiplied by the density passed to loadBonusIconAtPosition.
     */
    public static class GCDataParams {
        public int avatarWidth;
        public int avatarHeight;
        public int itemWidth;
        public int itemHeight;
        public int bonusWidth;
        public int bonusHeight;
    }

    /**
     * Callbacks carry the list position so the UI can refresh one row. A loaded callback can mean
     * either that a file was downloaded or that a bitmap was decoded into a cache, depending on
     * which path ran.
     */
    public interface GCDataReceiver {
        void onDataUpdated();
        void onAvatarLoadedAtPosition(int position);
        void onAvatarLoadingError(int position);
        void onItemImageLoadedAtPosition(int position);
        void onItemImageLoadingError(int position);
        void onBonusIconLoadedAtPosition(int position);
        void onBonusIconLoadingError(int position);
    }

    private final IStorageManager storageManager;
    private final GCDataParams params;
    private final GCDataReceiver dataReceiver;

    /**
     * Each cache holds up to 10 bitmaps, since LruCache counts one unit per entry unless sizeOf is
     * overridden. An evicted bitmap makes its getter return empty again. Avatars and images are
     * keyed by item id, bonus icons by game center id.
     */
    private LruCache<String, Bitmap> avatars = new LruCache<>(10);
    private LruCache<String, Bitmap> images = new LruCache<>(10);
    private LruCache<String, Bitmap> bonusIcons = new LruCache<>(10);

    /**
     * update clears and then refills this list in two steps, so a reader between them sees zero
     * items.
     */
    private List<GCDataItem> items = new CopyOnWriteArrayList<>();
    private Optional<GCData> gcData = Optional.empty();

    /**
     * Keys of running downloads: item ids for avatars and the game center id for the bonus icon.
     */
    private HashSet<String> avatarsInProgress = new HashSet<>();
    private HashSet<String> bonusIconsInProgress = new HashSet<>();
    /**
     * Shared by two kinds of key: avatar icon URLs and the game center id for the bonus icon.
     * Image validations are not recorded here.
     */
    private HashSet<String> validateInProgress = new HashSet<>();



    public GCDataModel(IStorageManager storageManager, GCDataParams params, GCDataReceiver dataReceiver) {
        this.storageManager = storageManager;
        this.params = params;
        this.dataReceiver = dataReceiver;
    }

    /**
     * A null provider is ignored and the previous items stay in place.
     */
    public void update(IDataProvider dataProvider) {
        if (dataProvider != null) {
            proceedData(dataProvider);
        }
    }

    /**
     * Replaces items and game center data together. Cached bitmaps and in-progress sets are kept,
     * so entries for ids that are still present stay usable.
     */
    private void proceedData(IDataProvider dataProvider) {
        items.clear();
        items.addAll(dataProvider.getDataItems());
        gcData = dataProvider.getData();
        MRGSThreadUtil.invokeInUiThread(new Runnable() { // notifies the receiver on the main thread
            @Override
            public void run() {
                dataReceiver.onDataUpdated();
            }
        });
    }

    public int getItemsCount() {
        return items.size();
    }

    public String getTitle(int position) {
        return items.get(position).getTitle();
    }

    public String getDescription(int position) {
        return items.get(position).getDescription();
    }

    public float getRating(int position) {
        return items.get(position).getRating();
    }

    /**
     * A register time of zero or less counts as not registered.
     */
    public boolean isRegistered(int position) {
        return items.get(position).getRegisterTime() > 0;
    }

    public int getRegisteredTime(int position) {
        return items.get(position).getRegisterTime();
    }

    public int getLastLoginTime(int position) {
        return items.get(position).getLastLoginTime();
    }

    public boolean isBonusAvailable(int position) {
        return !MRGSStringUtils.isEmpty(items.get(position).getBonusTitle());
    }

    public String getBonusTitle(int position) {
        return items.get(position).getBonusTitle();
    }

    /**
     * Finds the "[money_file]" placeholder in the title where the icon is drawn. When it is absent
     * indexOf gives -1, so getBonusIconEndPos gives 11 (-1 plus 12 characters); check hasBonusIcon
     * before using either position.
     */
    public int getBonusIconStartPos(int position) {
        return items.get(position).getBonusTitle().indexOf("[money_file]");
    }

    public int getBonusIconEndPos(int position) {
        return getBonusIconStartPos(position) + "[money_file]".length();
    }

    public boolean hasBonusIcon(int position) {
        return items.get(position).getBonusTitle().contains("[money_file]");
    }

    public String getLink(int position) {
        return items.get(position).getLink();
    }

    public String getCampaignId(int position) {
        return items.get(position).getId();
    }

    public String getUserId(int position) {
        return items.get(position).getUserId();
    }

    public String getDeviceId(int position) {
        return items.get(position).getDeviceId();
    }

    public boolean isCompleteLoaded(int position) {
        return items.get(position).isCompleteLoaded();
    }

    public void setCompleteLoaded(int position, boolean value) {
        items.get(position).setCompleteLoaded(value);
    }

    /**
     * Returns an empty string while no game center data has been received. This id also keys the
     * bonus icon cache and the bonus in-progress entries.
     */
    public String getGcId() {
        return gcData.isPresent() ? gcData.get().getId() : "";
    }

    /**
     * A position past the end gives empty rather than throwing. A present result needs a finished
     * decode from loadAvatar.
     */
    public Optional<Bitmap> getAvatarAtPosition(int position) {
        Optional<GCDataItem> dataItem = Optional.ofNullable(position < items.size() ? items.get(position) : null);

        if (dataItem.isPresent()) {
            GCDataItem item = dataItem.get();
            return Optional.ofNullable(avatars.get(item.getId()));
        } else {
            return Optional.empty();
        }
    }

    public Optional<Bitmap> getImageAtPosition(int position) {
        Optional<GCDataItem> dataItem = Optional.ofNullable(position < items.size() ? items.get(position) : null);

        if (dataItem.isPresent()) {
            GCDataItem item = dataItem.get();
            return Optional.ofNullable(images.get(item.getId()));
        } else {
            return Optional.empty();
        }
    }

    public Optional<Bitmap> getBonusIconAtPosition(int position) {
        // the bonus icon is shared by all positions and cached under the game center id
        return Optional.ofNullable(bonusIcons.get(getGcId()));
    }

    /**
     * With a local file present, it validates first, then decodes on success or downloads on
     * failure; with no local file, it downloads directly. With no game center data it does nothing
     * and sends no callback. Example: bonusWidth 24 at density 2.0 decodes 48 pixels wide.
     */
    public void loadBonusIconAtPosition(final int position, final float density) {
        if (gcData.isPresent()) {
            Optional<File> dataItem = gcData.get().getBonusIconLocalPath(storageManager);
            if (dataItem.isPresent() && (dataItem.get().exists())) {
                final Optional<File> image = dataItem;
                validateBonusIcon(image.get(), new FileLoader.FileLoadingDelegate() {
                    @Override
                    public void onContentLoaded(String item) {
                        // Cleared before the next step so that a later request for the same id is
                        // not blocked.
                        validateInProgress.remove(getGcId());
                        loadBonusIconBitmap(image.get(), position, density);
                    }

                    @Override
                    public void onContentLoadingFailed(String item, FileLoader.LoadingStatus status) {
                        validateInProgress.remove(getGcId());
                        downloadBonusIcon(position);
                    }
                });
            } else {
                downloadBonusIcon(position);
            }
        }
    }

    /**
     * Skipped while a download or validation for the game center id is running; the delegate is
     * then never called, so that request gets no callback. The id is added before the task starts,
     * so a call made during the run is dropped.
     */
    private void validateBonusIcon(@NonNull File file, @NonNull FileLoader.FileLoadingDelegate delegate) {
        if (!bonusIconsInProgress.contains(getGcId()) && !validateInProgress.contains(getGcId())) {
            validateInProgress.add(getGcId());
            FileLoader.Job job = new FileLoader.Job(gcData.get().getBonusIconUrl(), file, gcData.get().getBonusIconHash());
            FileLoader.LoadingTask loadingTask = new FileLoader.LoadingTask(getGcId(), Arrays.asList(job), delegate);
            loadingTask.executeOnExecutor(MRGSThreadUtil.getExecutor());
        }
    }

    /**
     * Decodes on the executor at the density-scaled size and stores the bitmap under the game
     * center id. If the file cannot be opened, it falls back to a download.
     */
    private void loadBonusIconBitmap(@NonNull File localPath, final int position, final float density) {
        MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask placeholderTask = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
        Optional<InputStream> dataItem = storageManager.getFileInputStream(localPath);
        if (dataItem.isPresent()) {

            // The cast truncates: 15 * 1.5 = 22.5 becomes 22.
            placeholderTask.width = (int)(params.bonusWidth * density);
            placeholderTask.height = (int)(params.bonusHeight * density);

            placeholderTask.listener = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener() {
                @Override
                public void onLoadProgress(int progress, int total) {
                }

                @Override
                public void onLoadComplete(int tag, String name, Bitmap bmp, String error) {
                    if (bmp != null) {
                        bonusIcons.put(getGcId(), bmp);
                        // Reported with the loader's tag, not the captured position.
                        dataReceiver.onBonusIconLoadedAtPosition(tag);
                    } else {
                        dataReceiver.onBonusIconLoadingError(tag);
                    }
                }
            };
            placeholderTask.filePath = localPath.getAbsolutePath();
            placeholderTask.fileStream = dataItem.get();
            placeholderTask.position = position;
            MRGSAdvertisingBitmapLoader placeholderLoader = new MRGSAdvertisingBitmapLoader(placeholderTask);
            placeholderLoader.executeOnExecutor(MRGSThreadUtil.getExecutor());
        } else {
            downloadBonusIcon(position);
        }
    }

    /**
     * A successful download only reports that the file is on disk and caches no bitmap.
     * getBonusIconAtPosition stays empty until loadBonusIconAtPosition runs again and decodes the
     * file. A missing local path, a download already running for the id, or missing data each give
     * an immediate error callback instead.
     */
    private void downloadBonusIcon(final int position) {
        if (gcData.isPresent()) {
            Optional<File> dataItem = gcData.get().getBonusIconLocalPath(storageManager);
            if (dataItem.isPresent() && !bonusIconsInProgress.contains(getGcId())) {
                FileLoader.Job job = new FileLoader.Job(gcData.get().getBonusIconUrl(), dataItem.get(), gcData.get().getBonusIconHash());
                FileLoader.LoadingTask loadingTask = new FileLoader.LoadingTask(getGcId(), Arrays.asList(job), new FileLoader.FileLoadingDelegate() {
                    @Override
                    public void onContentLoaded(String item) {
                        bonusIconsInProgress.remove(getGcId());
                        dataReceiver.onBonusIconLoadedAtPosition(position);
                    }

                    @Override
                    public void onContentLoadingFailed(String item, FileLoader.LoadingStatus status) {
                        bonusIconsInProgress.remove(getGcId());
                        dataReceiver.onBonusIconLoadingError(position);
                    }
                });
                // Added after the task is built and before it runs, so the set holds the id for
                // the whole run.
                bonusIconsInProgress.add(getGcId());
                loadingTask.executeOnExecutor(MRGSThreadUtil.getExecutor());
            } else {
                dataReceiver.onBonusIconLoadingError(position);
            }
        } else {
            dataReceiver.onBonusIconLoadingError(position);
        }
    }

    /**
     * A position at or past the end reports an avatar error at once.
     */
    public void loadAvatar(final int position) {
        Optional<GCDataItem> dataItem = Optional.ofNullable(position < items.size() ? items.get(position) : null);

        if (dataItem.isPresent()) {
            loadAvatar(dataItem.get(), position);
        } else {
            dataReceiver.onAvatarLoadingError(position);
        }
    }

    /**
     * Follows the same validate-then-decode-or-download sequence as the bonus icon, keyed per
     * item.
     */
    private void loadAvatar(final GCDataItem item, final int position) {
        Optional<File> cachedAvatar = item.getIconLocalPath(storageManager);
        if (cachedAvatar.isPresent() && (cachedAvatar.get().exists())) {
            final Optional<File> avatar = cachedAvatar;
            validateAvatar(item, avatar.get(), new FileLoader.FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String url) {
                    // Validation is keyed by icon URL, not by item id as downloads are.
                    validateInProgress.remove(item.getIconUrl());
                    loadAvatarBitmap(item, avatar.get(), position);
                }

                @Override
                public void onContentLoadingFailed(String url, FileLoader.LoadingStatus status) {
                    validateInProgress.remove(item.getIconUrl());
                    downloadAvatar(item, position);
                }
            });
        } else  {
            downloadAvatar(item, position);
        }
    }

    private void validateAvatar(@NonNull GCDataItem item, @NonNull File file, @NonNull FileLoader.FileLoadingDelegate delegate) {
        // Skipped while this item's avatar is downloading (by id) or its icon URL is being
        // validated; the delegate is then never called. Two items that share an icon URL share one
        // validation slot.
        if (!avatarsInProgress.contains(item.getId()) && !validateInProgress.contains(item.getIconUrl())) {
            validateInProgress.add(item.getIconUrl());
            FileLoader.Job job = new FileLoader.Job(item.getIconUrl(), file, item.getIconHash());
            FileLoader.LoadingTask loadingTask = new FileLoader.LoadingTask(item.getId(), Arrays.asList(job), delegate);
            loadingTask.executeOnExecutor(MRGSThreadUtil.getExecutor());
        }
    }

    private void loadAvatarBitmap(@NonNull final GCDataItem item, @NonNull File localPath, final int position) {
        MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask placeholderTask = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
        Optional<InputStream> dataItem = storageManager.getFileInputStream(localPath);
        if (dataItem.isPresent()) {

            // Avatar size is used unscaled, unlike the bonus icon size.
            placeholderTask.width = params.avatarWidth;
            placeholderTask.height = params.avatarHeight;

            placeholderTask.listener = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener() {
                @Override
                public void onLoadProgress(int progress, int total) {
                }

                @Override
                public void onLoadComplete(int tag, String name, Bitmap bmp, String error) {
                    if (bmp != null) {
                        avatars.put(item.getId(), bmp);
                        // Reported with the loader's tag, not the captured position.
                        dataReceiver.onAvatarLoadedAtPosition(tag);
                    } else {
                        dataReceiver.onAvatarLoadingError(tag);
                    }
                }
            };
            placeholderTask.filePath = localPath.getAbsolutePath();
            placeholderTask.fileStream = dataItem.get();
            placeholderTask.position = position;
            MRGSAdvertisingBitmapLoader placeholderLoader = new MRGSAdvertisingBitmapLoader(placeholderTask);
            placeholderLoader.executeOnExecutor(MRGSThreadUtil.getExecutor());
        } else {
            downloadAvatar(item, position);
        }
    }

    /**
     * Success means only that the file was written. Decoding into avatars needs another loadAvatar
     * call.
     */
    private void downloadAvatar(@NonNull final GCDataItem item, final int position) {
        Optional<File> dataItem = item.getIconLocalPath(storageManager);
        // If a download for the same item id is already running, this position gets an error
        // callback rather than waiting.
        if (dataItem.isPresent() && !avatarsInProgress.contains(item.getId())) {
            FileLoader.Job job = new FileLoader.Job(item.getIconUrl(), dataItem.get(), item.getIconHash());
            FileLoader.LoadingTask loadingTask = new FileLoader.LoadingTask(item.getId(), Arrays.asList(job), new FileLoader.FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String url) {
                    avatarsInProgress.remove(item.getId());
                    dataReceiver.onAvatarLoadedAtPosition(position);
                }

                @Override
                public void onContentLoadingFailed(String url, FileLoader.LoadingStatus status) {
                    avatarsInProgress.remove(item.getId());
                    dataReceiver.onAvatarLoadingError(position);
                }
            });
            avatarsInProgress.add(item.getId());
            loadingTask.executeOnExecutor(MRGSThreadUtil.getExecutor());
        } else {
            dataReceiver.onAvatarLoadingError(position);
        }
    }

    /**
     * A position at or past the end reports an image error at once.
     */
    public void loadImage(final int position) {
        Optional<GCDataItem> dataItem = Optional.ofNullable(position < items.size() ? items.get(position) : null);

        if (dataItem.isPresent()) {
            loadImage(dataItem.get(), position);
        } else {
            dataReceiver.onItemImageLoadingError(position);
        }
    }

    /**
     * Unlike avatars, images use no in-progress key, so each call starts a validation task.
     */
    private void loadImage(final GCDataItem item, final int position) {
        Optional<File> cachedImage = item.getImageLocalPath(storageManager);
        if (cachedImage.isPresent() && (cachedImage.get().exists())) {
            final Optional<File> image = cachedImage;
            validateImage(item, image.get(), new FileLoader.FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String url) {
                    loadImageBitmap(item, image.get(), position);
                }

                @Override
                public void onContentLoadingFailed(String url, FileLoader.LoadingStatus status) {
                    downloadImage(item, position);
                }
            });
        } else  {
            downloadImage(item, position);
        }
    }

    /**
     * Picks the URL and hash for the current application size through getSuitableImageUrl, so the
     * validation matches what downloadImage would fetch at that size.
     */
    private void validateImage(@NonNull GCDataItem item, @NonNull File file, @NonNull FileLoader.FileLoadingDelegate delegate) {
        MRGSDevice device = MRGSDevice.getInstance();
        MRGSPair<String,String> urlPair = item.getSuitableImageUrl(device.getApplicationWidth(), device.getApplicationHeight());
        FileLoader.Job job = new FileLoader.Job(urlPair.first, file, urlPair.second);
        FileLoader.LoadingTask loadingTask = new FileLoader.LoadingTask(item.getId(), Arrays.asList(job), delegate);
        loadingTask.executeOnExecutor(MRGSThreadUtil.getExecutor());
    }

    private void loadImageBitmap(@NonNull final GCDataItem item, @NonNull File localPath, final int position) {
        MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask placeholderTask = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoadingTask();
        Optional<InputStream> dataItem = storageManager.getFileInputStream(localPath);
        if (dataItem.isPresent()) {

            // Item image size is used unscaled.
            placeholderTask.width = params.itemWidth;
            placeholderTask.height = params.itemHeight;

            placeholderTask.listener = new MRGSAdvertisingBitmapLoader.MRGSAdvertisingBitmapLoaderListener() {
                @Override
                public void onLoadProgress(int progress, int total) {
                }

                @Override
                public void onLoadComplete(int tag, String name, Bitmap bmp, String error) {
                    if (bmp != null) {
                        images.put(item.getId(), bmp);
                        dataReceiver.onItemImageLoadedAtPosition(tag);
                    } else {
                        dataReceiver.onItemImageLoadingError(tag);
                    }
                }
            };
            placeholderTask.filePath = localPath.getAbsolutePath();
            placeholderTask.fileStream = dataItem.get();
            placeholderTask.position = position;
            MRGSAdvertisingBitmapLoader placeholderLoader = new MRGSAdvertisingBitmapLoader(placeholderTask);
            placeholderLoader.executeOnExecutor(MRGSThreadUtil.getExecutor());
        } else {
            downloadImage(item, position);
        }
    }

    /**
     * Uses the same URL choice as validateImage. Success reports only that the file was written;
     * decoding happens on a later loadImage call.
     */
    private void downloadImage(@NonNull final GCDataItem item, final int position) {
        Optional<File> dataItem = item.getImageLocalPath(storageManager);
        if (dataItem.isPresent()) {
            MRGSDevice device = MRGSDevice.getInstance();
            MRGSPair<String,String> urlPair = item.getSuitableImageUrl(device.getApplicationWidth(), device.getApplicationHeight());
            FileLoader.Job job = new FileLoader.Job(urlPair.first, dataItem.get(), urlPair.second);
            FileLoader.LoadingTask loadingTask = new FileLoader.LoadingTask(item.getId(), Arrays.asList(job), new FileLoader.FileLoadingDelegate() {
                @Override
                public void onContentLoaded(String url) {
                    dataReceiver.onItemImageLoadedAtPosition(position);
                }

                @Override
                public void onContentLoadingFailed(String url, FileLoader.LoadingStatus status) {
                    dataReceiver.onItemImageLoadingError(position);
                }
            });
            loadingTask.executeOnExecutor(MRGSThreadUtil.getExecutor());
        } else {
            dataReceiver.onItemImageLoadingError(position);
        }
    }
}
