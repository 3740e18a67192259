/*
 * Runs the MyGames login in a Custom Tab and forwards the redirect back into a login controller.
 * On a fresh start it builds the controller from the extras bundle and opens the tab with request
 * code 1894. After recreation it rebuilds the controller from saved state without reopening the
 * tab. Redirects arrive as VIEW intents, either as the launching intent or through onNewIntent,
 * and go to the controller's URL handling. If the tab returns cancelled, dismissal is delayed so
 * that a redirect arriving just after it can still be handled.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.CustomTab;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;

public final class CustomTabMainActivity extends Activity implements WebViewInterface {

    /**
     * Key of the Bundle extra that must carry the controller parameters; a missing or empty bundle
     * finishes the activity at once.
     */
    public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";

    /**
     * Main-looper handler used only for the delayed dismiss, so that the runnable can be removed
     * again.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable postponedDismiss;

    private WebViewController webViewController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restored state means the tab was already opened before recreation, so only the
        // controller is rebuilt.
        if (savedInstanceState != null) {
            webViewController = createController(savedInstanceState);
        }
        else {
            Intent intent = getIntent();
            Bundle extras = intent.getBundleExtra(EXTRA_PARAMS);
            if (extras == null || extras.isEmpty()) {
                MRGSLog.vp("MRGSMyGames CustomTabMainActivity extras can't be null or empty");
                finish();
                return;
            }
            webViewController = createController(extras);
            new CustomTab(webViewController.getUrl()).openCustomTabForResult(this, 1894);
        }
        // Handles the case where the activity is started directly by the redirect intent; non-VIEW
        // intents are ignored.
        tryHandleLogin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onNewIntent " + intent);
        // A new intent means the user came back through the redirect, so a pending dismiss from a
        // cancelled tab must not close the flow.
        if (postponedDismiss != null) {
            handler.removeCallbacks(postponedDismiss);
            postponedDismiss = null;
        }
        super.onNewIntent(intent);
        tryHandleLogin(intent);
    }

    private void tryHandleLogin(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String url = intent.getDataString();
            MRGSLog.vp("MRGSMyGames CustomTabMainActivity tryHandleLogin " + url);
            webViewController.shouldOverrideUrlLoading(url);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        webViewController.dismiss();
    }

    private WebViewController createController(Bundle savedInstanceState) {
        return new MyGamesLoginController(this, savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved controller state is what onCreate later uses to rebuild the controller after
        // recreation.
        webViewController.saveStateToBundle(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1894 && resultCode == RESULT_CANCELED) {
            // Dismiss with a short delay so that a redirect arriving via onNewIntent can cancel it
            postponedDismiss = new Runnable() {
                @Override
                public void run() {
                    MRGSLog.vp("MRGSMyGames CustomTabMainActivity onActivityResult with resultCode: " + resultCode);
                    webViewController.dismiss();
                    dismiss();
                }
            };
            // The 100 ms window is how long onNewIntent has to remove this runnable before both
            // the controller and the activity are dismissed.
            handler.postDelayed(postponedDismiss, 100);
        }
    }

    @Override
    public void dismiss() {
        // Skips finish when the activity is already finishing, so repeated dismiss calls do
        // nothing further.
        if (!isFinishing()) {
            finish();
        }
    }
}
