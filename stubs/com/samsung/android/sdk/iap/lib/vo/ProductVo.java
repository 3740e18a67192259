// Stand-in for the Samsung In-App Purchase library (Galaxy Store IAP), which is not on Maven Central.
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo {
    private final String itemId;
    private final String itemName;
    private final double itemPrice;
    private final String currencyCode;
    private final String type;

    public ProductVo(String itemId, String itemName, double itemPrice, String currencyCode, String type) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemPrice = itemPrice;
        this.currencyCode = currencyCode;
        this.type = type;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    /**
     * Name, not the library's separate item description.
     */
    public String getItemDesc() {
        return itemName;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    public String getItemPriceString() {
        // Joins price and code; the library returns store-formatted text.
        return itemPrice + " " + currencyCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * "item" or "subscription".
     */
    public String getType() {
        return type;
    }
}
