/*
 * Base for the billing tests. Before each test it starts a new SDK process, keeping its
 * LocalBackend, and creates a fresh recorder. Subclasses call start with a platform or with full
 * params; start initialises MRGService, sets the user id to user-1, builds an Activity and gives
 * the billing singleton the recorder as its delegate. Receipt checks are answered and read back
 * through the backend by request substring.
 */
package games.my.mrgs.billing;

import android.app.Activity;

import backend.LocalBackend;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.SdkRestart;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the SDK as the game does, with a signed-in user, an open game screen and the backend
 * stand-in, and hands the billing API a recording delegate.
 */
abstract class BillingTestBase {

    /**
     * Substring that picks receipt-check requests out of everything sent to the backend.
     */
    static final String CHECK = "action=BankCheckReceipt";

    LocalBackend backend;
    BillingRecorder delegate;
    Activity activity;
    MRGSBilling billing;

    @Before
    public void startBackend() {
        backend = SdkRestart.newProcess();
        delegate = new BillingRecorder();
    }

    void start(MRGServiceParams params, MRGSModuleParams... moduleParams) {
        MRGService.init(RuntimeEnvironment.getApplication(), params, Arrays.asList(moduleParams));
        // Set before any billing call; GoogleBillingTest shows a purchase failing once it is
        // cleared.
        MRGSUsers.getInstance().setUserId("user-1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    void start(MRGSPlatform platform, MRGSModuleParams... moduleParams) {
        start(MRGServiceParams.init("billing-app", "billing-secret", platform), moduleParams);
    }

    /**
     * The backend's answer to the receipt check of sku: accepted, or refused with errorText.
     */
    void answerReceiptCheck(String sku, String errorText) {
        // Matches requests containing "sq=" plus the sku; an accepted answer carries response ok,
        // and a refused one carries errorText.
        backend.answer("sq=" + sku, 200, errorText == null
                ? "{\"action\":\"BankCheckReceipt\",\"response\":\"ok\",\"sq\":\"" + sku + "\"}"
                : "{\"action\":\"BankCheckReceipt\",\"errorText\":\"" + errorText + "\",\"sq\":\"" + sku + "\"}");
    }

    static MRGSBillingEntities.MRGSBankProductsRequest request(String... skusAndTypes) {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        // Arguments alternate sku and type and must come in pairs, or skusAndTypes[i + 1] throws;
        // no arguments give an empty request.
        for (int i = 0; i < skusAndTypes.length; i += 2) {
            request.addItem(skusAndTypes[i], skusAndTypes[i + 1]);
        }
        return request;
    }

    List<LocalBackend.Request> receiptChecks() {
        return backend.requests(CHECK);
    }
}
