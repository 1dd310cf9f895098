/*
 * Shows a dialog-styled upsell screen for the paid Plus tier and reports the outcome to its caller
 * through result codes. A caller builds the launch intent with getIntentIfPromoAvailable, which
 * records a content type and a button mode. onCreate then sets up Google Play billing if it is
 * present, fetches the product SKU from the server, optionally queries its price from Play, and
 * only then builds the views. The DisplayContentType enum maps each feature to its title, image
 * and text resources, and uses the session's Plus state to decide which copy applies. Depending on
 * the mode, the confirm button closes the screen, starts a trial through the server, opens a
 * nested generic promo, or launches the purchase dialog.
 */
package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.payments.PurchaseSeesawPlusDialogActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PlusInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SeesawPlusSkuResponse;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PlusUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.google.IabHelper;
import seesaw.shadowpuppet.co.seesaw.utils.google.IabResult;
import seesaw.shadowpuppet.co.seesaw.utils.google.Inventory;
import seesaw.shadowpuppet.co.seesaw.utils.google.SkuDetails;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

/**
 * Fields are filled in stages: mMode in onCreate, mSkuDetails after the Play inventory query, and
 * the view fields only in initializeActivityAfterLoadingSku. Methods that touch views therefore
 * depend on that last step having run.
 */
public class PlusPromoActivity extends ToolbarBaseActivity {

    /**
     * Request code for the purchase dialog; onActivityResult matches it to turn a purchase into
     * PLUS_STARTED_RESULT. The nested generic promo uses the literal 161 instead.
     */
    private static final int BUY_PLUS_REQUEST_CODE = 11;
    public static final String SAVE_AS_DRAFT_AFTER_UPGRADE_EXTRA = "SAVE_AS_DRAFT_AFTER_UPGRADE_EXTRA";
    public static final String EDIT_PROMPT_AFTER_UPGRADE_EXTRA = "EDIT_PROMPT_AFTER_UPGRADE_EXTRA";
    public static final String COPY_EDIT_PROMPT_AFTER_UPGRADE_EXTRA = "COPY_EDIT_PROMPT_AFTER_UPGRADE_EXTRA";

    /**
     * Result codes sent back to the caller: started after a trial or purchase, not started after
     * errors or child screens that return without success, and NUX_SHOWN when a Plus user only
     * acknowledged the feature tip.
     */
    public static final int PLUS_STARTED_RESULT = 1;
    public static final int PLUS_NOT_STARTED_RESULT = 2;
    public static final int NUX_SHOWN_FOR_PLUS_USER_RESULT = 3;

    /**
     * Read from the "mMode" extra that getIntentIfPromoAvailable writes.
     */
    private ActionButtonMode mMode;
    private ViewGroup mPlusGenericContent;
    private TextView mGenericPlusSubText;
    private TextView mSubText;
    private TextView mMainText;
    private TextView mUnderButtonText;
    private ViewGroup mFeatureSpecificContent;
    private ImageView mMainAsset;
    private Button mConfirmationButton;
    /**
     * Created only when Google Play is available at onCreate and null otherwise, hence the null
     * check in onDestroy.
     */
    private IabHelper mIabHelper;
    /**
     * Stays null when Play billing is not used; initializeValuesForPromo then passes a null price,
     * which selects the no-price subtext.
     */
    private SkuDetails mSkuDetails;
    /**
     * Holds only the most recent request callback; loadSkuId, recordNuxView and startTrial each
     * overwrite it, and onStop cancels whichever one is current.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    /**
     * Shown in onCreate and hidden at the end of toggleGenericInfoScreen, which both branches of
     * initializeValuesForPromo call.
     */
    private View mLoadingView;

    /**
     * Drives the confirm button: SHOW_NUX_ONLY for users who already have Plus, START_TRIAL when a
     * trial is offered, and BUY_MONTH otherwise, as chosen in getIntentIfPromoAvailable.
     */
    private enum ActionButtonMode {
        SHOW_NUX_ONLY,
        START_TRIAL,
        BUY_MONTH
    }

