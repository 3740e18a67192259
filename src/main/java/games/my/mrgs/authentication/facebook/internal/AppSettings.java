/*
 * The app id and encryptString are fixed at construction. Permissions only grow, through
 * addPermissions.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The Facebook app id, the storage key and every permission asked for so far.
 */
public final class AppSettings {
    private final String appId;
    private final String encryptString;
    /**
     * LinkedHashSet keeps first-added order and drops repeats. Adding [email] and then [email,
     * user_friends] leaves [email, user_friends].
     */
    private final Set<String> permissions = new LinkedHashSet<>();

    public AppSettings(String appId, String encryptString) {
        this.appId = appId;
        this.encryptString = encryptString;
    }

    public String getFacebookId() {
        return appId;
    }

    public String getEncryptString() {
        return encryptString;
    }

    /**
     * A null list is ignored, and the set stays as it was.
     */
    public void addPermissions(@Nullable List<String> permissions) {
        if (permissions != null) {
            this.permissions.addAll(permissions);
        }
    }

    /**
     * Returns the live set, not a copy.
     */
    public Collection<String> getPermissions() {
        return permissions;
    }
}
