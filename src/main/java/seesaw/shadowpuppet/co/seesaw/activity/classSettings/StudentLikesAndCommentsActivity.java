/*
 * Screen with student likes, comments and comment-approval switches, each backed by a boolean on
 * the session's class object. Each handler flips its box, stores the new value in the object at
 * once, and sends it to the server as "1" or "0" under its student setting key. Success needs no
 * further work. On failure the handler restores the object and the box to the earlier value, shows
 * the error and calls the session's synchronize. The approval row is visible only while
 * studentCommentsEnabled is true.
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

public class StudentLikesAndCommentsActivity extends BaseActivity {

    private CheckBox mEnableLikesCheckBox;
    private CheckBox mEnableCommentCheckBox;
    private CheckBox mCommentApprovalCheckBox;
    /**
     * Visibility tracks studentCommentsEnabled in the model, not the comment box.
     */
    private View mCommentsRequireApprovalRow;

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
        setContentView(R.layout.activity_student_likes_and_comments);
        mEnableLikesCheckBox = (CheckBox)findViewById(R.id.enable_likes_toggle);
        mEnableCommentCheckBox = (CheckBox)findViewById(R.id.enable_comments_toggle);
        mCommentApprovalCheckBox = (CheckBox)findViewById(R.id.enable_comments_approval_toggle);
        mCommentsRequireApprovalRow = findViewById(R.id.comments_require_approval_row);

        MCClass classObj = Session.getInstance().getClassObject();
        mEnableLikesCheckBox.setChecked(classObj.studentLikesEnabled);
        mEnableCommentCheckBox.setChecked(classObj.studentCommentsEnabled);
        mCommentApprovalCheckBox.setChecked(classObj.studentCommentsRequireApproval);

        // Sets the approval row from the loaded value; with comments off it starts hidden.
        updateCommentsRequireApprovalRow();
    }

    /**************************************************
     **                  Private                     **
     **************************************************/
    private void updateCommentsRequireApprovalRow() {
        // Reads the model, so the field must be written before this is called.
        if (Session.getInstance().getClassObject().studentCommentsEnabled) {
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
        // Flips the box from its current state; the model then copies the box, so both hold the
        // new value.
        mEnableLikesCheckBox.setChecked(!mEnableLikesCheckBox.isChecked());
        // Must be read before the field is assigned below, or the rollback would restore the new
        // value.
        final boolean previousValue = Session.getInstance().getClassObject().studentLikesEnabled;
        classObj.studentLikesEnabled = mEnableLikesCheckBox.isChecked();

        // Sent after the local change, so the screen shows the new state before the server
        // answers.
        NetworkAdaptor.updateClassSettings(classObj.classId, "student_likes_enabled", classObj.studentLikesEnabled ? "1" : "0", new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse response) {
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Restores model and box together so they agree again after the failed request.
                classObj.studentLikesEnabled = previousValue;
                mEnableLikesCheckBox.setChecked(previousValue);
                DialogUtils.showApiError(StudentLikesAndCommentsActivity.this, error);
                Session.getInstance().synchronize();
            }
        });
    }

    public void onCommentsToggleChanged(View view) {
        final MCClass classObj = Session.getInstance().getClassObject();
        mEnableCommentCheckBox.setChecked(!mEnableCommentCheckBox.isChecked());
        final boolean previousValue = Session.getInstance().getClassObject().studentCommentsEnabled;
        classObj.studentCommentsEnabled = mEnableCommentCheckBox.isChecked();
        // Runs after the field is written so the approval row shows or hides at once.
        updateCommentsRequireApprovalRow();

        NetworkAdaptor.updateClassSettings(classObj.classId, "student_comments_enabled", classObj.studentCommentsEnabled ? "1" : "0", new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse response) {
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                classObj.studentCommentsEnabled = previousValue;
                mEnableCommentCheckBox.setChecked(previousValue);
                // Re-run after the rollback so the approval row matches the restored comment
                // setting.
                updateCommentsRequireApprovalRow();
                DialogUtils.showApiError(StudentLikesAndCommentsActivity.this, error);
                Session.getInstance().synchronize();
            }
        });
    }

    public void onCommentsApprovalToggleChanged(View view) {
        final MCClass classObj = Session.getInstance().getClassObject();
        mCommentApprovalCheckBox.setChecked(!mCommentApprovalCheckBox.isChecked());
        final boolean previousValue = Session.getInstance().getClassObject().studentCommentsRequireApproval;
        classObj.studentCommentsRequireApproval = mCommentApprovalCheckBox.isChecked();

        // Same update-then-roll-back pattern under the approval key; the row's visibility is
        // unaffected by this field.
        NetworkAdaptor.updateClassSettings(classObj.classId, "student_comments_require_approval", classObj.studentCommentsRequireApproval ? "1" : "0", new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void success(SingleClassResponse response) {
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                classObj.studentCommentsRequireApproval = previousValue;
                mCommentApprovalCheckBox.setChecked(previousValue);
                DialogUtils.showApiError(StudentLikesAndCommentsActivity.this, error);
                Session.getInstance().synchronize();
            }
        });
    }
}
