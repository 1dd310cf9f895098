/*
 * Shows the user's paid-plan status from the session's cached plan info, with an expiration row
 * shown only when there is an expiration date, a help link and an action button. The button either
 * opens a trial promo or fetches a purchase SKU and launches the purchase screen. loadContent
 * fills the views synchronously and then calls setupActionButton. Both sub-screens report back
 * through onActivityResult, where result code 1 shows a success dialog whose dismissal runs
 * loadContent again to pick up the updated session info. The SKU request's callback is cancelled
 * in onStop.
 */
package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.payments.PurchaseSeesawPlusDialogActivity;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SeesawPlusSkuResponse;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PlusUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.UrlUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class ManagePlusActivity extends BaseActivity {

    private static final PlusPromoActivity.DisplayContentType PLUS_PROMO_TYPE = PlusPromoActivity.DisplayContentType.GENERIC;
    /**
     * The two request codes tell onActivityResult which screen returned.
     */
    private static final int PLUS_PROMO_REQUEST_CODE = 10;
    private static final int PURCHASE_PLUS_REQUEST_CODE = 11;

    private Button mActionButton;
    private TextView mStatusTextView;
    private TextView mExpirationTextView;
    private TextView mFaqTextView;
    private View mExpirationRow;
    private View mLoadingView;
    private View mSectionDivider;


    /**
     * Only the SKU request is stored here, so onStop cancels nothing else.
     */
    private NetworkAdaptor.APICallback mApiCallback;

    public static Intent getIntent(Context context) {
        Intent i = new Intent(context, ManagePlusActivity.class);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_plus);

        mSectionDivider = findViewById(R.id.section_divider);
        mExpirationRow = findViewById(R.id.expiration_row);
        mLoadingView = findViewById(R.id.loading_view);
        mStatusTextView = (TextView) findViewById(R.id.status_text);
        mExpirationTextView = (TextView) findViewById(R.id.expiration_text);
        mFaqTextView = (TextView) findViewById(R.id.faq_label);
        mActionButton = (Button) findViewById(R.id.action_button);

        loadContent();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(mApiCallback != null) {
            mApiCallback.cancel();
        }
    }

    private void loadContent() {
        mLoadingView.setVisibility(View.VISIBLE);
        PlusInfo plusInfo = Session.getInstance().getPlusInfo();

        // A blank expiration hides both the row and the divider, since the divider is only needed
        // to separate that row.
        String expiration = plusInfo.getExpirationDate();
        if(StringUtils.isNotEmptyOrBlank(expiration)) {
            mExpirationRow.setVisibility(View.VISIBLE);
            mExpirationTextView.setText(expiration);
            mSectionDivider.setVisibility(View.VISIBLE);
        } else {
            mExpirationRow.setVisibility(View.GONE);
            mSectionDivider.setVisibility(View.GONE);
        }

        mStatusTextView.setText(plusInfo.statusDescription);
        String faqUrl = "https://help.example/hc/en-us/sections/plus";
        // The movement method is required for the HTML link in the label to respond to taps.
        mFaqTextView.setMovementMethod(LinkMovementMethod.getInstance());
        String faqLabel = getString(R.string.activity_manage_plus_faq);
        faqLabel = UrlUtils.buildHtmlLink(faqLabel,faqUrl);
        mFaqTextView.setText(Html.fromHtml(faqLabel));

        setupActionButton();

        mLoadingView.setVisibility(View.GONE);
    }

    /**
     * A loading dialog stays up until the SKU arrives, and the returned sku is passed into the
     * purchase screen's intent.
     */
    private void loadSkuAndStartPurchaseActivity() {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this);
        mApiCallback = new NetworkAdaptor.APICallback<SeesawPlusSkuResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(ManagePlusActivity.this, error);
            }

            @Override
            public void success(SeesawPlusSkuResponse response) {
                loadingDialog.dismiss();
                Intent intent = PurchaseSeesawPlusDialogActivity.getIntent(ManagePlusActivity.this, response.sku);
                startActivityForResult(intent, PURCHASE_PLUS_REQUEST_CODE);
            }
        };
        NetworkAdaptor.getAndroidSku(mApiCallback);
    }

    /**
     * The button is hidden unless the status allows it. With a trial available it opens the promo;
     * without one it offers a purchase only if store billing is available on the device. For
     * example, FREE with no trial and no store hides the button.
     */
    private void setupActionButton() {
        boolean canShowButton = canShowGetPlusButton();
        if(canShowButton) {

            PlusInfo plusInfo = Session.getInstance().getPlusInfo();
            // needsPurchase is simply the absence of an available trial.
            boolean needsPurchase = !plusInfo.trialAvailable;
            boolean googlePlayAvailable = PlusUtils.isGooglePlayAvailableForCurrDevice(ManagePlusActivity.this);

            if(!needsPurchase || googlePlayAvailable) {
                if (needsPurchase) {
                    mActionButton.setText(R.string.activity_manage_plus_buy_btn);
                    mActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadSkuAndStartPurchaseActivity();
                        }
                    });
                } else {
                    mActionButton.setText(R.string.activity_manage_plus_trial_btn);
                    mActionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = PlusPromoActivity.getIntentIfPromoAvailable(ManagePlusActivity.this, PLUS_PROMO_TYPE, Session.getInstance().getPlusInfo());
                            startActivityForResult(intent, PLUS_PROMO_REQUEST_CODE);
                        }
                    });
                }
            } else {
                mActionButton.setVisibility(View.GONE);
            }
        } else {
            mActionButton.setVisibility(View.GONE);
        }
    }

    private boolean canShowGetPlusButton() {
        // FREE, TRIAL and PAID_MONTHLY show the button; every other status hides it.
        PlusInfo.PlusStatus status = Session.getInstance().getPlusInfo().getPlusStatus();
        boolean showGetPlusButton = (status == PlusInfo.PlusStatus.FREE ||
                status == PlusInfo.PlusStatus.TRIAL ||
                status == PlusInfo.PlusStatus.PAID_MONTHLY);
        return showGetPlusButton;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only result code 1 counts as success; any other code from either screen leaves the page
        // unchanged.
        if(requestCode == PLUS_PROMO_REQUEST_CODE) {
            if(resultCode == 1) {
                Activity activity = this;
                DialogUtils.showSuccess(activity, R.string.dialog_success_plus_started).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Reloading after dismissal redraws status, expiration and button from the
                        // session's plan info.
                        loadContent();
                    }
                });
            }
        } else if(requestCode == PURCHASE_PLUS_REQUEST_CODE) {
            if(resultCode == 1) {
                Activity activity = this;
                DialogUtils.showSuccess(activity, R.string.activity_manage_plus_activity_plus_purchased).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        loadContent();
                    }
                });
            }
        }
    }
}
