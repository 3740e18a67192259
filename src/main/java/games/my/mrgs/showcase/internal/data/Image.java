/*
 * Pairs a loaded bitmap with the quality it was decoded at. The private constructor limits
 * creation to the two factories, and defaultImage leaves both fields null.
 */
package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;

import games.my.mrgs.showcase.internal.utils.AdsImageUtils;

/**
 * Banner bitmap with the quality it was loaded at; a null quality marks the default image.
 */
class Image {
    final Bitmap bitmap;
    final AdsImageUtils.QUALITY quality;

    private Image(Bitmap bitmap, AdsImageUtils.QUALITY quality) {
        this.bitmap = bitmap;
        this.quality = quality;
    }

    static Image defaultImage() {
        return new Image(null, null);
    }

    static Image newImage(Bitmap bitmap, AdsImageUtils.QUALITY quality) {
        return new Image(bitmap, quality);
    }
}
