/*
 * Sets up the billing module. During init it registers itself to receive results of
 * "BankCheckReceipt" uploads. It then installs a billing implementation into the shared
 * BillingWrapper singleton, chosen from the root params and the platform. Activity start and stop
 * are forwarded to that wrapper, and upload results come back through the transfer-manager
 * delegate methods as requestSuccess or requestFail.
 */
package games.my.mrgs.billing;

import android.app.Activity;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

import org.json.JSONObject;

final class MRGSBillingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate {

    @Override
    public boolean init(MRGService service,
                        MRGServiceParams rootParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> jsonParams) {
        MRGSIntegrationCheck.getInstance().bankEnabled();
        // register payment callbacks
        ((MRGServiceImpl) service).registerTransferManagerDelegate("BankCheckReceipt", this);
        // Every method here casts MRGSBilling.getInstance() to BillingWrapper, and setBase swaps
        // the implementation behind that one object.
        BillingWrapper base = (BillingWrapper) MRGSBilling.getInstance();
        // The MyGames-only branch sets the base without calling startConnection; only the default
        // branch opens a connection right after choosing.
        if (rootParams.shouldUseMyGamesBillingOnly()) {
            MRGSLog.d("MRGSBilling: use MyGames billing as main.");
            base.setBase(MyGamesBilling.getInstance());
        } else {
            MRGSLog.d("MRGSBilling: use default billing behaviour.");
            // These params are searched in both the typed module params and the raw JSON params,
            // and createBillingInstance uses them only for the SAMSUNG platform value.
            MRGSExternalSDKParams.SamsungBillingParams samsungBillingParams =
                    BillingUtils.findSamsungParams(moduleParams, jsonParams);
            MRGSBilling billing = createBillingInstance(rootParams, samsungBillingParams);
            base.setBase(billing);
            base.startConnection();
        }
        return true;
    }

    private MRGSBilling createBillingInstance(MRGServiceParams rootParams,
                                              MRGSExternalSDKParams.SamsungBillingParams samsungBillingParams) {
        MRGSPlatform platform = rootParams.getPlatform();
        // Any platform value not listed, null included, falls through to BillingStub.
        if (platform == MRGSPlatform.ANDROID) {
            return GoogleBilling.newInstance();
        } else if (platform == MRGSPlatform.AMAZON) {
            return AmazonBilling.newInstance();
        } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return FacebookCloudBilling.newInstance();
        } else if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiBilling.newInstance();
        } else if (platform == MRGSPlatform.SAMSUNG) {
            return SamsungBilling.newInstance(samsungBillingParams);
        }
        return BillingStub.newInstance();
    }

    @Override
    public String getName() {
        return MRGSModules.BILLING.moduleName;
    }

    public String getVersion() {
        return "6.0.0-a02";
    }

    public String getBuild() {
        return String.valueOf((11362));
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.0.0-a02:11362".
        return getVersion() + ':' + getBuild();
    }

    @Override
    public void onStart(Activity activity) {
        BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();
        wrapper.onStart();
    }

    @Override
    public void onStop(Activity activity) {
        BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();
        wrapper.onStop();
    }

    @Override
    public void uploadFinished(String answer, MRGSMap sendedParams) {

        MRGSLog.d("MRGSBillingModule uploadFinished");
        // A reply that doesn't parse to a map, or that lacks an "action" key, is dropped without
        // telling the wrapper.
        MRGSMap objAnswer = MRGSJson.mapWithString(answer);
        if (objAnswer == null || objAnswer.valueForKey("action") == null) {
            return;
        }

        // check is mrgsPaymentStatOnly
        Object paymentStatOnly = sendedParams.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
        // A request sent with PAYMENT_STAT_ONLY true gets no callback; a missing flag counts as
        // false.
        if ((paymentStatOnly == null) || !((Boolean) paymentStatOnly)) {
            Object errorObj = objAnswer.valueForKey("errorText");
            Object sqObj = objAnswer.valueForKey("sq");
            String error;
            // "errorText" wins over "response", so errorText "bad receipt" becomes "[SrvAns]bad
            // receipt", and a missing "sq" becomes "".
            if (errorObj != null) {
                error = "[SrvAns]" + errorObj.toString();
                String sq = "";
                if (sqObj != null) {
                    sq = sqObj.toString();
                }
                ((BillingWrapper) MRGSBilling.getInstance()).requestFail(5, error, sq, sendedParams);
            } else {
                // With no error text, the string form of "response" goes to requestSuccess with
                // the sq value.
                Object response = objAnswer.valueForKey("response");
                String errorMsg = response.toString();
                String sq = "";
                if (sqObj != null) {
                    sq = sqObj.toString();
                }
                ((BillingWrapper) MRGSBilling.getInstance()).requestSuccess(errorMsg, sq, sendedParams);
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap answer, String error, MRGSMap sendedParams) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + error);
        // The action name is read from answer.params.GET.action; if any level is missing, the
        // failure is only logged.
        if (answer == null) return;
        MRGSMap params = (MRGSMap) answer.valueForKey("params");
        if (params == null) return;
        MRGSMap answerData = (MRGSMap) params.valueForKey("GET");
        if (answerData == null) return;
        String action = (String) answerData.valueForKey("action");

        MRGSPayLog.log("uploadFailed", action + " - " + error);

        String errorMsg;
        // For example, action "check" with error "timeout" gives "[NetProblem] check - timeout",
        // and a null error becomes "unknown"; sq is passed as null.
        if (error != null) {
            errorMsg = "[NetProblem] " + action + " - " + error;
        } else {
            errorMsg = "[NetProblem] " + action + " - unknown";
        }
        ((BillingWrapper) MRGSBilling.getInstance()).requestFail(6, errorMsg, null, sendedParams);
    }
}
