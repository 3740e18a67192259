/*
 * Builds a campaign from a server map or a stored entity and turns it back into a map. The id and
 * recipient live in fields. The link and each creative url and hash are strings in a private map,
 * filled only for the KEYS entries present. Every getter reads that map and returns an empty
 * string when the key is absent.
 */
package games.my.mrgs.showcase.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.data.storage.CampaignEntity;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * One banner of a roller: the promoted game, its link and its creative in each resolution.
 */
public class Campaign {

    /**
     * Only these keys are copied by fromMRGSMap and read by the getters; any other key in the
     * source map is dropped.
     */
    private static final String[] KEYS = {"link", "creative_file", "creative_file_hash",
            "creative_file_800", "creative_file_hash_800", "creative_file_1200", "creative_file_hash_1200",
            "creative_file_1920", "creative_file_hash_1920", "creative_file_2400", "creative_file_hash_2400"};

    private String id = "";
    private int recipientId;
    private final MRGSMap values = new MRGSMap();

    /**
     * Null for a map without an id, so the roller skips it.
     */
    @Nullable
    public static Campaign fromMRGSMap(MRGSMap map) {
        if (map == null || map.get("id") == null) {
            MRGSLog.vp("Campaign without id skipped");
            return null;
        }
        Campaign campaign = new Campaign();
        // Any id type becomes its string form, e.g. a numeric id 42 becomes "42".
        campaign.id = String.valueOf(map.get("id"));
        Object recipient = map.get("app_id_recipient");
        // A Number is truncated by intValue, and a missing or empty value leaves 0. A string that
        // is not an integer makes parseInt throw NumberFormatException.
        if (recipient instanceof Number) {
            campaign.recipientId = ((Number) recipient).intValue();
        } else if (recipient instanceof String && MRGSStringUtils.isNotEmpty((String) recipient)) {
            campaign.recipientId = Integer.parseInt((String) recipient);
        }
        for (String key : KEYS) {
            Object value = map.get(key);
            if (value != null) {
                campaign.values.put(key, String.valueOf(value));
            }
        }
        return campaign;
    }

    /**
     * Restores only id and recipient, so every link and image getter of the result returns an
     * empty string.
     */
    public static Campaign fromCampaignEntity(CampaignEntity entity) {
        Campaign campaign = new Campaign();
        campaign.id = entity.getId();
        campaign.recipientId = entity.getRecipientId();
        return campaign;
    }

    @NonNull
    public MRGSMap toMRGSMap() {
        MRGSMap map = new MRGSMap();
        // The id and recipient are written after the copied values, so they are always present,
        // with recipient 0 when none was parsed.
        map.putAll(values);
        map.put("id", id);
        map.put("app_id_recipient", recipientId);
        return map;
    }

    private String value(String key) {
        return values.get(key, "");
    }

    public String getId() {
        return id;
    }

    public int getRecipientId() {
        return recipientId;
    }

    public String getLink() {
        return value("link");
    }

    public String getImageUrl() {
        return value("creative_file");
    }

    public String getImageHash() {
        return value("creative_file_hash");
    }

    public String getImageUrl800() {
        return value("creative_file_800");
    }

    public String getImageUrl1200() {
        return value("creative_file_1200");
    }

    public String getImageUrl1920() {
        return value("creative_file_1920");
    }

    public String getImageUrl2400() {
        return value("creative_file_2400");
    }

    public String getImageFileHash800() {
        return value("creative_file_hash_800");
    }

    public String getImageFileHash1200() {
        return value("creative_file_hash_1200");
    }

    public String getImageFileHash1920() {
        return value("creative_file_hash_1920");
    }

    public String getImageFileHash2400() {
        return value("creative_file_hash_2400");
    }
}
