/*
 * Helper activity that launches an intent for result on behalf of a caller that holds only a
 * ResultReceiver. startIntentForResult packs the target intent and the receiver into extras and
 * starts this activity. onStart launches the target once with request code 9001, and
 * onActivityResult forwards the returned intent to the receiver as RESULT_OK under
 * "ACTIVITY_RESULT" before finishing. Missing extras send RESULT_CANCELED with an empty bundle
 * instead.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSLog;

public class ResultReceiverActivity extends Activity {

    private ResultReceiver resultReceiver;
    private boolean launched;

    public static void startIntentForResult(Activity activity, Intent intent, ResultReceiver resultReceiver)
    {
        Intent helperIntent = new Intent(activity, ResultReceiverActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable("DST_INTENT", intent);
        extras.putParcelable("SRC_RESULT", resultReceiver);
        helperIntent.putExtras(extras);

        activity.startActivity(helperIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Bundle extras = getIntent().getExtras();
        // The extras are read again on every onStart; the receiver is checked first so that
        // closeWithError can still report to it when only the intent is missing.
        resultReceiver = (ResultReceiver)extras.getParcelable("SRC_RESULT");
        if(resultReceiver == null) {
            closeWithError("receiver no set!!!");
            return;
        }

        Intent intent = (Intent)extras.getParcelable("DST_INTENT");
        if (intent == null)
        {
            closeWithError("destination intent no set!!!");
            return;
        }

        // onStart runs again when the launched activity returns, and this flag keeps the target
        // from being launched a second time.
        if (launched) {
            return;
        }
        launched = true;
        startActivityForResult(intent, 9001);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored and the activity stays open.
        if(requestCode == 9001) {
            // RESULT_OK is sent whatever resultCode the target returned; only the data intent,
            // which may be null, is forwarded.
            close(data);
        }
    }

    private void closeWithError(String error) {
        MRGSLog.d("ResultReceiverActivity failed: " + error);
        // closeWithError can run before a receiver is found, hence the null check.
        if (resultReceiver != null) {
            resultReceiver.send(Activity.RESULT_CANCELED, new Bundle());
        }
        finish();
    }

    private void close(final Intent fromActivityResult) {
        Bundle extras = new Bundle();
        extras.putParcelable("ACTIVITY_RESULT", fromActivityResult);
        resultReceiver.send(Activity.RESULT_OK, extras);
        finish();
    }
}
