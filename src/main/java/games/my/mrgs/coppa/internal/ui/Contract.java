/*
 * Pairs the COPPA dialog's presenter, which also handles web client events, with the view
 * operations it drives.
 */
package games.my.mrgs.coppa.internal.ui;

import android.content.Context;

interface Contract {

    interface Presenter extends WebClient.WebClientHandler {
        void loadContent();
        void onDetach();
        void onBackPressed();
    }

    interface View {
        Context getContext();
        void showLoader(String text);
        void hideLoader();
        void showPage(String html);
        void hideKeyboard();
        void showError(String title, String message);
        void closeDialog();
    }
}
