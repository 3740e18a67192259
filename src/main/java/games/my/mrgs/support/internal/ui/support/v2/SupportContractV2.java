/*
 * Pairs the support screen's View and Presenter. The view gets its presenter through setPresenter,
 * and the outcome of auth reaches the view as onLogin with a URL and branch, or as onError with a
 * message.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import androidx.annotation.NonNull;

import games.my.mrgs.support.MRGSMyGamesSupportParams;

public interface SupportContractV2 {

    interface View {
        void setPresenter(Presenter presenter);

        void onLogin(@NonNull String url, @NonNull String branch);

        void onError(@NonNull String message);

        void finish();
    }

    interface Presenter {
        void auth();

        @NonNull
        MRGSMyGamesSupportParams getExtraParams();

        void detach();
    }
}
