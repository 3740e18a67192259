/*
 * Downloads a title image into a fixed cache file and decodes it on request. loadTitleImageFile
 * builds a query URL from the app id, a language code and an image width. It hands one job to a
 * FileLoader task on this manager's own single-thread executor, so loads from one manager run in
 * turn, and the outcome is only logged. getTitleImage reads whatever file is on disk, so it
 * returns null until a load has written a decodable image.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TitleManager {

    private final String titleUrl;
    private final Executor executor;

    public TitleManager(@NonNull String titleUrl) {
        this.titleUrl = titleUrl;
        // Each TitleManager owns a separate single-thread executor.
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Nullable
    public Bitmap getTitleImage() {
        File titleFile = getTitleFile();
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(titleFile.getAbsolutePath());
    }

    public void loadTitleImageFile() {
        String url = titleUrl;
        url += "?appId=" + MRGSApplication.getInstance().getAppId();
        url += "&locale=" + getLanguage();
        url += "&size=" + AdsImageUtils.getTitleImageWidth();
        MRGSLog.d("Title Load by url: " + url);

        ArrayList<FileLoader.Job> loadingJobs = new ArrayList<>();
        // Pairs the URL with the target file and the md5 of that file's current contents.
        loadingJobs.add(new FileLoader.Job(url, getTitleFile(), getTitleHash()));

        // The uid "0" matches the directory name getTitleFile uses for the title.
        new FileLoader.LoadingTask("0", loadingJobs, titleFileLoadingDelegate).executeOnExecutor(executor);
    }

    private final FileLoader.FileLoadingDelegate titleFileLoadingDelegate = new FileLoader.FileLoadingDelegate() {
        @Override
        public void onContentLoaded(String uid) {
            MRGSLog.d("Showcase title image file loading successful");
        }

        @Override
        public void onContentLoadingFailed(String uid, FileLoader.LoadingStatus loadingStatus) {
            MRGSLog.d("Showcase title image file loading failed with status: " + loadingStatus);
        }
    };

    @NonNull
    private File getTitleFile() {

        // The title lives in directory "0" under the showcase image cache.
        File cacheDir = AdsImageUtils.getCacheDir(MRGService.getAppContext());

        final String campaignId = "0";

        File dir = new File(cacheDir, campaignId);
        // mkdirs runs on every lookup so the directory exists before a download writes into it;
        // its result is not checked.
        dir.mkdirs();

        return new File(dir, "logo_title");
    }

    private String getTitleHash() {
        File titleFile = getTitleFile();
        return MRGS.md5File(titleFile.getAbsolutePath());
    }

    private String getLanguage() {
        String language = "en";

        final String deviceLanguage = MRGSDevice.getInstance().getLanguage();

        // Only Russian is passed through; any other device language is sent as "en".
        if (deviceLanguage.equals("ru")) {
            language = MRGSDevice.getInstance().getLanguage();
        }
        return language;
    }
}
