/*
 * Full-screen activity that shows placeholder rows and a progress view, then asks its presenter to
 * load content. The presenter answers through showContent, onNoAds or onLoadFailedAds. Every
 * lifecycle step is forwarded to the presenter. The close button and the back press both go
 * through presenter.onClose, and finishing happens only in dismiss. The RecyclerView, snap helper
 * and scroll bar are wired once, and only the adapter is swapped when campaigns arrive.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;
import games.my.mrgs.showcase.internal.data.CampaignAdapter;
import games.my.mrgs.showcase.internal.data.PlaceholderAdapter;
import games.my.mrgs.showcase.internal.ui.view.MRGSScrollBarView;
import games.my.mrgs.showcase.internal.ui.view.MrgsPageIndicatorView;
import games.my.mrgs.showcase.internal.utils.UiUtils;

/**
 * Full-screen showcase: placeholders first, then the banner carousel of the freshly loaded roller.
 */
public class ShowcaseActivity extends Activity implements Contract.View {

    private Contract.Presenter presenter;
    private RecyclerView recyclerView;
    private MRGSScrollBarView scrollBarView;
    private MrgsPageIndicatorView pageIndicatorView;
    private TextView messageView;
    private View progressView;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ShowcaseActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrgs_showcase_activity);
        UiUtils.applyFullScreenMode(getWindow());

        recyclerView = findViewById(R.id.mrgs_showcase_list);
        scrollBarView = findViewById(R.id.mrgs_showcase_scroll);
        pageIndicatorView = findViewById(R.id.mrgs_showcase_indicator);
        messageView = findViewById(R.id.mrgs_showcase_message);
        progressView = findViewById(R.id.mrgs_showcase_progress);

        // The presenter field is read just below, so it stays null, and onCreate fails, unless
        // setPresenter is called from within newInstance.
        ShowcasePresenter.newInstance(this, (MRGSShowcaseImpl) MRGSShowcase.getInstance());

        ImageView titleView = findViewById(R.id.mrgs_showcase_title);
        ShowcaseConfig config = presenter.getShowCaseConfig();
        Bitmap title = presenter.getTitleBitmap();
        titleView.setImageBitmap(title);
        // The header is hidden when there is no config, when the config asks to hide it, or when
        // there is no title bitmap.
        UiUtils.hideIf(config == null || config.shouldHideHeader() || title == null, titleView);

        findViewById(R.id.mrgs_showcase_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onClose();
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Placeholders fill the carousel while loading; showContent replaces this adapter.
        recyclerView.setAdapter(new PlaceholderAdapter());
        new ShowcaseSnapHelper(presenter).attachToRecyclerView(recyclerView);
        scrollBarView.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                // Dots move only when scrolling settles on a fully visible item of real campaigns.
                // findFirstCompletelyVisibleItemPosition gives NO_POSITION when no item is fully
                // shown, and scrolling over placeholders is ignored.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && position != RecyclerView.NO_POSITION
                        && recyclerView.getAdapter() instanceof CampaignAdapter) {
                    pageIndicatorView.setCurrentPosition(position);
                }
            }
        });

        // Loading starts last, after every view and listener exists, so any presenter answer finds
        // them ready.
        presenter.loadContent();
    }

    @Override
    public void setPresenter(Contract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onStop() {
        // Presenter hooks run before super when stopping and destroying, and after super when
        // starting and resuming.
        presenter.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        presenter.onDetach();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so a back press never finishes the activity directly; closing is
        // left to the presenter.
        presenter.onClose();
    }

    @Override
    public void showContent(CampaignAdapter adapter) {
        progressView.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);
        // Called after the adapter swap, because the scroll bar was attached while the placeholder
        // adapter was set.
        scrollBarView.reattach();
        // One dot per campaign, e.g. 5 campaigns give 5 dots.
        pageIndicatorView.setDotCount(adapter.getItemCount());
        pageIndicatorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNoAds() {
        progressView.setVisibility(View.GONE);
        // The placeholder adapter stays in place behind the message.
        messageView.setText(R.string.mrgs_showcase_no_games);
        messageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadFailedAds() {
        // A failed load closes the screen through the presenter instead of showing a message.
        presenter.onClose();
    }

    @Override
    public void dismiss() {
        finish();
    }
}
