/*
 * Runs a purchase inside a WebView and reports its outcome to the rest of the app as a
 * package-restricted broadcast. launchBilling copies the purchase parameters into a bundle and
 * starts this activity, which builds a market link from them and loads it with cookies, DOM
 * storage and a JavaScript bridge named "MRGSBilling" enabled. The page reports results through
 * that bridge into lastResponseCode, purchaseData and hasResult; these fields and the parameter
 * bundle are saved and restored across activity recreation. When the activity finally finishes,
 * onDestroy broadcasts the recorded result, or a "dialog closed" result if none arrived.
 * onInvalidParams, called by the web view client it is registered with, sends code 6 and finishes.
 * isResultSent ensures at most one broadcast per activity instance.
 */
package games.my.mrgs.billing.internal.mygames;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.R;
import games.my.mrgs.utils.MRGSStringUtils;

public final class MyGamesBillingActivity extends AppCompatActivity implements BillingWebViewClient.OnBillingWebListener
{
    private final static String TAG = "MyGamesBillingActivity";

    private WebView webView;
    private Bundle extraData;
    private String purchaseData;
    /**
     * Set by whichever of onDestroy or onInvalidParams broadcasts first, so the finish() in
     * onInvalidParams does not lead onDestroy to send a second result.
     */
    private boolean isResultSent;
    /**
     * True once the page has delivered a code 0 or 5 result; after recreation it is derived from
     * lastResponseCode instead.
     */
    private boolean hasResult;
    /**
     * -1 means no result has been received yet; onCreate relies on this value to rebuild hasResult
     * after recreation.
     */
    private int lastResponseCode = -1;

    static void launchBilling(Context context, @NonNull PurchaseParams purchaseParams)
    {
        // Twelve keys are stored below, so the bundle is sized to hold them without growing.
        final Bundle data = new Bundle(12);
        data.putString("product_id", purchaseParams.getProduct().getSku());
        data.putString("market_url", purchaseParams.getProduct().getMarketLink());
        data.putString("app_id", purchaseParams.getAppId());
        data.putString("user_id", purchaseParams.getUserId());
        data.putString("developer_payload", purchaseParams.getDeveloperPayload());
        data.putString("mygames_auth_token", purchaseParams.getMyGamesAuthToken());
        data.putString("device_id", purchaseParams.getDeviceId());
        data.putString("country", purchaseParams.getCountry());
        data.putString("language", purchaseParams.getLanguage());
        data.putString("app_version_name", purchaseParams.getAppVersionName());
        data.putString("app_version_code", purchaseParams.getAppVersionCode());
        data.putString("app_store_title_key", purchaseParams.getStoreTitle());

        final Intent intent = new Intent(context, MyGamesBillingActivity.class);
        // The same "product.data" key is read in onCreate and used again as the saved-state key.
        intent.putExtra("product.data", data);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mrgs_activty_my_games_billing);

        webView = findViewById(R.id.web_view);
        setUpWebView();

        // A fresh launch loads the market page from the intent extras; a recreated activity only
        // restores its fields from the saved state.
        if(savedInstanceState == null)
        {
            final Intent intent = getIntent();
            if(intent == null)
            {
                MRGSLog.d("MyGamesBilling intent cannot be null.");
                finish();
                return;
            }

            extraData = intent.getBundleExtra("product.data");
            if(extraData == null || extraData.isEmpty())
            {
                MRGSLog.d("MyGamesBilling extra data cannot be null or empty.");
                finish();
                return;
            }

            // The URL is built by BillingUtils from the bundle's values.
            final String link = BillingUtils.makeMarketLink(extraData);
            webView.loadUrl(link);
        }
        else
        {
            extraData = savedInstanceState.getBundle("product.data");
            lastResponseCode = savedInstanceState.getInt("last_response_code");
            purchaseData = savedInstanceState.getString("purchase_data");
            // For example, a saved code of 5 gives hasResult true, while a saved -1 means no
            // result was recorded before recreation.
            hasResult = lastResponseCode != -1;
        }

