/*
 * Maps the product type strings "cons", "noncons" and "subs" to 0, 1 and 2; any other string is
 * logged and gives -1.
 */
package games.my.mrgs.billing.internal.huawei;

import games.my.mrgs.MRGSLog;

public class HuaweiHelper {
    private static final String TAG = "HuaweiHelper";

    public static int productTypeFrom(String productType) {
        // A null productType throws NullPointerException from the string switch instead of
        // returning -1.
        switch (productType) {
            case "cons":
                // consumable
                return 0;
            case "noncons":
                // non consumable
                return 1;
            case "subs":
                // subscription
                return 2;
        }
        MRGSLog.vp(TAG + " unknown product type: " + productType);
        return -1;
    }
}
