/*
 * Every getter reads the wrapped map on each call. Text values go through string, and numeric
 * values go through number, which parses that text. Missing or malformed entries give "" or 0
 * rather than failing.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSMap;

/**
 * One full-screen campaign as the backend sends it; kept as its map so it travels to the ad screen
 * as JSON and back unchanged.
 */
public class MRGSAdvertisingCampaign {

    public enum ContentType {
        STATIC,
        VIDEO
    }

    private final MRGSMap map;

    private MRGSAdvertisingCampaign(MRGSMap map) {
        this.map = map;
    }

    public static MRGSAdvertisingCampaign fromMRGSMap(MRGSMap map) {
        // A null map becomes an empty one, so every getter still works and returns "" or 0.
        return new MRGSAdvertisingCampaign(map != null ? map : new MRGSMap());
    }

    public MRGSMap toMRGSMap() {
        return map;
    }

    /**
     * Any stored type is turned into text, so a number 15 reads as "15".
     */
    String string(String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private double number(String key) {
        String value = string(key);
        try {
            // "" and unparseable text such as "abc" both give 0, while "2.5" gives 2.5.
            return value.isEmpty() ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getId() {
        return string("id");
    }

    public String getSubId() {
        return string("sub_id");
    }

    public String getLink() {
        return string("link");
    }

    public int getSkipSeconds() {
        // The cast truncates, so "4.9" gives 4 seconds.
        return (int) number("skip_time");
    }

    public int getClickInSeconds() {
        return (int) number("click_time");
    }

    /**
     * Fraction of the video after which the show is reported; 0 reports it on close.
     */
    public double getSendTime() {
        return number("send_time");
    }

    public ContentType getType() {
        // Only "video", in any case, gives VIDEO. Anything else, including a missing type, gives
        // STATIC.
        return "video".equalsIgnoreCase(string("type")) ? ContentType.VIDEO : ContentType.STATIC;
    }

    String getImageUrl() {
        return string("creative_file");
    }

    String getImageHash() {
        return string("creative_file_hash");
    }

    String getVideoUrl() {
        return string("video_file");
    }

    String getVideoHash() {
        return string("video_file_hash");
    }
}
