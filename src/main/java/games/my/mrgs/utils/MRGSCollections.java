/*
 * Linear search over a list with a caller-supplied predicate that compares each item with a key.
 */
package games.my.mrgs.utils;

import java.util.List;

import games.my.mrgs.utils.optional.Optional;

public final class MRGSCollections {

    public interface Predicate<T, K> {
        boolean match(T item, K key);
    }

    private MRGSCollections() {
    }

    /**
     * Returns the first item that matches the key.
     */
    public static <T, K> Optional<T> find(List<T> items, K key, Predicate<T, K> predicate) {
        // A null list yields empty. A matching null item also yields empty, because ofNullable
        // cannot tell it apart from no match.
        if (items != null) {
            for (T item : items) {
                if (predicate.match(item, key)) {
                    return Optional.ofNullable(item);
                }
            }
        }
        return Optional.empty();
    }
}
