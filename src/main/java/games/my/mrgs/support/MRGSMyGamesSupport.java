/*
 * Holds the settings the support screen reads, all in volatile fields or a copy-on-write list so
 * any thread may set them. It also sends the account deletion requests. Each request runs in the
 * background through the SDK's transfer client, and its result goes to the transfer delegates
 * registered for the request's action. The two on… methods post an outcome to the UI thread and
 * hand it to whichever delegate is set then. A boolean under user_has_in_support in private shared
 * preferences persists across launches.
 */
package games.my.mrgs.support;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.utils.TransferUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Settings of the support screen and the account deletion requests; their results reach the
 * delegate on the UI thread.
 */
public final class MRGSMyGamesSupport {

    /**
     * Its lower-cased name is sent as the theme of the support login.
     */
    public enum WidgetTheme {SYSTEM, LIGHT, DARK}

    public interface MRGSMyGamesSupportDelegate {
        void onAccountDeletionRequested(@Nullable MRGSMyGamesSupportTicket ticket, @Nullable MRGSError error);

        void onAccountDeletionCancelled(long ticketId, @Nullable MRGSError error);
    }

    /**
     * A social network sign-in handed to the support site.
     */
    public static final class Credential {
        private final String network;
        private final String token;

        public Credential(@NonNull String network, @NonNull String token) {
            this.network = network;
            this.token = token;
        }

        public MRGSMap toMRGSMap() {
            MRGSMap map = new MRGSMap();
            map.put("network", network);
            map.put("token", token);
            return map;
        }
    }

    private final String projectId;
    private final MRGSHost host;
    /**
     * Copy-on-write, so adding while another thread iterates never throws; getAuthentications
     * hands out this live list.
     */
    private final List<Credential> authentications = new CopyOnWriteArrayList<>();
    private volatile String supportBranch = "";
    private volatile String customUserId;
    private volatile WidgetTheme widgetTheme = WidgetTheme.SYSTEM;
    private volatile MRGSMyGamesSupportDelegate delegate;

    /**
     * Package-private, so callers reach the object through getInstance.
     */
    MRGSMyGamesSupport(String projectId, MRGSHost host) {
        this.projectId = projectId;
        this.host = host;
    }

    /**
     * Null until the SDK has started the support module.
     */
    @Nullable
    public static MRGSMyGamesSupport getInstance() {
        return MRGSMyGamesSupportModule.getInstance();
    }

    public String getProjectId() {
        return projectId;
    }

    public String getSupportBranch() {
        return supportBranch;
    }

    /**
     * The support site's branch, sent as the "oprdev" cookie.
     */
    public void setSupportBranch(@Nullable String branch) {
        // Null is stored as an empty string, so getSupportBranch never returns null.
        supportBranch = branch != null ? branch : "";
    }

    public String getCustomUserId() {
        return customUserId;
    }

    /**
     * Signs in to support with this id instead of the SDK's current user.
     */
    public void setCustomUserId(@Nullable String userId) {
        customUserId = userId;
    }

    public WidgetTheme getWidgetTheme() {
        return widgetTheme;
    }

    public void setWidgetTheme(@NonNull WidgetTheme theme) {
        widgetTheme = theme;
    }

    public List<Credential> getAuthentications() {
        return authentications;
    }

    public void addAuthentication(@NonNull Credential credential) {
        authentications.add(credential);
    }

    public void setDelegate(@Nullable MRGSMyGamesSupportDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Opens the "mrgs.support" preferences file in private mode on every call.
     */
    private static SharedPreferences getPrefs() {
        return MRGService.getAppContext().getSharedPreferences("mrgs.support", Context.MODE_PRIVATE);
    }

    public void setUserHasInSupport() {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so isUserHasInSupport sees true right away. Nothing in this class resets the flag.
        getPrefs().edit().putBoolean("user_has_in_support", true).apply();
    }

    /**
     * True once the user has closed the support screen at least once.
     */
    public boolean isUserHasInSupport() {
        return getPrefs().getBoolean("user_has_in_support", false);
    }

    /**
     * Asks the backend to delete the current user's profile; the ticket comes to the delegate.
     */
    public void requestAccountDeletion() {
        // A non-empty custom id wins. Null or empty falls back to the SDK's current user, so
        // customUserId "" sends the current user's id.
        String userId = MRGSStringUtils.isNotEmpty(customUserId) ? customUserId : MRGSUsers.getInstance().getCurrentUserId();
        send(host.deleteProfile(projectId), "userId", userId);
    }

    /**
     * Cancels a pending deletion by its ticket id.
     */
    public void cancelAccountDeletion(long ticketId) {
        // The id goes into the body as a JSON number, e.g. {"ticketId":42}.
        send(host.cancelProfileDeletion(projectId), "ticketId", ticketId);
    }

    /**
     * Posts the JSON body through the SDK's authorized client on a background thread; the answer
     * goes to the delegates registered for the action the URL gives (e.g. "support_deleteProfile").
     */
    private void send(final String url, final String key, final Object value) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Both start empty so that a failure before the lookup still reaches the catch
                // with usable values. In that case no delegate exists, and the error is only
                // logged.
                List<MRGSTransferManager.MRGSTransferManagerDelegate> delegates = new ArrayList<>();
                MRGSMap params = new MRGSMap();
                try {
                    HttpRequest request = new HttpRequest.Builder()
                            .url(url)
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, new JSONObject().put(key, value).toString()))
                            .build();
                    // The action that selects the delegates is read from the request's GET
                    // parameters as TransferUtils lays them out.
                    params = (MRGSMap) TransferUtils.toMRGSMap(request).get("params");
                    String action = String.valueOf(params.getFromPath("GET", "action"));
                    delegates = ((MRGServiceImpl) MRGService.getInstance()).getTransferManagerDelegates(action);
                    // Runs synchronously on this background thread.
                    HttpResponse response = TransferManager.getClient().newCall(request).execute();
                    MRGSLog.vp("MRGSMyGamesSupport " + action + " answer " + response.code() + ": " + response.body());
                    for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : delegates) {
                        // A non-2xx answer reports failure with its status, e.g. "code: 500"; a
                        // thrown exception reports its toString instead.
                        if (response.isSuccessful()) {
                            delegate.uploadFinished(response.body(), params);
                        } else {
                            delegate.uploadFailed(new MRGSMap("params", params), "code: " + response.code(), params);
                        }
                    }
                } catch (Exception e) {
                    MRGSLog.error("MRGSMyGamesSupport request failed: " + e);
                    for (MRGSTransferManager.MRGSTransferManagerDelegate delegate : delegates) {
                        delegate.uploadFailed(new MRGSMap("params", params), e.toString(), params);
                    }
                }
            }
        });
    }

    public void onRequestAccountDeletion(@Nullable final MRGSMyGamesSupportTicket ticket, @Nullable final MRGSError error) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                // Read once when the posted task runs, so the delegate set at that moment gets the
                // result and a null delegate drops it.
                MRGSMyGamesSupportDelegate d = delegate;
                if (d != null) {
                    d.onAccountDeletionRequested(ticket, error);
                }
            }
        });
    }

    public void onCancelAccountDeletion(final long ticketId, @Nullable final MRGSError error) {
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSMyGamesSupportDelegate d = delegate;
                if (d != null) {
                    d.onAccountDeletionCancelled(ticketId, error);
                }
            }
        });
    }
}
