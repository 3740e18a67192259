/*
 * Tests Google Play billing against PlayStore, seeded with a consumable, coins, and a
 * subscription, vip, priced in micros. Most tests first call loadProducts. Unpaid purchases come
 * back cancelled; paid ones pass the backend receipt check and are then consumed or acknowledged,
 * while a refused receipt leaves the purchase owned. Other tests cover restore, availability
 * without the store, the store links for subscriptions and promo codes, and purchases refused
 * before the store is reached.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.PlayStore;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.SdkRestart;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest extends BillingTestBase {

    @Before
    public void setUpStore() {
        PlayStore.reset();
        PlayStore.addProduct("coins", "inapp", "0.99 USD", 990000, "USD", "Coins");
        PlayStore.addProduct("vip", "subs", "4.99 USD", 4990000, "USD", "VIP");
        start(MRGSPlatform.ANDROID);
    }

    private void loadProducts() {
        // Requests coins, vip and the unknown sku "gone", then waits for the products line.
        billing.requestProductsInfo(request("coins", "cons", "vip", "subs", "gone", "cons"));
        delegate.await("products");
    }

    @Test
    public void productsLoadAndAnEmptyRequestFails() {
        loadProducts();
        assertEquals("products [coins, vip] invalid [gone]", delegate.find("products"));
        assertEquals("0.99 USD", billing.getProductInfo("coins").getPrice());
        assertEquals("990000", billing.getProductInfo("coins").getPriceMicros());
        assertEquals("subs", billing.getProductInfo("vip").getType());
        // The invalid sku has no product info at all.
        assertNull(billing.getProductInfo("gone"));

        billing.requestProductsInfo(request());
        // An empty request is answered through onReceiveProductsError in the games.my.mrgs domain
        // with code 3.
        assertEquals("productsError games.my.mrgs/3", delegate.await("productsError"));
    }

    @Test
    public void aPurchaseIsUnpaidByDefault() {
        loadProducts();
        billing.buyItem("coins", "payload-1");
        // Unlike Amazon, where it is a failure, an unpaid purchase here is reported as cancelled.
        assertEquals("cancelled coins", delegate.await("cancelled"));
        // Gives any late receipt check time to show up before asserting none was sent.
        BillingRecorder.settle();
        assertTrue(receiptChecks().isEmpty());
        assertTrue(PlayStore.ownedPurchases().isEmpty());
    }

    @Test
    public void aPaidPurchaseIsCheckedByTheBackendAndReported() throws Exception {
        loadProducts();
        answerReceiptCheck("coins", null);
        PlayStore.payNextPurchase();
        billing.buyItem("coins", "payload-1");

        assertEquals("success coins payload-1", delegate.await("success"));
        Map<String, String> check = receiptChecks().get(0).fields();
        assertEquals("google", check.get("billing"));
        // The check carries payload, user id and a transaction id starting "GPA.", which must
        // equal the id the delegate received.
        assertEquals("payload-1", check.get("developerPayload"));
        assertEquals("user-1", check.get("userId"));
        assertTrue(check.get("transactionId").startsWith("GPA."));
        assertEquals(check.get("transactionId"), delegate.last.getTransaction().getTransactionIdentifier());
        assertTrue("a consumable is consumed once the backend accepted it", PlayStore.ownedPurchases().isEmpty());
    }

    @Test
    public void aRefusedReceiptIsReportedFailedAndNotConsumed() {
        loadProducts();
        answerReceiptCheck("coins", "bad receipt");
        PlayStore.payNextPurchase();
        billing.buyItem("coins");

        // A refused receipt fails with code 5 and carries the backend's errorText; the purchase
        // stays owned and unconsumed.
        assertEquals("failed coins games.my.mrgs/5", delegate.await("failed"));
        assertTrue(delegate.last.getError().getErrorText().contains("bad receipt"));
        assertNull(delegate.find("success"));
        assertEquals(1, PlayStore.ownedPurchases().size());
    }

    @Test
    public void restoreReportsOwnedPurchasesAndCompletes() {
        // The owned subscription and its receipt answer are set up before products load, so
        // restore reports it with an empty payload before "restored".
        PlayStore.addOwnedPurchase("vip");
        answerReceiptCheck("vip", null);
        loadProducts();
        billing.restoreTransaction();

        delegate.await("restored");
        assertEquals("success vip ", delegate.find("success"));
        assertTrue(delegate.events.indexOf("success vip ") < delegate.events.indexOf("restored"));
        assertTrue("the subscription is acknowledged", PlayStore.ownedPurchases().get(0).getOriginalJson().contains("\"acknowledged\":true"));
    }

    @Test
    public void restoreWithNothingOwnedCompletesAtOnce() {
        loadProducts();
        billing.restoreTransaction();
        delegate.await("restored");
        // With nothing owned, "restored" arrives and no receipt check is sent.
        assertTrue(receiptChecks().isEmpty());
    }

    @Test
    public void billingIsAvailableOnlyWithThePlayStore() {
        final Boolean[] available = new Boolean[1];
        // Both the callback form and the direct form of isBillingAvailable are checked.
        billing.isBillingAvailable(activity, value -> available[0] = value);
        BillingRecorder.waitFor(() -> available[0] != null);
        assertTrue(available[0]);
        assertTrue(billing.isBillingAvailable(activity));

        // After the store is marked as not installed, the test starts a new process and a new SDK
        // before asking again.
        PlayStore.setInstalled(false);
        SdkRestart.newProcess();
        start(MRGSPlatform.ANDROID);
        available[0] = null;
        billing.isBillingAvailable(activity, value -> available[0] = value);
        BillingRecorder.waitFor(() -> available[0] != null);
        assertFalse(available[0]);
    }

    @Test
    public void subscriptionManagerAndPromoCodeOpenThePlayStore() {
        billing.openSubscriptionManager(activity);
        Intent subscriptions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, subscriptions.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName(),
                subscriptions.getDataString());

        // The promo code goes into the redeem URL as given.
        billing.redeemPromoCode("SPRING-24");
        assertEquals("https://play.google.com/redeem?code=SPRING-24", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPurchaseIsRefusedBeforeTheStoreWhenItBreaksARule() {
        loadProducts();
        // An sku that the products response marked invalid fails with code 3 before any purchase
        // starts.
        billing.buyItem("gone");
        assertEquals("failed gone games.my.mrgs/3", delegate.await("failed gone"));

        // A 256-character payload, expected to fail with code 1.
        char[] tooLong = new char[256];
        java.util.Arrays.fill(tooLong, 'x');
        billing.buyItem("coins", new String(tooLong));
        assertEquals("failed coins games.my.mrgs/1", delegate.await("failed coins"));

        // With the user id cleared, even a paid purchase fails, with code 2.
        MRGSUsers.getInstance().setUserId(null);
        PlayStore.payNextPurchase();
        billing.buyItem("vip");
        assertEquals("failed vip games.my.mrgs/2", delegate.await("failed vip"));
        BillingRecorder.settle();
        // Apart from the products line, exactly the three failures were recorded, and nothing was
        // bought.
        assertEquals(3, delegate.events.size() - 1);
        assertTrue(PlayStore.ownedPurchases().isEmpty());
    }
}
