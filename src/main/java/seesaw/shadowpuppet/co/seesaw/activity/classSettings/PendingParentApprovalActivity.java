/*
 * Lists a class's parent sign-up requests that are waiting for approval and lets the user approve
 * or decline each one. The class comes from an intent extra if present, else from the session.
 * reload fetches the pending requests for it, and didLoadRequests either turns them into row data
 * for the list adapter or shows an empty message. Row buttons carry their row data as the view
 * tag; approve sends at once, decline asks for confirmation first, and both go through
 * sendRequest. sendRequest marks the row's status and updates counts when the server reports
 * success.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.base.Objects;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PendingParentApprovalsAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.PendingParentApprovalRowData;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PendingApprovalResultResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PendingParentApprovalsResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.ParentApprovalRequest;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.ListView;
import me.drakeet.materialdialog.MaterialDialog;

public class PendingParentApprovalActivity extends BaseActivity {

    private ListView mListView;
    private TextView mTextView;
    private View mProgressView;
    private PtrFrameLayout mPtrFrameLayout;

    /**
     * Callback of the latest fetch; kept so it can be cancelled by a newer reload or on back.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    /**
     * Requests from the last successful fetch; null until one arrives.
     */
    private List<ParentApprovalRequest> mRequests;
    /**
     * Class whose requests are shown; it can differ from the session's current class when one is
     * passed in the intent.
     */
    private MCClass mClassObject;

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
        setContentView(R.layout.activity_pending_parent_approval);
        mProgressView = findViewById(R.id.progress_view);
        mTextView = (TextView) findViewById(R.id.empty_message_label);
        mListView = (ListView) findViewById(R.id.manage_folders_list_view);
        mPtrFrameLayout = (PtrFrameLayout)findViewById(R.id.material_style_ptr_frame);

        // An override class in the intent takes precedence, so this screen can manage a class
        // other than the one the session holds.
        if (getIntent().hasExtra(Constants.CLASS_KEY_OVERRIDE)) {
            mClassObject = (MCClass)getIntent().getSerializableExtra(Constants.CLASS_KEY_OVERRIDE);
        } else {
            mClassObject = Session.getInstance().getClassObject();
        }

        // Pulling the list refetches without the full-screen progress view, since the list is
        // already showing.
        PullToRefreshFragmentUtils.setup(this, mListView, mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
            @Override
            public Void apply(PtrFrameLayout input) {
                reload(false);
                return null;
            }
        });
        // The first load hides the list and message behind the progress view until a response
        // arrives.
        reload(true);
    }

    /**************************************************
     **                  Private                     **
     **************************************************/
    private void didLoadRequests() {
        mProgressView.setVisibility(View.GONE);
        mPtrFrameLayout.setVisibility(View.VISIBLE);
        // Stops the pull-to-refresh indicator whether the load came from a pull or from onCreate.
        mPtrFrameLayout.refreshComplete();

        // Null and empty lists are treated alike: the list is hidden and a message naming the
        // class is shown.
        if (mRequests == null || mRequests.size() == 0) {
            MCClass classObj = mClassObject;
            mTextView.setText(getString(R.string.activity_pending_parent_approval_empty_msg, classObj.name));
            mTextView.setVisibility(View.VISIBLE);
            mPtrFrameLayout.setVisibility(View.GONE);
        } else {
            mTextView.setVisibility(View.GONE);
            // Each request gets fresh row data, so statuses set earlier by sendRequest live on the
            // old row objects and are not carried into the new list.
            List<PendingParentApprovalRowData> rows = new ArrayList<>();
            for (ParentApprovalRequest r : mRequests) {
                rows.add(new PendingParentApprovalRowData(r));
            }
            // A new adapter is set on each non-empty load; sendRequest later casts the list's
            // adapter to this type.
            mListView.setAdapter(new PendingParentApprovalsAdapter(this, rows));
        }
    }

    private void reload(boolean showProgress) {
        if (showProgress) {
            mProgressView.setVisibility(View.VISIBLE);
            mPtrFrameLayout.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
        }

        // The previous fetch's callback is cancelled before it is replaced, so at most one fetch
        // callback is held.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }

        mApiCallback = new NetworkAdaptor.APICallback<PendingParentApprovalsResponse>() {
            @Override
            public void success(PendingParentApprovalsResponse response) {
                mRequests = response.pendingApprovals.objects;
                didLoadRequests();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // On failure any list already shown stays in place; only the progress view and the
                // refresh indicator are cleared.
                DialogUtils.showApiError(PendingParentApprovalActivity.this, error);
                mProgressView.setVisibility(View.GONE);
                mPtrFrameLayout.setVisibility(View.VISIBLE);
                mPtrFrameLayout.refreshComplete();
            }
        };

        NetworkAdaptor.getPendingParentApproval(mClassObject.classId, mApiCallback);
    }

    private void sendRequest(final PendingParentApprovalRowData rowData, final boolean approve) {
        // Loading dialog that can't be dismissed by tapping outside; both callbacks below dismiss
        // it.
        final MaterialDialog dialog = DialogUtils.showLoadingDialog(this, "Processing...", null);
        dialog.setCanceledOnTouchOutside(false);
        ParentApprovalRequest approval = rowData.request;
        // The decision goes to the server as 1 for approve and 0 for decline, for the parent and
        // student named in the request.
        NetworkAdaptor.sendParentApprovalResult(mClassObject.classId, approval.parent.personId, approval.student.personId, approve ? 1 : 0, new NetworkAdaptor.APICallback<PendingApprovalResultResponse>() {
            @Override
            public void success(PendingApprovalResultResponse response) {
                dialog.dismiss();
                // The server's message is shown on every response that arrives, whether or not it
                // reports success.
                Toast.makeText(PendingParentApprovalActivity.this, response.message, Toast.LENGTH_SHORT).show();

                // Only a response with succeed set changes the row status; a response without it
                // leaves the row as it was.
                if (response.succeed) {
                    if (approve) {
                        rowData.status = PendingParentApprovalRowData.Status.APPROVED;
                    } else {
                        rowData.status = PendingParentApprovalRowData.Status.DECLINED;
                    }
                }

                // The notification count changes only on success, but the adapter refresh after
                // this block runs in both cases so the list redraws any status change.
                if (response.succeed) {
                    ClassNotificationCountManager.getInstance().approveOneParentForClassId(mClassObject.classId);
                }
                ((PendingParentApprovalsAdapter)mListView.getAdapter()).notifyDataSetChanged();
                // Objects.equal tolerates null ids; the session's cached pending count is replaced
                // with the server's count only when the session holds this same class.
                if (Objects.equal(Session.getInstance().getClassObject().classId, mClassObject.classId)) {
                    Session.getInstance().getClassObject().pendingParentsSignupCount = response.mcClass.pendingParentsSignupCount;
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                dialog.dismiss();
                DialogUtils.showApiError(PendingParentApprovalActivity.this, error);
            }
        });
    }

    /**************************************************
     **                 Interactions                 **
     **************************************************/
    public void didTapApprove(View sender) {
        // The tapped button's tag holds the row data for its request.
        PendingParentApprovalRowData rowDta = (PendingParentApprovalRowData)sender.getTag();
        sendRequest(rowDta, true);
    }

    public void didTapDecline(View sender) {
        final PendingParentApprovalRowData rowDta = (PendingParentApprovalRowData)sender.getTag();
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setTitle(R.string.dialog_parent_approval_title);
        // Decline asks for confirmation naming the student; approve does not.
        dialog.setMessage(getString(R.string.dialog_parent_approval_body, rowDta.request.student.getDisplayName()));
        dialog.setPositiveButton(getString(R.string.decline), Color.RED, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The confirmation closes first, then sendRequest shows its own loading dialog.
                sendRequest(rowDta, false);
            }
        });
        dialog.setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Leaving cancels the outstanding fetch callback; decision requests started by sendRequest
        // are not cancelled here.
        super.onBackPressed();
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }
}
