/*
 * These tests drive the billing layer on the Samsung platform against a scripted GalaxyStore and
 * check what reaches the game's delegate and the backend's receipt check. Every test begins from
 * the same state: a store with three products, a started SDK in PRODUCTION mode and a finished
 * product request. From there a test buys, restores or restarts in a failing mode.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.samsung.android.sdk.iap.lib.helper.GalaxyStore;

import games.my.mrgs.MRGSExternalSDKParams.SamsungBillingParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.internal.SdkRestart;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SamsungBillingTest extends BillingTestBase {

    @Before
    public void setUpStore() {
        // GalaxyStore is used through static calls, so its products and owned purchases outlive a
        // test unless they are reset here first.
        GalaxyStore.reset();
        GalaxyStore.addProduct("gems", "Gems", 1.99, "USD", "item");
        GalaxyStore.addProduct("vip", "VIP", 4.99, "USD", "subscription");
        GalaxyStore.addProduct("coins", "Coins", 0.99, "USD", "item");
        start(MRGSPlatform.SAMSUNG, SamsungBillingParams.init(SamsungBillingParams.OperationMode.PRODUCTION));
        // Only "gems" is requested, yet productsLoad expects all three added products back with
        // none invalid.
        billing.requestProductsInfo(request("gems", "cons"));
        // Tests that count delegate events rely on this "products" event being the first one
        // recorded.
        delegate.await("products");
    }

    @Test
    public void productsLoad() {
        assertEquals("products [gems, vip, coins] invalid []", delegate.find("products"));
        // The store price 1.99 is turned into micros: 1.99 × 1,000,000 gives "1990000".
        assertEquals("1990000", billing.getProductInfo("gems").getPriceMicros());
        // The store's "subscription" type is reported to the game as "subs".
        assertEquals("subs", billing.getProductInfo("vip").getType());
    }

    @Test
    public void aPurchaseIsUnpaidByDefault() {
        // Without payNextPurchase beforehand, the store ends the purchase as cancelled.
        billing.buyItem("gems");
        assertEquals("cancelled gems", delegate.await("cancelled"));
        // Settling first lets any late background work finish, so the empty check below can't pass
        // too early.
        BillingRecorder.settle();
        assertTrue(receiptChecks().isEmpty());
    }

    @Test
    public void aPaidPurchaseIsCheckedByTheBackendAndConsumed() {
        answerReceiptCheck("gems", null);
        GalaxyStore.payNextPurchase();
        billing.buyItem("gems", "payload-1");

        assertEquals("success gems payload-1", delegate.await("success"));
        assertEquals("samsung", receiptChecks().get(0).fields().get("billing"));
        // Consumption happens after the success callback, so the test polls until the store holds
        // no owned items.
        BillingRecorder.waitFor(() -> GalaxyStore.ownedCount() == 0);
    }

    @Test
    public void restoreReportsAndConsumesEachOwnedItemBeforeCompleting() {
        String gems = GalaxyStore.addOwnedPurchase("gems", "payload-2").getPaymentId();
        String coins = GalaxyStore.addOwnedPurchase("coins", "payload-3").getPaymentId();
        answerReceiptCheck("gems", null);
        answerReceiptCheck("coins", null);
        billing.restoreTransaction();
        delegate.await("restored");

        assertEquals("restored", delegate.events.get(delegate.events.size() - 1));
        // Index 0 is the "products" event from setUp and the last one is "restored". The two
        // successes in between may come in either order, so they are compared as a set.
        assertEquals(Set.of("success gems payload-2", "success coins payload-3"), Set.copyOf(delegate.events.subList(1, 3)));
        assertEquals(Set.of(gems, coins), Set.copyOf(delegate.transactions));
        BillingRecorder.waitFor(() -> GalaxyStore.ownedCount() == 0);
    }

    @Test
    public void theStoresErrorReachesTheGameAsASamsungError() {
        // A new process is needed so that a second start with TEST_FAILURE mode takes effect in
        // place of the PRODUCTION start from setUp.
        SdkRestart.newProcess();
        start(MRGSPlatform.SAMSUNG, SamsungBillingParams.init(SamsungBillingParams.OperationMode.TEST_FAILURE));
        billing.requestProductsInfo(request("gems", "cons"));
        assertEquals("productsError com.samsung/-1002", delegate.await("productsError"));
    }
}
