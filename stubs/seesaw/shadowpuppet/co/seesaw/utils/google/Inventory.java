// Stand-in for Google Play in-app billing (a device service not in this build): no store, never a purchase.
package seesaw.shadowpuppet.co.seesaw.utils.google;

/**
 * Product details and owned purchases returned by an inventory query. The billing stand-in (see
 * IabHelper) talks to no store, so its inventory is always empty.
 */
public class Inventory {

    Inventory() {
    }

    /**
     * Null: no product details are known.
     */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    /**
     * Null: nothing is ever owned.
     */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
