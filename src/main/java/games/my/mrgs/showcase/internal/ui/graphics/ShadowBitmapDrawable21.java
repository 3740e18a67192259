/*
 * Positions the image with the platform Gravity.apply and reports an outline matching the drawn
 * rounded rectangle.
 */
package games.my.mrgs.showcase.internal.ui.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.Gravity;

class ShadowBitmapDrawable21 extends ShadowBitmapDrawable {
    protected ShadowBitmapDrawable21(Resources res, Bitmap bitmap, int placeholderId) {
        super(res, bitmap, placeholderId);
    }

    @Override
    public void getOutline(Outline outline) {
        // Computing the rect first keeps the outline equal to what draw paints, even before the
        // first draw.
        updateDstRect();
        outline.setRoundRect(mDstRect, getCornerRadius());
    }

    @Override
    void gravityCompatApply(int gravity, int w, int h, Rect container, Rect outRect) {
        Gravity.apply(gravity, w, h, container, outRect, 0);
    }
}
