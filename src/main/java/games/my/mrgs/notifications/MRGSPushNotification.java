/*
 * Builds, stores and reloads notification data. create(message, id, date) makes a new one, and the
 * setters fill in optional display and channel details. getJson writes every field as one JSON
 * object, and create(json) reads it back, so the two must stay in step key for key. The four
 * MRGSMap fields are written as JSON strings inside the JSON and parsed back by map. The maps are
 * never null: they start empty, and a null or unreadable value becomes an empty map.
 */
package games.my.mrgs.notifications;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import java.util.Date;

import org.json.JSONObject;

/**
 * A notification to show; local ones are stored and scheduled as the JSON of getJson. The date is
 * kept in Unix seconds: getDate().getTime() gives seconds, as the schedulers read it.
 */
public final class MRGSPushNotification {
    private int id;
    private String message;
    private String title;
    /**
     * Holds seconds, not milliseconds. setDate divides by 1000, and the JSON key "date" carries
     * the same seconds; a Date of 90500 ms is kept as 90.
     */
    private long time;
    private String icon;
    private String largeIcon;
    private String sound;
    private int badgeNumber;
    private int groupId;
    private String groupTitle;
    private String groupMessage;
    /**
     * -1000 marks an unset visibility. create(json) uses the same value when the key is absent, so
     * an unset visibility survives a round trip.
     */
    private int visibility = -1000;
    private MRGSMap developerPayload = new MRGSMap();
    private int customViewId;
    private int customGroupCounterId;
    private MRGSMap customImage = new MRGSMap();
    private MRGSMap customText = new MRGSMap();
    private MRGSMap customTextStrings = new MRGSMap();
    private String channelId;
    private String channelName;
    private String channelGroupId;
    private String channelGroupName;

    private MRGSPushNotification() {
    }

    /**
     * @param date when to show it (an ordinary Date, as from System.currentTimeMillis()).
     */
    @NonNull
    public static MRGSPushNotification create(String message, int id, @NonNull Date date) {
        // Only message, id and date are set here; every other field keeps its default until a
        // setter is called.
        MRGSPushNotification n = new MRGSPushNotification();
        n.message = message;
        n.id = id;
        n.setDate(date);
        return n;
    }

    /**
     * Rebuilds a notification from getJson; null when the text does not parse.
     */
    @Nullable
    public static MRGSPushNotification create(String json) {
        try {
            JSONObject o = new JSONObject(json);
            MRGSPushNotification n = new MRGSPushNotification();
            // id and date are required. getInt and getLong throw when either is missing or not a
            // number, and the catch below turns that into a null result.
            n.id = o.getInt("id");
            n.time = o.getLong("date");
            // getJson leaves null strings out, because JSONObject.put with a null value removes
            // the key. The null fallback of optString therefore restores them as null, not as
            // empty text.
            n.message = o.optString("message", null);
            n.title = o.optString("title", null);
            n.icon = o.optString("icon", null);
            n.largeIcon = o.optString("largeIcon", null);
            n.sound = o.optString("sound", null);
            // A missing int key reads as 0, the same default a new instance has.
            n.badgeNumber = o.optInt("badge");
            n.groupId = o.optInt("groupId");
            n.groupTitle = o.optString("groupTitle", null);
            n.groupMessage = o.optString("groupMessage", null);
            n.visibility = o.optInt("visibility", -1000);
            n.customViewId = o.optInt("customViewId");
            n.customGroupCounterId = o.optInt("customGroupCounterId");
            n.channelId = o.optString("channelId", null);
            n.channelName = o.optString("channelName", null);
            n.channelGroupId = o.optString("channelGroupId", null);
            n.channelGroupName = o.optString("channelGroupName", null);
            n.developerPayload = map(o, "developerPayload");
            n.customImage = map(o, "customImage");
            n.customText = map(o, "customText");
            n.customTextStrings = map(o, "customTextStrings");
            return n;
        } catch (Throwable e) {
            MRGSLog.error("MRGSPushNotification could not read: " + json, e);
            return null;
        }
    }

    private static MRGSMap map(JSONObject o, String key) {
        // A key that is missing, or whose string doesn't parse to a map, gives an empty map, which
        // keeps the NonNull getters true.
        MRGSMap m = o.has(key) ? MRGSJson.mapWithString(o.optString(key)) : null;
        return m != null ? m : new MRGSMap();
    }

