/*
 * Hosts a Facebook web dialog that opens in a Chrome custom tab and waits for the redirect to come
 * back into the app. On a fresh start it builds a WebViewController from the intent's parameter
 * bundle and opens the controller's URL in a custom tab. The redirect arrives as an ACTION_VIEW
 * intent, through onCreate or onNewIntent, and is handed to the controller, which reports the
 * result and calls dismiss on this activity. onResume uses a flag to notice a return without a
 * redirect and then cancels. onSaveInstanceState lets the controller write the bundle from which
 * it is rebuilt after recreation.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.CustomTab;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;

public class CustomTabMainActivity extends Activity implements WebViewInterface {
    public final static String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
    public final static String EXTRA_URL = CustomTabMainActivity.class.getSimpleName() + ".extra_url";

    private WebViewController webViewController;
    private boolean shouldCloseCustomTab;

    /**
     * Wraps the controller parameters under EXTRA_PARAMS; the bundle needs DIALOG_TYPE so that
     * createController picks the right controller.
     */
    public static Intent newIntent(Context context, Bundle parameters) {
        Intent intent = new Intent(context, CustomTabMainActivity.class);
        intent.putExtra(EXTRA_PARAMS, parameters);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // After recreation the tab was already opened before, so the next resume is treated as a
        // return from it.
        shouldCloseCustomTab = savedInstanceState != null;

        if (savedInstanceState != null) {
            webViewController = createController(savedInstanceState);
        } else {
            Bundle parameters = getIntent().getBundleExtra(EXTRA_PARAMS);
            if (parameters == null) {
                MRGSLog.error("MRGSFacebook CustomTabMainActivity - extras is null");
                finish();
                return;
            }

            webViewController = createController(parameters);

            String url = webViewController.getUrl();
            new CustomTab(url).openCustomTab(this);
        }

        // Covers the case where the activity itself is started by the redirect intent rather than
        // receiving it through onNewIntent.
        tryHandleLogin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onNewIntent " + intent);
        super.onNewIntent(intent);
        tryHandleLogin(intent);
    }

    private void tryHandleLogin(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String urlString = intent.getDataString();
            MRGSLog.vp("MRGSFacebook CustomTabMainActivity tryHandleLogin " + urlString);
            // The controller ignores URLs that do not start with its callback URL.
            webViewController.shouldOverrideUrlLoading(urlString);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The controller reports a cancel unless it has already handled a redirect.
        webViewController.dismiss();
    }

    private WebViewController createController(Bundle bundle) {
        String dialogType = bundle.getString("DIALOG_TYPE");
        // Any DIALOG_TYPE other than LOGIN or SHARE, including the REQUEST value and a missing
        // key, builds a GameRequestController.
        if ("LOGIN".equals(dialogType)) {
            return new LoginController(this, bundle);
        } else if ("SHARE".equals(dialogType)) {
            return new ShareController(this, bundle);
        } else {
            return new GameRequestController(this, bundle);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webViewController.saveStateToBundle(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onResume " + shouldCloseCustomTab);
        // Resuming a second time means the user came back from the custom tab without a redirect
        if (shouldCloseCustomTab) {
            webViewController.dismiss();
            dismiss();
        }

        // The first resume after opening the tab follows the opening; only later resumes count as a return from it.
        shouldCloseCustomTab = true;
    }

    @Override
    public void dismiss() {
        if (!isFinishing()) {
            finish();
        }
    }
}
