/*
 * Reads and writes one stored value of type T.
 */
package games.my.mrgs.advertising.internal.history;

interface HistoryStorage<T> {
    T read();

    void write(T value);
}
