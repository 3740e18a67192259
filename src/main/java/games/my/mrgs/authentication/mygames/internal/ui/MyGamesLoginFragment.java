/*
 * Creates a MyGamesLoginController from the saved state, or from the fragment arguments, and loads
 * its URL in a WebView with JavaScript and DOM storage on. Every navigation, load error, cancel
 * and state save is routed to the controller, which closes the dialog through dismiss.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.WebViewInterface;

/**
 * The MyGames login page in the app's own web dialog. The redirect that ends the login is handed
 * to the controller; leaving the dialog cancels the login.
 */
public final class MyGamesLoginFragment extends DialogFragment implements WebViewInterface {
    /**
     * Created in onCreate, so it exists before onCreateView loads the page and before any WebView
     * callback can run.
     */
    private MyGamesLoginController controller;

    public MyGamesLoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the saved bundle holds what saveStateToBundle wrote, so the
        // controller is rebuilt from that state rather than from the original arguments.
        controller = new MyGamesLoginController(this, savedInstanceState != null ? savedInstanceState : getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return controller.shouldOverrideUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return controller.shouldOverrideUrlLoading(request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                MRGSLog.d("MRGSMyGames login page error " + errorCode + ": " + description);
                // A page load error ends the login with the error text, and then the dialog
                // closes.
                controller.dismissWithError(description);
                dismiss();
            }
        });
        webView.loadUrl(controller.getUrl());
        return webView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or an outside tap cancels the dialog, and the controller's dismiss handles
        // the user leaving.
        controller.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        controller.saveStateToBundle(outState);
    }

    @Override
    public void dismiss() {
        // The isAdded check skips the close when the fragment is no longer attached.
        // dismissAllowingStateLoss lets the close run even after the activity has saved its state.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
