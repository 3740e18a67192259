/*
 * Gets a login code for the support page and tells the view which URL to open. If extraParams
 * already has a code, auth uses it directly. Otherwise it gathers the project id, the user id, the
 * theme, the language and the social credentials, waits for the OpenUDID, and calls
 * repository.auth with this presenter as the callback. onAuth builds a home or category URL and
 * passes it, along with the support branch, to view.onLogin. Every failure goes through
 * finishWithLog, which reports the error and finishes the view. detach drops the view and cancels
 * the request, after which callbacks only log.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportParams;
import games.my.mrgs.support.internal.api.Callback;
import games.my.mrgs.support.internal.api.Disposable;
import games.my.mrgs.support.internal.api.MyGamesSupportApi;
import games.my.mrgs.support.internal.api.Response;
import games.my.mrgs.support.internal.data.Auth;
import games.my.mrgs.support.internal.ui.support.Repository;
import games.my.mrgs.support.internal.utils.ThemeUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SupportPresenterV2 implements Callback<Auth>, SupportContractV2.Presenter {

    private static final String TAG = SupportPresenterV2.class.getSimpleName();

    /**
     * Supplies the base list of social credentials that getSocialCredentials merges with the ones
     * registered on the support instance.
     */
    private final Provider<List<MRGSMap>> credentialsProvider;
    private final Repository repository;

    @NonNull
    private final MRGSMyGamesSupportParams extraParams;

    /**
     * Handle for the in-flight auth request. It is assigned only inside the OpenUDID callback and
     * cleared by detach.
     */
    @Nullable
    private Disposable disposable;

    @NonNull
    private final MRGSDevice device;

    /**
     * Set to null by detach, and every view call checks it first.
     */
    @Nullable
    private SupportContractV2.View view;

    private SupportPresenterV2(@NonNull SupportContractV2.View view, @NonNull Repository repository,
                               @NonNull MRGSMyGamesSupportParams extraParams, @NonNull MRGSDevice device,
                               @NonNull Provider<List<MRGSMap>> credentialsProvider) {
        this.view = view;
        this.repository = repository;
        this.extraParams = extraParams;
        this.device = device;
        this.credentialsProvider = credentialsProvider;

        // Registering here gives the view its presenter as soon as newInstance returns.
        this.view.setPresenter(this);
    }

    public static SupportContractV2.Presenter newInstance(@NonNull SupportContractV2.View view, @NonNull Repository repository,
                                                          @NonNull MRGSMyGamesSupportParams extraParams, @NonNull MRGSDevice device,
                                                          @NonNull Provider<List<MRGSMap>> credentialsProvider) {
        return new SupportPresenterV2(view, repository, extraParams, device, credentialsProvider);
    }

    @Override
    public void auth() {
        MRGSLog.function();

        MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
        if (null == support) {
            finishWithLog("MyGamesSupport is null");
            return;
        }

        String code = extraParams.getCode();
        // A preset code skips the network auth and goes straight to building the URL.
        if (MRGSStringUtils.isNotEmpty(code)) {
            onAuth(code);
            return;
        }

        final String project = support.getProjectId();
        // A non-empty custom user id wins. If it is null or empty, the current MRGSUsers id is
        // used, and if that is also empty the flow aborts below.
        final String userId = MRGSStringUtils.isNotEmpty(support.getCustomUserId()) ? support.getCustomUserId()
                : MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSMetrics.addMetric(-18, 0, 0, 2);
            finishWithLog("userId cannot be null or empty");
            return;
        }
        final MRGSMyGamesSupport.WidgetTheme theme = getWidgetTheme(support);
        final String language = extraParams.getLocalizationLanguage();
        final List<MRGSMap> socialAuth = getSocialCredentials(support);

        // The repository request starts only when the OpenUDID arrives asynchronously. Any detach
        // before that point has no disposable to cancel.
        MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                disposable = repository.auth(project, userId, openUDID, theme, language,
                        socialAuth, SupportPresenterV2.this);
            }
        });
    }

    private MRGSMyGamesSupport.WidgetTheme getWidgetTheme(@NonNull MRGSMyGamesSupport support) {
        MRGSMyGamesSupport.WidgetTheme theme = support.getWidgetTheme();
        // SYSTEM is resolved to the theme the OS currently uses, so the server always receives a
        // concrete theme.
        if (theme == MRGSMyGamesSupport.WidgetTheme.SYSTEM) {
            theme = ThemeUtils.getCurrentOsTheme(MRGService.getAppContext());
        }
        return theme;
    }

    @NonNull
    private List<MRGSMap> getSocialCredentials(@NonNull MRGSMyGamesSupport support) {
        // The HashSet drops entries that are duplicates under MRGSMap equality across both
        // sources, and it does not keep order. Null credentials are skipped.
        Set<MRGSMap> credentials = new HashSet<>(credentialsProvider.get());
        for (MRGSMyGamesSupport.Credential credential : support.getAuthentications()) {
            if (credential != null) {
                credentials.add(credential.toMRGSMap());
            }
        }
        return new ArrayList<>(credentials);
    }

    @NonNull
    @Override
    public MRGSMyGamesSupportParams getExtraParams() {
        return extraParams;
    }

    @Override
    public void detach() {
        view = null;
        // Clearing the field makes a second detach a no-op.
        if (null != disposable) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public void onResponse(@NonNull Response<Auth> response) {
        Auth data = response.getData();
        // A missing body or an empty code both end the flow through finishWithLog.
        if (null == data) {
            finishWithLog("Login is null");
            return;
        }
        if (MRGSStringUtils.isEmpty(data.code)) {
            finishWithLog("Login code is empty");
            return;
        }

        onAuth(data.code);
    }

    private void onAuth(String code) {
        String name = device.getSystemName();
        String version = device.getSystemVersion();
        String category = extraParams.getCategory();
        // Example: category "payments" gives MyGamesSupportApi.category(code, "payments", name,
        // version). An empty category gives the home URL.
        Uri uri = MRGSStringUtils.isNotEmpty(category) ?
                MyGamesSupportApi.category(code, category, name, version) :
                MyGamesSupportApi.home(code, name, version);
        MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
        // The branch falls back to "" when support is null, and the fragment sets no branch cookie
        // for an empty branch.
        String branch = null != support ? support.getSupportBranch() : "";
        if (null != view) {
            view.onLogin(uri.toString(), branch);
        }
    }

    @Override
    public void onFailure(@NonNull Throwable error) {
        String message = error.getMessage();
        // A throwable without a message is reported as "unknown".
        if (message == null) {
            message = "unknown";
        }
        finishWithLog(message);
    }

    private void finishWithLog(String message) {
        MRGSLog.error(TAG + " " + message);
        if (null != view) {
            // The error broadcast is sent before finish starts the view's close path, so listeners
            // receive the message first.
            view.onError(message);
            view.finish();
        }
    }
}
