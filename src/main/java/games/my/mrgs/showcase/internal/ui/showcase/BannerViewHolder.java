/*
 * Inflates one banner row and holds its image view and resolution label. The image view is public
 * so the adapter fills it directly.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.showcase.R;

public class BannerViewHolder extends RecyclerView.ViewHolder {

    public final ImageView bannerView;
    private final TextView resolutionView;

    public BannerViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.mrgs_showcase_banner, parent, false));
        bannerView = itemView.findViewById(R.id.mrgs_showcase_banner_image);
        resolutionView = itemView.findViewById(R.id.mrgs_showcase_banner_resolution);
    }

    public void setResolution(String resolution) {
        // Nothing here hides the label again, so once it is set, a recycled holder keeps it
        // visible.
        resolutionView.setVisibility(View.VISIBLE);
        resolutionView.setText(resolution);
    }
}
