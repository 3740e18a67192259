/*
 * A plain settings holder. Id, name and importance are fixed at construction. Description, lights,
 * vibration, group and sound can be changed afterwards and start as null or false. toString lists
 * every field for logging.
 */
package games.my.mrgs.notifications;

import android.app.NotificationManager;

/**
 * Settings of a notification channel (Android 8 and later).
 */
public final class MRGSNotificationChannel {
    private final String id;
    private final String name;
    private final int importance;
    private String description;
    private boolean lights;
    private boolean vibration;
    private String group;
    private String sound;

    public MRGSNotificationChannel(String id, String name) {
        // The two-argument form leaves importance at the platform's default level, the one
        // ordinary notifications use.
        this(id, name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * The importance is stored as given, without checking it against the NotificationManager
     * levels.
     */
    public MRGSNotificationChannel(String id, String name, int importance) {
        this.id = id;
        this.name = name;
        this.importance = importance;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public int getImportance() { return importance; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean shouldShowLights() { return lights; }
    public void enableLights(boolean lights) { this.lights = lights; }
    public boolean shouldVibrate() { return vibration; }
    public void enableVibration(boolean vibration) { this.vibration = vibration; }
    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = group; }
    /** Name of a raw resource. */
    public String getSound() { return sound; }
    public void setSound(String sound) { this.sound = sound; }

    @Override
    public String toString() {
        return "MRGSNotificationChannel{id=" + id + ", name=" + name + ", importance=" + importance
                + ", description=" + description + ", lights=" + lights + ", vibration=" + vibration
                + ", group=" + group + ", sound=" + sound + "}";
    }
}
