/*
 * Small window and view helpers for hiding system bars, reading colors, rasterizing drawables and
 * toggling visibility. Several methods branch on the API level where the platform call they need
 * differs.
 */
package games.my.mrgs.showcase.internal.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.core.content.res.ResourcesCompat;

public class UiUtils {
    /**
     * IMMERSIVE_STICKY exists only from API 19, so older devices get the same flags without it,
     * and there the hidden bars return on user interaction.
     */
    private static int fullScreenFlags() {
        if (Build.VERSION.SDK_INT >= 19) {
            return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else {
            return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    public static void applyFullScreenMode(Window window) {
        if (window == null) {
            return;
        }
        // From API 30 the insets controller replaces the visibility flags, and bars hidden this
        // way come back briefly on a swipe from the screen edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController insetsController = window.getDecorView().getWindowInsetsController();
            // The controller is null when the decor view is not attached to a window, and then
            // only setDecorFitsSystemWindows takes effect.
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(fullScreenFlags());
        }
    }

    public static int getColor(Resources res, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Passing a null theme means theme attributes in the color resource are not resolved.
            return res.getColor(resId, null);
        } else {
            return res.getColor(resId);
        }
    }

    public static Bitmap getBitmap(Resources resources, int drawableId, int width, int height) {
        Drawable drawable = ResourcesCompat.getDrawable(resources, drawableId, null);

        if (null == drawable) {
            return null;
        }

        // Width and height must be positive, or createBitmap throws. The drawable is stretched to
        // fill the whole bitmap.
        drawable.setBounds(0, 0, width, height);
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        drawable.draw(c);
        return b;
    }

    public static void hideIf(boolean hide, View... views) {
        for (View view: views) {
            // Hidden views use GONE, so they also give up their layout space.
            if (view != null) view.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }
}
