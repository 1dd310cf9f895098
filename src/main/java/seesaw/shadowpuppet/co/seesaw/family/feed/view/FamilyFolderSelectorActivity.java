/*
 * Shows the folders of the class currently picked in the session's feed filters, so the user can
 * narrow the journal feed to one folder. onCreate reads the class and child ids from Session,
 * builds a ClassFoldersPresenter with this activity as its view, shows a spinner and starts the
 * fetch. The presenter then calls back: bindRecyclerView supplies the list adapter, the success
 * and failure callbacks dismiss the spinner, and displayEmptyStateView shows an empty state.
 * Picking a folder writes its Tag back into the same session FeedFilters and closes the screen.
 */
package seesaw.shadowpuppet.co.seesaw.family.feed.view;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.feed.presenter.ClassFoldersPresenter;
import seesaw.shadowpuppet.co.seesaw.family.feed.presenter.ClassFoldersPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class FamilyFolderSelectorActivity extends ToolbarBaseActivity implements
        ChildClassFoldersView {

    /**
     * Created in onCreate from the selected class and child ids plus this view, and told to
     * release its work in onDestroy.
     */
    private ClassFoldersPresenter mPresenter;
    private EmptyStatePresenter mEmptyStatePresenter;

    private RecyclerView mRecyclerView;

    /**
     * Progress view returned by displayIndeterminateProgressBar; both fetch callbacks hand it back
     * to be dismissed.
     */
    private View mSpinner;

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.folders);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_toolbar_recyclerview);

        // Built before the list so displayEmptyStateView can be called as soon as the presenter
        // reports no folders.
        mEmptyStatePresenter = new EmptyStatePresenterImpl();

        mRecyclerView = findViewById(R.id.basic_toolbar_recyclerview_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // Both a child class and a child must already be selected in the filters; if either getter
        // returns null, the field access below throws NullPointerException.
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        String classId = feedFilters.getChildClass().classId;
        String childId = feedFilters.getChild().ap_getId();

        mPresenter = new ClassFoldersPresenterImpl(
                classId,
                childId,
                this
        );

        // Shown before fetchClassFolders so mSpinner is already assigned when a success or failure
        // callback arrives.
        mSpinner = ViewUtils.displayIndeterminateProgressBar(this);

        mPresenter.fetchClassFolders();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the presenter drop its work and its reference to this view once the activity is
        // gone.
        mPresenter.onDestroy();
    }

    @Override
    public void updateUiOnFetchFoldersSuccess() {
        ViewUtils.dismissIndeterminateProgressBar(mSpinner);
    }

    @Override
    public void updateUiOnFetchFoldersFailure(NetworkAdaptor.Error error) {
        ViewUtils.dismissIndeterminateProgressBar(mSpinner);
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void bindRecyclerView(RecyclerView.Adapter adapter) {
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    public void onItemSelected(Tag tag) {
        // Stores the choice in the shared session filters rather than returning it as an activity
        // result, then closes this screen.
        Session.getInstance().getFeedFilters().setJournalFeedTag(tag);
        finish();
    }

    @Override
    public void displayEmptyStateView(EmptyState.Type emptyState) {
        // The empty-state presenter is given the RecyclerView as the place to show the empty
        // state.
        mEmptyStatePresenter.displayEmptyState(emptyState, mRecyclerView);
    }

    @Override
    public void detachEmptyStateView() {
    }
}
