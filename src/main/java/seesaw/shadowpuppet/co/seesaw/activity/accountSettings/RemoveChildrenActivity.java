/*
 * Screen that lists the family's children and removes one after the user confirms. onCreate sets
 * up the list, then either asks the presenter to show the children cached on the session's person
 * or shows a spinner and fetches them. The presenter answers through the RemoveChildrenView
 * methods to bind the adapter, dismiss the spinner, show API errors or remove a row. A tap on a
 * row's button arrives as onItemSelected and opens a confirmation dialog. Its positive action
 * shows a spinner and starts the removal request.
 */
package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class RemoveChildrenActivity extends ToolbarBaseActivity implements RemoveChildrenView {

    private RecyclerView mRecyclerView;
    private RemoveChildrenPresenter mPresenter;
    /**
     * Spinner shown while a request runs; it stays null on the cached path until a removal starts.
     */
    private View mProgressSpinner;

    @Override
    public void bindRecyclerView(RecyclerView.Adapter adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    protected int getDefaultAnimationType() {
        return BaseActivity.ANIMATION_TYPE_PUSH;
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.remove_children);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_children);

        mPresenter = new RemoveChildrenPresenterImpl(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.activity_remove_children_rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // A null or empty cache falls through to a network fetch, so a family with no cached
        // children still asks the server.
        APIObjectList<Child> cachedFamilyChildrenList = Session.getInstance().getPerson().getFamilyChildrenList();
        if (cachedFamilyChildrenList != null && !cachedFamilyChildrenList.isEmpty()) {
            mPresenter.showCachedChildren();
        } else {
            mProgressSpinner = ViewUtils.displayIndeterminateProgressBar(this);
            mPresenter.fetchChildren();
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter's NetworkPresenterImpl teardown runs before the activity's own.
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onItemSelected(Child child) {
        showConfirmationDialog(child);
    }

    public void showConfirmationDialog(Child child) {
        // Only the positive button acts; the negative listener is empty, so cancelling leaves the
        // list and the server untouched.
        DialogUtils.showDialog(this,
                getString(R.string.remove_child),
                getString(R.string.alert_remove_child, child.getDisplayName()),
            v -> {
                mProgressSpinner = ViewUtils.displayIndeterminateProgressBar(this);
                mPresenter.removeChild(child);
            }, v -> {
            }
        );
    }

    @Override
    public void updateUiOnFetchChildrenSuccess() {
        ViewUtils.dismissIndeterminateProgressBar(mProgressSpinner);
    }

    @Override
    public void updateUiOnNetworkCallFailure(NetworkAdaptor.Error error) {
        ViewUtils.dismissIndeterminateProgressBar(mProgressSpinner);
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void updateUiOnRemoveChildSuccess(RecyclerView.Adapter adapter, int index) {
        ViewUtils.dismissIndeterminateProgressBar(mProgressSpinner);
        // The adapter and index come from the presenter, which looks up the index before it
        // updates the session.
        adapter.notifyItemRemoved(index);
    }
}
