/*
 * Computes downscale ratios and resizes bitmaps, returning Optional so that bad sizes or failures
 * come back empty instead of throwing.
 */
package games.my.mrgs.utils;

import android.graphics.Bitmap;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

public final class MRGSImageUtils {

    private MRGSImageUtils() {
    }

    /**
     * How many times the source is larger than the target, by the smaller ratio; at least 1.
     */
    public static float getScaleFactor(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        // Example: 4000x3000 to 1000x1000 gives min(4.0, 3.0) = 3.0. A target larger than the
        // source gives a ratio under 1, which is raised to 1, so the result never asks for
        // upscaling. A zero or negative target returns 1 before any division.
        if (dstWidth <= 0 || dstHeight <= 0) {
            return 1f;
        }
        return Math.max(1f, Math.min((float) srcWidth / dstWidth, (float) srcHeight / dstHeight));
    }

    public static Optional<Bitmap> scaleBitmap(Bitmap bitmap, int width, int height) {
        return scaleBitmap(bitmap, width, height, false);
    }

    /**
     * Scales to exactly width by height; with recycle set the source bitmap is recycled.
     */
    public static Optional<Bitmap> scaleBitmap(Bitmap bitmap, int width, int height, boolean recycle) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return Optional.empty();
        }
        try {
            // createScaledBitmap may hand back the source itself when the size already matches,
            // which is why the source is recycled only when a new bitmap was made.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (recycle && scaled != bitmap) {
                bitmap.recycle();
            }
            return Optional.ofNullable(scaled);
        } catch (Throwable e) {
            MRGSLog.error("MRGSImageUtils scaleBitmap failed", e);
            return Optional.empty();
        }
    }
}
