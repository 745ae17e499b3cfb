/*
 * Stand-in for an app store's billing service (billing is not rebuilt here). It knows no product
 * prices and answers every purchase as unpaid; only a test's own call to recordPurchase makes the
 * next purchase of that product go through.
 */
package billing;

import java.util.HashSet;
import java.util.Set;

public final class BillingStore {
    private static final Set<String> recordedPurchases = new HashSet<>();

    private BillingStore() {
    }

    /** The store's price text for a product; none is known here. */
    public static String getPrice(String sku) {
        return "";
    }

    /** True when the store completed the purchase of the product. */
    public static synchronized boolean purchase(String sku) {
        return recordedPurchases.remove(sku);
    }

    /** For tests only: the next purchase of the product is completed. */
    public static synchronized void recordPurchase(String sku) {
        recordedPurchases.add(sku);
    }
}
