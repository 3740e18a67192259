/*
 * Wraps a store Product as a BillingProduct: the constructor copies its sku, price, currency,
 * texts and raw JSON into the inherited fields, and keeps the Product itself for later use.
 */
package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.mygames.Product;

/**
 * Product of the MyGames web store.
 */
final class MyGamesPurchaseItem extends BillingProduct {

    private final Product product;

    private MyGamesPurchaseItem(Product product) {
        super(product.getSku());
        this.product = product;
        price = product.getPrice();
        // The micros amount becomes its decimal text, for example 990000 becomes "990000".
        priceMicros = String.valueOf(product.getPriceAmountMicros());
        currency = product.getPriceCurrencyCode();
        title = product.getTitle();
        description = product.getDescription();
        rawPurchaseInfo = product.getOriginalJson();
    }

    static MyGamesPurchaseItem from(Product product) {
        return new MyGamesPurchaseItem(product);
    }

    Product getProduct() {
        return product;
    }
}
