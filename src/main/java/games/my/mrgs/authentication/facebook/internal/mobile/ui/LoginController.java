/*
 * Runs the Facebook OAuth login in a custom tab and delivers the outcome to a FacebookLogin
 * callback. loginInChromeTabs packs the app id, the permissions and a LoginResultReceiver into a
 * bundle and starts CustomTabMainActivity, which builds this controller and opens authUrl. When
 * the browser returns to the callback URL, the URL and the generated state are wrapped in a
 * LoginResponse and sent to the receiver. The receiver turns the response into a token, an error
 * or a cancel on the main thread.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.facebook.internal.mobile.data.LoginResponse;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class LoginController implements WebViewController {
    private final WeakReference<WebViewInterface> loginFragmentWeakRef;
    private final ResultReceiver resultReceiver;
    private final String authUrl;
    private final String callbackUrl;
    /**
     * Random value added to the auth URL and passed to LoginResponse together with the redirect
     * URL.
     */
    private String state;
    /**
     * Set once a redirect has been reported, so that dismiss does not also send a cancel.
     */
    private boolean handledRedirect;

    public static void loginInChromeTabs(Activity callFrom, String appId
            , ArrayList<String> permissions
            , FacebookLogin resultCallback) {
        MRGSLog.vp("MRGSFacebook LoginController loginInChromeTabs");

        Intent intent = createChromeTabsLoginIntent(callFrom, appId, permissions, resultCallback);
        callFrom.startActivity(intent);
    }

    private static Intent createChromeTabsLoginIntent(Activity callFrom
            , String appId
            , ArrayList<String> permissions
            , FacebookLogin resultCallback) {
        Bundle params = new Bundle();

        params.putString("facebook_app_id", appId);
        params.putStringArrayList("facebook_permissions", permissions);

        ResultReceiver resultReceiver = new LoginController.LoginResultReceiver(resultCallback);
        params.putParcelable("LOGIN_RESULT_RECEIVER_KEY", resultReceiver);

        params.putString("DIALOG_TYPE", "LOGIN");

        return CustomTabMainActivity.newIntent(callFrom, params);
    }

    LoginController(WebViewInterface webViewFragment, Bundle bundle) {
        loginFragmentWeakRef = new WeakReference<>(webViewFragment);
        // Callback URL comes from the app package, the same way as in the other dialog
        // controllers, so the redirect reopens CustomTabMainActivity.
        String dialogPackage = MRGService.getAppContext().getPackageName();
        callbackUrl = FacebookUtils.getActionViewUrl(dialogPackage);

        String appId = bundle.getString("facebook_app_id");
        ArrayList<String> permissions = bundle.getStringArrayList("facebook_permissions");

        // response_type=token asks for the access token in the redirect itself, and
        // auth_type=rerequest asks again for permissions that were declined before.
        String url = String.format(Locale.US, "oauth?client_id=%s&auth_type=rerequest&sdk=ios&display=touch&response_type=token&redirect_uri=%s"
                , appId, Utility.encodeUrl(callbackUrl));

        try {
            if (permissions != null && permissions.size() > 0) {
                // Permissions are joined with commas and URL-encoded as one value, so
                // ["email","public_profile"] becomes scope=email%2Cpublic_profile.
                String scope = MRGSStringUtils.join(permissions, ",");
                url += "&scope=" + URLEncoder.encode(scope, "UTF-8");
            }

            long cbt = System.currentTimeMillis();
            // cbt is the current time in milliseconds when the controller is built.
            url += "&cbt=" + cbt;

            // state is a decimal string of an int from MRGS.random(0, Integer.MAX_VALUE).
            int rand = MRGS.random(0, Integer.MAX_VALUE);
            state = String.valueOf(rand);
            url  += "&state=" + state;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        authUrl = "https://m.facebook.com/dialog/" + url;
        // Through the parcel, this receiver forwards to the LoginResultReceiver created in
        // createChromeTabsLoginIntent.
        resultReceiver = bundle.getParcelable("LOGIN_RESULT_RECEIVER_KEY");
    }

    @Override
    public String getUrl() {
        return authUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        // Only URLs with the callback prefix count as the login result; returning false for others
        // lets the page go on loading.
        if (url.startsWith(callbackUrl)) {
            sendLoginResultToReceiver(new LoginResponse(url, state));
            handledRedirect = true;
            close();

            return true;
        }

        return false;
    }

    private void close() {
        WebViewInterface webViewFragment = loginFragmentWeakRef.get();
        if (webViewFragment != null) {
            webViewFragment.dismiss();
        }
    }

    /**
     * Sends an empty bundle, which the receiver turns into a cancel error, unless a redirect was
     * already reported.
     */
    @Override
    public void dismiss() {
        if (!handledRedirect) {
            sendLoginResultToReceiver(null);
        }
    }

    @Override
    public void saveStateToBundle(Bundle bundle) {
        // Only the receiver and the dialog type are saved; the auth URL is rebuilt from the bundle
        // when the activity is recreated.
        bundle.putParcelable("LOGIN_RESULT_RECEIVER_KEY", resultReceiver);
        bundle.putString("DIALOG_TYPE", "LOGIN");
    }

    private void sendLoginResultToReceiver(LoginResponse response) {
        Bundle bundle = new Bundle();

        if (response != null) {
            bundle.putParcelable("LOGIN_RESPONSE", response);
        }

        // Result code 1233123 must match the check in LoginResultReceiver.onReceiveResult.
        resultReceiver.send(1233123, bundle);
    }

    private static class LoginResultReceiver extends ResultReceiver {
        private final FacebookLogin callback;

        LoginResultReceiver(FacebookLogin callback) {
            // Binding to the main looper makes onReceiveResult run on the main thread, whichever
            // thread send is called from.
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            if (resultCode == 1233123) {
                LoginResponse response = data.getParcelable("LOGIN_RESPONSE");
                if (response != null) {
                    if (!response.isError()) {
                        callback.onSuccess(response.getToken());
                    } else {
                        // An error response without a stored error is reported as a generic "login
                        // empty error" API error.
                        MRGSError error = response.getError().orElse(AuthErrors.apiError("login empty error"));
                        callback.onError(error);
                    }
                } else {
                    callback.onError(AuthErrors.canceled());
                }
            }
        }
    }
}