    /**
     * Per-feature copy for the promo. Each constant carries resource ids, and an id of 0 means the
     * text is absent, so the guarded getters return an empty string. GENERIC uses the empty
     * constructor, so all its ids are 0 and canShowNux is false for it, which sends it to the
     * generic Plus panel.
     */
    public enum DisplayContentType {
        SEND_BACK(
                R.string.title_dialog_activity_ssplus_trial_send_back,
                R.drawable.revise_and_resubmit,
                R.string.dialog_activity_ssplus_trial_send_back_as_draft_main_text,
                R.string.dialog_activity_ssplus_trial_send_back_as_draft_sub_text_no_price,
                R.string.dialog_activity_ssplus_trial_send_back_as_draft_sub_text_with_price,
                R.string.dialog_activity_ssplus_trial_send_back_as_draft_sub_text_trial,
                R.string.dialog_activity_ssplus_trial_send_back_as_draft_sub_text_individual_paid,
                R.string.dialog_activity_ssplus_trial_send_back_as_draft_sub_text_org,
                0),
        SAVE_AS_DRAFT(
                R.string.title_dialog_activity_ssplus_trial_drafts,
                R.drawable.drafts,
                R.string.dialog_activity_ssplus_trial_save_as_draft_main_text,
                R.string.dialog_activity_ssplus_trial_save_as_draft_sub_text_no_price,
                R.string.dialog_activity_ssplus_trial_save_as_draft_sub_text_with_price,
                R.string.dialog_activity_ssplus_trial_save_as_draft_sub_text_trial,
                R.string.dialog_activity_ssplus_trial_save_as_draft_sub_text_individual_paid,
                R.string.dialog_activity_ssplus_trial_save_as_draft_sub_text_org,
                0
        ),
        PRIVATE_FOLDER(
                R.string.title_dialog_activity_ssplus_trial_private_folder,
                R.drawable.private_folder,
                R.string.dialog_activity_ssplus_trial_priv_folder_main_text,
                R.string.dialog_activity_ssplus_trial_priv_folder_sub_text_no_price,
                R.string.dialog_activity_ssplus_trial_priv_folder_sub_text_with_price,
                R.string.dialog_activity_ssplus_trial_priv_folder_sub_text_trial,
                R.string.dialog_activity_ssplus_trial_priv_folder_sub_text_individual_paid,
                R.string.dialog_activity_ssplus_trial_priv_folder_sub_text_org,
                0
        ),
        PRIVATE_NOTES(
                R.string.title_dialog_activity_ssplus_trial_private_notes,
                R.drawable.private_teacher_notes,
                R.string.dialog_activity_ssplus_trial_notes_main_text,
                R.string.dialog_activity_ssplus_trial_notes_sub_text_no_price,
                R.string.dialog_activity_ssplus_trial_notes_sub_text_with_price,
                R.string.dialog_activity_ssplus_trial_notes_sub_text_trial,
                R.string.dialog_activity_ssplus_trial_notes_sub_text_individual_paid,
                R.string.dialog_activity_ssplus_trial_notes_sub_text_org,
                0
        ),
        SKILLS(
                R.string.title_dialog_activity_ssplus_trial_skills,
                R.drawable.skills_girl,
                R.string.dialog_activity_ssplus_trial_skills_main_text,
                R.string.dialog_activity_ssplus_trial_skills_sub_text_no_price,
                R.string.dialog_activity_ssplus_trial_skills_sub_text_with_price,
                R.string.dialog_activity_ssplus_trial_skills_sub_text_trial,
                R.string.dialog_activity_ssplus_trial_skills_sub_text_individual_paid,
                R.string.dialog_activity_ssplus_trial_skills_sub_text_org,
                0
        ),
        NEW_PAGE(
                R.string.title_dialog_activity_ssplus_trial_new_page,
                R.drawable.multipage_add_page,
                R.string.dialog_activity_ssplus_trial_new_page_main_text,
                R.string.dialog_activity_ssplus_trial_new_page_sub_text_no_price,
                R.string.dialog_activity_ssplus_trial_new_page_sub_text_with_price,
                R.string.dialog_activity_ssplus_trial_new_page_sub_text_trial,
                R.string.dialog_activity_ssplus_trial_new_page_sub_text_individual_paid,
                R.string.dialog_activity_ssplus_trial_new_page_sub_text_org,
                0
        ),
        ANNOTATE_ALBUM(
                R.string.title_dialog_activity_ssplus_trial_annotate,
                R.drawable.multipage_annotate_album,
                R.string.dialog_activity_ssplus_trial_annotate_main_text,
                R.string.dialog_activity_ssplus_trial_annotate_sub_text_no_price,
                R.string.dialog_activity_ssplus_trial_annotate_sub_text_with_price,
                R.string.dialog_activity_ssplus_trial_annotate_sub_text_trial,
                R.string.dialog_activity_ssplus_trial_annotate_sub_text_individual_paid,
                R.string.dialog_activity_ssplus_trial_annotate_sub_text_org,
                R.string.dialog_activity_ssplus_trial_annotate_under_button_text
        ),
        /**
         * Passes 0 for every subtext id, so getSubText returns an empty string for this type
         * whatever the Plus state.
         */
        EDIT_MULTIPAGE_ACTIVITY(
                R.string.title_dialog_activity_ssplus_trial_edit_activity,
                R.drawable.multipage_annotate_album,
                R.string.dialog_activity_ssplus_trial_edit_activity_main_text,
                0, 0, 0, 0, 0,
                R.string.dialog_activity_ssplus_trial_edit_activity_under_button_text
        ),
        GENERIC;

