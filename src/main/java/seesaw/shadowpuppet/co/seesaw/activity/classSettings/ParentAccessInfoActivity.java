/*
 * Shown as a dialog. It lets the user turn on family access for the class in the session's feed
 * filters, or open a help page. The enable button sends an update setting parent_access to "1". On
 * success, the class object is marked enabled, the session is synchronized, and the activity
 * finishes with RESULT_OK for its caller. On failure, it shows the API error and stays open.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class ParentAccessInfoActivity extends ToolbarBaseActivity {
    private void handleDidTapEnableFamilyAccessButton () {
        final MaterialDialog materialDialog = DialogUtils.showLoadingDialog(this, getString(R.string.processing_indicator_message), null);
        // The class comes from the feed filters rather than Session.getClassObject, and this same
        // object is changed on success.
        final MCClass classObject = Session.getInstance().getFeedFilters().getClassObject();

        NetworkAdaptor.updateClassSettings(classObject.classId, "parent_access", "1", new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                materialDialog.dismiss();
                DialogUtils.showApiError(ParentAccessInfoActivity.this, error);
            }

            @Override
            public void success(SingleClassResponse classResponse) {
                materialDialog.dismiss();
                // The local flag is set directly rather than taken from classResponse. The session
                // is synchronized only after that.
                classObject.enableParentAccess = true;
                Session.getInstance().synchronize();
                Toast.makeText(ParentAccessInfoActivity.this, getString(R.string.activity_enabled_family_access_toast), Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_family_access_info);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.DISMISS_BUTTON;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView.
        DialogUtils.showActivityAsDialog(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_parent_access_info);

        // Each tap starts a new request, each with its own loading dialog.
        findViewById(R.id.enable_family_access_button).setOnClickListener((final View v) -> {
            handleDidTapEnableFamilyAccessButton();
        });

        findViewById(R.id.enable_family_access_learn_more_button).setOnClickListener((final View v) -> {
            // Opens a fixed help page through Utils.openURL.
            Utils.openURL(this, "https://help.app.example/hc/en-us/articles/203012019-How-to-Invite-Families-to-Their-Child-s-Journal-");
        });
    }
}
