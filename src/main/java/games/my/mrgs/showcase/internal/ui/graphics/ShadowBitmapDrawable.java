/*
 * Draws a bitmap into its bounds on top of a drop shadow, optionally with rounded or circular
 * corners, and loads a placeholder resource when no bitmap is set. createBitmapShader wraps the
 * bitmap and derives its density-scaled intrinsic size. updateDstRect then places the image by
 * gravity and maps the shader onto that rectangle, once per bounds change as flagged by
 * mApplyGravity. draw reads the shadow radius and color from resources and paints the shadow
 * before the image; the gravity step itself comes from gravityCompatApply, which subclasses
 * supply.
 */
package games.my.mrgs.showcase.internal.ui.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.utils.UiUtils;

public class ShadowBitmapDrawable extends Drawable {
    Bitmap mBitmap;
    final Resources mRes;
    /**
     * -1 means no placeholder; draw loads one only when this differs from -1 and mBitmap is null.
     */
    int mPlaceholderId = -1;
    private BitmapShader mBitmapShader;
    private int mTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
    private boolean mIsCircular;
    private float mCornerRadius;
    private int mBitmapWidth;
    private int mBitmapHeight;
    private int mGravity = Gravity.FILL;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    final Rect mDstRect = new Rect();
    private final RectF mDstRectF = new RectF();

    private boolean mApplyGravity = true;

    /**
     * Creates a drawable backed by the specified bitmap, scaled to the
     * density of the given resources.
     *
     * @param res    The resources used to determine the target density.
     * @param bitmap The bitmap to wrap.
     */
    ShadowBitmapDrawable(Resources res, Bitmap bitmap) {
        mRes = res;
        // Without resources the density stays DENSITY_DEFAULT, but draw still reads its shadow
        // dimension and color from mRes.
        if (res != null) {
            mTargetDensity = mRes.getDisplayMetrics().densityDpi;
        }

        createBitmapShader(bitmap);
    }

    private void computeBitmapSize() {
        // Sizes are scaled from the bitmap's own density to the target density, so a 100 px wide
        // bitmap at 160 dpi reports 200 on a 320 dpi display.
        mBitmapWidth = mBitmap.getScaledWidth(mTargetDensity);
        mBitmapHeight = mBitmap.getScaledHeight(mTargetDensity);
    }

    /**
     * @see android.graphics.Paint#setFilterBitmap(boolean)
     */
    @Override
    public void setFilterBitmap(boolean filter) {
        mPaint.setFilterBitmap(filter);
        invalidateSelf();
    }

    /**
     * @see android.graphics.Paint#setDither(boolean)
     */
    @Override
    public void setDither(boolean dither) {
        mPaint.setDither(dither);
        invalidateSelf();
    }

    void gravityCompatApply(int gravity, int w, int h, Rect bounds, Rect outRect) {
        // The base class has no gravity logic and throws here, so each concrete subclass must
        // override this or updateDstRect throws on first use.
        throw new UnsupportedOperationException();
    }

    /**
     * Update the destination rectangle for the bitmap so that it gets scaled and
     * offset correctly.
     */
    void updateDstRect() {
        if (mApplyGravity) {
            if (mIsCircular) {
                // Example: a 300x200 bitmap with FILL gravity in 400x300 bounds gives a 400x300
                // rect, minDrawDimen 300, offsetX 50 and offsetY 0, so the image becomes a centred
                // 300x300 square with radius 150.
                final int minDimen = Math.min(mBitmapWidth, mBitmapHeight);
                gravityCompatApply(mGravity, minDimen, minDimen, getBounds(), mDstRect);
                final int minDrawDimen = Math.min(mDstRect.width(), mDstRect.height());
                final int offsetX = Math.max(0, (mDstRect.width() - minDrawDimen) / 2);
                final int offsetY = Math.max(0, (mDstRect.height() - minDrawDimen) / 2);
                mDstRect.inset(offsetX, offsetY);
                mCornerRadius = minDrawDimen * 0.5f;
            } else {
                gravityCompatApply(mGravity, mBitmapWidth, mBitmapHeight,
                        getBounds(), mDstRect);
            }
            mDstRectF.set(mDstRect);

            if (mBitmapShader != null) {
                // Translating to the rect origin and scaling by rect size over raw bitmap size
                // maps the whole bitmap onto the rect; a 100 px wide bitmap drawn 300 px wide is
                // scaled by 3 horizontally.
                mShaderMatrix.setTranslate(mDstRectF.left, mDstRectF.top);
                mShaderMatrix.preScale(mDstRectF.width() / mBitmap.getWidth(),
                        mDstRectF.height() / mBitmap.getHeight());
                mBitmapShader.setLocalMatrix(mShaderMatrix);
                // The shader is installed whatever the corner radius, so from here draw takes the
                // round-rect branch unless setCornerRadius later clears it.
                mPaint.setShader(mBitmapShader);
            }

            mApplyGravity = false;
        }
    }

