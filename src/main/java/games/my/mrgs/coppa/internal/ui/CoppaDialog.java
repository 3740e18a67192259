/*
 * Shows the COPPA flow as a dialog fragment holding a WebView, while a presenter decides what to
 * display. show() packs the options and a ResultReceiver into the fragment arguments; onCreate
 * rebuilds the presenter from them plus the email storage of the COPPA singleton, and dismisses
 * the dialog if any piece is missing. Once the view exists the WebView is configured with a
 * WebClient that reports to the presenter, and loadContent starts the flow, after which the
 * presenter calls back through the Contract.View methods. Back presses and view destruction are
 * forwarded to the presenter.
 */
package games.my.mrgs.coppa.internal.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.utils.AlertUtils;
import games.my.mrgs.coppa.internal.utils.KeyboardUtils;
import games.my.mrgs.gdpr.R;

public class CoppaDialog extends DialogFragment implements Contract.View {

    /**
     * Serves both as the log tag and as the fragment tag passed to add().
     */
    private static final String TAG = "MRGSCoppaDialog";
    private static final String CALLBACK_KEY = "callback";
    private static final String OPTIONS_KEY = "coppa_options";

    private TextView loaderTextView;
    private View loaderView;
    private WebView webView;
    /**
     * Stays null when createPresenter fails, which is why onViewCreated, onBackPressed and
     * onDestroyView check it before use.
     */
    private Contract.Presenter presenter;

    public static void show(final Activity activity,
                            final CoppaOptions options,
                            final ResultReceiver callback) {
        final Bundle arguments = new Bundle();
        arguments.putParcelable(OPTIONS_KEY, options);
        arguments.putParcelable(CALLBACK_KEY, callback);

        final CoppaDialog dialog = new CoppaDialog();
        dialog.setArguments(arguments);

        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, at the cost of the dialog not being restored with that state.
        activity.getFragmentManager()
                .beginTransaction()
                .add(dialog, TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        Log.d(TAG, "onCreate");
        // Without a presenter the dialog has nothing to show, so it dismisses itself at once.
        if(!createPresenter(arguments)) {
            Log.d(TAG, "Couldn't extract arguments, so close the dialog");
            dismissAllowingStateLoss();
        }
    }

    private boolean createPresenter(Bundle args) {
        if(args == null || args.isEmpty()) {
            Log.d(TAG, "Arguments cannot be null or empty");
            return false;
        }

        final CoppaOptions options;
        final ResultReceiver callback;
        try {
            // The casts are inside the try, so a value of the wrong type in the bundle is logged
            // and treated as a failure instead of crashing onCreate.
            options = (CoppaOptions) args.getParcelable(OPTIONS_KEY);
            callback = (ResultReceiver) args.getParcelable(CALLBACK_KEY);
        } catch (Throwable e) {
            Log.d(TAG, "Extract arguments, failed: " + e);
            return false;
        }

        // Requires the MRGSCOPPA instance to be a CoppaIml, since this cast is outside the try
        // above.
        final CoppaIml coppa = (CoppaIml) MRGSCOPPA.getInstance();
        final CoppaStorage emailStorage = coppa.getEmailStorage();
        if(emailStorage == null) {
            Log.d(TAG, "Get storage, failed: cause storage is null");
            return false;
        }

        presenter = new CoppaPresenter(this, options, emailStorage, callback);
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding onBackPressed without calling super means the back key does not cancel the
        // dialog itself; the decision goes to the presenter.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                CoppaDialog.this.onBackPressed();
            }
        };
        return dialog;
    }

    @Override
    public int getTheme() {
        // onCreateDialog passes this theme to the Dialog it builds.
        return R.style.CoppaDialogTheme;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_coppa, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Window window = getDialog().getWindow();
        if (window != null) {
            // From KitKat the status bar is made translucent; from Android P the layout is allowed
            // into short-edge display cutouts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }

        // The views are looked up before loadContent runs, because the presenter can call
        // showLoader or showPage straight away and those methods use these fields.
        this.webView = view.findViewById(R.id.web_view);
        this.loaderView = view.findViewById(R.id.loader_view);
        this.loaderTextView = view.findViewById(R.id.loader_text);

        applyRootLayout(view);
        applyWebViewSettings(webView);
        if(presenter != null) {
            presenter.loadContent();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void applyWebViewSettings(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        // The WebClient gets the presenter, which onCreate has already set, so page events reach
        // it; the Chrome client is a separate ChromeClient.
        webView.setWebViewClient(new WebClient(presenter));
        webView.setWebChromeClient(new ChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);

        // A minimum of 1 keeps the WebView from enlarging small text the pages set.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);

        if (Build.VERSION.SDK_INT >= 26) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }

        // Below API 19 the WebView draws with a software layer.
        if (Build.VERSION.SDK_INT < 19) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /*
        Contract
     */

    @Override
    public Context getContext() {
        // Returns the application context, not the activity, and needs getActivity() to be
        // non-null, so it works only while the fragment is attached.
        return getActivity().getApplicationContext();
    }

    @Override
    public void showLoader(final String text) {
        // Every Contract.View method starts with this isDetached() check, so presenter calls made
        // while the fragment is detached do nothing.
        if(isDetached()) {
            return;
        }
        loaderTextView.setText(text);
        loaderView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoader() {
        if(isDetached()) {
            return;
        }
        loaderView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showPage(final String page) {
        if(isDetached()) {
            return;
        }
        // The page is an HTML string; with a null base URL the WebView uses about:blank as its
        // origin.
        webView.loadDataWithBaseURL(null, page, "text/html", "utf-8", null);
    }

    @Override
    public void hideKeyboard() {
        if(isDetached()) {
            return;
        }
        KeyboardUtils.hideKeyboard(getDialog());
    }

    @Override
    public void showError(final String title, final String message) {
        if(isDetached()) {
            return;
        }
        final Activity activity = getActivity();
        // getActivity() can be null once the fragment has left its activity, and then no alert is
        // shown.
        if(activity != null) {
            AlertUtils.showAlert(activity, title, message);
        }
    }

    @Override
    public void closeDialog() {
        if(isDetached()) {
            return;
        }
        // Stops any page load in progress before the fragment is removed.
        webView.stopLoading();
        dismissAllowingStateLoss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) { }

    private void applyRootLayout(View view) { }

    private void onBackPressed() {
        if(isDetached()) {
            return;
        }
        if(presenter != null) {
            presenter.onBackPressed();
        }
    }

    @Override
    public void onDestroyView() {
        // The presenter is told to detach before super.onDestroyView, while the view still exists.
        if(presenter != null) {
            presenter.onDetach();
        }
        super.onDestroyView();
    }
}
