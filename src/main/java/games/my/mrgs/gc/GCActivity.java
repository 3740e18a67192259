/*
 * Shows a horizontal slider of game cards fed by the game center's data provider, with login,
 * logout and close buttons. Data flows from the provider through onDataReceived into
 * GCDataModel.update, and back through onDataUpdated, which refreshes the adapter, the empty view
 * and the buttons. Per-card image loads return through the model callbacks and redraw single
 * cards. After each layout the visible, fully loaded cards are reported once per campaign, and a
 * click reports the click and the campaign begin before opening the game's link. Login stores the
 * Facebook token in the credentials and logout resets them, and each then forces a data reload.
 */
package games.my.mrgs.gc;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.gc.auth.FacebookAuthController;
import games.my.mrgs.gc.auth.FacebookAuthDialog;
import games.my.mrgs.gc.auth.GCLogoutDialog;
import games.my.mrgs.gc.auth.IGCAuthController;
import games.my.mrgs.gc.data.GCDataModel;
import games.my.mrgs.gc.data.IDataProvider;
import games.my.mrgs.gc.data.StorageManager;
import games.my.mrgs.gc.requests.GCCampaignBeginRequest;
import games.my.mrgs.gc.requests.GCCampaignCompleteRequest;
import games.my.mrgs.gc.requests.GCClickAction;
import games.my.mrgs.gc.requests.GCShowRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Game center screen: a carousel of the other games with the player's status and bonus in each,
 * Facebook login and logout.
 */
