/*
 * Two maps keyed by sku hold the payload and the user id captured when putPayload ran; every
 * method synchronises on the instance, so the two maps change together.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.optional.Optional;

import java.util.HashMap;
import java.util.Map;

/**
 * Developer payload and the user who started the purchase, kept per sku until the result comes.
 */
public final class PayloadStorage {

    private final Map<String, String> payloads = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();

    public synchronized void putPayload(String sku, String payload) {
        payloads.put(sku, payload);
        // The user is read at the time of the put, or null when no current user id is present; a
        // second put for the same sku replaces both values.
        users.put(sku, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(null));
    }

    public synchronized Optional<String> getPayload(String sku) {
        // A null or unknown sku gives an empty Optional.
        return Optional.ofNullable(sku != null ? payloads.get(sku) : null);
    }

    public synchronized Optional<String> retrieveUserFromPayload(String sku) {
        return Optional.ofNullable(sku != null ? users.get(sku) : null);
    }
}
