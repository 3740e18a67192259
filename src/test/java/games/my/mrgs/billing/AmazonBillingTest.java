/*
 * Tests billing on the Amazon platform against AmazonAppstore, driven through its reset,
 * addProduct, signIn, addReceipt and payNextPurchase calls. Setup adds a consumable and an
 * entitled product, signs a customer in, starts the SDK and waits for the products response, so
 * every test begins with products loaded. Purchases fail unless payNextPurchase was called. Paid
 * purchases and restored receipts go through the backend receipt check and must end up fulfilled
 * in the store.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.AmazonAppstore;
import com.amazon.device.iap.model.ProductType;

import games.my.mrgs.MRGSPlatform;

import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest extends BillingTestBase {

    @Before
    public void setUpStore() {
        AmazonAppstore.reset();
        AmazonAppstore.addProduct("gems", ProductType.CONSUMABLE, "$1.99", "Gems");
        AmazonAppstore.addProduct("noads", ProductType.ENTITLED, "$2.99", "No ads");
        AmazonAppstore.signIn("amzn-customer-1");
        start(MRGSPlatform.AMAZON);
        // Sku and type pairs; "gone" is not in the catalog and must come back invalid.
        billing.requestProductsInfo(request("gems", "cons", "noads", "noncons", "gone", "cons"));
        delegate.await("products");
    }

    @Test
    public void productsLoad() {
        // Only the tail is checked, so the order of the valid skus does not matter here.
        assertTrue(delegate.find("products").endsWith("invalid [gone]"));
        assertEquals("$1.99", billing.getProductInfo("gems").getPrice());
        // The entitled product is reported with type "noncons".
        assertEquals("noncons", billing.getProductInfo("noads").getType());
    }

    @Test
    public void aPurchaseIsUnpaidByDefault() {
        billing.buyItem("gems");
        assertEquals("failed gems games.my.mrgs/1", delegate.await("failed"));
        assertTrue(receiptChecks().isEmpty());
    }

    @Test
    public void aPaidPurchaseIsCheckedByTheBackendAndFulfilled() {
        answerReceiptCheck("gems", null);
        AmazonAppstore.payNextPurchase();
        billing.buyItem("gems", "payload-1");

        assertEquals("success gems payload-1", delegate.await("success"));
        Map<String, String> check = receiptChecks().get(0).fields();
        assertEquals("amazon", check.get("billing"));
        assertTrue(check.get("transactionReceipt").contains("amzn-customer-1"));
        // The receipt check's transactionId is the store receipt that must now be fulfilled.
        assertTrue(AmazonAppstore.isFulfilled(check.get("transactionId")));
    }

    @Test
    public void anUnknownProductIsReportedFailedNotBought() {
        // Resetting after setup empties the catalog, so noads is unknown to the store although the
        // SDK loaded it; after settle() no success may have arrived.
        AmazonAppstore.reset();
        AmazonAppstore.signIn("amzn-customer-1");
        billing.buyItem("noads");
        assertEquals("failed noads games.my.mrgs/1", delegate.await("failed"));
        BillingRecorder.settle();
        assertEquals(null, delegate.find("success"));
    }

    @Test
    public void restoreReportsEachCheckedReceiptBeforeCompleting() {
        String noads = AmazonAppstore.addReceipt("noads").getReceiptId();
        String gems = AmazonAppstore.addReceipt("gems").getReceiptId();
        answerReceiptCheck("noads", null);
        answerReceiptCheck("gems", null);
        billing.restoreTransaction();
        delegate.await("restored");

        assertEquals("restored", delegate.events.get(delegate.events.size() - 1));
        // Event 0 is the products line from setup, and events 1 and 2 are the two successes in
        // either order, each with a null payload.
        assertEquals(Set.of("success noads null", "success gems null"), Set.copyOf(delegate.events.subList(1, 3)));
        assertEquals(Set.of(noads, gems), Set.copyOf(delegate.transactions));
        assertTrue(AmazonAppstore.isFulfilled(noads) && AmazonAppstore.isFulfilled(gems));
    }
}
