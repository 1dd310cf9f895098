/*
 * Runs a Google Play in-app purchase for one SKU through IabHelper and reports the outcome to the
 * caller with setResult before finishing. onCreate checks that Google Play is available. Setup
 * then queries the inventory: a purchase the user already owns goes straight to verification,
 * otherwise a new purchase flow is launched with a JSON developer payload. Each purchase is sent
 * to the server for validation and then consumed whatever the verdict, and the consume callback
 * sets the result code from that verdict. Every asynchronous step shows a loading dialog that its
 * callback dismisses, and Google-side failures finish only after the user dismisses an error
 * dialog.
 */
package seesaw.shadowpuppet.co.seesaw.activity.payments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PlusInfoResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PlusUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.google.IabHelper;
import seesaw.shadowpuppet.co.seesaw.utils.google.IabResult;
import seesaw.shadowpuppet.co.seesaw.utils.google.Inventory;
import seesaw.shadowpuppet.co.seesaw.utils.google.Purchase;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class PurchaseSeesawPlusDialogActivity extends BaseActivity
{
    /**
     * Gson writes this as a JSON object with the single key "person_id", which becomes the
     * developer payload attached to a new purchase.
     */
    private class DeveloperPayload implements Serializable
    {
        //@formatter:off
        @SerializedName("person_id")
        String personId;
        //@formatter:on

        public DeveloperPayload(String personId)
        {
            this.personId = personId;
        }

        public String toJson()
        {
            return mGson.toJson(this);
        }
    }

    /**
     * Lets onActivityResult pick out the purchase flow's result and hand it to IabHelper.
     */
    private static final int PURCHASE_INTENT_REQUEST_CODE = 1001;
    /**
     * The caller gets 1 only after the server accepted the purchase and the consume callback ran;
     * every other ending returns 0.
     */
    public static final int SUCCESSFUL_PURCHASE_RESULT_CODE = 1, UNSUCCESSFUL_PURCHASE_RESULT_CODE = 0;

    private static final String TEST_SKU_SUCCESS = "android.test.purchased";
    private static final String TEST_SKU_CANCEL = "android.test.canceled";

    private static final Gson mGson = new Gson();

    /**
     * Kept in a field so onStop can cancel a validation request that is still running.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    private IabHelper mIabHelper;
    /**
     * Read from the "mSkuId" extra that the static getIntent puts in.
     */
    private String mSkuId;

    /**
     * Checks whether the SKU is already owned, so an earlier purchase is verified and consumed
     * instead of being bought again.
     */
    private void checkForUnconsumedPurchase()
    {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this);

        try {
            mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                {
                    loadingDialog.dismiss();

                    if (result.isSuccess()) {
                        Purchase existingPurchase = inventory.getPurchase(mSkuId);

                        if (existingPurchase != null) {
                            verifyPlusPurchase(existingPurchase);
                        } else {
                            promptNewPurchase();
                        }
                    } else {
                        finishUnsuccessfulGoogleCall();
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            loadingDialog.dismiss();

            Log.e(getLocalClassName(), "Could not query for purchases.", e);

            finishUnsuccessfulGoogleCall();
        }
    }

    /**
     * The result code depends only on passedVerification, which is captured for the callback; the
     * consume IabResult is not checked.
     */
    private void consumePurchase(Purchase purchaseData, final boolean passedVerification)
    {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(PurchaseSeesawPlusDialogActivity.this);

        try {
            mIabHelper.consumeAsync(purchaseData, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result)
                {
                    loadingDialog.dismiss();

                    if (passedVerification) {//passed verification
                        setResult(SUCCESSFUL_PURCHASE_RESULT_CODE);
                        finish();
                    } else {
                        setResult(UNSUCCESSFUL_PURCHASE_RESULT_CODE);
                        finish();
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            loadingDialog.dismiss();

            String errorMsg = "Could not consume purchase [token=" + purchaseData.getToken() + "]";
            Log.e(PurchaseSeesawPlusDialogActivity.this.getLocalClassName(), errorMsg, e);
        }
    }

    /**
     * Finishing is deferred to the dialog's dismiss listener, so the user sees the message before
     * the activity closes with code 0.
     */
    private void finishUnsuccessfulGoogleCall()
    {
        DialogUtils.showErrorMessage(this, getString(R.string.dialog_error_msg_google_play)).setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        setResult(UNSUCCESSFUL_PURCHASE_RESULT_CODE);
                        finish();
                    }
                });
    }

    /**
     * A static overload with different parameters, so the no-argument getIntent() in initActivity
     * still returns the activity's own launch intent. The "mSkuId" key must match the one read
     * there.
     */
    public static Intent getIntent(Activity callingActivity, String skuId)
    {
        Intent intent = new Intent(callingActivity, PurchaseSeesawPlusDialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("mSkuId", skuId);
        intent.putExtras(bundle);

        return intent;
    }

    private void initActivity()
    {
        getActionBar().hide();

        mSkuId = getIntent().getStringExtra("mSkuId");

        // The helper is created only on this path, so it stays null when Google Play is
        // unavailable; onDestroy checks for that.
        mIabHelper = new IabHelper(this);
        initIabHelper();
    }

    /**
     * Setup reports success or failure only through the listener, so no exception is handled here.
     */
    private void initIabHelper()
    {
        final MaterialDialog loading = DialogUtils.showLoadingDialog(PurchaseSeesawPlusDialogActivity.this);

        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result)
            {
                loading.dismiss();

                if (result.isSuccess()) {
                    checkForUnconsumedPurchase();
                } else {
                    finishUnsuccessfulGoogleCall();
                }
            }
        });
    }

    /**
     * Builds the payload from the current Session person, so a person must be signed in before
     * this runs.
     */
    private void promptNewPurchase()
    {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(PurchaseSeesawPlusDialogActivity.this);
        String personId = Session.getInstance().getPerson().personId;
        String payload = new DeveloperPayload(personId).toJson();

        try {
            // The purchase UI's result comes back through onActivityResult, and
            // handleActivityResult then calls this listener.
            mIabHelper.launchPurchaseFlow(PurchaseSeesawPlusDialogActivity.this,
                                          mSkuId,
                                          PURCHASE_INTENT_REQUEST_CODE,
                                          new IabHelper.OnIabPurchaseFinishedListener() {
                                              @Override
                                              public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                                              {
                                                  // The loading dialog stays up for the whole purchase
                                                  // UI and is dismissed only here.
                                                  loadingDialog.dismiss();

                                                  if (result.isSuccess()) {
                                                      verifyPlusPurchase(purchase);
                                                  } else {
                                                      finishUnsuccessfulGoogleCall();
                                                  }
                                              }
                                          },
                                          payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            loadingDialog.dismiss();

            Log.e(getLocalClassName(), "Could not prompt new purchase.", e);

            finishUnsuccessfulGoogleCall();
        }
    }

    /**
     * Sends the purchase's original JSON and signature to the server. On success it stores the
     * returned plus info and consumes with true; on failure it shows the API error and consumes
     * with false once that dialog is dismissed.
     */
    private void verifyPlusPurchase(final Purchase purchaseData)
    {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this);

        mApiCallback = new NetworkAdaptor.APICallback<PlusInfoResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error)
            {
                loadingDialog.dismiss();

                DialogUtils.showApiError(PurchaseSeesawPlusDialogActivity.this, error)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface)
                            {
                                consumePurchase(purchaseData, false);
                            }
                        });
            }

            @Override
            public void success(PlusInfoResponse plusInfoResponse)
            {
                loadingDialog.dismiss();

                // The Session is updated before consuming, so the caller sees the new plus state
                // when this activity returns.
                Session.getInstance().updatePlusInfo(plusInfoResponse.plusInfo);

                consumePurchase(purchaseData, true);
            }
        };
        NetworkAdaptor.validatePurchase(purchaseData.getOriginalJson(),
                                        purchaseData.getSignature(),
                                        mApiCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the purchase request code is forwarded; other results are ignored.
        if (requestCode == PURCHASE_INTENT_REQUEST_CODE) {
            mIabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If Google Play is missing, only the no-service dialog is shown and no IabHelper is
        // created.
        if (PlusUtils.isGooglePlayAvailableForCurrDevice(this)) {
            initActivity();
        } else {
            PlusUtils.showNoGoogleServiceDialog(PurchaseSeesawPlusDialogActivity.this);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Null when onCreate took the no-Google-Play branch.
        if (mIabHelper != null) {
            mIabHelper.disposeWhenFinished();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Null until verifyPlusPurchase has run at least once.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }
}
