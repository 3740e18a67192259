/*
 * Picks which campaign image resolution to use and maps it to a cached file location.
 * getSuitableImage asks calculateImageResolution for a width from the requested quality and the
 * device's application size, then takes the campaign URL and hash for that width. getImageName
 * turns the chosen URL into a file name. getImageFile places that name under
 * cacheRootDir/<campaign id>, the same folder getCampaignFolder returns. isValid reports whether
 * such a name can be built.
 */
package games.my.mrgs.showcase.internal.utils;

import android.content.Context;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.SuitableImage;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;

public class AdsImageUtils {

    private static final String TAG = "AdsImageUtils";

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "showcase");
    }

    public static SuitableImage getSuitableImage(Campaign campaign, QUALITY quality) {
        MRGSDevice device = MRGSDevice.getInstance();
        int width = calculateImageResolution(device, quality);
        SuitableImage suitableImage = null;
        // A width of 0 (HIGH quality on a screen whose longer side is under 800 px) matches no
        // case and leaves suitableImage null.
        switch (width) {
            case 2400:
                suitableImage = new SuitableImage(campaign.getImageUrl2400(), campaign.getImageFileHash2400(), width);
                break;
            case 1920:
                suitableImage = new SuitableImage(campaign.getImageUrl1920(), campaign.getImageFileHash1920(), width);
                break;
            case 1200:
                suitableImage = new SuitableImage(campaign.getImageUrl1200(), campaign.getImageFileHash1200(), width);
                break;
            case 800:
                suitableImage = new SuitableImage(campaign.getImageUrl800(), campaign.getImageFileHash800(), width);
                break;
        }

        // Fallback to the campaign's default URL and hash, still tagged with the computed width,
        // which may be 0.
        if (suitableImage == null) {
            suitableImage = new SuitableImage(campaign.getImageUrl(), campaign.getImageHash(), width);
        }

        MRGSLog.vp(TAG + "getSuitableImagePath for resolution: " + width + " file: " + suitableImage.url
                + " hash: " + suitableImage.hash);

        return suitableImage;
    }

    public static int getTitleImageWidth() {
        MRGSDevice device = MRGSDevice.getInstance();
        return calculateImageResolution(device, QUALITY.HIGH);
    }

    /**
     * For HIGH, returns the largest of 800, 1200, 1920 and 2400 that is not above the longer
     * application side, so 1080x2340 gives 1920 and 700x500 gives 0.
     */
    private static int calculateImageResolution(MRGSDevice device, QUALITY quality) {
        // Low quality always uses the 800 image
        int width = 800;
        if (quality == QUALITY.HIGH) {
            int deviceWidth = Math.max(device.getApplicationWidth(), device.getApplicationHeight());
            width = 0;
            if (deviceWidth >= 800) {
                width = 800;
            }
            if (deviceWidth >= 1200) {
                width = 1200;
            }
            if (deviceWidth >= 1920) {
                width = 1920;
            }
            if (deviceWidth >= 2400) {
                width = 2400;
            }
        }
        return width;
    }

    /**
     * Names the cached file after the chosen URL's last segment with the resolution added, e.g.
     * "img/banner.png" at 1920 becomes "banner-1920.png".
     * Returns null when the URL is empty or its last segment contains no dot.
     */
    public static String getImageName(Campaign campaign, QUALITY quality) {
        // Each call recomputes the resolution and logs the selection, so getImageFile and isValid
        // repeat that work.
        SuitableImage suitableImage = getSuitableImage(campaign, quality);
        if (!MRGSStringUtils.isEmpty(suitableImage.url)) {
            String[] nameSplit = suitableImage.url.split("/");
            nameSplit = nameSplit[nameSplit.length - 1].split("\\.");
            if (nameSplit.length < 2) {
                return null;
            }
            return String.format("%s-%s.%s", nameSplit[0], suitableImage.resolution, nameSplit[1]);
        }
        return null;
    }

    public enum QUALITY {
        LOW,
        HIGH
    }


    public static String getCampaignFolder(Campaign campaign, File cacheRootDir) {
        return new File(cacheRootDir, campaign.getId()).getAbsolutePath();
    }

    public static File getImageFile(Campaign campaign, File cacheRootDir, QUALITY quality) {
        File campaignDir = new File(cacheRootDir, campaign.getId());
        String imageName = getImageName(campaign, quality);
        if (imageName == null) {
            return null;
        }
        // Returns null rather than the campaign folder when no name can be built, so callers must
        // check the result.
        return new File(campaignDir, imageName);
    }

    public static boolean isValid(Campaign campaign, QUALITY quality) {
        // True only when getImageName yields a non-empty name, which needs a non-empty chosen URL
        // whose last segment contains a dot.
        return !MRGSStringUtils.isEmpty(getImageName(campaign, quality));
    }
}