public class GCActivity extends Activity implements GCDataModel.GCDataReceiver, GCSliderAdapter.OnItemClickListener,
        IDataProvider.IDataReceiver, FacebookAuthController.FacebookAuthView, GCLogoutDialog.LogoutListener,
        IGCAuthController.IAuthResult {

    private MRGSGameCenter gameCenter;
    private IDataProvider dataProvider;
    private GCDataModel model;
    private GCSliderAdapter adapter;
    private FacebookAuthController authController;
    private Dialog logoutDialog;
    private View loginButton;
    private View logoutButton;
    private View emptyView;
    /**
     * Holds the gc id whose show request was last queued, so repeated data updates for the same id
     * do not report the screen again.
     */
    private String shownGcId;
    /**
     * Holds the campaign ids already reported as shown during this activity's life; Set.add
     * returning false filters out repeats.
     */
    private final Set<String> shownCampaigns = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing below can work without the game center (credentials, data provider), so the
        // activity closes before inflating its layout.
        gameCenter = MRGSGameCenter.getInstance();
        if (gameCenter == null) {
            MRGSLog.error("GCActivity: game center is not initialised");
            finish();
            return;
        }
        setContentView(R.layout.gc_activity);
        dataProvider = gameCenter.getDataProvider();

        Resources res = getResources();
        // Tells the model the pixel sizes of avatars, card images and bonus icons, taken from the
        // dimension resources the cards are laid out with.
        GCDataModel.GCDataParams params = new GCDataModel.GCDataParams();
        params.avatarWidth = params.avatarHeight = res.getDimensionPixelSize(R.dimen.gc_avatar_size);
        params.itemWidth = res.getDimensionPixelSize(R.dimen.gc_item_width);
        params.itemHeight = res.getDimensionPixelSize(R.dimen.gc_item_image_height);
        params.bonusWidth = params.bonusHeight = res.getDimensionPixelSize(R.dimen.gc_bonus_icon_size);
        model = new GCDataModel(new StorageManager(this), params, this);
        adapter = new GCSliderAdapter(model, this, res.getDimensionPixelSize(R.dimen.gc_item_margin));

        final RecyclerView slider = findViewById(R.id.gc_slider);
        slider.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        slider.setAdapter(adapter);
        // Runs after each layout pass of the view tree, so newly laid out cards are checked for
        // being shown.
        slider.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                reportShownCards(slider);
            }
        });

        authController = new FacebookAuthController(this);
        loginButton = findViewById(R.id.gc_login);
        logoutButton = findViewById(R.id.gc_logout);
        emptyView = findViewById(R.id.gc_empty);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authController.authorize(GCActivity.this);
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is made on each click; the field keeps it so that the logout
                // callbacks can dismiss it.
                logoutDialog = GCLogoutDialog.createLogoutDialog(GCActivity.this, GCActivity.this);
                logoutDialog.show();
            }
        });
        findViewById(R.id.gc_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The buttons reflect the saved credentials before any data arrives.
        updateLoginButtons();

        // Subscribing comes before loadData so the reply reaches onDataReceived. Cached data, when
        // present, is shown at once. This first load passes false, while login and logout pass
        // true.
        dataProvider.subscribe(this);
        if (dataProvider.getData().isPresent()) {
            model.update(dataProvider);
        }
        dataProvider.loadData(false);
    }

    @Override
    protected void onDestroy() {
        // dataProvider stays null when onCreate returned early for a missing game center.
        if (dataProvider != null) {
            dataProvider.unsubscribe(this);
        }
        super.onDestroy();
    }

    private void updateLoginButtons() {
        // Any saved credential counts as logged in.
        boolean loggedIn = gameCenter.getCredentials().hasAny();
        loginButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        logoutButton.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
    }

    //region IDataProvider.IDataReceiver
    @Override
    public void onDataReceived(boolean isSuccess) {
        // The model is updated from the provider whether or not the load succeeded; the model was
        // given this activity as its receiver.
        model.update(dataProvider);
    }
    //endregion

    //region GCDataModel.GCDataReceiver
    @Override
    public void onDataUpdated() {
        // The whole list is refreshed, since the item count may change; the empty view is shown
        // only for zero items.
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(model.getItemsCount() == 0 ? View.VISIBLE : View.GONE);
        updateLoginButtons();
        String gcId = model.getGcId();
        // The show request goes out once per distinct gc id, and only when there are items. For
        // example, two updates with gc id "a" queue one request, and a later "b" queues another.
        if (model.getItemsCount() > 0 && MRGSStringUtils.isNotEmpty(gcId) && !gcId.equals(shownGcId)) {
            shownGcId = gcId;
            MRGSTransferManager.addToSendingBuffer(GCShowRequest.createRequest(gcId));
        }
    }

    private void onItemReady(int position) {
        // Image callbacks can arrive after the list shrank, so out-of-range positions are not
        // passed to the adapter.
        if (position >= 0 && position < model.getItemsCount()) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * A game counts as shown once its card is on screen with all its images.
     */
    private void reportShownCards(RecyclerView slider) {
        for (int i = 0; i < slider.getChildCount(); i++) {
            View card = slider.getChildAt(i);
            // Only visible cards are considered, and the card's position is read back from its
            // String tag.
            if (card.getVisibility() != View.VISIBLE || !(card.getTag() instanceof String)) {
                continue;
            }
            int position = Integer.parseInt((String) card.getTag());
            // The bounds check guards the model lookups, and add is tried last, so a campaign is
            // marked as reported only once its card is complete. An incomplete card is checked
            // again on a later layout.
            if (position < model.getItemsCount() && model.isCompleteLoaded(position)
                    && shownCampaigns.add(model.getCampaignId(position))) {
                MRGSTransferManager.addToSendingBuffer(GCCampaignCompleteRequest.createRequest(model.getCampaignId(position)));
            }
        }
    }

    @Override
    public void onAvatarLoadedAtPosition(int position) {
        onItemReady(position);
    }

    @Override
    public void onAvatarLoadingError(int position) {
        // Load failures are only logged, and the card is not redrawn.
        MRGSLog.vp("GCActivity avatar not loaded at " + position);
    }

    @Override
    public void onItemImageLoadedAtPosition(int position) {
        onItemReady(position);
    }

    @Override
    public void onItemImageLoadingError(int position) {
        MRGSLog.vp("GCActivity image not loaded at " + position);
    }

    @Override
    public void onBonusIconLoadedAtPosition(int position) {
        onItemReady(position);
    }

    @Override
    public void onBonusIconLoadingError(int position) {
        MRGSLog.vp("GCActivity bonus icon not loaded at " + position);
    }
    //endregion

    //region GCSliderAdapter.OnItemClickListener
    @Override
    public void onSliderItemClick(int position) {
        // Out-of-range positions, for example from a click arriving around a data refresh, are
        // ignored.
        if (position < 0 || position >= model.getItemsCount()) {
            return;
        }
        String campaignId = model.getCampaignId(position);
        // The click and campaign-begin requests are queued before the link opens, so they are sent
        // even when no app can open the link.
        MRGSTransferManager.addToSendingBuffer(GCClickAction.createRequest(campaignId, model.getUserId(position), model.getDeviceId(position)));
        MRGSTransferManager.addToSendingBuffer(GCCampaignBeginRequest.createRequest(campaignId));
        // A link that no installed app can open only logs an error instead of crashing the screen.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.getLink(position))));
        } catch (ActivityNotFoundException e) {
            MRGSLog.error("GCActivity can not open " + model.getLink(position));
        }
    }
    //endregion

    //region Login
    @Override
    public void showFacebookAuthDialog(IGCAuthController controller, IGCAuthController.IAuthResult results) {
        // Shows the login dialog for the controller and routes its outcome to results.
        new FacebookAuthDialog(this, controller, results).show();
    }

    @Override
    public void onAuthorized(String token) {
        MRGSGameCenter.GameCenterCredentials credentials = gameCenter.getCredentials();
        // The token and the social name are stored and saved first; then the buttons switch and
        // the data reloads with true, as after logout.
        credentials.setToken(token);
        credentials.setSocial("facebook");
        credentials.save();
        updateLoginButtons();
        dataProvider.loadData(true);
    }

    @Override
    public void onAuthFailed() {
        MRGSLog.vp("GCActivity facebook login failed");
    }

    @Override
    public void onUserAcceptedLogout() {
        // Dismisses the dialog made by the logout button, then clears the saved credentials and
        // the Facebook session before the buttons refresh and the reload is forced.
        logoutDialog.dismiss();
        gameCenter.getCredentials().reset();
        authController.logout();
        updateLoginButtons();
        dataProvider.loadData(true);
    }

    @Override
    public void onUserRejectedLogout() {
        logoutDialog.dismiss();
    }
    //endregion
}
