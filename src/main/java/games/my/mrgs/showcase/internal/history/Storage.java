/*
 * Reads and replaces one stored value of type T.
 */
package games.my.mrgs.showcase.internal.history;

interface Storage<T> {
    T read();

    void write(T value);
}
