/*
 * Wraps one Huawei IAP product as a BillingProduct, copying its display fields into the base class
 * and keeping the original ProductInfo for later Huawei calls.
 */
package games.my.mrgs.billing.internal.huawei;

import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.billing.BillingProduct;

public class HuaweiBillingProduct extends BillingProduct {

    private ProductInfo productInfo;

    public HuaweiBillingProduct(String sku, String type, String price, double priceAmount, String currency,
                                String description, String title, ProductInfo productInfo) {
        super(sku);
        this.type = type;
        this.price = price;
        // The price is kept in micros as a string: 4.99 gives 4990000.000000001, which Math.round
        // turns into "4990000".
        this.priceMicros = String.valueOf(Math.round(priceAmount * 1000000));
        this.currency = currency;
        this.description = description;
        this.title = title;
        this.productInfo = productInfo;
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }

}
