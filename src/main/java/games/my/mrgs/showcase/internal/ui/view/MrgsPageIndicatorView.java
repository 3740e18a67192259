/*
 * Draws a row of page dots inside a fixed-width window of visibleDotCount dot slots that slides
 * along the row so the current page stays centred. Dots sit at fixed positions in a virtual strip
 * starting at firstDotOffset. onPageScrolled and setCurrentPosition store per-dot enlargement
 * factors in dotScale and move visibleFramePosition, and onDraw maps each dot into view
 * coordinates by subtracting it. Dots near either window edge are shrunk, and every dot is
 * coloured by its distance from the nearer edge. setDotCount has to run before onPageScrolled or
 * setCurrentPosition, because it creates dotScale.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import games.my.mrgs.showcase.R;

/**
 * Widget that shows dots representing a pager's position, designed for smooth scroll transitions.
 */
public class MrgsPageIndicatorView extends View {

    /**
     * Maps dot index to a scale in (0, 1], where 1 means drawn at dotSelectedSize; indices absent
     * from the map are drawn at dotNormalSize.
     */
    private SparseArray<Float> dotScale;

    private final Paint paint = new Paint();
    private final ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    private boolean dotCountInitialized;
    private int itemCount;
    private int currentPosition = 0;
    /**
     * Strip coordinate of the window's left edge; subtracting it from a dot's strip offset gives
     * the dot's x inside the view.
     */
    private float visibleFramePosition;
    private float visibleFrameWidth;

    private int dotColor;
    private int selectedDotColor;
    private int visibleDotCount;

    private final int dotNormalSize;
    private final int dotSelectedSize;
    private final int dotMinimumSize;
    private final int spaceBetweenDotCenters;

    private Runnable attachRunnable;
    private float firstDotOffset;

