/*
 * Lets a RecyclerView adapter report item taps to one listener. Each bind installs a click handler
 * on the row view. At tap time that handler asks the holder for its current adapter position and
 * passes it, with the tapped view, to the listener. Subclasses that override onBindViewHolder keep
 * tapping only if they call super.
 */
package games.my.mrgs.showcase.internal.common;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter whose items report taps with their position to one listener.
 */
public abstract class ClickableRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private OnItemClickListener listener;

    public ClickableRecyclerAdapter() {
        super();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull final VH holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time rather than taken from the bind, since rows may have moved
                // after binding.
                int adapterPosition = holder.getAdapterPosition();
                if (listener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, adapterPosition);
                }
            }
        });
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
