/*
 * Each get reads MRGS.timeUnix again with no caching; it fits wherever a Supplier<Integer> is
 * taken.
 */
package games.my.mrgs.advertising.internal.history;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.optional.Supplier;

/**
 * Current time in Unix seconds.
 */
class CurrentTimeProvider implements Supplier<Integer> {
    @Override
    public Integer get() {
        return MRGS.timeUnix();
    }
}
