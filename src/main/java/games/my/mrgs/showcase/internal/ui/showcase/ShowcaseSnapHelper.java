/*
 * Extends pager snapping to report, after a fling it handles, the position it snapped to; drags
 * that settle without a fling are not reported.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ShowcaseSnapHelper extends PagerSnapHelper {
    private int snapPosition = RecyclerView.NO_POSITION;

    private final OnSnapListener listener;

    public interface OnSnapListener {
        void onSnapToPosition(int position);
    }

    public ShowcaseSnapHelper(OnSnapListener listener) {
        super();

        this.listener = listener;
    }

    /** {@inheritDoc} */
    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // Remembered so onFling can pass the latest target to the listener.
        snapPosition = super.findTargetSnapPosition(layoutManager, velocityX, velocityY);

        return snapPosition;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onFling(int velocityX, int velocityY) {
        final boolean isFlinged = super.onFling(velocityX, velocityY);

        if (!isFlinged) {
            return false;
        }

        // NO_POSITION means no target was found, so the listener is skipped; a null listener is
        // also allowed.
        if (snapPosition != RecyclerView.NO_POSITION) {
            if (listener != null) {
                listener.onSnapToPosition(snapPosition);
            }
        }

        return true;
    }
}
