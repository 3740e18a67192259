/*
 * Holds one campaign entry built from a server map and turns it into file names and local paths
 * for its artwork. fromMRGSMap fills the fields from map keys. getSuitableImageUrl then picks a
 * creative URL and hash pair from the larger screen dimension, and getImageFileName takes the last
 * path segment of that URL. getImageLocalPath joins that name with the directory the storage
 * manager gives for itemId, and the icon follows the same route through getIconFileName and
 * getIconLocalPath.
 */
package games.my.mrgs.gc.data;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

public class GCDataItem {

    private String itemId;
    private String appIdRecipient;
    private String title;
    private String icon;
    private String iconHash;
    private float rating;
    private String description;
    private String bonusTitle;
    private boolean installed;
    private String deviceId;
    private String userId;
    private int registerTime;
    private int lastActiveTime;
    private String language;
    private String creativeFile;
    private String creativeFile2400;
    private String creativeFile1920;
    private String creativeFile1200;
    private String creativeFile800;
    private String creativeFileHash;
    private String creativeFileHash2400;
    private String creativeFileHash1920;
    private String creativeFileHash1200;
    private String creativeFileHash800;

    private int clickTime;
    private int skip_time;
    private String link;

    /**
     * Starts true; nothing in this class changes it except setCompleteLoaded.
     */
    private boolean completeLoaded = true;

    /**
     * Returns empty only when the map is null; otherwise every read below runs, so a value of the
     * wrong type under a cast key throws ClassCastException instead of yielding empty.
     */
    public static Optional<GCDataItem> fromMRGSMap(MRGSMap data) {

        if (data != null) {
            GCDataItem item = new GCDataItem();

            item.itemId = (String) data.get("id");
            MRGSLog.vp("GCDataItem with id " + item.itemId);

            // The value must be an Integer; it is kept as its decimal string, so 42 becomes "42".
            item.appIdRecipient = ((Integer)data.get("app_id_recipient")).toString();

            item.title = (String) data.get("title");
            item.icon = data.get("icon", "");
            item.iconHash = data.get("icon_hash", "");

            // An empty rating leaves the field at 0.0f, while non-numeric text makes Float.valueOf
            // throw NumberFormatException.
            String ratingData = data.get("rating", "");
            if (!MRGSStringUtils.isEmpty(ratingData))
                item.rating = Float.valueOf(ratingData);
            item.description = data.get("description", "");
            item.bonusTitle = data.get("bonus_title", "");
            // Only the exact value 1 counts as installed; a missing key defaults to 0 and gives
            // false.
            item.installed = data.get("install", 0) == 1;

            item.deviceId = data.get("deviceId", "");
            item.userId = data.get("userId", "");
            item.registerTime = data.get("registerTime", 0);
            item.lastActiveTime = data.get("lastActiveTime", 0);
            item.language = data.get("language", "");

            // The base creative, its hash and link are read without defaults, so they may stay
            // null; getSuitableImageUrl falls back to this pair.
            item.creativeFile = (String) data.get("creative_file");
            item.creativeFileHash = (String) data.get("creative_file_hash");

            // Each size variant is assigned only when its key exists, so absent tiers keep their
            // null field values.
            if (data.containsKey("creative_file_800"))
                item.creativeFile800 = (String) data.get("creative_file_800");
            if (data.containsKey("creative_file_hash_800"))
                item.creativeFileHash800 = (String) data.get("creative_file_hash_800");

            if (data.containsKey("creative_file_1200"))
                item.creativeFile1200 = (String) data.get("creative_file_1200");
            if (data.containsKey("creative_file_hash_1200"))
                item.creativeFileHash1200 = (String) data.get("creative_file_hash_1200");

            if (data.containsKey("creative_file_1920"))
                item.creativeFile1920 = (String) data.get("creative_file_1920");
            if (data.containsKey("creative_file_hash_1920"))
                item.creativeFileHash1920 = (String) data.get("creative_file_hash_1920");

            if (data.containsKey("creative_file_2400"))
                item.creativeFile2400 = (String) data.get("creative_file_2400");
            if (data.containsKey("creative_file_hash_2400"))
                item.creativeFileHash2400 = (String) data.get("creative_file_hash_2400");


            item.link = (String) data.get("link");

            return Optional.of(item);
        }
        return Optional.empty();
    }

    public String getId() {
        return itemId;
    }

    /**
     * Uses the same selection as getSuitableImageUrl, so the name matches the URL chosen for this
     * screen size; "a/b/pic.png" yields "pic.png", and "a/b/" yields "b" because split drops
     * trailing empty strings.
     */
    public Optional<String> getImageFileName(MRGSDevice device) {
        MRGSPair<String, String> pair = getSuitableImageUrl(device.getApplicationWidth(), device.getApplicationHeight());
        if (!MRGSStringUtils.isEmpty(pair.first)) {
            String parts[] = pair.first.split("/");
            String file_name = parts[parts.length - 1];
            return Optional.of(file_name);
        }
        return Optional.empty();
    }

    public Optional<String> getIconFileName() {
        if (!MRGSStringUtils.isEmpty(icon)) {
            String parts[] = icon.split("/");
            String file_name = parts[parts.length - 1];
            return Optional.of(file_name);
        }
        return Optional.empty();
    }