    /**
     * @param canvas The canvas to draw into
     */
    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = mBitmap;
        // The placeholder is decoded at the current bounds size and kept as mBitmap through
        // createBitmapShader, so later draws reuse it instead of decoding again.
        if (bitmap == null && mPlaceholderId != -1) {
            final int width = getBounds().width();
            final int height = getBounds().height();
            bitmap = UiUtils.getBitmap(mRes, mPlaceholderId, width, height);
            createBitmapShader(bitmap);
        }

        if (bitmap == null) {
            return;
        }

        updateDstRect();

        float shadowRadius = mRes.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_shadow_radius);
        // Wider-than-tall images get a shadow offset of 5.2% of the drawn height and others 1%;
        // for a 200 px high rect that is 10.4 px versus 2 px.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            float shadowDy = mDstRectF.height() * 0.052f;
            mShadowPaint.setShadowLayer(shadowRadius, 0f, shadowDy, UiUtils.getColor(mRes, R.color.mrgs_banner_shadow_dark_40));
        } else {
            float shadowDy = mDstRectF.height() * 0.01f;
            mShadowPaint.setShadowLayer(shadowRadius, 0f, shadowDy, UiUtils.getColor(mRes, R.color.mrgs_banner_shadow_dark_40));
        }

        // The shadow is always painted first so the image lies on top of it; without a shader the
        // bitmap is stretched into mDstRect, with one the shader fills a rect rounded by
        // mCornerRadius.
        if (mPaint.getShader() == null) {
            canvas.drawRoundRect(mDstRectF, mCornerRadius, mCornerRadius, mShadowPaint);
            canvas.drawBitmap(bitmap, null, mDstRect, mPaint);
        } else {
            canvas.drawRoundRect(mDstRectF, mCornerRadius, mCornerRadius, mShadowPaint);
            canvas.drawRoundRect(mDstRectF, mCornerRadius, mCornerRadius, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != mPaint.getAlpha()) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public ColorFilter getColorFilter() {
        return mPaint.getColorFilter();
    }

    /**
     * <p>Changes the corner radius of the bitmap.</p>
     *
     * <p>If the corner radius is greater than 0, the bitmap shader is set on the
     * Paint used to draw the bitmap; otherwise the shader is set to null.</p>
     *
     * @param cornerRadius The desired corner radius for the bitmap
     * @see #getCornerRadius()
     */
    public void setCornerRadius(final float cornerRadius) {
        if (mCornerRadius == cornerRadius) {
            return;
        }

        // An explicit radius ends circular mode, so onBoundsChange stops recomputing the radius
        // from the bitmap size.
        mIsCircular = false;

        // Radii at or below 0.05 count as zero and drop the shader, so draw falls back to
        // drawBitmap.
        if (isGreaterThanZero(cornerRadius)) {
            mPaint.setShader(mBitmapShader);
        } else {
            mPaint.setShader(null);
        }

        mCornerRadius = cornerRadius;

        invalidateSelf();
    }

    private void updateCircularCornerRadius() {
        mCornerRadius = Math.min(mBitmapHeight, mBitmapWidth) / 2;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (mIsCircular) {
            updateCircularCornerRadius();
        }

        // Apply gravity the next time the drawable is drawn.
        mApplyGravity = true;
    }

    /**
     * <p>Returns the corner radius of this drawable. If the drawable is
     * circular, the radius is equal to <code>min(width, height) / 2</code>.</p>
     *
     * @return The corner radius of the bitmap
     * @see #setCornerRadius(float)
     */
    public float getCornerRadius() {
        return mCornerRadius;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmapHeight;
    }

    @Override
    public int getOpacity() {
        // OPAQUE only when the image fills the bounds with square corners, exists without an alpha
        // channel and is drawn at full alpha; every other case is TRANSLUCENT.
        return mGravity != Gravity.FILL || mIsCircular ||
                (mBitmap == null) || mBitmap.hasAlpha() || mPaint.getAlpha() < 255 ||
                isGreaterThanZero(mCornerRadius) ?
                PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE;
    }

    ShadowBitmapDrawable(Resources res, Bitmap bitmap, int placeholderId) {
        this(res, bitmap);
        mPlaceholderId = placeholderId;
    }

    private void createBitmapShader(Bitmap bitmap) {
        mBitmap = bitmap;
        if (mBitmap != null) {
            computeBitmapSize();
            // CLAMP tiling extends edge pixels beyond the bitmap, while the matrix set in
            // updateDstRect fits the bitmap to mDstRect.
            mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        } else {
            mBitmapWidth = mBitmapHeight = -1;
            mBitmapShader = null;
        }
    }

    private static boolean isGreaterThanZero(float value) {
        // The 0.05 threshold makes tiny radii such as 0.04 behave as square corners.
        return value > 0.05f;
    }
}
