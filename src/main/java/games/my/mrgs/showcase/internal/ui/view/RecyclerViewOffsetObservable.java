/*
 * Connects a RecyclerView that uses a LinearLayoutManager to an MRGSScrollBarView. attachToPager
 * registers an adapter observer and a scroll listener; every adapter change and every scroll step
 * recomputes the fraction of the horizontal scroll range already passed and hands it, with the
 * adapter position of the chosen leftmost visible item, to the scroll bar's onPageScrolled. When
 * scrolling stops, the first completely visible item becomes the scroll bar's current position.
 * detachFromPager removes both listeners and relies on the adapter and list stored by a successful
 * attachToPager.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewOffsetObservable {

    private RecyclerView.Adapter<?> attachedAdapter;
    private RecyclerView.AdapterDataObserver dataObserver;
    private LinearLayoutManager layoutManager;
    private RecyclerView.OnScrollListener scrollListener;
    private RecyclerView recyclerView;
    /**
     * Cached width of the first child with a non-zero measured width; 0 means none has been found
     * yet.
     */
    private int measuredChildWidth;
    private MRGSScrollBarView scrollBarView;

    public void attachToPager(RecyclerView recyclerView, final MRGSScrollBarView scrollBarView) {

        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalStateException("Only LinearLayoutManager is supported");
        }

        if (recyclerView.getAdapter() == null) {
            throw new IllegalStateException("RecyclerView has not Adapter attached");
        }

        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        this.recyclerView = recyclerView;
        this.attachedAdapter = recyclerView.getAdapter();
        this.scrollBarView = scrollBarView;

        // All change callbacks funnel into onChanged, which refreshes the item count before the
        // offset because onPageScrolled checks the position against that count.
        this.dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                scrollBarView.setItemCount(attachedAdapter.getItemCount());
                updateCurrentOffset();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                onChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onChanged();
            }
        };
        attachedAdapter.registerAdapterDataObserver(this.dataObserver);

        // Pushes the initial state right away so the bar is correct before the first scroll or
        // change event.
        scrollBarView.setItemCount(attachedAdapter.getItemCount());
        updateCurrentOffset();

        this.scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    // -1 (NO_POSITION) means no item is fully on screen, in which case the scroll
                    // bar is left as it is.
                    int lastCompletelyVisiblePosition = findCompletelyVisiblePosition();

                    if (lastCompletelyVisiblePosition != -1) {
                        scrollBarView.setItemCount(attachedAdapter.getItemCount());
                        // Positions at or beyond the count are skipped, since setCurrentPosition
                        // throws for them.
                        if (lastCompletelyVisiblePosition < attachedAdapter.getItemCount()) {
                            scrollBarView.setCurrentPosition(lastCompletelyVisiblePosition);
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                updateCurrentOffset();
            }
        };
        this.recyclerView.addOnScrollListener(this.scrollListener);
    }

    public void detachFromPager() {
        attachedAdapter.unregisterAdapterDataObserver(dataObserver);
        recyclerView.removeOnScrollListener(scrollListener);

        // Resetting the cached width makes the next attach measure children afresh.
        measuredChildWidth = 0;
    }

    private void updateCurrentOffset() {

        View firstVisibleView = findFirstVisibleView();
        if (firstVisibleView == null) {
            return;
        }

        int pos = recyclerView.getChildAdapterPosition(firstVisibleView);
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }

        int itemCount = attachedAdapter.getItemCount();
        // Positions past the count wrap around, e.g. adapter position 12 with 5 items becomes 2.
        if (pos >= itemCount && itemCount != 0) {
            pos %= itemCount;
        }

        int scrollX = recyclerView.computeHorizontalScrollOffset();
        int visibleX = recyclerView.computeHorizontalScrollExtent();
        int fullX = recyclerView.computeHorizontalScrollRange();

        // Fraction of the scrollable distance already covered, e.g. range 1000, extent 400 and
        // offset 300 give 300 / 600 = 0.5.
        float offset = scrollX / (float) (fullX - visibleX);
        // Also rejects NaN when the content does not scroll at all.
        if (!(offset >= 0 && offset <= 1) || pos >= itemCount) {
            return;
        }

        scrollBarView.onPageScrolled(pos, offset);
    }

    private int findCompletelyVisiblePosition() {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) lm).findFirstCompletelyVisibleItemPosition();
        }
        // Returns NO_POSITION, which is -1, when the list's layout manager is no longer a
        // LinearLayoutManager.
        return RecyclerView.NO_POSITION;
    }

    /**
     * Finds the child with the smallest left edge whose right edge is still at or beyond the
     * left side of the centered frame.
     *
     * @return the found child, or {@code null} if there is none
     */
    private View findFirstVisibleView() {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        int smallestStartingPoint = Integer.MAX_VALUE;
        View firstVisibleChild = null;
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            int startPosition = (int) child.getX();
            // A child replaces the current pick only when its right edge lies left of the picked
            // child's left edge and still reaches the frame's left side; the first child is
            // compared against Integer.MAX_VALUE, so for it only the frame condition matters.
            if (startPosition + child.getMeasuredWidth() < smallestStartingPoint &&
                    startPosition + child.getMeasuredWidth() >= getCurrentFrameLeft()) {
                smallestStartingPoint = startPosition;
                firstVisibleChild = child;
            }
        }
        return firstVisibleChild;
    }

    private float getCurrentFrameLeft() {
        // Left edge a child of the cached width would have if centred in the list, e.g. a 1080 px
        // list with 900 px children gives 90.
        return (recyclerView.getMeasuredWidth() - getChildWidth()) / 2f;
    }

    /**
     * Width of the first measured child of the RecyclerView, cached after it is found.
     *
     * @return current item view width
     */
    private float getChildWidth() {
        if (this.measuredChildWidth != 0) {
            return measuredChildWidth;
        }

        // Children not yet measured report 0 and are skipped; if none has a width, 0 is returned
        // uncached and the search runs again on the next call.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            int measuredWidth = child.getMeasuredWidth();
            if (measuredWidth != 0) {
                this.measuredChildWidth = measuredWidth;
                break;
            }
        }

        return measuredChildWidth;
    }
}
