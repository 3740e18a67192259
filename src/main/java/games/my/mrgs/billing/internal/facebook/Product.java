package games.my.mrgs.billing.internal.facebook;

import games.my.mrgs.billing.BillingProduct;

/**
 * Catalog product with no fields beyond the base type.
 */
public final class Product extends BillingProduct {
}
