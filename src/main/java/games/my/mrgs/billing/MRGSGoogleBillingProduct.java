/*
 * Wraps a Play Billing SkuDetails as a BillingProduct. The private constructor, reached only
 * through fromGoogleDetails, copies prices, type, title and description into the inherited fields.
 * It also parses the original JSON into dictionary, from which an optional purchase token and
 * developer payload are read, and it keeps the SkuDetails for package code.
 */
package games.my.mrgs.billing;

import android.annotation.SuppressLint;

import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

final class MRGSGoogleBillingProduct extends BillingProduct {

    private final SkuDetails skuDetails;

    @SuppressLint("WrongConstant")
    private MRGSGoogleBillingProduct(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;

        rawPurchaseInfo = skuDetails.getOriginalJson();
        dictionary = MRGSJson.mapWithString(rawPurchaseInfo);

        sku = skuDetails.getSku();
        originalPrice = skuDetails.getOriginalPrice();
        // Micro amounts and cycles are stored as strings; Long.toString and String.valueOf never
        // return an empty string.
        originalPriceMicros = Long.toString(skuDetails.getOriginalPriceAmountMicros());
        introductoryPrice = skuDetails.getIntroductoryPrice();
        introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
        introductoryPriceCycles = String.valueOf(skuDetails.getIntroductoryPriceCycles());
        introductoryPriceMicros = Long.toString(skuDetails.getIntroductoryPriceAmountMicros());
        price = skuDetails.getPrice();
        type = skuDetails.getType();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();

        if (dictionary != null) {
            if (dictionary.containsKey("purchaseToken")) {
                purchaseToken = (String) dictionary.valueForKey("purchaseToken");
            }

            // The developerPayload value is itself a JSON string, and only its inner
            // "developerPayload" key is kept; if it fails to parse, the field stays unset.
            if (dictionary.containsKey("developerPayload")) {
                MRGSMap payload = MRGSJson.mapWithString((String) dictionary.valueForKey("developerPayload"));
                if (payload != null) {
                    developerPayload = (String) payload.objectForKey("developerPayload");
                }
            }
        }
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    String getSkuDetailsOriginalJson() {
        return skuDetails.getOriginalJson();
    }

    /**
     * Since introductoryPriceMicros is never empty, the result rests on the price text and the
     * period both being non-empty.
     */
    public boolean hasIntroductoryPrice() {
        return !MRGSStringUtils.isEmpty(introductoryPrice) &&
                !MRGSStringUtils.isEmpty(introductoryPeriod) &&
                !MRGSStringUtils.isEmpty(introductoryPriceMicros);
    }

    static MRGSGoogleBillingProduct fromGoogleDetails(SkuDetails details) {
        return new MRGSGoogleBillingProduct(details);
    }
}