    @NonNull
    public String getJson() {
        try {
            return new JSONObject()
                    .put("id", id).put("date", time).put("message", message).put("title", title)
                    .put("icon", icon).put("largeIcon", largeIcon).put("sound", sound)
                    .put("badge", badgeNumber).put("groupId", groupId).put("groupTitle", groupTitle)
                    .put("groupMessage", groupMessage).put("visibility", visibility)
                    .put("customViewId", customViewId).put("customGroupCounterId", customGroupCounterId)
                    .put("channelId", channelId).put("channelName", channelName)
                    .put("channelGroupId", channelGroupId).put("channelGroupName", channelGroupName)
                    .put("developerPayload", developerPayload.asJsonString())
                    .put("customImage", customImage.asJsonString())
                    .put("customText", customText.asJsonString())
                    .put("customTextStrings", customTextStrings.asJsonString())
                    .toString();
        } catch (Exception e) {
            // put declares a checked JSONException; it is rethrown unchecked, so getJson never
            // returns null.
            throw new IllegalStateException(e);
        }
    }

    public int getId() { return id; }
    public String getMessage() { return message; }

    /**
     * Unix seconds in getTime(), not milliseconds.
     */
    public Date getDate() { return new Date(time); }
    /**
     * Milliseconds are truncated to whole seconds: 90999 ms becomes 90, and the sub-second part is
     * lost.
     */
    public void setDate(@NonNull Date date) { time = date.getTime() / 1000L; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getIcon() { return icon; }
    /** Name of a drawable or mipmap; unset means the center's push icon. */
    public void setIcon(String icon) { this.icon = icon; }
    public String getLargeIcon() { return largeIcon; }
    public void setLargeIcon(String largeIcon) { this.largeIcon = largeIcon; }
    public String getSound() { return sound; }
    /** Name of a raw resource, or "default". */
    public void setSound(String sound) { this.sound = sound; }
    public int getBadgeNumber() { return badgeNumber; }
    public void setBadgeNumber(int badgeNumber) { this.badgeNumber = badgeNumber; }
    public int getGroupId() { return groupId; }
    public String getGroupTitle() { return groupTitle; }
    public String getGroupMessage() { return groupMessage; }

    /**
     * Notifications of one group id greater than 0 are shown as one summary with this title and
     * message.
     */
    public void setGroup(int groupId, String groupTitle, String groupMessage) {
        // The three values are set together, so the title and message always belong to the current
        // group id.
        this.groupId = groupId;
        this.groupTitle = groupTitle;
        this.groupMessage = groupMessage;
    }

    public int getVisibility() { return visibility; }
    public void setVisibility(int visibility) { this.visibility = visibility; }
    @NonNull
    public MRGSMap getDeveloperPayload() { return developerPayload; }
    /**
     * A null payload is replaced by an empty map, so getDeveloperPayload never returns null.
     */
    public void setDeveloperPayload(MRGSMap payload) { developerPayload = payload != null ? payload : new MRGSMap(); }

    public int getCustomViewId() { return customViewId; }
    /** Layout id of a custom view; 0 for none. */
    public void setCustomViewId(int layoutId) { customViewId = layoutId; }
    public int getCustomGroupCounterId() { return customGroupCounterId; }
    public void setCustomGroupCounterId(int viewId) { customGroupCounterId = viewId; }
    /** View id to drawable id. */
    @NonNull
    public MRGSMap getCustomImage() { return customImage; }
    /** View id to string resource id. */
    @NonNull
    public MRGSMap getCustomText() { return customText; }
    /** View id to text. */
    @NonNull
    public MRGSMap getCustomTextStrings() { return customTextStrings; }

    public String getChannelId() { return channelId; }
    public void setChannelId(String channelId) { this.channelId = channelId; }
    public String getChannelName() { return channelName; }
    public void setChannelName(String channelName) { this.channelName = channelName; }
    public String getChannelGroupId() { return channelGroupId; }
    public void setChannelGroupId(String channelGroupId) { this.channelGroupId = channelGroupId; }
    public String getChannelGroupName() { return channelGroupName; }
    public void setChannelGroupName(String channelGroupName) { this.channelGroupName = channelGroupName; }

    @Override
    public String toString() {
        // Reuses getJson, so printing a notification shows every stored field.
        return "MRGSPushNotification" + getJson();
    }
}
