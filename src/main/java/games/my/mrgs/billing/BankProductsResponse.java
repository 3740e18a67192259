/*
 * An immutable product-load result with three factories. One is for a failed load and uses empty
 * lists, one takes valid products and invalid ids as given, and a package-level one works out the
 * invalid ids by comparing the request's skus with the skus of the products the store returned.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Result of a product load: loaded products and the requested ids the store did not know, or an
 * error.
 */
public class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {

    private final List<MRGSBillingProduct> validProducts;
    private final List<String> invalidProductIds;
    private final MRGSError error;

    protected BankProductsResponse(List<? extends MRGSBillingProduct> validProducts, List<String> invalidProductIds, MRGSError error) {
        // Both lists are copied and wrapped read-only, so later changes to the caller's lists do
        // not reach the response; neither list may be null.
        this.validProducts = Collections.unmodifiableList(new ArrayList<>(validProducts));
        this.invalidProductIds = Collections.unmodifiableList(new ArrayList<>(invalidProductIds));
        this.error = error;
    }

    public static BankProductsResponse newInstance(MRGSError error) {
        return new BankProductsResponse(Collections.<MRGSBillingProduct>emptyList(), Collections.<String>emptyList(), error);
    }

    public static BankProductsResponse newInstance(List<? extends MRGSBillingProduct> products, List<String> invalidIds) {
        return new BankProductsResponse(products, invalidIds, null);
    }

    static BankProductsResponse newInstance(MRGSBillingEntities.MRGSBankProductsRequest request, List<? extends MRGSBillingProduct> products) {
        Set<String> loaded = new HashSet<>();
        for (MRGSBillingProduct product : products) {
            loaded.add(product.getSku());
        }
        List<String> invalidIds = new ArrayList<>();
        for (MRGSPair<String, String> item : request.getItems()) {
            // Example: a request for skus a, b, b, c where only a loaded gives invalid ids [b, c].
            // The contains check keeps a repeated sku from being listed twice, and the list keeps
            // request order.
            if (!loaded.contains(item.first) && !invalidIds.contains(item.first)) {
                invalidIds.add(item.first);
            }
        }
        return new BankProductsResponse(products, invalidIds, null);
    }

    @Override
    public List<MRGSBillingProduct> getValidProducts() {
        return validProducts;
    }

    @Override
    public List<String> getInvalidProductIds() {
        return invalidProductIds;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public String toString() {
        // Prints only the count of valid products, but the full list of invalid ids.
        return "BankProductsResponse{valid=" + validProducts.size() + ", invalid=" + invalidProductIds + ", error=" + error + '}';
    }
}