    /**
     * Reads the device from MRGSDevice.getInstance() rather than taking one, and only builds the
     * path without checking that the file exists.
     */
    public Optional<File> getImageLocalPath(IStorageManager storageManager) {
        File imageDir = storageManager.getCampaignsDir(itemId);

        Optional<String> fileNameOptional = getImageFileName(MRGSDevice.getInstance());
        if (!fileNameOptional.isPresent())
            return Optional.empty();

        File imageFile = new File(imageDir, fileNameOptional.get());
        return Optional.of(imageFile);
    }

    public String getIconUrl() {
        return icon;
    }

    public String getIconHash() {
        return iconHash;
    }

    /**
     * Builds the icon path in the same campaign directory as the image, keyed by itemId, without
     * touching the file system.
     */
    public Optional<File> getIconLocalPath(IStorageManager storageManager) {
        File iconDir = storageManager.getCampaignsDir(itemId);

        Optional<String> fileNameOptional = getIconFileName();
        if (!fileNameOptional.isPresent())
            return Optional.empty();

        File iconFile = new File(iconDir, fileNameOptional.get());
        return Optional.of(iconFile);
    }

    /**
     * Tiers are tested in ascending order and each later match overwrites the earlier one, so the
     * result is the largest tier not above max whose URL and hash are both non-empty; the 800 tier
     * has no size threshold. For a 1080x1920 screen max is 1920: if the 1920 tier lacks a hash,
     * the 1200 pair is kept. The 2400 tier is skipped because 1920 is below 2400.
     */
    public MRGSPair<String, String> getSuitableImageUrl(int width, int height) {
        int max = width > height ? width : height;

        MRGSPair<String, String> result = null;
        if (!MRGSStringUtils.isEmpty(creativeFile800) && !MRGSStringUtils.isEmpty(creativeFileHash800))
            result = new MRGSPair<>(creativeFile800, creativeFileHash800);
        if (max >= 1200
                && !MRGSStringUtils.isEmpty(creativeFile1200) && !MRGSStringUtils.isEmpty(creativeFileHash1200))
            result = new MRGSPair<>(creativeFile1200, creativeFileHash1200);
        if (max >= 1920
                && !MRGSStringUtils.isEmpty(creativeFile1920) && !MRGSStringUtils.isEmpty(creativeFileHash1920))
            result = new MRGSPair<>(creativeFile1920, creativeFileHash1920);
        if (max >= 2400
                && !MRGSStringUtils.isEmpty(creativeFile2400) && !MRGSStringUtils.isEmpty(creativeFileHash2400))
            result = new MRGSPair<>(creativeFile2400, creativeFileHash2400);

        // With no usable tier the base pair is returned even if its members are null, so the
        // returned pair itself is never null.
        if (result == null)
            result = new MRGSPair<>(creativeFile, creativeFileHash);

        MRGSLog.vp("GCDataItem.getSuitableImagePath for width: "
                + max + " file: " + result.first + " hash: " + result.second);

        return result;
    }


    public String getBonusTitle() {
        return bonusTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public float getRating() {
        return rating;
    }

    public int getRegisterTime() {
        return registerTime;
    }

    public String getLink() {
        return link;
    }

    /**
     * Returns the value read from lastActiveTime.
     */
    public int getLastLoginTime() {
        return lastActiveTime;
    }

    /**
     * fromMRGSMap stores "" for a missing userId, but an item built any other way keeps null,
     * which this maps to "".
     */
    public String getUserId() {
        return userId == null ? "" : userId;
    }

    /**
     * Same null-to-empty mapping as getUserId.
     */
    public String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }

    public boolean isCompleteLoaded() {
        return completeLoaded;
    }

    public void setCompleteLoaded(boolean completeLoaded) {
        this.completeLoaded = completeLoaded;
    }

    /**
     * Logs the full toString output through MRGSLog.vp.
     */
    public void print()
    {
        MRGSLog.vp(this.toString());
    }

    /**
     * Lists every field, including the size variants and their hashes, so the tier choice in
     * getSuitableImageUrl can be checked from the log.
     */
    @Override
    public String toString() {
        return "GCDataItem{" +
                "itemId='" + itemId + '\'' +
                ", appIdRecipient='" + appIdRecipient + '\'' +
                ", title='" + title + '\'' +
                ", icon='" + icon + '\'' +
                ", iconHash='" + iconHash + '\'' +
                ", rating=" + rating +
                ", description='" + description + '\'' +
                ", bonusTitle='" + bonusTitle + '\'' +
                ", installed=" + installed +
                ", deviceId='" + deviceId + '\'' +
                ", userId='" + userId + '\'' +
                ", registerTime=" + registerTime +
                ", lastActiveTime=" + lastActiveTime +
                ", language='" + language + '\'' +
                ", creativeFile='" + creativeFile + '\'' +
                ", creativeFile2400='" + creativeFile2400 + '\'' +
                ", creativeFile1920='" + creativeFile1920 + '\'' +
                ", creativeFile1200='" + creativeFile1200 + '\'' +
                ", creativeFile800='" + creativeFile800 + '\'' +
                ", creativeFileHash='" + creativeFileHash + '\'' +
                ", creativeFileHash2400='" + creativeFileHash2400 + '\'' +
                ", creativeFileHash1920='" + creativeFileHash1920 + '\'' +
                ", creativeFileHash1200='" + creativeFileHash1200 + '\'' +
                ", creativeFileHash800='" + creativeFileHash800 + '\'' +
                ", clickTime=" + clickTime +
                ", skip_time=" + skip_time +
                ", link='" + link + '\'' +
                '}';
    }
}
