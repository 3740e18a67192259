/*
 * Checks that the billing name MRGSBilling reports follows the platform the SDK was started with.
 * The four platforms are checked in a loop, and Samsung is checked separately because it needs
 * Samsung billing params in test mode.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.internal.SdkRestart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingStoreChoiceTest extends BillingTestBase {

    @Test
    public void theStoreFollowsThePlatform() {
        String[] names = {"google", "amazon", "huawei", "facebook-cloud"};
        MRGSPlatform[] platforms = {MRGSPlatform.ANDROID, MRGSPlatform.AMAZON, MRGSPlatform.HUAWEI, MRGSPlatform.FACEBOOK_CLOUD};
        for (int i = 0; i < platforms.length; i++) {
            // A new process before each start, so every platform gets a fresh init.
            SdkRestart.newProcess();
            start(platforms[i]);
            assertEquals(names[i], billing.getBillingName());
        }
        SdkRestart.newProcess();
        start(MRGSPlatform.SAMSUNG, MRGSExternalSDKParams.SamsungBillingParams.init(
                MRGSExternalSDKParams.SamsungBillingParams.OperationMode.TEST));
        assertEquals("samsung", billing.getBillingName());
    }
}