    public MrgsPageIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MrgsPageIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        paint.setAntiAlias(true);

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.MrgsPageIndicatorView,
                defStyleAttr,
                R.style.MrgsPageIndicatorView
        );

        dotColor = a.getColor(R.styleable.MrgsPageIndicatorView_mrgs_piv_dotColor, 0);
        selectedDotColor = a.getColor(R.styleable.MrgsPageIndicatorView_mrgs_piv_dotSelectedColor, dotColor);
        dotNormalSize = a.getDimensionPixelSize(R.styleable.MrgsPageIndicatorView_mrgs_piv_dotSize, 0);
        dotSelectedSize = a.getDimensionPixelSize(R.styleable.MrgsPageIndicatorView_mrgs_piv_dotSelectedSize, 0);

        int minimumSize = a.getDimensionPixelSize(R.styleable.MrgsPageIndicatorView_mrgs_piv_dotMinimumSize, -1);
        // A minimum larger than the normal size is replaced by -1.
        dotMinimumSize = minimumSize > dotNormalSize ? -1 : minimumSize;

        // Centre-to-centre distance is the normal dot diameter plus the configured gap, e.g. 8 px
        // dots with an 8 px gap are 16 px apart.
        spaceBetweenDotCenters = dotNormalSize
                + a.getDimensionPixelSize(R.styleable.MrgsPageIndicatorView_mrgs_piv_dotSpacing, 0);

        // The sizes above are read first because setVisibleDotCount computes the frame width from
        // spaceBetweenDotCenters and dotSelectedSize.
        int windowSize = a.getInt(R.styleable.MrgsPageIndicatorView_mrgs_piv_visibleDotCount, 0);
        setVisibleDotCount(windowSize);

        a.recycle();

        // Example: 5 visible dots 16 px apart with a 12 px selected size give 4 * 16 + 12 = 76 px,
        // room for five centres plus half a selected dot at each end.
        visibleFrameWidth = (visibleDotCount - 1) * spaceBetweenDotCenters + dotSelectedSize;

        // The preview fills the window with windowSize dots and selects the middle one, e.g. 5
        // dots with index 2 selected.
        if (isInEditMode()) {
            setDotCount(windowSize);
            onPageScrolled(windowSize / 2, 0);
        }
    }

    /**
     * Size of the window containing the visible dots. This is as well the maximum number of dots
     * that can be shown at one point in time. This value must be odd.
     *
     * @param visibleDotCount The desired window size.
     */
    public void setVisibleDotCount(int visibleDotCount) {
        if (visibleDotCount % 2 == 0) {
            throw new IllegalArgumentException("visibleDotCount must be odd");
        }
        this.visibleDotCount = visibleDotCount;
        visibleFrameWidth = (visibleDotCount - 1) * spaceBetweenDotCenters + dotSelectedSize;

        // This also runs from the constructor. In that case
        // attachRunnable is still null, so only a layout is requested.
        if (attachRunnable != null) {
            reattach();
        } else {
            requestLayout();
        }
    }

    /**
     * Re-runs the attach action of the widget if there is any.
     */
    public void reattach() {
        if (attachRunnable != null) {
            attachRunnable.run();
            invalidate();
        }
    }

    /**
     * Notify the indicator that a scroll has occurred.
     *
     * @param position The scroll position of the pager.
     * @param offset   The scroll offset of the pager.
     */
    public void onPageScrolled(int position, float offset) {
        if (offset < 0 || offset > 1) {
            throw new IllegalArgumentException("Offset must be [0, 1]");
        }
        if (position < 0 || (position != 0 && position >= itemCount)) {
            throw new IndexOutOfBoundsException("page must be [0, adapter.getItemCount())");
        }

        currentPosition = position;

        // Only the dots involved in the current transition keep a scale; every other dot returns
        // to normal size.
        dotScale.clear();
        // The current dot gets 1 - offset and the next one gets offset, e.g. position 2 at offset
        // 0.3 gives dot 2 a scale of 0.7 and dot 3 a scale of 0.3. On the last page the growing
        // dot is dot 0. An offset of 0 gives the next dot scale 0, which removes it from the map.
        scaleDotByOffset(position, offset);
        if (position < itemCount - 1) {
            scaleDotByOffset(position + 1, 1 - offset);
        } else if (itemCount > 1) {
            scaleDotByOffset(0, 1 - offset);
        }

        adjustFramePosition(offset, position);

        invalidate();
    }

    /**
     * Set the number of dots (pages) to display in the indicator.
     *
     * @param count The desired dot count.
     */
    public void setDotCount(int count) {
        initDots(count);
    }

    public void setCurrentPosition(int position) {
        if (position != 0 && (position < 0 || position >= itemCount)) {
            throw new IndexOutOfBoundsException("Position must be [0, adapter.getItemCount()]");
        }

        // Position 0 passes the range check even with an empty adapter; nothing is stored in that
        // case.
        if (itemCount == 0) {
            return;
        }

        currentPosition = position;
        // Offset 0 centres the window exactly on the chosen dot, and the scale map then holds only
        // that dot, fully enlarged.
        adjustFramePosition(0, position);
        updateScaleInIdleState(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preview uses the formula directly rather than visibleFrameWidth.
        int desiredWidth = isInEditMode() ? (visibleDotCount - 1) * spaceBetweenDotCenters + dotSelectedSize : (int) visibleFrameWidth;
        int desiredHeight = dotSelectedSize;

        int measuredHeight;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // EXACTLY uses the parent's height, AT_MOST caps the selected dot size at the parent's
        // limit, and any other mode uses the selected dot size.
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                measuredHeight = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                measuredHeight = Math.min(desiredHeight, heightSize);
                break;
            default:
                measuredHeight = desiredHeight;
        }
        // The width always follows the visible frame, whatever the parent asks for.
        setMeasuredDimension(desiredWidth, measuredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int dotCount = getDotCount();
        if (dotCount < 2) {
            return;
        }
        // The drawn range runs from half a window before the current dot to half a window plus one
        // after it, so the next dot is already drawn while it slides in. Example: 5 visible dots,
        // 10 dots, current 8: start 6, end 8 + 2 + 1 = 11, clamped to the last index 9.
        int startIndex = currentPosition - visibleDotCount / 2;
        startIndex = startIndex <= 0 ? 0 : startIndex;
        int endIndex = currentPosition + visibleDotCount / 2 + 1;
        endIndex = endIndex + 1 > dotCount ? dotCount - 1 : endIndex;
        for (int i = startIndex; i <= endIndex; i++) {
            float scale = getDotScaleAt(i);
            // Scale 0 gives dotNormalSize and scale 1 gives dotSelectedSize; scale 0.5 with sizes
            // 8 and 12 gives 10.
            float diameter = dotNormalSize + (dotSelectedSize - dotNormalSize) * scale;
            float offset = getDotOffsetAt(i);

            // Width of the edge zone in which a dot starts shrinking: half the selected size for
            // the current dot, otherwise 70 percent of the centre spacing plus half the size
            // difference, e.g. (16 + 2) * 0.7 = 12.6 px.
            float stateBoundsWidthWhenReachingStateBorder =
                    i == currentPosition ? dotSelectedSize / 2.0f : (spaceBetweenDotCenters + (dotSelectedSize - dotNormalSize) / 2.0f) * 0.7f;

            float gradientStatePosition = 0f;

            // Inside the left zone the diameter scales with the dot's distance from the left edge:
            // an 8 px dot 6.3 px from the edge with a 12.6 px zone gets 6.3 * 8 / 12.6 = 4 px. The
            // result can only shrink the dot and is set to dotMinimumSize when at or below it.
            if (offset - visibleFramePosition < stateBoundsWidthWhenReachingStateBorder) {
                float d = (offset - visibleFramePosition) * diameter / stateBoundsWidthWhenReachingStateBorder;
                if (d <= dotMinimumSize) {
                    diameter = dotMinimumSize;
                } else if (d < diameter) {
                    diameter = d;
                }
            } else if (offset - visibleFramePosition > getWidth() - stateBoundsWidthWhenReachingStateBorder) {
                float d = (-offset + visibleFramePosition + getWidth()) * diameter / stateBoundsWidthWhenReachingStateBorder;
                if (d <= dotMinimumSize) {
                    diameter = dotMinimumSize;
                } else if (d < diameter) {
                    diameter = d;
                }
            }

            // The dot's x is folded around the window centre so it becomes the distance to the
            // nearer edge; dividing by half the width gives 0 at either edge and 1 at the centre,
            // e.g. x 57 in a 76 px view folds to 19, a ratio of 0.5. Dots past an edge give a
            // negative value, which is clamped to 0.
            float distanceToFrameStart = getMeasuredWidth() / 2.0f;
            float dotPosition = offset - visibleFramePosition;
            if (dotPosition > distanceToFrameStart) {
                dotPosition = distanceToFrameStart - (dotPosition - distanceToFrameStart);
            }

            gradientStatePosition = dotPosition / distanceToFrameStart;

            gradientStatePosition = gradientStatePosition < 0 ? 0.0f : gradientStatePosition;

            // ArgbEvaluator blends channel by channel from dotColor at ratio 0 to selectedDotColor
            // at ratio 1.
            paint.setColor(calculateDotColor(gradientStatePosition, dotColor, selectedDotColor));
            // drawCircle takes a radius, hence half the diameter; every dot is vertically centred.
            canvas.drawCircle(offset - visibleFramePosition, getMeasuredHeight() / 2.0f, diameter / 2, paint);
        }
    }

    private int calculateDotColor(float v, int startColor, int endColor) {
        return (Integer) colorEvaluator.evaluate(v, startColor, endColor);
    }

    /**
     * Sets the dot's scale to the max (1f) and sets all the other dots to (0f). Should only be used
     * whenever the pager is in an "idle" scroll state, otherwise use the method
     * {@link #scaleDotByOffset(int, float)}
     */
    private void updateScaleInIdleState(final int index) {
        dotScale.clear();
        dotScale.put(index, 1f);
        invalidate();
    }

    private void initDots(final int itemCount) {
        // Reinitialising with the same count is skipped, so scales survive repeated setDotCount
        // calls with an unchanged count.
        if (this.itemCount == itemCount && dotCountInitialized) {
            return;
        }

        this.itemCount = itemCount;
        this.dotCountInitialized = true;

        // A new count discards all scales; no dot is enlarged until onPageScrolled or
        // setCurrentPosition runs.
        dotScale = new SparseArray<>();

        // With fewer than 2 dots onDraw draws nothing, so firstDotOffset is left as it was.
        if (itemCount < 2) {
            requestLayout();
            invalidate();
            return;
        }

        // The first centre sits half a selected dot in from the strip start so that an enlarged
        // first dot is not cut off.
        firstDotOffset = dotSelectedSize / 2f;
        requestLayout();
        invalidate();
    }

    private int getDotCount() {
        return itemCount;
    }

    private void adjustFramePosition(float offset, int selected) {
        // The scroll offset moves the window the same fraction of one dot spacing. Example:
        // spacing 16, firstDotOffset 6, selected 2, offset 0.5, frame width 76: 6 + 32 + 8 - 38 =
        // 8.
        offset = spaceBetweenDotCenters * offset;
        visibleFramePosition = getDotOffsetAt(selected) + offset - visibleFrameWidth / 2.0f;
    }

    private void scaleDotByOffset(final int position, final float offset) {
        // Guards against calls before setDotCount has created the map, or with no dots.
        if (dotScale != null && getDotCount() != 0) {
            setDotScaleAt(position, 1 - Math.abs(offset));
        }
    }

    private float getDotOffsetAt(final int position) {
        return firstDotOffset + position * spaceBetweenDotCenters;
    }

    private float getDotScaleAt(final int position) {
        Float scale = dotScale.get(position);
        if (scale != null) {
            return scale;
        } else {
            return 0f;
        }
    }

    private void setDotScaleAt(final int position, final float scale) {
        // Zero scales are removed rather than stored; getDotScaleAt reports 0 for a missing index
        // anyway, so the map only holds dots that are actually enlarged.
        if (scale == 0) {
            dotScale.remove(position);
        }

        else {
            dotScale.put(position, scale);
        }
    }
}
