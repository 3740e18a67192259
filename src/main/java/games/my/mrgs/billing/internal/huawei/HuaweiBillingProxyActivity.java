/*
 * Runs a Huawei IAP purchase resolution from a short-lived activity and reports the outcome to the
 * HuaweiBilling instance reached through MRGSBilling.getInstance and BillingWrapper.getBase.
 * launchBilling passes the StatusFix in the intent, and onCreate starts it once with request code
 * 100. onActivityResult parses the Huawei response code and PurchaseResultInfo and forwards them
 * before the activity finishes. When Android recreates the activity, the StatusFix comes back from
 * the saved state and the flow is not started a second time.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.HuaweiBilling;
import games.my.mrgs.billing.MRGSBilling;

public class HuaweiBillingProxyActivity extends Activity {
    private static final String TAG = "HuaweiBillingProxyActivity";

    private StatusFix resolution;

    public static void launchBilling(Context context, StatusFix resolution) {
        Intent launcher = new Intent(context, HuaweiBillingProxyActivity.class);
        launcher.putExtra("resolution", resolution);
        context.startActivity(launcher);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh launch starts the resolution, because a recreated activity is already
        // waiting for the store's result.
        if (savedInstanceState == null) {
            MRGSLog.vp(TAG + " Launching Huawei Store billing flow");
            resolution = getIntent().getParcelableExtra("resolution");

            try {
                resolution.startResolutionForResult(this, 100);
            } catch (IntentSender.SendIntentException ex) {
                MRGSLog.vp(TAG + " Got exception while trying to start a purchase flow: " + ex);
                ((HuaweiBilling) ((BillingWrapper) MRGSBilling.getInstance()).getBase()).onPurchasesUpdated(-1, null);
                finish();
                return;
            }
        } else {
            MRGSLog.vp(TAG + " Launching Play Store billing flow from savedInstanceState");
            resolution = savedInstanceState.getParcelable("resolution");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the StatusFix across recreation so that the else branch in onCreate can restore
        // it.
        outState.putParcelable("resolution", resolution);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            int billingResponseCode = IapClientHelper.parseRespCodeFromIntent(data);
            // A cancelled or failed result is only logged here; its code is still forwarded below,
            // so the caller decides what it means.
            if (resultCode != RESULT_OK || billingResponseCode != 0) {
                MRGSLog.vp(TAG+ " Activity finished with resultCode "
                        + resultCode +" and billing's responseCode: " + billingResponseCode);
            }
            // To obtain the result (containing payment details) of the payment request
            PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            ((HuaweiBilling) ((BillingWrapper) MRGSBilling.getInstance()).getBase()).onPurchasesUpdated(
                    billingResponseCode, purchaseResultInfo
            );
        } else {
            MRGSLog.vp(TAG + " Got onActivityResult with wrong requestCode: " + requestCode + "; skipping...");
        }
        // The activity finishes after any result, whatever its request code.
        finish();
    }
}
