// Stand-in for Google Play in-app billing (a device service not in this build): no store, never a purchase.
package seesaw.shadowpuppet.co.seesaw.utils.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * STAND-IN for the Google Play in-app billing helper. Play billing is a device service that is not
 * part of this build, so this class talks to no store and never reports a purchase:
 * <ul>
 *   <li>setup succeeds,</li>
 *   <li>every inventory query succeeds with an empty inventory (no product details, no
 *   purchases),</li>
 *   <li>a purchase flow always finishes with a "billing unavailable" failure and no purchase,</li>
 *   <li>consuming always fails, since nothing is owned.</li>
 * </ul>
 * Callers therefore take their normal not-purchased path. Results are delivered on the main
 * thread after the call returns, as the real helper does, and are dropped once the helper has
 * been disposed.
 */
public class IabHelper {

    // Billing response codes
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private boolean mDisposed = false;

    /**
     * Name of the asynchronous operation whose result is still pending, or null.
     */
    private String mAsyncOperation = null;

    public IabHelper(Context context) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        deliver(false, () -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(true, null, null, listener);
    }

    /**
     * The inventory never holds product details or purchases, whatever SKUs are asked for.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        deliver(true, () -> listener.onQueryInventoryFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory()));
    }

    /**
     * No purchase screen is started; the listener always gets a failed result and no purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        deliver(true, () -> listener.onIabPurchaseFinished(
                new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "In-app billing is not available."), null));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        deliver(true, () -> listener.onConsumeFinished(purchase,
                new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.")));
    }

    /**
     * No purchase screen is ever started, so there is no result to handle.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Results still pending are dropped, so no listener runs after the owning activity is gone.
     */
    public void disposeWhenFinished() {
        mDisposed = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    /**************
     *
     * Helpers
     *
     **************/

    /**
     * Marks an asynchronous operation as pending. Only one may be pending at a time.
     */
    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    /**
     * Posts the result to the main thread. For an asynchronous operation the pending mark is
     * cleared before the listener runs, so the listener may start the next one.
     */
    private void deliver(final boolean endsAsyncOperation, final Runnable result) {
        mHandler.post(() -> {
            if (endsAsyncOperation) {
                mAsyncOperation = null;
            }
            if (!mDisposed) {
                result.run();
            }
        });
    }

    /**************
     *
     * Exceptions & Interfaces
     *
     **************/
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
