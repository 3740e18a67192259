/*
 * Runs a browser-based login against the game platform's account page, in either an in-app web
 * view dialog or a custom tab activity, and returns the outcome to an MRGSLoginCallback. The
 * static entry points pack ids, locale and flags, together with a new LoginResultReceiver, into a
 * Bundle. A controller built from that Bundle supplies the start URL through getUrl and inspects
 * each navigation in shouldOverrideUrlLoading. Once the page reaches the success redirect, the
 * query is checked against the controller's random state and turned into an MRGSAuthInfo or an
 * MRGSError. That result is sent through the receiver, which invokes the callback on the main
 * thread.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Locale;

public final class MyGamesLoginController implements WebViewController {
    /**
     * Held weakly so the controller does not keep the view alive; close does nothing once the view
     * has been collected.
     */
    private final WeakReference<WebViewInterface> webView;
    private final String clientId;
    private final String appId;
    private final String source;
    private final String appName;
    private final String locale;
    private final boolean shouldHideBrand;
    private final boolean shouldUseDevEnvironment;
    private final ResultReceiver resultReceiver;
    /**
     * Random value drawn once per controller; it goes out as the state parameter of the login URL,
     * and tryParseResult rejects any redirect whose state differs from it.
     */
    private final String state = String.valueOf(MRGS.random(0, Integer.MAX_VALUE));
    /**
     * Prefix of the URL that marks the end of the flow; shouldOverrideUrlLoading only intercepts
     * URLs starting with it.
     */
    private final String loginSuccessRedirect;
    /**
     * Server-side return address; getUrl adds a support_scheme flag to it and sends the whole
     * thing URL-encoded as redirect_uri.
     */
    private final String redirectUrl;

    public MyGamesLoginController(WebViewInterface webView, Bundle params) {
        // The service instance must be an MRGServiceImpl, or this cast throws ClassCastException
        // before any field is set.
        MRGSHost host = ((MRGServiceImpl)MRGService.getInstance()).getHost();
        this.webView = new WeakReference<>(webView);
        // These keys are the same ones written by createLoginFragment, createChromeTabsLoginIntent
        // and saveStateToBundle; a key renamed on only one side silently yields null or the
        // default here.
        resultReceiver = params.getParcelable("LOGIN_RESULT_RECEIVER_KEY");
        clientId = params.getString("CLIENT_ID_KEY");
        appId = params.getString("APP_ID_KEY");
        appName = params.getString("APP_NAME_KEY", null);
        locale = params.getString("locale", null);
        shouldHideBrand = params.getBoolean("should_hide_brand", false);
        shouldUseDevEnvironment = params.getBoolean("should_use_dev_environment", false);
        // The host is joined to pub/ with no separator added; for host H, app id 42 and the dev
        // flag on, the result is Hpub/mygamesauth.php?mrgs_id=42&dev_env=1 behind the https
        // scheme.
        redirectUrl = String.format(
                "https://%spub/mygamesauth.php?mrgs_id=%s", host.getHost(), appId)
                + getDevEnvironmentParameter(shouldUseDevEnvironment);

        // A missing source is treated as the web view flow.
        source = params.getString("CLIENT_SOURCE", "WEB_VIEW");
        // The web view keeps the https success page, while any other source replaces the scheme
        // with mygms- plus the package name, so package com.example.game yields the scheme
        // mygms-com.example.game.
        if ("WEB_VIEW".equals(source)) {
            loginSuccessRedirect = String.format(
                    "%s://%spub/mygamesloginsuccess.php",
                    "https",
                    host.getHost()
            );
        } else {
            String pkg = MRGService.getAppContext().getPackageName();
            pkg = "mygms-" + pkg;

            loginSuccessRedirect = String.format(
                    "%s://%spub/mygamesloginsuccess.php",
                    pkg,
                    host.getHost()
            );
        }
    }

    /**
     * Starts CustomTabMainActivity with the login Bundle under its EXTRA_PARAMS; the brand-hiding
     * flag is not passed, so the constructor reads it as false.
     */
    public static void loginInChromeTabs(Activity activity,
                                         String appId,
                                         String clientId,
                                         String locale,
                                         boolean shouldUseDevEnvironment,
                                         MRGSLoginCallback callback) {
        Intent intent = createChromeTabsLoginIntent(activity,
                appId,
                MRGSApplication.getInstance().getApplicationBundleName(),
                clientId,
                locale,
                shouldUseDevEnvironment,
                callback);

        activity.startActivity(intent);
    }

    private static Intent createChromeTabsLoginIntent(Activity activity,
                                                      String appId,
                                                      String appName,
                                                      String clientId,
                                                      String locale,
                                                      boolean shouldUseDevEnvironment,
                                                      MRGSLoginCallback callback) {
        // Each login gets its own receiver wrapping the caller's callback; it travels inside the
        // Bundle as a Parcelable.
        Parcelable resultReceiver = new LoginResultReceiver(callback);
        Bundle params = new Bundle();
        params.putParcelable("LOGIN_RESULT_RECEIVER_KEY", resultReceiver);
        params.putString("APP_ID_KEY", appId);
        params.putString("APP_NAME_KEY", appName);
        params.putString("CLIENT_ID_KEY", clientId);
        params.putString("locale", locale);
        // CHROME_CUSTOM_TAB makes getUrl send support_scheme=1 and skip the web-view-only
        // parameters, and makes the constructor build the package-based success scheme.
        params.putString("CLIENT_SOURCE", "CHROME_CUSTOM_TAB");
        params.putBoolean("should_use_dev_environment", shouldUseDevEnvironment);

        Intent intent = new Intent(activity, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_PARAMS, params);

        return intent;
    }

    public static void loginInWebView(Activity activity,
                                      String appId,
                                      String clientId,
                                      String locale,
                                      boolean shouldHideBrand,
                                      boolean shouldUseDevEnvironment,
                                      MRGSLoginCallback callback) {

        MyGamesLoginFragment fragment = createLoginFragment(
                appId,
                MRGSApplication.getInstance().getApplicationBundleName(),
                clientId,
                locale,
                shouldHideBrand,
                shouldUseDevEnvironment,
                callback);

        // Shown through the framework fragment manager, not a support library one, under the tag
        // MRGSMyGames.
        fragment.show(activity.getFragmentManager(), "MRGSMyGames");
    }

    private static MyGamesLoginFragment createLoginFragment(String appId, String appName, String clientId, String locale, boolean shouldHideBrand,
                                                            boolean shouldUseDevEnvironment, MRGSLoginCallback callback) {
        MyGamesLoginFragment fragment = new MyGamesLoginFragment();
        Parcelable resultReceiver = new LoginResultReceiver(callback);
        Bundle args = new Bundle();
        args.putParcelable("LOGIN_RESULT_RECEIVER_KEY", resultReceiver);
        args.putString("APP_ID_KEY", appId);
        args.putString("APP_NAME_KEY", appName);
        args.putString("CLIENT_ID_KEY", clientId);
        // WEB_VIEW selects the https success redirect and makes getUrl add disable_popup and the
        // brand parameters.
        args.putString("CLIENT_SOURCE", "WEB_VIEW");
        args.putString("locale", locale);
        args.putBoolean("should_hide_brand", shouldHideBrand);
        args.putBoolean("should_use_dev_environment", shouldUseDevEnvironment);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns true only for URLs under the success prefix, after sending one result and asking the
     * view to close; any other URL returns false so the view loads it normally.
     */
    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        if (url.startsWith(loginSuccessRedirect)) {
            try {
                MRGSAuthInfo authInfo = tryParseResult(url);
                sendLoginResultToReceiver(authInfo);
            } catch (ParseException e) {
                // A ParseException with an empty or null message still produces a readable API
                // error.
                String errorText = e.getMessage();
                if (MRGSStringUtils.isEmpty(errorText)) {
                    errorText = "Unknown error.";
                }
                MRGSError error = AuthErrors.apiError(errorText);
                sendLoginResultToReceiver(error);
            }

            close();
            return true;
        }

        return false;
    }

    /**
     * Checks run in a fixed order and the first failure wins: an error parameter, then a present
     * and matching state, then the access token, the refresh token and a positive expires_in.
     */
    private MRGSAuthInfo tryParseResult(String url) throws ParseException {
        Bundle b = Utility.parseResponseUri(url);

        String err = b.getString("error");
        if (MRGSStringUtils.isNotEmpty(err)) {
            throw new ParseException(err, 0);
        }

        // This local shadows the field, which is read explicitly as this.state below.
        String state = b.getString("state");
        if (MRGSStringUtils.isEmpty(state)) {
            throw new ParseException("Can not find state in response", 0);
        }

        if (!state.equals(this.state)) {
            throw new ParseException(String.format(
                    Locale.US,
                    "State %s does not match original %s",
                    state, this.state), 0
            );
        }

        String token = b.getString("access_token");
        if (MRGSStringUtils.isEmpty(token)) {
            throw new ParseException("Can not find access token in response", 0);
        }

        String refresh = b.getString("refresh_token");
        if (MRGSStringUtils.isEmpty(refresh)) {
            throw new ParseException("Can not find refresh token in response", 0);
        }

        // An absent expires_in defaults to 0 and so is rejected like any zero or negative value.
        final String EXPIRES = b.getString("expires_in", "0");
        int expires = Integer.parseInt(EXPIRES);
        if (expires <= 0) {
            throw new ParseException("Can not find expires_in in response", 0);
        }
        // Expiry is the current MRGS time plus the lifetime; for example, a time of 1000 and
        // expires_in 3600 give 4600.
        return new MRGSAuthInfo("mygames", token, refresh, MRGS.timeUnix() + expires);
    }

    @Override
    public String getUrl() {
        return createUrlPath();
    }

    /**
     * Builds the authorize URL from the client id, response_type=code, the encoded redirect and
     * the state, then the optional name and language, then the web-view extras. The support_scheme
     * flag is added before encoding, so it becomes part of the redirect_uri value rather than a
     * separate parameter; client_name and lang are appended without encoding.
     */
    private String createUrlPath() {
        // The page address comes from the wrapper, so MRGSMyGames.getInstance must return a
        // MyGamesWrapper or this cast throws.
        final String PAGE_URL = ((MyGamesWrapper) MRGSMyGames.getInstance()).getHost();
        String locationPath = String.format(Locale.US,
                "%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s", PAGE_URL, clientId,
                Utility.encodeUrl(redirectUrl + "&support_scheme=" + ("CHROME_CUSTOM_TAB".equals(source) ? "1" : "0")), state);

        // An empty or null app name adds nothing, while lang is added for any non-null locale,
        // even an empty one.
        if (MRGSStringUtils.isNotEmpty(appName)) {
            locationPath = locationPath + "&client_name=" + appName;
        }

        if (locale != null) {
            locationPath = locationPath + "&lang=" + locale;
        }

        if ("WEB_VIEW".equals(source)) {
            // Hiding the brand turns off social signup and the auth button; otherwise only the
            // listed signup options are excluded.
            return locationPath + "&disable_popup=1" + (shouldHideBrand ? "&signup_social=false&show_auth_btn=false" : "&signup_exclude=fb,g");
        }

        return locationPath;
    }

    /**
     * Any dismissal routed here is reported to the caller as a cancellation.
     */
    @Override
    public void dismiss() {
        sendLoginResultToReceiver(AuthErrors.canceled());
    }

    /**
     * Writes every constructor input, including the receiver, so a controller recreated from this
     * Bundle reports to the same callback.
     */
    @Override
    public void saveStateToBundle(Bundle bundle) {
        bundle.putString("APP_ID_KEY", appId);
        bundle.putString("APP_NAME_KEY", appName);
        bundle.putString("CLIENT_ID_KEY", clientId);
        bundle.putString("CLIENT_SOURCE", source);
        bundle.putString("locale", locale);
        bundle.putBoolean("should_hide_brand", shouldHideBrand);
        bundle.putBoolean("should_use_dev_environment", shouldUseDevEnvironment);
        bundle.putParcelable("LOGIN_RESULT_RECEIVER_KEY", resultReceiver);
    }

    /**
     * Reports an API error with the given text; unlike shouldOverrideUrlLoading, it does not close
     * the view.
     */
    void dismissWithError(String errorText) {
        sendLoginResultToReceiver(AuthErrors.apiError(errorText));
    }

    private void close() {
        WebViewInterface webView = this.webView.get();
        if (webView != null) {
            webView.dismiss();
        }
    }

    /**
     * Both overloads send code 1233123, the only code LoginResultReceiver acts on; a null error
     * sends an empty Bundle, which the receiver treats as a cancellation.
     */
    private void sendLoginResultToReceiver(MRGSError error) {
        Bundle resultData = new Bundle();
        if (error != null) {
            resultData.putParcelable("LOGIN_ERROR_KEY", error);
        }

        resultReceiver.send(1233123, resultData);
    }

    /**
     * The success payload goes under LOGIN_RESPONSE; the receiver checks this key before the error
     * key.
     */
    private void sendLoginResultToReceiver(MRGSAuthInfo loginResponse) {
        Bundle resultData = new Bundle();
        if (loginResponse != null) {
            resultData.putParcelable("LOGIN_RESPONSE", loginResponse);
        }

        resultReceiver.send(1233123, resultData);
    }

    private String getDevEnvironmentParameter(boolean devEnv) {
        return devEnv ? "&dev_env=1" : "";
    }

    /**
     * Carries the caller's callback across the Bundle; results are posted to a main-looper
     * handler, so the callback runs on the main thread.
     */
    private static class LoginResultReceiver extends ResultReceiver {
        private final MRGSLoginCallback callback;

        LoginResultReceiver(MRGSLoginCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            if (resultCode == 1233123) {
                MRGSAuthInfo loginResponse = data.getParcelable("LOGIN_RESPONSE");

                // Credentials are created before the null check but are only passed on when a
                // response is present.
                Credentials credentials = new Credentials("mygames");
                credentials.setAuthInfo(loginResponse);

                if (loginResponse != null) {
                    callback.onSuccess(credentials);
                } else {
                    // Neither key present means the flow ended without a result, which is reported
                    // as canceled.
                    MRGSError error = data.getParcelable("LOGIN_ERROR_KEY");
                    if (error != null) {
                        callback.onError(error);
                    } else {
                        error = AuthErrors.canceled();
                        callback.onError(error);
                    }
                }
            }
        }
    }
}
