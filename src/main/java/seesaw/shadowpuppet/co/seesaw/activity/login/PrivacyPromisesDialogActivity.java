/*
 * Shows privacy and consent checkboxes in a dialog-styled activity and returns which data
 * protections the user accepted. The caller builds the intent with getIntentWithProtections,
 * passing the required GDPRDataProtections and whether acceptance must also be saved to the
 * account. Each required item gets a visible container with a checkbox, and Continue stays
 * disabled until every required box is checked. On Continue the result is either returned at once
 * or first sent through updateAccountSettings, and in that second mode the user cannot back out.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.GDPRDataProtections;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FirebaseUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class PrivacyPromisesDialogActivity extends ToolbarBaseActivity
{
    ////////////////////////////////////////////////////////////////////////
    /// Constants
    ////////////////////////////////////////////////////////////////////////

    private static final String REQUEST_KEY_GDPR_PROTECTIONS           = "REQUEST_KEY_GDPR_PROTECTIONS";
    /**
     * When true, Continue saves the acceptance to the server before finishing, and back and
     * dismiss are disabled.
     */
    private static final String REQUEST_KEY_UPDATES_USER_SETTINGS      = "REQUEST_KEY_UPDATES_USER_SETTINGS";
    /**
     * Result extra holding the comma-joined list of accepted protections, built by
     * getDataProtectionsApprovalString.
     */
    public static final String  RESULT_KEY_DATA_PROTECTION_REQUIREMENTS = "RESULT_KEY_DATA_PROTECTION_REQUIREMENTS";

    ////////////////////////////////////////////////////////////////////////
    /// Members
    ////////////////////////////////////////////////////////////////////////

    private LinearLayout    mTOSPrivacyPolicyContainerLayout;
    private CheckBox        mTOSPrivacyPolicyCheckBox;

    private LinearLayout    mParentalConsentContainerLayout;
    private CheckBox        mParentalConsentCheckBox;

    private Button          mContinueButton;

    /**
     * Read from the launching intent; every "requires" check dereferences it, so it must be set
     * before any checkbox listener or enabled-state update runs.
     */
    private GDPRDataProtections mProtections;
    private boolean                   mUpdatesUserSettings;

    ////////////////////////////////////////////////////////////////////////
    /// Public Methods
    ////////////////////////////////////////////////////////////////////////

    // Public initializer
    public static Intent getIntentWithProtections(Activity callingActivity, GDPRDataProtections dataProtections, boolean updatesUserSettings)
    {
        Intent i = new Intent(callingActivity, PrivacyPromisesDialogActivity.class);
        // The protections object travels as a Serializable extra and is read back with
        // getSerializableExtra.
        i.putExtra(REQUEST_KEY_GDPR_PROTECTIONS, dataProtections);
        i.putExtra(REQUEST_KEY_UPDATES_USER_SETTINGS, updatesUserSettings);
        return i;
    }

    ////////////////////////////////////////////////////////////////////////
    /// Lifecycle Methods
    ////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Styles window to look like a dialog before super.onCreate is called!
        DialogUtils.showActivityAsDialog(this);
        super.onCreate(savedInstanceState);

        // Handle the requesting intent before anything
        Intent intent = this.getIntent();

        // Read before the layout is set, because getInitialToolbarLeftButtonMode and onBackPressed
        // both depend on this flag.
        this.mUpdatesUserSettings = intent.getBooleanExtra(REQUEST_KEY_UPDATES_USER_SETTINGS, false);

        this.setContentView(R.layout.dialog_privacy_promises);

        this.mProtections = (GDPRDataProtections) intent.getSerializableExtra(REQUEST_KEY_GDPR_PROTECTIONS);

        this.mTOSPrivacyPolicyContainerLayout = this.findViewById(R.id.tos_privacy_policy_container);
        this.mParentalConsentContainerLayout  = this.findViewById(R.id.parental_consent_container);

        this.mTOSPrivacyPolicyCheckBox = this.findViewById(R.id.tos_privacy_policy_check_box);
        this.mTOSPrivacyPolicyCheckBox.setOnCheckedChangeListener((view, checked) -> {
            // Each checkbox change re-evaluates whether Continue may be enabled.
            this.updateContinueButtonEnabledState();
        });

        this.mParentalConsentCheckBox = this.findViewById(R.id.parental_consent_check_box);
        this.mParentalConsentCheckBox.setOnCheckedChangeListener((view, checked) -> {
            this.updateContinueButtonEnabledState();
        });

        // Allow TextViews to parse links, but requires this method:
        TextView tosPrivacyPolicyTextView = this.findViewById(R.id.tos_privacy_policy_text_view);
        tosPrivacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView parentalConsentTextView = this.findViewById(R.id.parental_consent_text_view);
        parentalConsentTextView.setMovementMethod(LinkMovementMethod.getInstance());

        this.mContinueButton = this.findViewById(R.id.continue_button);
        this.mContinueButton.setOnClickListener(v -> {

            // With settings updates, finishing waits for the server to accept the change;
            // otherwise the result is returned at once for the caller to handle.
            if (this.mUpdatesUserSettings)
            {
                this.approveDataProtectionsForCurrentUser();
            }
            else
            {
                this.finishActivityWithAcceptedTOS();
            }
        });

        // Sets the starting state: with nothing required, allTOSAccepted is true and Continue is
        // enabled straight away.
        this.updateContinueButtonEnabledState();
        // A container whose item is not required is removed with GONE, and its unchecked box does
        // not block Continue.
        this.setTOSPrivacyPolicyContainerHidden(! this.requiresTOSPrivacyPolicyApproval());
        this.setParentalConsentContainerHidden(! this.requiresParentalConsent());

        FirebaseUtils.logBasicEvent(this, "data_protection");
    }


    @Override
    protected String getToolbarCenterTitle()
    {
        return getString(R.string.activity_dialog_title_privacy_promises);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode()
    {
        // Cant back out of this screen if we will be making a network request in the current
        // session to update the user's settings!
        if (this.mUpdatesUserSettings)
        {
            // No left button, so a user who must save the acceptance cannot leave before the
            // request completes.
            return ToolbarLeftButtonMode.NONE;
        }

        return ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    ////////////////////////////////////////////////////////////////////////
    /// Action/Events
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed()
    {
        if (this.mUpdatesUserSettings)
        {
            // No-op, can't back out.
        }
        else
        {
            super.onBackPressed();
        }
    }

    ////////////////////////////////////////////////////////////////////////
    /// Internal
    ////////////////////////////////////////////////////////////////////////

    private boolean allTOSAccepted()
    {
        // A requirement counts as met if it is not required or its box is checked. Example: TOS
        // required and parental consent not required gives true once the TOS box is checked,
        // whatever the hidden consent box holds.
        return (! this.requiresTOSPrivacyPolicyApproval() || this.mTOSPrivacyPolicyCheckBox.isChecked()) &&
               (! this.requiresParentalConsent()          || this.mParentalConsentCheckBox.isChecked());
    }

    private boolean requiresTOSPrivacyPolicyApproval()
    {
        return this.mProtections.requiresTOSAndPrivacyPolicyAcceptance;
    }

    private boolean requiresParentalConsent()
    {
        return this.mProtections.requiresParentalConsent;
    }

    private void setTOSPrivacyPolicyContainerHidden(boolean hidden)
    {
        this.mTOSPrivacyPolicyContainerLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setParentalConsentContainerHidden(boolean hidden)
    {
        this.mParentalConsentContainerLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void updateContinueButtonEnabledState()
    {
        this.mContinueButton.setEnabled(this.allTOSAccepted());
    }

    private void approveDataProtectionsForCurrentUser()
    {
        MaterialDialog loadingSpinner = DialogUtils.showLoadingDialog(this);
        NetworkAdaptor.APICallback<EmptyResponse> approveDataProtectionsCallback = new NetworkAdaptor.APICallback<EmptyResponse>()
        {
            @Override
            public void failure(NetworkAdaptor.Error error)
            {
                loadingSpinner.dismiss();
                // On failure the activity stays open and Continue stays enabled, so the user can
                // try again.
                DialogUtils.showApiError(PrivacyPromisesDialogActivity.this, error);
            }

            @Override
            public void success(EmptyResponse response)
            {
                loadingSpinner.dismiss();
                PrivacyPromisesDialogActivity.this.finishActivityWithAcceptedTOS();
            }
        };

        // The same approval string is sent to the server and later returned as the activity
        // result.
        NetworkAdaptor.updateAccountSettings("data_protection_requirements", this.getDataProtectionsApprovalString(),
                approveDataProtectionsCallback);
    }

    private void finishActivityWithAcceptedTOS()
    {
        Intent intent = new Intent();
        intent.putExtra(RESULT_KEY_DATA_PROTECTION_REQUIREMENTS, this.getDataProtectionsApprovalString());
        // RESULT_OK is set only here; leaving by back or dismiss never returns this result extra.
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    private String getDataProtectionsApprovalString()
    {
        List<String> protections = new ArrayList<>();
        if (this.requiresTOSPrivacyPolicyApproval())
        {
            protections.add("tos_and_privacy_policy");
        }

        if (this.requiresParentalConsent())
        {
            protections.add("parental_consent");
        }

        // Order is fixed: both required gives "tos_and_privacy_policy,parental_consent", only
        // parental consent gives "parental_consent", and neither gives an empty string.
        return TextUtils.join(",", protections);
    }
}
