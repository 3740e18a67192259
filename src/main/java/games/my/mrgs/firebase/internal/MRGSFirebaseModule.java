/*
 * Wires the Firebase analytics implementation into the service's module lifecycle and feeds it
 * validated purchase results. init gets the shared singleton, initialises Firebase with the app
 * context and registers this module as the delegate for BankCheckReceipt transfers. onAppStart
 * forwards to the session milestone check. uploadFinished turns a successful, first-time receipt
 * validation into a trackPurchase call, using the Google purchase fields saved with the request.
 */
package games.my.mrgs.firebase.internal;

import android.app.Activity;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class MRGSFirebaseModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate{
    private FirebaseAnalyticsImpl firebaseAnalytics;

    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, Map<String, JSONObject> settings) {
        MRGSIntegrationCheck.getInstance().firebaseEnabled();
        try {
            // The cast depends on getInstance creating a FirebaseAnalyticsImpl. Any Throwable here
            // leaves firebaseAnalytics null and reports failure, and onAppStart checks for that
            // null before calling.
            firebaseAnalytics = (FirebaseAnalyticsImpl) MRGSFirebaseAnalytics.getInstance();
            firebaseAnalytics.init(MRGService.getAppContext());
            ((MRGServiceImpl) service).registerTransferManagerDelegate("BankCheckReceipt", this);
            return true;
        }
        catch (Throwable e) {
            MRGSLog.d("MRGSFirebaseModule init failed: " + e);
            firebaseAnalytics = null;
            return false;
        }
    }

    @Override
    public String getName() {
        return MRGSModules.FIREBASE.moduleName;
    }

    public String getBuild() {
        return String.valueOf(11362);
    }

    public String getVersion(){
        return "6.0.0-a02";
    }

    @Override
    public String getVersionString(){
        // Joined as version, colon, build.
        return getVersion()+":"+getBuild();
    }

    @Override
    public void onAppStart(Activity context) {
        if (firebaseAnalytics != null)
            firebaseAnalytics.onAppStart();
    }


    @Override
    public void uploadFailed(MRGSMap settings, String response, MRGSMap error) {

    }

    @Override
    public void uploadFinished(String response, MRGSMap sender) {
        // The sender map carries the original request parameters; without it the purchase details
        // cannot be recovered.
        if (sender == null) {
            return;
        }
        MRGSMap responseMap = (MRGSMap) MRGSJson.mapWithString(response);
        if (responseMap != null) {
            final String KEY_ACTION = "action";
            final String KEY_ERROR_TEXT = "errorText";
            // A response counts as success only when it has an action and no errorText.
            if ((responseMap.valueForKey(KEY_ACTION) != null) && (responseMap.valueForKey(KEY_ERROR_TEXT) == null)) {
                if (isAlreadySent(responseMap)) {
                    MRGSLog.vp("MRGSFirebase trackPurchase was sent before: " + responseMap);
                    return;
                }
                else {
                    MRGSLog.d("MRGSFirebase trackPurchase " + responseMap);
                }

                // skuDetails, purchaseData and dataSignature come from the stored request, while
                // paymentAmount and the first-payment flag come from the server response.
                MRGSMap params = (MRGSMap) sender.get("SENDING_PARAMS");
                if (params != null) {
                    String skuDetails = (String) params.get("GOOGLE_ITEM");
                    String purchaseData = (String) params.get("GOOGLE_DATA");
                    String dataSignature = (String) params.get("GOOGLE_SIGNATURE");
                    if (checkGooglePurchaseParams(skuDetails, purchaseData, dataSignature)) {
                        // quantity defaults to 1. A missing or non-numeric paymentAmount becomes
                        // 0.0, which sends a zero value and no price-tier events.
                        int quantity = (Integer) params.get("quantity", 1);
                        Object payment = responseMap.get("paymentAmount");
                        double paymentAmount = 0.0;
                        if (payment instanceof Number) {
                            paymentAmount = ((Number) payment).doubleValue();
                        }

                        // Only the exact value 1 marks a first payment; 0 or a missing value means
                        // false.
                        int firstPaymentUser = (Integer) responseMap.get("firstPaymentUser", 0);
                        firebaseAnalytics.trackPurchase(skuDetails, purchaseData, dataSignature, paymentAmount, quantity, (firstPaymentUser == 1));
                    }
                }
            }
        }
    }

    // Only a fresh validation (status 0, or first client validation) counts as not yet sent
    private boolean isAlreadySent(MRGSMap responseMap) {
        // Starts as already sent. A missing or negative status keeps it true. When
        // isFirstClientValidation is present, that flag alone decides, so status 3 with the flag
        // true returns false. Without the flag, only status 0 returns false.
        boolean res = true;
        int status = (Integer) responseMap.get("status", -1);
        MRGSLog.vp("MRGSFirebase status: " + status);
        if (status >= 0) {
            if (responseMap.containsKey("isFirstClientValidation")) {
                boolean isFirstClientValidation = (Boolean) responseMap.get("isFirstClientValidation", false);
                MRGSLog.vp("MRGSFirebase isFirstClientValidation: " + isFirstClientValidation);
                res = !isFirstClientValidation;
            }
            else if (status == 0) {
                res = false;
            }
        }

        return res;
    }

    private boolean checkGooglePurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        // All three Google fields must be non-empty; they are checked in order and only the first
        // empty one is logged.
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(dataSignature)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }
        return true;
    }
}
