/*
 * Draws a single horizontal rounded-rectangle thumb whose left edge slides across the view's width
 * in proportion to a scroll fraction between 0 and 1. A RecyclerViewOffsetObservable created on
 * attach listens to the list's scrolls and adapter changes and pushes the item count and offset
 * into setItemCount, onPageScrolled and setCurrentPosition. Each of these stores state and
 * invalidates, so onDraw repaints from the stored offset. Nothing is drawn while the item count is
 * below 2, which includes the initial -1 before any attach.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;

public class MRGSScrollBarView extends View {

    private final int scrollBarColour;
    private final int scrollBarShadowColour;
    private final int scrollBarHeight;
    private final int scrollBarWidth;
    private final int scrollBarCornerRadius;
    private final int scrollBarPaddingLeft;
    private final int scrollBarPaddingRight;

    /**
     * -1 means no count has been received yet; reattach writes -1 again so the next setItemCount
     * cannot be skipped as unchanged.
     */
    private int itemCount = -1;
    private int currentPosition = -1;
    private float scrollOffset = 0;

    private final Paint paint = new Paint();
    private final RectF scroll = new RectF();

    private RecyclerViewOffsetObservable recyclerViewObservable;
    private Runnable attachRunnable;

    public MRGSScrollBarView(Context context) {
        this(context, null);
    }

    public MRGSScrollBarView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mrgs_scrollBarViewStyle);
    }

    public MRGSScrollBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.MRGSScrollBarView,
                defStyleAttr,
                R.style.MRGSScrollBarView
        );

        scrollBarColour = a.getColor(R.styleable.MRGSScrollBarView_mrgs_scroll_colour, 0);
        scrollBarShadowColour = a.getColor(R.styleable.MRGSScrollBarView_mrgs_scroll_shadow_colour, 0);
        scrollBarHeight = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_height, 5);
        scrollBarWidth = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_width, 123);
        scrollBarCornerRadius = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_corner_radius, 28);
        scrollBarPaddingLeft = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_padding_left, 0);
        scrollBarPaddingRight = a.getDimensionPixelSize(R.styleable.MRGSScrollBarView_mrgs_scroll_padding_right, 0);

        a.recycle();

        paint.setAntiAlias(true);
        paint.setColor(scrollBarColour);
        // The shadow blur radius and vertical shift are both half the thumb height, so a 5 px
        // thumb gets a 2.5 px blur shifted 2.5 px down and 1 px right.
        paint.setShadowLayer(scrollBarHeight / 2f, 1f, scrollBarHeight / 2f, scrollBarShadowColour);

        // In the layout preview no list is attached, so a count of 2 is set first (onDraw draws
        // nothing below 2) and the thumb is placed at offset 0, against the left padding.
        if (isInEditMode()) {
            setItemCount(2);
            onPageScrolled(0, 0f);
        }
    }
    /**
     * Binds the widget to the given {@link RecyclerView}.
     *
     * <p>Note: It will register an {@link RecyclerView.AdapterDataObserver} to the adapter. If
     * you need to remove the observer, please call {@link #detachFromPager()}.</p>
     *
     * @param recyclerView The {@link RecyclerView} to attach.
     */
    public void attachToRecyclerView(RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView, new RecyclerViewOffsetObservable());
    }

    private void attachToRecyclerView(final RecyclerView recyclerView, final RecyclerViewOffsetObservable recyclerViewObservable) {
        // Removing the old observable first keeps a previously attached RecyclerView from still
        // pushing updates into this view.
        detachFromPager();
        this.recyclerViewObservable = recyclerViewObservable;
        this.recyclerViewObservable.attachToPager(recyclerView, this);
        // The runnable keeps the same RecyclerView and observable instance so reattach can run the
        // whole attach sequence again without the caller passing them.
        this.attachRunnable = new Runnable() {
            @Override
            public void run() {
                //Force reloading
                itemCount = -1;

                // This goes through detachFromPager, which unregisters the observable's listeners
                // before the same observable registers them again.
                attachToRecyclerView(recyclerView, recyclerViewObservable);
            }
        };
    }

    /**
     * Use this method to unbind the widget to a RecyclerView.
     */
    public void detachFromPager() {
        if (recyclerViewObservable != null) {
            recyclerViewObservable.detachFromPager();
            recyclerViewObservable = null;
            attachRunnable = null;
        }
    }

    /**
     * Reload {@link RecyclerView} attached to the widget if there is any.  See
     * {@link RecyclerView.Adapter#notifyDataSetChanged()}
     *
     * @see #attachToRecyclerView(RecyclerView)
     */
    public void reattach() {
        // Does nothing unless attachToRecyclerView has run and detachFromPager has not cleared the
        // runnable since.
        if (attachRunnable != null) {
            attachRunnable.run();
            invalidate();
        }
    }

    public void onPageScrolled(int position, float offset) {
        if (offset < 0 || offset > 1) {
            throw new IllegalArgumentException("Offset must be [0, 1]");
        }
        // Position 0 always passes, even when the count is 0 or still -1, so an empty or not yet
        // counted list does not throw.
        if (position < 0 || (position != 0 && position >= itemCount)) {
            throw new IndexOutOfBoundsException("page must be [0, adapter.getItemCount())");
        }

        currentPosition = position;

        scrollOffset = offset;
        invalidate();
    }

    public void setItemCount(int itemCount) {
        if (this.itemCount == itemCount) {
            return;
        }

        this.itemCount = itemCount;
        requestLayout();
        invalidate();
    }

    public void setCurrentPosition(int position) {
        if (position != 0 && (position < 0 || position >= itemCount)) {
            throw new IndexOutOfBoundsException("Position must be [0, adapter.getItemCount()]");
        }

        // With an empty adapter, position 0 passes the check above but is not stored.
        if (itemCount == 0) {
            return;
        }

        currentPosition = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (getItemCount() < 2) {
            return;
        }

        // The thumb is vertically centred: a 20 px tall view with a 5 px thumb gives a 7.5 px
        // margin, so the thumb spans y 7.5 to 12.5.
        float verticalMargin = calculateVerticalMargin();
        float endY = getMeasuredHeight() - verticalMargin;

        float left = calculateLeft(scrollOffset);
        float right = left + scrollBarWidth;

        scroll.set(left, verticalMargin, right, endY);
        canvas.drawRoundRect(scroll, scrollBarCornerRadius, scrollBarCornerRadius, paint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    private int getItemCount() {
        return itemCount;
    }

    private float calculateLeft(float scrollOffset) {
        // Only the width not taken by both paddings and the thumb itself is travelled, so at
        // offset 1 the thumb's right edge meets the right padding. Example: width 300, paddings 10
        // and 10, thumb 123 leave 157 free pixels; offset 0.5 gives (int) 78.5 = 78, plus 10, a
        // left edge of 88.
        int freeSpace = getMeasuredWidth() - (scrollBarPaddingLeft + scrollBarPaddingRight + scrollBarWidth);
        return (int) (freeSpace * scrollOffset) + scrollBarPaddingLeft;
    }

    private float calculateVerticalMargin() {
        float margin = (getMeasuredHeight() - scrollBarHeight) / 2f;
        // A view shorter than the thumb gets margin 0, so the thumb fills the whole height.
        return margin >= 0 ? margin : 0;
    }
}