        private int titleResId;
        private int mainTextLeftDrawableResId;
        private int mainTextResId;
        private int subTextWithNoPriceResId;
        private int subTextWithPriceResId;
        private int subTextHasTrialResId;
        private int subTextSchoolSubscriptionResId;
        private int subTextPaidIndividualResId;
        private int underButtonTextResId;

        /**
         * Argument order matters: the seventh id is the paid-individual subtext and the eighth is
         * the school-subscription one, matching how each constant lists its individual_paid string
         * before its org string.
         */
        DisplayContentType(int titleResId, int mainTextLeftDrawableResId, int mainTextResId, int subTextWithNoPriceResId,
                           int subTextWithPriceResId, int subTextHasTrialResId, int subTextPaidIndividualResId, int subTextSchoolSubscriptionResId, int underButtonTextResId) {
            this.titleResId = titleResId;
            this.mainTextLeftDrawableResId = mainTextLeftDrawableResId;
            this.mainTextResId = mainTextResId;
            this.subTextWithNoPriceResId = subTextWithNoPriceResId;
            this.subTextWithPriceResId = subTextWithPriceResId;
            this.subTextHasTrialResId = subTextHasTrialResId;
            this.subTextPaidIndividualResId = subTextPaidIndividualResId;
            this.subTextSchoolSubscriptionResId = subTextSchoolSubscriptionResId;
            this.underButtonTextResId = underButtonTextResId;
        }

        DisplayContentType() {
        }

        /**
         * Formats the resource with the price as its argument. An id of 0 short-circuits to an
         * empty string, so missing copy never reaches getString.
         */
        private static String getStringFromResId(Context c, int resId, String priceString) {
            return resId == 0 ? "" : c.getString(resId, priceString);
        }

        private static String getStringFromResId(Context c, int resId) {
            return resId == 0 ? "" : c.getString(resId);
        }

