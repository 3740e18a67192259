/*
 * Runs the Facebook apprequests dialog in a custom tab and returns the chosen user ids to a
 * GameRequestResultCallback. requestWithChromeTabs packs the app id, title, message, friends, the
 * notInGame flag and a result receiver into a bundle and starts CustomTabMainActivity. That
 * activity builds this controller from the bundle and opens getUrl. When the callback URL is
 * loaded, the response is parsed into a list of ids or an error and sent through the
 * ResultReceiver with result code 1233123. The receiver then calls the callback on the main
 * thread. If the host closes without a redirect, dismiss sends a cancel error instead.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GameRequestController implements WebViewController {
    /**
     * Holds the host weakly so that the controller does not keep a finished activity alive; close
     * does nothing once the host is gone.
     */
    private final WeakReference<WebViewInterface> webViewFragmentWeakReference;
    private final String callbackUrl;
    private final String requestUrl;
    private final ResultReceiver resultReceiver;
    /**
     * Appended only when notInGame is set, which limits the dialog to people who do not use the
     * app.
     */
    private final String filters = "app_non_users";
    private final ArrayList<String> to = new ArrayList<>();

    private boolean handledRedirect;
    private String message;
    private String title;
    private final boolean notInGame;

    GameRequestController(WebViewInterface webViewFragment, Bundle bundle) {
        webViewFragmentWeakReference = new WeakReference<>(webViewFragment);
        // The redirect target is derived from the app's package name; shouldOverrideUrlLoading
        // matches incoming URLs against it by prefix.
        callbackUrl = FacebookUtils.getActionViewUrl(MRGService.getAppContext().getPackageName());

        MRGSLog.vp("MRGSFacebook GameRequestController callbackUrl: " + callbackUrl);

        String appId = bundle.getString("facebook_app_id");

        // Base dialog URL; getUrl appends the optional title, message, to and filters parameters
        // to it on each call.
        requestUrl = "https://m.facebook.com/dialog/" + String.format(Locale.US, "apprequests?app_id=%s&redirect_uri=%s"
                , appId, Utility.encodeUrl(callbackUrl));

        MRGSLog.vp("MRGSFacebook GameRequestController requestUrl: " + requestUrl);

        // A receiver that came through a parcel forwards send calls to the
        // GameRequestResultReceiver created in createGameRequestIntent.
        resultReceiver = bundle.getParcelable("RESULT_RECEIVER_KEY");
        notInGame = bundle.getBoolean("NOT_IN_GAME");
        setMessage(bundle.getString("MESSAGE", ""));
        setTitle(bundle.getString("TITLE", ""));
        // A missing FRIENDS entry gives null, which leaves the list empty.
        setFriendsList(bundle.getStringArrayList("FRIENDS"));
    }

    public static void requestWithChromeTabs(Activity callFrom
            , String appId
            , String title
            , String message
            , boolean notInGame
            , List<String> friends
            , MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.vp("MRGSFacebook requestWithChromeTabs");

        Intent intent = createGameRequestIntent(callFrom, appId, title, message, notInGame, friends, callback);
        callFrom.startActivity(intent);
    }

    private static Intent createGameRequestIntent(Activity callFrom
            , String appId
            , String title
            , String message
            , boolean notInGame
            , List<String> friends
            , MRGSSocial.GameRequestResultCallback callback) {
        Bundle params = new Bundle();

        // Created here so that the callback runs on the main looper once the activity reports a
        // result.
        ResultReceiver resultReceiver = new GameRequestResultReceiver(callback);

        params.putParcelable("RESULT_RECEIVER_KEY", resultReceiver);
        params.putString("DIALOG_TYPE", "REQUEST");
        params.putString("facebook_app_id", appId);
        params.putString("TITLE", title);
        params.putString("MESSAGE", message);
        params.putBoolean("NOT_IN_GAME", notInGame);

        // An empty or null friends list is left out of the bundle, and then no to parameter is
        // added to the URL.
        if (friends != null && !friends.isEmpty()) {
            ArrayList<String> list = new ArrayList<>(friends);
            params.putStringArrayList("FRIENDS", list);
        }

        return CustomTabMainActivity.newIntent(callFrom, params);
    }

    public void setFriendsList(List<String> friendsList) {
        // Null keeps the current list; any other list replaces it completely.
        if (friendsList != null) {
            to.clear();
            to.addAll(friendsList);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean shouldOverrideUrlLoading(String urlString) {
        // Parses and reports a result for every URL that starts with the callback, then closes the
        // host; the return value tells the caller whether a redirect has been handled.
        if (urlString.startsWith(callbackUrl)) {
            MRGSPair<ArrayList<String>, MRGSError> response = tryParseResponse(urlString);
            sendResultToReceiver(response.first, response.second);

            handledRedirect = true;

            close();
        }

        return handledRedirect;
    }

    @Override
    public String getUrl() {
        StringBuilder urlBuilder = new StringBuilder(requestUrl);

        if (MRGSStringUtils.isNotEmpty(title)) {
            urlBuilder.append("&").append("title").append("=").append(Utility.encodeUrl(title));
        }

        if (MRGSStringUtils.isNotEmpty(message)) {
            urlBuilder.append("&").append("message").append("=").append(Utility.encodeUrl(message));
        }

        if (!to.isEmpty()) {
            // The ids are joined with commas before encoding, so ["1","2"] goes in as the single
            // value "1,2".
            String users = MRGSStringUtils.join(to, ",");
            urlBuilder.append("&").append("to").append("=").append(Utility.encodeUrl(users));
        }

        if (notInGame) {
            urlBuilder.append("&").append("filters").append("=").append(filters);
        }

        return urlBuilder.toString();
    }

    private void close() {
        WebViewInterface webViewFragment = webViewFragmentWeakReference.get();
        if (webViewFragment != null) {
            webViewFragment.dismiss();
        }
    }

    @Override
    public void dismiss() {
        // Guards against a second report once a redirect has produced a result.
        if (!handledRedirect) {
            sendResultToReceiver(null, AuthErrors.canceled());
        }
    }

    @Override
    public void saveStateToBundle(Bundle bundle) {
        bundle.putParcelable("RESULT_RECEIVER_KEY", resultReceiver);
        bundle.putString("DIALOG_TYPE", "REQUEST");
        bundle.putBoolean("NOT_IN_GAME", notInGame);
        bundle.putString("MESSAGE", message);
        bundle.putString("TITLE", title);
        bundle.putStringArrayList("FRIENDS", to);
    }

    private MRGSPair<ArrayList<String>, MRGSError> tryParseResponse(String url) {
        Bundle bundle = Utility.parseResponseUri(url);

        ArrayList<String> users = bundle.getStringArrayList("to");

        if (users != null) {
            return new MRGSPair<>(users, null);
        }

        // Without a to list, an error_message value is URL-decoded and becomes an API error; if
        // both are absent, a generic error is returned.
        String error = bundle.getString("error_message", "");

        if (!MRGSStringUtils.isEmpty(error)) {
            return new MRGSPair<>(null, AuthErrors.apiError(Utility.decodeUrl(error)));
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

        // The code 1233123 must match the check in onReceiveResult, which ignores any other code.
        resultReceiver.send(1233123, bundle);
    }

    private static class GameRequestResultReceiver extends ResultReceiver {
        private final MRGSSocial.GameRequestResultCallback callback;

        GameRequestResultReceiver(MRGSSocial.GameRequestResultCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            // An error in the bundle takes priority over the user list.
            if (resultCode == 1233123) {
                MRGSError error = data.getParcelable("RESPONSE_ERROR");

                if (error != null) {
                    callback.onError(error);
                } else {
                    ArrayList<String> users = data.getStringArrayList("RESPONSE_KEY");
                    callback.onSuccess(users);
                }
            }
        }
    }
}
