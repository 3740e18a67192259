/*
 * A read-only view of one store product. Every value, including the micros amounts, is returned as
 * a String, and getSku is the key BankProductsResponse uses to match products to requested ids.
 */
package games.my.mrgs.billing;

/**
 * Store product as the game sees it; prices come as the store's text and in micros.
 */
public interface MRGSBillingProduct {

    String getSku();

    String getPrice();

    String getOriginalPrice();

    String getIntroductoryPrice();

    String getIntroductoryPriceCycles();

    String getIntroductoryPeriod();

    String getTitle();

    String getCurrency();

    String getType();

    String getDescription();

    String getOriginalPriceMicros();

    String getPriceMicros();

    String getIntroductoryPriceMicros();
}