        /**
         * Reads the session's current visibleNux flags on every call, so the answer can change
         * after recordNuxView updates the session. The three multipage types share one flag, and
         * GENERIC falls through to false.
         */
        public boolean canShowNux() {
            PlusInfo.VisibleNux visibleNux = Session.getInstance().getPlusInfo().visibleNux;
            switch (this) {
                case NEW_PAGE:
                case EDIT_MULTIPAGE_ACTIVITY:
                case ANNOTATE_ALBUM:
                    return visibleNux.multipage;
                case SEND_BACK:
                    return visibleNux.sendToDraft;
                case PRIVATE_FOLDER:
                    return visibleNux.privateItem;
                case SAVE_AS_DRAFT:
                    return visibleNux.draftItem;
                case PRIVATE_NOTES:
                    return visibleNux.privateNote;
                case SKILLS:
                    return visibleNux.assessment;
            }
            return false;
        }

        /**
         * Unlike the subtext getters, this does not guard against an id of 0. Within this activity
         * it is reached only when canShowNux is true, which excludes GENERIC.
         */
        public String getMainText(Context c) {
            return c.getString(this.mainTextResId);
        }

        public int getMainTextDrawableResId() {
            return this.mainTextLeftDrawableResId;
        }

        /**
         * Chooses copy by Plus state first: Plus users in an organization get the school text,
         * trial users get the trial text, and other Plus users get the paid text. Without Plus, a
         * non-empty price such as "5.99" is formatted into the priced text, while a null or empty
         * price falls back to the no-price text.
         */
        public String getSubText(Context c, String priceString) {
            PlusInfo plusInfo = Session.getInstance().getPlusInfo();
            if (plusInfo.isPlusEnabled()) {
                if (Session.getInstance().getPerson().isInOrganization()) {
                    return getStringFromResId(c, this.subTextSchoolSubscriptionResId);
                } else if (plusInfo.getPlusStatus() == PlusInfo.PlusStatus.TRIAL) {
                    return getStringFromResId(c, this.subTextHasTrialResId);
                } else {
                    return getStringFromResId(c, this.subTextPaidIndividualResId);
                }
            } else {
                if (StringUtils.isNotEmpty(priceString)) {
                    return getStringFromResId(c, this.subTextWithPriceResId, priceString);
                }
                return getStringFromResId(c, this.subTextWithNoPriceResId);
            }
        }

        public String getTitleText(Context c) {
            return c.getString(this.titleResId);
        }

