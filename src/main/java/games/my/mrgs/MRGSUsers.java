/*
 * Keeps the game's current user id in one shared instance. Setting the id stores it and passes it
 * to the modules manager. The getters read it back either raw or as an Optional that is empty for
 * a null or empty id.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * The game's current user, by the id the game gives it.
 */
public final class MRGSUsers {

    private static final MRGSUsers instance = new MRGSUsers();

    /**
     * Volatile so that an id set on one thread is seen by readers on other threads.
     */
    private volatile String currentUserId;

    public static MRGSUsers getInstance() {
        return instance;
    }

    private MRGSUsers() {
    }

    /**
     * Sets the user the SDK reports; the id is handed on to AppsFlyer as its customer user id.
     */
    public void setUserId(String userId) {
        currentUserId = userId;
        ((MRGServiceImpl) MRGService.getInstance()).getModulesManager().onSetCustomerUserId(userId);
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public Optional<String> getCurrentUserIdOptional() {
        // Read once, so the emptiness check and the Optional use the same value even if another
        // thread sets a new id in between.
        String userId = currentUserId;
        return MRGSStringUtils.isEmpty(userId) ? Optional.<String>empty() : Optional.of(userId);
    }
}
