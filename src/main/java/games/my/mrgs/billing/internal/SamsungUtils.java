/*
 * Translates the SDK's Samsung operation mode into the matching Samsung IAP helper constant, one
 * to one for TEST, TEST_FAILURE and PRODUCTION.
 */
package games.my.mrgs.billing.internal;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;

import games.my.mrgs.MRGSExternalSDKParams;

public final class SamsungUtils {

    public static HelperDefine.OperationMode toSamsungOperationMode(MRGSExternalSDKParams.SamsungBillingParams.OperationMode operationMode) {
        switch (operationMode) {
            case TEST_FAILURE:
                return HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
            case PRODUCTION:
                return HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
            case TEST:
                return HelperDefine.OperationMode.OPERATION_MODE_TEST;
            // Reached only for an enum constant beyond the three handled. A null mode already
            // fails with NullPointerException at the switch.
            default:
                throw new IllegalArgumentException("Unknown operation mode: " + operationMode.name());
        }
    }
}
