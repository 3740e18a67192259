/*
 * Opens the Facebook send dialog with a fixed link in a custom tab and reports the outcome through
 * a ResultReceiver passed in the bundle. CustomTabMainActivity builds this controller for
 * DIALOG_TYPE SHARE and opens getUrl. When the page reaches the redirect URL derived from the app
 * id, the response is parsed and a user list or error is sent with result code 1233123. dismiss
 * without a handled redirect sends a cancel error instead. ShareResultReceiver maps that bundle
 * onto a ShareCallback, giving onError when an error is present and onSuccess otherwise.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSPair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class ShareController implements WebViewController {
    private final WeakReference<WebViewInterface> webViewFragmentWeakReference;
    private final String callbackUrl;
    private final String requestUrl;
    private final ResultReceiver resultReceiver;
    private boolean handledRedirect;

    ShareController(WebViewInterface webViewFragment, Bundle bundle) {
        webViewFragmentWeakReference = new WeakReference<>(webViewFragment);

        String appId = bundle.getString("facebook_app_id");
        // Unlike the login and game request controllers, the callback URL is derived from the app
        // id rather than from the package name.
        this.callbackUrl = FacebookUtils.getRedirectUrl(appId);

        // display=popup and the fixed link are always part of the request; getUrl adds nothing to
        // it.
        this.requestUrl = "https://m.facebook.com/dialog/" + String.format(Locale.US, "send?app_id=%s&redirect_uri=%s&display=popup&link=%s", appId
                , Utility.encodeUrl(callbackUrl), Utility.encodeUrl("https://mrgs.my.games"));

        // Read under the same key that saveStateToBundle writes, so the receiver survives
        // recreation.
        resultReceiver = bundle.getParcelable("RESULT_RECEIVER_KEY");
    }

    @Override
    public boolean shouldOverrideUrlLoading(String urlString) {
        // A matched redirect reports the parsed result and closes the screen that hosts the dialog.
        if (urlString.startsWith(callbackUrl)) {
            MRGSPair<ArrayList<String>, MRGSError> response = tryParseResponse(urlString);
            sendResultToReceiver(response.first, response.second);
            handledRedirect = true;
            WebViewInterface webViewFragment = webViewFragmentWeakReference.get();
            if (webViewFragment != null) {
                webViewFragment.dismiss();
            }
            return true;
        }

        return false;
    }

    @Override
    public String getUrl() {
        StringBuilder urlBuilder = new StringBuilder(requestUrl);

        return urlBuilder.toString();
    }

    @Override
    public void dismiss() {
        // Reports a cancel unless a redirect was handled before.
        if (!handledRedirect) {
            sendResultToReceiver(null, AuthErrors.canceled());
        }
    }

    @Override
    public void saveStateToBundle(Bundle bundle) {
        bundle.putParcelable("RESULT_RECEIVER_KEY", resultReceiver);
        // DIALOG_TYPE SHARE makes CustomTabMainActivity.createController rebuild a ShareController
        // from this bundle.
        bundle.putString("DIALOG_TYPE", "SHARE");
    }

    private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(String url) {
        Bundle bundle = Utility.parseResponseUri(url);

        // A redirect without a to list is reported as an API error, even when it carries other
        // parameters.
        ArrayList<String> users = bundle.getStringArrayList("to");

        if (users != null) {
            return new MRGSPair<>(users, null);
        }

        return new MRGSPair<>(null, AuthErrors.apiError("Can not get users list"));
    }

    private void sendResultToReceiver(ArrayList<String> users, MRGSError error) {
        Bundle bundle = new Bundle();

        if (error != null) {
            bundle.putParcelable("RESPONSE_ERROR", error);
        }
        if (users != null) {
            bundle.putStringArrayList("RESPONSE_KEY", users);
        }

        // The receiver ignores any code other than 1233123.
        resultReceiver.send(1233123, bundle);
    }

    private static class ShareResultReceiver extends ResultReceiver {
        private MRGSSocial.ShareCallback callback;

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 1233123) {
                // An error in the bundle gives onError; otherwise the share counts as a success,
                // and no user list is passed on.
                MRGSError error = resultData.getParcelable("RESPONSE_ERROR");

                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess();
                }
            }
        }

        protected ShareResultReceiver() {
            // A null handler makes onReceiveResult run on the thread that calls send.
            super((Handler) null);
        }
    }
}
