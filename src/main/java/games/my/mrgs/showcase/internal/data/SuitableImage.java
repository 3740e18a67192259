/*
 * Immutable holder whose three public final fields are set once in the constructor; it carries no
 * behaviour.
 */
package games.my.mrgs.showcase.internal.data;

/**
 * Image variant chosen for a screen size: its url, hash and resolution bucket.
 */
public final class SuitableImage {
    public final String url;
    public final String hash;
    public final int resolution;

    public SuitableImage(String url, String hash, int resolution) {
        this.url = url;
        this.hash = hash;
        this.resolution = resolution;
    }
}
