/*
 * An immutable pair of a group id and a display name, both fixed at construction. toString shows
 * both for logging.
 */
package games.my.mrgs.notifications;

/**
 * A group of notification channels (Android 8 and later).
 */
public final class MRGSNotificationChannelGroup {
    private final String id;
    private final String name;

    public MRGSNotificationChannelGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }

    @Override
    public String toString() {
        return "MRGSNotificationChannelGroup{id=" + id + ", name=" + name + "}";
    }
}
