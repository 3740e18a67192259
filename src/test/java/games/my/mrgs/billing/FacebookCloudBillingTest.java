/*
 * Tests billing on the Facebook Cloud platform against InAppPurchaseLibrary, whose catalog holds
 * only gems. Setup sets a current access token valid for an hour, initialises
 * CloudGameLoginHandler, starts the SDK and waits for products. The After method resets the
 * handler and clears the token so the session does not carry into other tests. Purchases are
 * refused unless payNextPurchase was called; paid ones must pass the backend check and end up
 * consumed.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.AccessToken;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSPlatform;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookCloudBillingTest extends BillingTestBase {

    @Before
    public void setUpStore() throws Exception {
        InAppPurchaseLibrary.reset();
        InAppPurchaseLibrary.setCatalog(new JSONArray().put(new JSONObject().put("productID", "gems").put("title", "Gems")
                .put("description", "A pile of gems").put("price", "1.99 USD").put("priceAmount", 1.99).put("priceCurrencyCode", "USD")));
        // Expiry one hour ahead: 3600_000 ms added to the current time.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-app", "fb-player-1", new Date(System.currentTimeMillis() + 3600_000)));
        CloudGameLoginHandler.init(RuntimeEnvironment.getApplication(), 5);
        start(MRGSPlatform.FACEBOOK_CLOUD);
        billing.requestProductsInfo(request("gems", "cons", "gone", "cons"));
        delegate.await("products");
    }

    @After
    public void endCloudSession() {
        CloudGameLoginHandler.reset();
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void productsLoad() {
        assertEquals("products [gems] invalid [gone]", delegate.find("products"));
        // priceAmount 1.99 becomes "1990000" micros, that is 1.99 times 1,000,000.
        assertEquals("1990000", billing.getProductInfo("gems").getPriceMicros());
    }

    @Test
    public void aPurchaseIsUnpaidByDefaultAndTheRefusalIsAFacebookError() {
        billing.buyItem("gems");
        // The store's refusal is reported in the com.facebook.cloud domain with code -1, and no
        // receipt check is sent.
        assertEquals("failed gems com.facebook.cloud/-1", delegate.await("failed"));
        assertTrue(receiptChecks().isEmpty());
    }

    @Test
    public void aPaidPurchaseIsCheckedByTheBackendAndConsumed() throws Exception {
        answerReceiptCheck("gems", null);
        InAppPurchaseLibrary.payNextPurchase();
        billing.buyItem("gems", "payload-1");

        assertEquals("success gems payload-1", delegate.await("success"));
        assertEquals("facebook-cloud", receiptChecks().get(0).fields().get("billing"));
        // Only checks that the receipt contains a dot, not its content.
        assertTrue(receiptChecks().get(0).fields().get("transactionReceipt").contains("."));
        JSONArray[] owned = new JSONArray[1];
        // Reads owned purchases through the callback; the next line reads owned[0] at once, so the
        // callback must run before getPurchases returns.
        InAppPurchaseLibrary.getPurchases(null, null, response -> owned[0] = response.getJSONArray());
        assertTrue(owned[0].getJSONObject(0).getBoolean("isConsumed"));
    }

    @Test
    public void restoreCompletes() {
        billing.restoreTransaction();
        delegate.await("restored");
    }
}
