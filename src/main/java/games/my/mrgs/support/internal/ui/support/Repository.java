/*
 * Declares the data source the support screen uses to sign a user in. auth takes the project,
 * user, optional device id, widget theme, optional language and social credentials, delivers the
 * Auth result through the callback, and returns a Disposable for the pending request.
 */
package games.my.mrgs.support.internal.ui.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.Disposable;
import games.my.mrgs.support.internal.data.Auth;

import java.util.List;

public interface Repository {
    /**
     * Signs the user in to the support site; the callback runs on the UI thread.
     */
    @NonNull
    Disposable auth(@NonNull String projectId, @NonNull String userId, @Nullable String openUDID,
                    @NonNull MRGSMyGamesSupport.WidgetTheme theme, @Nullable String language,
                    @NonNull List<MRGSMap> socialCredentials, @NonNull Callback<Auth> callback);
}
