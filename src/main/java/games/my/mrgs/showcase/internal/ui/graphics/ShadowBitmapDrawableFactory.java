package games.my.mrgs.showcase.internal.ui.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;

import androidx.core.view.GravityCompat;

/**
 * Chooses the gravity implementation by API level; callers only see ShadowBitmapDrawable.
 */
public final class ShadowBitmapDrawableFactory {
    public ShadowBitmapDrawableFactory() {
        super();
    }

    /**
     * Returns a new drawable created from a bitmap.
     *
     * @param res           resources used for the target density.
     * @param bitmap        Source bitmap used to create drawable.
     * @param placeholderId resource drawn when the bitmap is missing.
     * @return New drawable object.
     */
    public static ShadowBitmapDrawable create(Resources res, Bitmap bitmap, int placeholderId) {
        // API 21+ gets the subclass that supplies an outline and uses the platform Gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new ShadowBitmapDrawable21(res, bitmap, placeholderId);
        }

        return new DefaultShadowBitmapDrawable(res, bitmap, placeholderId);
    }

    /**
     * Fallback for older APIs: no outline override, and gravity goes through GravityCompat.
     */
    private static class DefaultShadowBitmapDrawable extends ShadowBitmapDrawable {
        DefaultShadowBitmapDrawable(Resources res, Bitmap bitmap, int placeholderId) {
            super(res, bitmap, placeholderId);
        }

        @Override
        void gravityCompatApply(int gravity, int w, int h, Rect container, Rect outRect) {
            // Layout direction 0 means left-to-right for relative gravities.
            GravityCompat.apply(gravity, w, h, container, outRect, 0);
        }
    }
}
