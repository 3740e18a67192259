/*
 * Tests the MyGames web store, which is selected by setUseMyGamesBillingOnly on Android params.
 * The backend answers the product list and a token request. The test then loads products, buys
 * one, and checks that MyGamesBillingActivity opens with a WebView on the product's linkToMarket,
 * with user id and payload added to the query. Closing that activity without a result must reach
 * the delegate as a cancelled purchase.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyGamesBillingTest extends BillingTestBase {

    @Test
    public void theWebStoreListsBackendProductsAndReportsAClosedCheckoutAsCancelled() {
        // Only gems is listed, so "gone" comes back invalid; its linkToMarket is the page the
        // checkout later loads.
        backend.answer("payments/mygames/products", 200, "{\"response\":{\"title\":\"Shop\",\"products\":[{\"productId\":\"gems\","
                + "\"localizedPrice\":\"1.99 USD\",\"priceAmount\":1.99,\"priceCurrency\":\"USD\",\"title\":\"Gems\","
                + "\"description\":\"A pile of gems\",\"linkToMarket\":\"https://store.example/buy?item=gems\"}]}}");
        backend.answer("oauth/token/", 200, "{\"access_token\":\"token-1\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token_expire\":3600}");
        MRGServiceParams params = MRGServiceParams.init("billing-app", "billing-secret", MRGSPlatform.ANDROID);
        params.setUseMyGamesBillingOnly(true);
        start(params);
        assertEquals("my-games", billing.getBillingName());

        billing.requestProductsInfo(request("gems", "cons", "gone", "cons"));
        assertEquals("products [gems] invalid [gone]", delegate.await("products"));
        assertEquals("1990000", billing.getProductInfo("gems").getPriceMicros());
        // The requested skus go in the body of the products request.
        assertTrue(backend.requests("payments/mygames/products").get(0).body.contains("gems"));

        billing.buyItem("gems", "payload-1");
        Intent[] started = new Intent[1];
        // Polls until the purchase has started an activity from the game screen.
        BillingRecorder.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(MyGamesBillingActivity.class.getName(), started[0].getComponent().getClassName());

        ActivityController<MyGamesBillingActivity> checkout = Robolectric.buildActivity(MyGamesBillingActivity.class, started[0]).setup();
        String page = shadowOf((WebView) checkout.get().findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://store.example/buy?"));
        assertTrue(page, page.contains("item=gems") && page.contains("userId=user-1") && page.contains("developerPayload=payload-1"));
        // The checkout title comes from the product list's title field.
        assertEquals("Shop", checkout.get().getTitle().toString());

        // The activity finishes, then runs pause, stop and destroy, with no purchase result; only
        // after that is the cancellation awaited.
        checkout.get().finish();
        checkout.pause().stop().destroy();
        assertEquals("cancelled gems", delegate.await("cancelled"));
    }
}
