/*
 * Supplies shared no-op consumer objects, so callers can pass a do-nothing callback instead of
 * null.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

public final class Consumers {
    private static final Consumer<Object> EMPTY_CONSUMER = new EmptyConsumer<>();
    private static final BiConsumer<Object, Object> EMPTY_BI_CONSUMER = new EmptyBiConsumer<>();

    /**
     * One instance serves every type pair; the unchecked cast holds because accept ignores its
     * arguments and never reads or returns a T or U.
     */
    @SuppressWarnings("unchecked")
    public static <T, U> BiConsumer<T, U> emptyBiConsumer() {
        return (BiConsumer<T, U>) EMPTY_BI_CONSUMER;
    }

    private static final class EmptyConsumer<T> implements Consumer<T> {
        @Override
        public void accept(T t) {}
    }

    private static final class EmptyBiConsumer<T, U> implements BiConsumer<T, U> {
        @Override
        public void accept(T t, U u) {}
    }
}
