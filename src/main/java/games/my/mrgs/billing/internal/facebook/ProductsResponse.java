/*
 * Wraps a loaded catalogue for the generic bank response: every catalogue product counts as valid
 * and no id is ever reported invalid. Success means only that no error was set.
 */
package games.my.mrgs.billing.internal.facebook;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cloud catalogue as loaded, or the error that stopped the load.
 */
public final class ProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {

    private final List<Product> catalog;
    private final MRGSError error;

    ProductsResponse(List<Product> catalog, MRGSError error) {
        this.catalog = catalog;
        this.error = error;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    /**
     * Catalogue products that the request names, typed as requested.
     */
    public List<BillingProduct> getProductsIncludedToResponse(MRGSBillingEntities.MRGSBankProductsRequest request) {
        // For each requested sku, matching catalogue products are typed and added once. The type
        // is set on the catalogue object itself, and the contains check runs first, so a sku
        // requested twice keeps the type of its first request: items (a, consumable) then (a,
        // subscription) yield one product a, typed consumable.
        List<BillingProduct> out = new ArrayList<>();
        for (MRGSPair<String, String> item : request.getItems()) {
            for (Product product : catalog) {
                if (product.getSku().equals(item.first) && !out.contains(product)) {
                    product.setType(item.second);
                    out.add(product);
                }
            }
        }
        return out;
    }

    @Override
    public List<MRGSBillingProduct> getValidProducts() {
        // A new list on each call, so callers may change it without touching the catalogue.
        return new ArrayList<>(catalog);
    }

    @Override
    public List<String> getInvalidProductIds() {
        return Collections.emptyList();
    }

    @Override
    public MRGSError getError() {
        return error;
    }
}
