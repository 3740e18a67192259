package games.my.mrgs.billing.internal.huawei;

import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.billing.BillingProduct;

/**
 * Billing product that also carries the Huawei store ProductInfo it was built from.
 */
public class HuaweiBillingProduct extends BillingProduct {

    private ProductInfo productInfo;

    public ProductInfo getProductInfo() {
        return productInfo;
    }

}
