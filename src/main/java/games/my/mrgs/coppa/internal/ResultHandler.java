/*
 * Carries COPPA flow outcomes to listeners as Bundles through an Android ResultReceiver. The
 * static helpers pack either a Reason, as its ordinal, or an MRGSError. onReceiveResult unpacks
 * the Bundle and calls onShowFinished or onShowFailed on each listener, in list order.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

import java.util.List;

public class ResultHandler extends ResultReceiver {

    private final List<MRGSCOPPA.OnShowResultListener> listeners;

    public ResultHandler(List<MRGSCOPPA.OnShowResultListener> listeners) {
        // Binding to the main looper makes onReceiveResult run on the main thread, whatever thread
        // calls send.
        super(new Handler(Looper.getMainLooper()));
        this.listeners = listeners;
    }

    public static void sendResult(ResultReceiver resultReceiver, MRGSCOPPAShowResult.Reason result) {
        if (resultReceiver != null) {
            Bundle data = new Bundle();
            // Stored as an ordinal, so sender and receiver must share the same Reason ordering; a
            // Reason with ordinal 3 is read back as values()[3].
            data.putInt("result", result.ordinal());
            resultReceiver.send(Activity.RESULT_OK, data);
        }
    }

    public static void sendError(ResultReceiver resultReceiver, MRGSError error) {
        if (resultReceiver != null) {
            Bundle data = new Bundle();
            data.putParcelable("error", error);
            resultReceiver.send(Activity.RESULT_CANCELED, data);
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
        if (data == null) {
            Log.e("COPPA", "onReceiveResult data is null");
            return;
        }

        // The branch depends on the "error" key, not on the result code. A Bundle without "result"
        // falls back to UNKNOWN.
        if (data.containsKey("error")) {
            MRGSError error = data.getParcelable("error");
            notifyError(error);
        } else {
            int reasonValue = data.getInt("result", MRGSCOPPAShowResult.Reason.UNKNOWN.ordinal());
            MRGSCOPPAShowResult.Reason r = MRGSCOPPAShowResult.Reason.values()[reasonValue];
            notifyResult(r);
        }
    }

    private void notifyError(MRGSError error) {
        Log.d("MRGSCOPPA", "NotifyError " + error);
        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            listener.onShowFailed(error);
        }
    }

    private void notifyResult(MRGSCOPPAShowResult.Reason result) {
        Log.d("MRGSCOPPA", "NotifyResult " + result.description);
        for (MRGSCOPPA.OnShowResultListener listener : listeners) {
            // Each listener gets its own COPPAShowResult instance.
            listener.onShowFinished(new COPPAShowResult(result));
        }
    }

}
