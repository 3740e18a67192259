/*
 * Supplies a fixed row of three placeholder banner cells for a RecyclerView. The first view holder
 * created measures the parent once to fix a banner width from a float resource ratio. Every later
 * holder reuses that width, while its height follows the parent. Binding draws the placeholder
 * with rounded corners through a shadow drawable on Android P and later; older releases fall back
 * to view elevation plus a rounded background resource.
 */
package games.my.mrgs.showcase.internal.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.common.ClickableRecyclerAdapter;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawable;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawableFactory;
import games.my.mrgs.showcase.internal.ui.showcase.BannerViewHolder;

public class PlaceholderAdapter extends ClickableRecyclerAdapter<BannerViewHolder> {

    /**
     * Guards the one-time width computation, so a parent size change after the first holder does
     * not resize the banners.
     */
    private boolean hasInitParentDimensions = false;
    private int maxBannerWidth = 0;
    protected int bitmapWidth;
    protected int bitmapHeight;

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {

        if (!hasInitParentDimensions) {

            hasInitParentDimensions = true;

            final Context context = parent.getContext();
            // Landscape multiplies the parent height by the ratio and portrait divides it. For
            // example, height 400 with ratio 2.0 gives width 800 in landscape and 200 in portrait.
            boolean isLandscape = parent.getHeight() < parent.getWidth();
            if (isLandscape) {
                float ratio = ResourcesCompat.getFloat(context.getResources(), R.dimen.mrgs_showcase_banner_max_width_ratio);
                maxBannerWidth = (int) (parent.getHeight() * ratio);
            } else {
                float ratio = ResourcesCompat.getFloat(context.getResources(), R.dimen.mrgs_showcase_banner_max_width_ratio);
                maxBannerWidth = (int) (parent.getHeight() / ratio);
            }
        }

        // Unlike maxBannerWidth, these are refreshed on every holder creation, and the height
        // tracks the parent's current height.
        this.bitmapWidth = maxBannerWidth;
        this.bitmapHeight = parent.getHeight();

        BannerViewHolder holder = new BannerViewHolder(parent);
        // The item view takes the computed fixed width and fills the parent's full height.
        holder.itemView.setLayoutParams(new LinearLayout.LayoutParams(maxBannerWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        // The base adapter's binding runs before the placeholder image or background is applied.
        super.onBindViewHolder(holder, position);
        Context context = holder.itemView.getContext();

        Resources resources = context.getResources();
        // getDimensionPixelSize rounds the dimension to whole pixels before it is widened to float
        // for the corner radius.
        float corner = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_corner_radius);

        // The shadow drawable path runs from Android P on; below it, shadow and corners come from
        // elevation and a corner-shaped background instead of an image drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ShadowBitmapDrawable shadowBitmapDrawable = ShadowBitmapDrawableFactory.create(resources, null, R.drawable.mrgs_banner_placeholder);
            shadowBitmapDrawable.setCornerRadius(corner);

            holder.bannerView.setImageDrawable(shadowBitmapDrawable);
        } else {
            ViewCompat.setElevation(holder.bannerView, resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_shadow_radius));
            holder.bannerView.setBackgroundResource(R.drawable.mrgs_banner_placeholder_corner);
        }
    }

    @Override
    public int getItemCount() {
        // The count is always three, whatever data exists.
        return 3;
    }
}
