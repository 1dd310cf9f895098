/*
 * Screen with parent likes, comments and sharing switches plus a comment-approval switch, each
 * backed by a boolean on the session's class object. onCreate loads the boxes from that object.
 * Each toggle handler flips its box, writes the new value into the object at once, and sends it to
 * the server as "1" or "0" under its setting key. Success needs no further work because the object
 * already holds the new value. On failure the handler puts the old value back in both the object
 * and the box, shows the error and calls the session's synchronize.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ParentLikesCommentsAndSharing extends BaseActivity {

    private CheckBox mEnableLikesCheckBox;
    private CheckBox mEnableCommentCheckBox;
    private CheckBox mCommentApprovalCheckBox;
    /**
     * Row holding the approval setting; its visibility follows parentCommentsEnabled in the model,
     * not the state of the comment box.
     */
    private View mCommentsRequireApprovalRow;
    private CheckBox mSharingCheckBox;

    /**************************************************
     **                  Protected                   **
     **************************************************/
    @Override
    protected int getDefaultAnimationType() {
        return BaseActivity.ANIMATION_TYPE_PUSH;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_likes_comments_and_sharing);

        mSharingCheckBox = (CheckBox)findViewById(R.id.enable_sharing_toggle);
        mEnableLikesCheckBox = (CheckBox)findViewById(R.id.enable_likes_toggle);
        mEnableCommentCheckBox = (CheckBox)findViewById(R.id.enable_comments_toggle);
        mCommentApprovalCheckBox = (CheckBox)findViewById(R.id.enable_comments_approval_toggle);
        mCommentsRequireApprovalRow = findViewById(R.id.comments_require_approval_row);

        // The boxes start from the session's class object, so what is shown matches the values the
        // handlers later read as the previous state.
        MCClass classObj = Session.getInstance().getClassObject();
        mEnableLikesCheckBox.setChecked(classObj.parentLikesEnabled);
        mEnableCommentCheckBox.setChecked(classObj.parentCommentsEnabled);
        mCommentApprovalCheckBox.setChecked(classObj.parentCommentsRequireApproval);
        mSharingCheckBox.setChecked(classObj.parentSharingEnabled);

        // Runs after the boxes are set so the approval row matches the loaded comment setting;
        // with comments off, the row starts hidden.
        updateCommentsRequireApprovalRow();
    }

    /**************************************************
     **                  Private                     **
     **************************************************/
    private void updateCommentsRequireApprovalRow() {
        // Reads the model field rather than the comment box, so callers must write the field
        // first, as onCommentsToggleChanged does before calling here.
        if (Session.getInstance().getClassObject().parentCommentsEnabled) {
            mCommentsRequireApprovalRow.setVisibility(View.VISIBLE);
        } else {
            mCommentsRequireApprovalRow.setVisibility(View.GONE);
        }
    }

    /**************************************************
     **                 Interactions                 **
     **************************************************/
    public void onLikesToggleChanged(View view) {
        final MCClass classObj = Session.getInstance().getClassObject();
        // Inverts whatever the box shows, and the model then copies the box; a box showing checked
        // becomes unchecked and parentLikesEnabled becomes false.
        mEnableLikesCheckBox.setChecked(!mEnableLikesCheckBox.isChecked());
        // Taken before the field is assigned below, so the failure callback can restore the value
        // from before the tap.
        final boolean previousValue = Session.getInstance().getClassObject().parentLikesEnabled;
        classObj.parentLikesEnabled = mEnableLikesCheckBox.isChecked();

        // Sent after the local change, so the screen shows the new state before the server
        // answers; true goes out as "1", false as "0".
        NetworkAdaptor.updateClassSettings(classObj.classId, "likes_enabled", classObj.parentLikesEnabled ? "1" : "0", new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse response) {
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Rolls back both model and box so they agree again after the request failed.
                classObj.parentLikesEnabled = previousValue;
                mEnableLikesCheckBox.setChecked(previousValue);
                DialogUtils.showApiError(ParentLikesCommentsAndSharing.this, error);
                Session.getInstance().synchronize();
            }
        });
    }

    public void onSharingToggleChanged(View view) {
        final MCClass classObj = Session.getInstance().getClassObject();
        mSharingCheckBox.setChecked(!mSharingCheckBox.isChecked());
        final boolean previousValue = Session.getInstance().getClassObject().parentSharingEnabled;
        classObj.parentSharingEnabled = mSharingCheckBox.isChecked();

        // Same update-then-roll-back pattern as the likes handler, under the sharing key.
        NetworkAdaptor.updateClassSettings(classObj.classId, "parent_item_sharing_enabled", classObj.parentSharingEnabled ? "1" : "0", new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse response) {
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                classObj.parentSharingEnabled = previousValue;
                mSharingCheckBox.setChecked(previousValue);
                DialogUtils.showApiError(ParentLikesCommentsAndSharing.this, error);
                Session.getInstance().synchronize();
            }
        });
    }

    public void onCommentsToggleChanged(View view) {
        final MCClass classObj = Session.getInstance().getClassObject();
        mEnableCommentCheckBox.setChecked(!mEnableCommentCheckBox.isChecked());
        final boolean previousValue = Session.getInstance().getClassObject().parentCommentsEnabled;
        classObj.parentCommentsEnabled = mEnableCommentCheckBox.isChecked();
        // Called after the field changes so the approval row appears or hides at once with the new
        // comment setting.
        updateCommentsRequireApprovalRow();

        NetworkAdaptor.updateClassSettings(classObj.classId, "comments_enabled", classObj.parentCommentsEnabled ? "1" : "0", new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse response) {
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                classObj.parentCommentsEnabled = previousValue;
                mEnableCommentCheckBox.setChecked(previousValue);
                // Re-run after the rollback so the approval row matches the restored comment
                // setting.
                updateCommentsRequireApprovalRow();
                DialogUtils.showApiError(ParentLikesCommentsAndSharing.this, error);
                Session.getInstance().synchronize();
            }
        });
    }


    public void onCommentsApprovalToggleChanged(View view) {
        final MCClass classObj = Session.getInstance().getClassObject();
        mCommentApprovalCheckBox.setChecked(!mCommentApprovalCheckBox.isChecked());
        final boolean previousValue = Session.getInstance().getClassObject().parentCommentsRequireApproval;
        classObj.parentCommentsRequireApproval = mCommentApprovalCheckBox.isChecked();

        // The row's visibility doesn't depend on this field, so the failure path below restores
        // only the field and the box.
        NetworkAdaptor.updateClassSettings(classObj.classId, "comments_require_approval", classObj.parentCommentsRequireApproval ? "1" : "0", new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse response) {
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                classObj.parentCommentsRequireApproval = previousValue;
                mCommentApprovalCheckBox.setChecked(previousValue);
                DialogUtils.showApiError(ParentLikesCommentsAndSharing.this, error);
                Session.getInstance().synchronize();
            }
        });
    }
}
