/*
 * Binds each list position to a banner image taken from a DataSource, and refreshes rows when that
 * source reports loaded, failed or progressing items. The adapter registers itself as the source's
 * listener at construction and again in onStart, and onStop detaches it. Binding asks the source
 * for a bitmap each time. The first answer may be a low-quality or default image while loads run
 * in the background, and later callbacks trigger a rebind that picks up the better image.
 */
package games.my.mrgs.showcase.internal.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.metrics.AdsEvents;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawable;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawableFactory;
import games.my.mrgs.showcase.internal.ui.showcase.BannerViewHolder;
import games.my.mrgs.showcase.internal.utils.AdsImageUtils;

public class CampaignAdapter extends PlaceholderAdapter implements DataSource.SourceUpdateListener {

    private final boolean isDebugMode;
    private final Context context;
    private final DataSource dataSource;

    /**
     * The delegate is attached right away, so callbacks that arrive before onStart still reach
     * this adapter.
     */
    public CampaignAdapter(final Context context, final DataSource dataSource, boolean isDebugMode) {
        super();
        this.context = context;
        this.dataSource = dataSource;
        this.dataSource.setDelegate(this);
        this.isDebugMode = isDebugMode;
    }

    /**
     * The delegate is attached again because onStop clears it. It is set before the source starts,
     * so nothing the start triggers is lost.
     */
    public void onStart() {
        dataSource.setDelegate(this);
        dataSource.onStart();
    }

    /**
     * The source is stopped first so its pending decode tasks are cancelled. The delegate is then
     * cleared, so late callbacks find a null listener and are dropped.
     */
    public void onStop() {
        dataSource.onStop();
        dataSource.setDelegate(null);
    }

    @Override
    public void onBindViewHolder(BannerViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final Image bitmap = dataSource.getBitmap(bitmapWidth, bitmapHeight, position);
        final Resources resources = context.getResources();
        final float cornerRadius = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_corner_radius);

        // On API 28 and above the placeholder resource goes to the shadow drawable together with a
        // possibly null bitmap. Below that, the shadow comes from view elevation, and
        // RoundedBitmapDrawable is built only when a bitmap is present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ShadowBitmapDrawable drawable = ShadowBitmapDrawableFactory.create(resources, bitmap.bitmap, R.drawable.mrgs_banner_placeholder);
            drawable.setCornerRadius(cornerRadius);
            holder.bannerView.setImageDrawable(drawable);
        } else {
            ViewCompat.setElevation(holder.bannerView, resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_shadow_radius));

            if (bitmap.bitmap != null) {
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap.bitmap);
                drawable.setCornerRadius(cornerRadius);
                holder.bannerView.setImageDrawable(drawable);
            } else {
                // Clear any image drawable from an earlier bind so the placeholder background shows.
                holder.bannerView.setImageDrawable(null);
                holder.bannerView.setBackgroundResource(R.drawable.mrgs_banner_placeholder_corner);
            }
        }

        if (this.isDebugMode) {
            holder.setResolution(resolutionText(bitmap));
        }
    }

    /**
     * Debug label for where the bound image came from: a null quality gives "Default", LOW gives
     * "lq cache", and any other quality gives "hq cache".
     */
    private String resolutionText(Image image) {
        if (image.quality == null) {
            return "Default";
        }
        if(image.quality == AdsImageUtils.QUALITY.LOW) {
            return "lq cache";
        } else {
            return "hq cache";
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the source, which shrinks when a failed campaign is removed from the
        // list.
        return dataSource.getSize();
    }

    @Override
    public void onItemChanged(int position) {
        notifyItemChanged(position);
    }

    /**
     * The source has already removed the campaign, so every later position shifts down by one;
     * that is why the whole set is refreshed instead of one item. A null campaign skips the
     * failure metric.
     */
    @Override
    public void onItemFailed(Campaign campaign, String reason) {
        if (campaign != null) {
            new AdsEvents(campaign).sendCampaignFailed(reason);
        }
        notifyDataSetChanged();
    }

    /**
     * The percent value is not used here; the row is simply rebound.
     */
    @Override
    public void onProgress(int position, int progress) {
        notifyItemChanged(position);
    }

}