        /**
         * Only ANNOTATE_ALBUM and EDIT_MULTIPAGE_ACTIVITY set this id; every other type gets an
         * empty string.
         */
        public String getUnderButtonText(Context c) {
            return getStringFromResId(c, underButtonTextResId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so it acts on the window before any
        // content is attached.
        DialogUtils.showActivityAsDialog(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ssplus_modal);
        // Taps outside the dialog do not close it; the screen closes through its own buttons and
        // result paths.
        setFinishOnTouchOutside(false);
        // Null if the launch intent lacks the extra. The button code tests only SHOW_NUX_ONLY and
        // START_TRIAL, so a null mode lands in the final else branches there.
        mMode = (ActionButtonMode) getIntent().getSerializableExtra("mMode");
        mLoadingView = findViewById(R.id.loading_view);
        // Stays visible through billing setup and the SKU requests until toggleGenericInfoScreen
        // hides it.
        mLoadingView.setVisibility(View.VISIBLE);
        // There are three startup paths. With Play, billing setup runs first and then the SKU
        // load. Without Play, a BUY_MONTH screen shows the no-Google-service dialog and nothing
        // else is loaded here. Any other mode loads the SKU and builds the screen without a price.
        if (PlusUtils.isGooglePlayAvailableForCurrDevice(this)) {
            mIabHelper = new IabHelper(this);
            initIabHelper();
        } else if (mMode == ActionButtonMode.BUY_MONTH) {
            PlusUtils.showNoGoogleServiceDialog(this);
        } else {
            loadSkuId();
        }
    }

    /**
     * Starts with a dismiss button; toggleGenericInfoScreen switches it to BACK for the generic
     * panel and back to dismiss for the feature panel.
     */
    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    /**
     * Empty at start; the real title is set later through setCenterTitleText once the content type
     * is known.
     */
    @Override
    protected String getToolbarCenterTitle() {
        return "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1 from the purchase dialog means Plus started, so it is forwarded and
        // the screen closes.
        if (requestCode == BUY_PLUS_REQUEST_CODE) {
            switch (resultCode) {
                case 1:
                    setResult(PLUS_STARTED_RESULT);
                    this.finish();
                    break;
                default:
                    break;
            }

        } else if (requestCode == 161) {
            if (resultCode == PLUS_STARTED_RESULT) {
                setResult(PLUS_STARTED_RESULT);
                this.finish();
                this.overridePendingTransition(0, 0);
            }
        }
        // Runs for every request code and result; while the screen stays open, this becomes the
        // result returned later unless another setResult replaces it.
        setResult(PLUS_NOT_STARTED_RESULT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mIabHelper is null when Play was unavailable; otherwise the helper is released here.
        if (mIabHelper != null) {
            mIabHelper.disposeWhenFinished();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the request whose callback is currently stored in mApiCallback.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }

    /**
     * Sets the label and click behavior from mMode and showGenericInfo. In SHOW_NUX_ONLY mode a
     * click finishes with the launching intent even when the see-all-features label is shown.
     */
    private void configureConfirmButton(final boolean showGenericInfo) {
        String confirmButtonText = getConfirmButtonText(showGenericInfo);
        mConfirmationButton.setText(confirmButtonText);
        mConfirmationButton.setOnClickListener(v -> {
            if (mMode == ActionButtonMode.SHOW_NUX_ONLY) {
                setResult(NUX_SHOWN_FOR_PLUS_USER_RESULT, getIntent());
                PlusPromoActivity.this.finish();
            } else if (mMode == ActionButtonMode.START_TRIAL) {
                // From a feature panel the trial starts directly. From the see-all-features state,
                // a GENERIC promo is stacked on top instead.
                if (!showGenericInfo) {
                    startTrial();
                } else {
                    DisplayContentType displayContentType = DisplayContentType.GENERIC;
                    // Request code 161 is matched in onActivityResult to pass a started trial up
                    // from the nested screen; the zero transition suppresses the open animation.
                    startActivityForResult(PlusPromoActivity.getIntentIfPromoAvailable(PlusPromoActivity.this, displayContentType, Session.getInstance().getPlusInfo()), 161);
                    PlusPromoActivity.this.overridePendingTransition(0, 0);
                }
            } else {
                if (showGenericInfo) {
                    // Switches this screen to the generic panel, which also rebinds the button to
                    // the purchase dialog.
                    toggleGenericInfoScreen(true);
                } else {
                    // Reads mSkuDetails; onCreate does not start loading for BUY_MONTH when Google
                    // Play is unavailable, which is what lets this branch use the loaded SKU.
                    startActivityForResult(PurchaseSeesawPlusDialogActivity.getIntent(PlusPromoActivity.this, mSkuDetails.getSku()), BUY_PLUS_REQUEST_CODE);
                }
            }
        });
        mConfirmationButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the Play error, and only once the user dismisses it reports PLUS_NOT_STARTED_RESULT
     * and closes.
     */
    private void finishUnsuccessfulGoogleCall() {
        DialogUtils.showErrorMessage(
                PlusPromoActivity.this,
                getString(R.string.dialog_error_msg_google_play)
        ).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                PlusPromoActivity.this.setResult(PLUS_NOT_STARTED_RESULT);
                PlusPromoActivity.this.finish();
            }
        });
    }

    /**
     * The generic-info label wins over the mode. START_TRIAL takes its label from the session's
     * Plus info, and BUY_MONTH formats the Play price into its string, so it needs mSkuDetails.
     */
    private String getConfirmButtonText(final boolean showGenericInfo) {
        if (showGenericInfo) {
            return getString(R.string.plus_promo_see_all_features);
        } else if (mMode == ActionButtonMode.SHOW_NUX_ONLY) {
            return getString(R.string.ok);
        } else if (mMode == ActionButtonMode.START_TRIAL) {
            return Session.getInstance().getPlusInfo().trialButtonTitle;
        } else {
            return getString(R.string.dialog_activity_activate_ss_plus_buy_btn_text, mSkuDetails.getPrice());
        }
    }

    /**
     * Returns null when the user already has Plus and this feature's tip may not be shown, so
     * callers must check the result before launching. Otherwise the mode is picked in order: Plus
     * enabled gives SHOW_NUX_ONLY, then an available trial gives START_TRIAL, else BUY_MONTH. For
     * example, a non-Plus user with trialAvailable false gets BUY_MONTH for any type, while
     * GENERIC for a Plus user returns null because its canShowNux is false.
     */
    public static Intent getIntentIfPromoAvailable(Context context, final DisplayContentType displayContentType, final PlusInfo plusInfo) {
        if (plusInfo.isPlusEnabled() && !displayContentType.canShowNux()) {
            return null;
        }

        Bundle bundle = new Bundle();
        // This key is read back in initializeActivityAfterLoadingSku; the "mMode" key below is
        // read in onCreate.
        bundle.putSerializable("promoDisplayContentType", displayContentType);
        bundle.putSerializable("mMode", plusInfo.isPlusEnabled() ? ActionButtonMode.SHOW_NUX_ONLY : plusInfo.trialAvailable ? ActionButtonMode.START_TRIAL : ActionButtonMode.BUY_MONTH);

        Intent intent = new Intent(context, PlusPromoActivity.class);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * On success the loading dialog is dismissed and the SKU load begins. On failure the loading
     * dialog is left up, and the error flow closes the activity once its dialog is dismissed.
     */
    private void initIabHelper() {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this);
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    loadingDialog.dismiss();
                    loadSkuId();
                } else {
                    finishUnsuccessfulGoogleCall();
                }
            }
        });
    }

    /**
     * Runs only after the SKU step, so mSkuDetails is already set when Play was used; the views
     * are looked up here rather than in onCreate.
     */
    private void initializeActivityAfterLoadingSku() {
        mFeatureSpecificContent = (ViewGroup) findViewById(R.id.feature_specific_content);
        mPlusGenericContent = (ViewGroup) findViewById(R.id.plus_generic_content);
        mGenericPlusSubText = (TextView) findViewById(R.id.ssplus_generic_main);
        mGenericPlusSubText.setMovementMethod(LinkMovementMethod.getInstance());
        mMainText = (TextView) findViewById(R.id.main_text_view);
        mSubText = (TextView) findViewById(R.id.subtext_view);
        mSubText.setMovementMethod(LinkMovementMethod.getInstance());
        mUnderButtonText = (TextView) findViewById(R.id.under_button_text_view);
        mMainAsset = (ImageView) findViewById(R.id.feature_specific_icon);
        mConfirmationButton = (Button) findViewById(R.id.confirm_button);

        // If this is the view for a specific feature, initialize those values.
        DisplayContentType displayContentType = (DisplayContentType) getIntent().getExtras().getSerializable("promoDisplayContentType");
        // Must run before configureConfirmButton: it decides which panel is visible, and
        // shouldShowGenericInfo reads that visibility.
        initializeValuesForPromo(displayContentType);
        configureConfirmButton(shouldShowGenericInfo(displayContentType));
    }

    /**
     * When the feature tip can show, this records the view on the server, fills the feature panel
     * and shows it; otherwise it falls back to the generic Plus panel. Either way the loading view
     * ends up hidden.
     */
    private void initializeValuesForPromo(final DisplayContentType displayContentType) {
        if (displayContentType.canShowNux()) {
            recordNuxView(displayContentType);
            setCenterTitleText(displayContentType.getTitleText(this));
            int imageResId = displayContentType.getMainTextDrawableResId();
            mMainAsset.setImageDrawable(getResources().getDrawable(imageResId));
            mMainText.setText(displayContentType.getMainText(this));
            // Html.fromHtml, together with the LinkMovementMethod set earlier, makes links in the
            // subtext tappable; a null price selects the no-price copy.
            mSubText.setText(Html.fromHtml(displayContentType.getSubText(this, mSkuDetails != null ? mSkuDetails.getPrice() : null)));
            mUnderButtonText.setText(displayContentType.getUnderButtonText(this));
            toggleGenericInfoScreen(false);
        } else {
            toggleGenericInfoScreen(true);
        }

    }

    /**
     * Meaningful only after initializeValuesForPromo has set the panel visibility.
     */
    private boolean isGenericInfoShowing() {
        return mPlusGenericContent.getVisibility() == View.VISIBLE;
    }

    /**
     * Queries Play for the details of the single SKU, and the callback builds the screen. Any
     * exception while reading the details or building the screen, such as one caused by a null
     * inventory, is logged and turned into the Play error flow.
     */
    private void loadSkuDetailsFromGooglePlay(final String sku) {
        String[] skuArray = {sku};
        try {
            mIabHelper.queryInventoryAsync(true, Arrays.asList(skuArray), null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    try {
                        mSkuDetails = inventory.getSkuDetails(sku);
                        initializeActivityAfterLoadingSku();
                    } catch (Exception e) {
                        Log.e(getLocalClassName(), "Could not load sku details for purchases.", e);
                        finishUnsuccessfulGoogleCall();
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(getLocalClassName(), "Could not load sku details for purchases.", e);
            finishUnsuccessfulGoogleCall();
        }
    }

    /**
     * Fetches the product SKU from the server. Play availability is checked again on success: with
     * Play, price details are loaded before building; without it, the screen is built at once with
     * mSkuDetails null. On failure the API error is shown, and the screen closes with
     * PLUS_NOT_STARTED_RESULT after dismissal.
     */
    private void loadSkuId() {
        mApiCallback = new NetworkAdaptor.APICallback<SeesawPlusSkuResponse>() {
            @Override
            public void success(SeesawPlusSkuResponse response) {
                if (PlusUtils.isGooglePlayAvailableForCurrDevice(PlusPromoActivity.this)) {
                    loadSkuDetailsFromGooglePlay(response.sku);
                } else {
                    initializeActivityAfterLoadingSku();
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(PlusPromoActivity.this, error).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        PlusPromoActivity.this.setResult(PLUS_NOT_STARTED_RESULT);
                        PlusPromoActivity.this.finish();
                    }
                });
            }
        };
        NetworkAdaptor.getAndroidSku(mApiCallback);
    }

    /**
     * Tells the server that the tip for this type was seen and stores the returned Plus info in
     * the session. Failures are ignored, so the promo still shows. It replaces mApiCallback, so
     * onStop now cancels this request.
     */
    private void recordNuxView(final DisplayContentType displayContentType) {
        PlusInfo.NuxType type = PlusInfo.NuxType.getTypeForPromoDisplayContent(displayContentType);

        mApiCallback = new NetworkAdaptor.APICallback<PlusInfoResponse>() {
            @Override
            public void success(PlusInfoResponse response) {
                Session.getInstance().updatePlusInfo(response.plusInfo);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {

            }
        };

        NetworkAdaptor.recordNuxView(type, mApiCallback);
    }

    /**
     * Checked case by case, this is true only for PRIVATE_FOLDER, PRIVATE_NOTES or SKILLS after
     * their feature panel is shown. GENERIC, and any type whose tip cannot show, already has the
     * generic panel visible, so it yields false. A true value gives the button the
     * see-all-features label, which leads on to the generic promo.
     */
    private boolean shouldShowGenericInfo(DisplayContentType displayContentType) {
        return (displayContentType != DisplayContentType.NEW_PAGE && // NEW PAGE
                displayContentType != DisplayContentType.ANNOTATE_ALBUM && // ANNOTATE_ALBUM
                displayContentType != DisplayContentType.EDIT_MULTIPAGE_ACTIVITY && // EDIT_MULTIPAGE_ACTIVITY
                displayContentType != DisplayContentType.SAVE_AS_DRAFT && // SAVE_AS_DRAFT
                displayContentType != DisplayContentType.SEND_BACK && // SEND_BACK
                !isGenericInfoShowing()); // generic info is not showing
    }

    /**
     * Static check for callers: returns false, meaning the modal should be shown, only when Plus
     * is off, an intent is given and the prompt has an annotated multipage example or template
     * item.
     */
    public static boolean shouldSkipUpgradeModalForPrompt(PlusInfo plusInfo, Intent intent, Prompt prompt) {
        // If Plus is enabled, don't show the upgrade modal
        if (plusInfo.isPlusEnabled()) {
            return true;
        }

        // If there is no intent or the prompt has no annotated multipage example or template item, don't show the upgrade modal
        if (intent == null || !prompt.hasAnnotatedMultipageExampleOrTemplateItem()) {
            return true;
        }

        return false;
    }

    /**
     * Asks the server to start a trial while a loading dialog is up. On success the session's Plus
     * info is replaced and PLUS_STARTED_RESULT is returned with the launching intent, so the
     * caller gets its own extras back. On failure the API error is shown, and the screen closes as
     * not started once the error is dismissed.
     */
    private void startTrial() {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this);

        mApiCallback = new NetworkAdaptor.APICallback<PlusInfoResponse>() {
            @Override
            public void success(PlusInfoResponse response) {
                loadingDialog.dismiss();
                Session.getInstance().updatePlusInfo(response.plusInfo);
                Intent intent = getIntent();
                setResult(PLUS_STARTED_RESULT, intent);
                PlusPromoActivity.this.finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(PlusPromoActivity.this, error).setOnDismissListener(dialogInterface -> {
                    PlusPromoActivity.this.setResult(PLUS_NOT_STARTED_RESULT);
                    PlusPromoActivity.this.finish();
                });
            }
        };

        NetworkAdaptor.startPlusTrial(mApiCallback);
    }

    /**
     * Swaps between the feature panel and the generic panel. The generic branch also retitles the
     * screen, switches the toolbar to a back button, and points the button at the purchase dialog
     * with the mode-based label. When called during initialization, configureConfirmButton runs
     * afterwards and sets the final listener and label.
     */
    private void toggleGenericInfoScreen(final boolean showGenericInfo) {
        if (showGenericInfo) {
            mFeatureSpecificContent.setVisibility(View.GONE);
            mPlusGenericContent.setVisibility(View.VISIBLE);
            mConfirmationButton.setOnClickListener(v -> startActivityForResult(PurchaseSeesawPlusDialogActivity.getIntent(PlusPromoActivity.this, mSkuDetails.getSku()), BUY_PLUS_REQUEST_CODE));
            setCenterTitleText(getString(R.string.title_dialog_activity_ssplus_trial_upgrade));
            setToolbarLeftButtonMode(ToolbarLeftButtonMode.BACK);
            String confirmButtonText = getConfirmButtonText(false);
            mConfirmationButton.setText(confirmButtonText);
        } else {
            mFeatureSpecificContent.setVisibility(View.VISIBLE);
            mPlusGenericContent.setVisibility(View.GONE);
            setToolbarLeftButtonMode(ToolbarLeftButtonMode.DISMISS_BUTTON);
        }
        // Reached on both branches, so the loading view is gone whichever panel is shown.
        mLoadingView.setVisibility(View.GONE);
    }


}
