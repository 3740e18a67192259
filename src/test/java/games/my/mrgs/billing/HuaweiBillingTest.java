/*
 * Tests billing on the Huawei platform against AppGallery, seeded with a consumable and a
 * non-consumable. A purchase opens HuaweiBillingProxyActivity, which starts the payment screen for
 * a result. Purchase tests therefore call answerPaymentScreen, which builds that activity and
 * feeds back the store's answer. Unpaid purchases come back cancelled, paid ones are checked by
 * the backend and consumed, and buying a non-consumable that is already owned is reported in the
 * com.huawei domain.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.iap.AppGallery;
import com.huawei.hms.iap.IapClient;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HuaweiBillingTest extends BillingTestBase {

    @Before
    public void setUpStore() {
        AppGallery.reset();
        AppGallery.addProduct("gems", IapClient.PriceType.IN_APP_CONSUMABLE, "1.99 USD", 1990000, "USD", "Gems");
        AppGallery.addProduct("noads", IapClient.PriceType.IN_APP_NONCONSUMABLE, "2.99 USD", 2990000, "USD", "No ads");
        start(MRGSPlatform.HUAWEI);
        billing.requestProductsInfo(request("gems", "cons", "noads", "noncons", "gone", "cons"));
        delegate.await("products");
    }

    /**
     * The buyer on the payment screen the purchase opened: the store answers as they chose.
     */
    private void answerPaymentScreen() {
        Intent[] proxy = new Intent[1];
        // Polls until an activity was started from the game screen; the lambda stores the intent
        // in the array as a side effect.
        BillingRecorder.waitFor(() -> (proxy[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(HuaweiBillingProxyActivity.class.getName(), proxy[0].getComponent().getClassName());
        // setup runs the proxy's lifecycle, during which it starts the payment screen read on the
        // next line.
        Activity host = Robolectric.buildActivity(HuaweiBillingProxyActivity.class, proxy[0]).setup().get();
        Intent pay = shadowOf(host).getNextStartedActivityForResult().intent;
        // answerPayScreen produces the result data for that pay intent, which is delivered with
        // RESULT_OK whether the purchase was paid or not.
        shadowOf(host).receiveResult(pay, Activity.RESULT_OK, AppGallery.answerPayScreen(pay));
    }

    @Test
    public void productsLoad() {
        assertEquals("products [gems, noads] invalid [gone]", delegate.find("products"));
        assertEquals("1990000", billing.getProductInfo("gems").getPriceMicros());
        assertEquals("noncons", billing.getProductInfo("noads").getType());
    }

    @Test
    public void aPurchaseIsUnpaidByDefault() {
        billing.buyItem("gems");
        answerPaymentScreen();
        assertEquals("cancelled gems", delegate.await("cancelled"));
        assertTrue(receiptChecks().isEmpty());
    }

    @Test
    public void aPaidPurchaseIsCheckedByTheBackendAndConsumed() {
        answerReceiptCheck("gems", null);
        AppGallery.payNextPurchase();
        billing.buyItem("gems", "payload-1");
        answerPaymentScreen();

        assertEquals("success gems payload-1", delegate.await("success"));
        assertEquals("huawei", receiptChecks().get(0).fields().get("billing"));
        // The consumable was consumed, so the store holds no owned purchases.
        assertEquals(0, AppGallery.ownedCount());
    }

    @Test
    public void restoreReportsOwnedPurchasesAndCompletes() {
        AppGallery.addOwnedPurchase("noads");
        answerReceiptCheck("noads", null);
        billing.restoreTransaction();
        delegate.await("restored");
        assertEquals("success noads ", delegate.find("success"));
    }

    @Test
    public void theStoresRefusalReachesTheGameAsAHuaweiError() {
        // noads is already owned and a paid purchase of it is made; the store's refusal reaches
        // the delegate as com.huawei/60051.
        AppGallery.addOwnedPurchase("noads");
        AppGallery.payNextPurchase();
        billing.buyItem("noads");
        answerPaymentScreen();
        assertEquals("failed noads com.huawei/60051", delegate.await("failed"));
    }
}
