// Stand-in for Google Play in-app billing (a device service not in this build): no store, never a purchase.
package seesaw.shadowpuppet.co.seesaw.utils.google;

/**
 * Store listing of an in-app product: its SKU and its formatted price, e.g. "$5.99".
 */
public class SkuDetails {

    private final String mSku;
    private final String mPrice;

    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