        // Runs in both branches, so the toolbar title survives recreation; extraData may be null
        // here, and getCurrentStoreTitle handles that.
        final String currentTitle = getCurrentStoreTitle(extraData);
        setUpToolbar(currentTitle);
    }

    private String getCurrentStoreTitle(Bundle extraData)
    {
        String marketTitle = null;
        if(extraData != null)
        {
            marketTitle = extraData.getString("app_store_title_key");
        }

        // Falls back to a fixed title when the bundle is missing or its title key is null or
        // empty.
        return MRGSStringUtils.isEmpty(marketTitle) ? "Market | MyGames" : marketTitle;
    }

    private void setUpToolbar(String currentTitle)
    {
        setTitle(currentTitle);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The up button shows a close icon; pressing it calls onSupportNavigateUp, which
            // finishes the activity.
            actionBar.setHomeAsUpIndicator(R.drawable.mrgs_ic_close);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView()
    {
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().acceptThirdPartyCookies(webView);

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new BillingWebViewClient(this));
        webView.setWebChromeClient(new BillingWebChromeClient());
        // The page calls back as MRGSBilling.mrgsMarketPaymentCallback(...); this name must match
        // the script on the market page.
        webView.addJavascriptInterface(new BillingResultListener(), "MRGSBilling");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBundle("product.data", extraData);
        outState.putInt("last_response_code", lastResponseCode);
        outState.putString("purchase_data", purchaseData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // isFinishing() is false when the activity is destroyed for a configuration change, so no
        // result is sent then and the saved state carries over instead.
        if(isFinishing())
        {
            final Intent intent = newIntentResult();

            if(!isResultSent)
            {
                isResultSent = true;
                if(hasResult)
                {
                    intent.putExtra("response_code", lastResponseCode);
                    intent.putExtra("inapp_purchase_data", purchaseData);
                }
                else
                {
                    // Reached when the user closes the screen before the page reports anything:
                    // code 1 with a "closed" message.
                    intent.putExtra("response_code", 1);
                    intent.putExtra("response_message", "Billing dialog closed.");
                }

                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onInvalidParams()
    {
        if(!isResultSent)
        {
            isResultSent = true;

            final Intent intent = newIntentResult();
            intent.putExtra("response_code", 6);
            intent.putExtra("response_message", "Invalid web params.");
            sendBroadcast(intent);
            finish();
        }
    }

    private Intent newIntentResult()
    {
        // Receivers must listen for this exact action string to get billing results.
        final Intent intent = new Intent("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
        // Limiting the broadcast to this app's own package keeps receivers in other apps from
        // getting the result.
        intent.setPackage(getApplicationContext().getPackageName());
        return intent;
    }

    private class BillingResultListener
    {
        @JavascriptInterface
        public void mrgsMarketPaymentCallback(String jsResultData)
        {
            MRGSLog.d("BillingResultListener#callback: " + jsResultData);
            final OperationResult operationResult = BillingHelper.purchaseOperationResult(jsResultData);
            // Trace: a callback with code 0 followed by one with code 5 leaves lastResponseCode at
            // 0, and purchaseData keeps the success payload.
            if (operationResult.getResponseCode() == 0)
            {
                hasResult = true;
                lastResponseCode = 0;
                // The stored payload combines the launch parameters with the raw page data; it is
                // broadcast as inapp_purchase_data.
                purchaseData = BillingHelper.createPurchaseResultJson(extraData, jsResultData);
            }
            else if (operationResult.getResponseCode() == 5)
            {
                // A cancel result never overrides an earlier successful one.
                if (lastResponseCode != 0)
                {
                    hasResult = true;
                    lastResponseCode = 5;
                    purchaseData = BillingHelper.createPurchaseResultJson(extraData, jsResultData);
                }
            }
        }
    }
}
