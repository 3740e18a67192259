/*
 * Splits the showcase screen into a View that only renders states and a Presenter that loads
 * campaigns and follows the activity lifecycle. The Presenter also hears snap events, since
 * ShowcaseActivity hands it to its ShowcaseSnapHelper.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.graphics.Bitmap;

import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.showcase.internal.data.CampaignAdapter;

/**
 * MVP contract between the showcase screen and its presenter.
 */
interface Contract {

    interface Presenter extends ShowcaseSnapHelper.OnSnapListener {
        ShowcaseConfig getShowCaseConfig();
        Bitmap getTitleBitmap();
        void loadContent();
        void onStart();
        void onResume();
        void onStop();
        void onDetach();
        void onClose();
    }

    interface View {
        void setPresenter(Presenter presenter);
        void showContent(CampaignAdapter adapter);
        void onNoAds();
        void onLoadFailedAds();
        void dismiss();
    }
}
