/*
 * Public entry point of the COPPA gate: callers pass the app id and secret, adjust the pages
 * through getParameters, then ask to show the flow, which reports through a listener or a per-call
 * callback. The nested interfaces carry show outcomes and async server responses.
 */
package games.my.mrgs.coppa;

import android.app.Activity;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.internal.CoppaIml;

/**
 * COPPA age and parent e-mail gate. The first getInstance() creates the single implementation.
 */
public abstract class MRGSCOPPA {
    protected static final String TAG = "MRGSCOPPA";

    private static volatile MRGSCOPPA instance;

    public static MRGSCOPPA getInstance() {
        // Double-checked locking: the volatile field makes the created object visible to all
        // threads, and the local copy saves a second volatile read on the fast path.
        MRGSCOPPA result = instance;
        if (result == null) {
            synchronized (MRGSCOPPA.class) {
                result = instance;
                if (result == null) {
                    instance = result = new CoppaIml();
                }
            }
        }
        return result;
    }

    public abstract void setUp(String appId, String appSecret);

    public abstract void setOnShowResultListener(OnShowResultListener listener);

    public abstract MRGSCOPPAParameters getParameters();

    public abstract void showCoppaFlowIfNeed(Activity activity);

    public abstract void showCoppaFlowIfNeed(Activity activity, OnShowResultCallback callback);

    public interface OnShowResultListener {
        void onShowFinished(MRGSCOPPAShowResult result);

        void onShowFailed(MRGSError error);
    }

    /**
     * Gets either a result or an error, the other one is null.
     */
    public interface OnShowResultCallback {
        void onResult(@Nullable MRGSCOPPAShowResult result, @Nullable MRGSError error);
    }

    public interface OnResponseCallback<T> {
        void onSuccess(T result);

        void onFailure(MRGSError error);
    }
}
