/*
 * Shows the family's connected children as a vertical list and lets the user open a child's
 * classes or start adding another child. On view creation it finds its views, wires the add-child
 * button and asks the presenter to fetch; the presenter later calls back to bind the adapter or
 * show the empty state. The loading spinner is dismissed on success, on failure or in cleanUp.
 * Choosing a child writes it into the session feed filters and asks the parent journals fragment
 * to swap in the classes screen.
 */
package seesaw.shadowpuppet.co.seesaw.family.journals.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateParentAccountBarcodeScannerActivity;
import seesaw.shadowpuppet.co.seesaw.family.journals.presenter.JournalsChildrenFragmentPresenter;
import seesaw.shadowpuppet.co.seesaw.family.journals.presenter.JournalsChildrenFragmentPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.journals.view.JournalsChildrenFragmentView;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.FamilyTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.CreateParentAccountWrapper;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class FamilyJournalsChildrenFragment extends BaseFragment implements JournalsChildrenFragmentView {
    private static final String LOG_TAG = FamilyJournalsChildrenFragment.class.getSimpleName();

    // View
    private RecyclerView mRecyclerView;
    /**
     * The add-child button reuses the empty-state button layout, whose label and plus icon
     * findViews sets up.
     */
    private ViewGroup mAddChildButton;
    private TextView mAddChildButtonLabel;
    private ImageView mAddChildButtonIcon;

    /**
     * Holds the last spinner shown; refreshes arriving through the event bus go straight to the
     * presenter and show none.
     */
    private View mProgressSpinner;

    // Presenter
    private JournalsChildrenFragmentPresenter mJournalsPresenter = new JournalsChildrenFragmentPresenterImpl(this);
    private EmptyStatePresenter mEmptyStatePresenter = new EmptyStatePresenterImpl();

    private void fetchChildren() {
        // The spinner is shown only when the list has no adapter or no rows yet, as on first
        // creation; a list already showing children reloads without it.
        if (mRecyclerView.getAdapter() == null || mRecyclerView.getAdapter().getItemCount() < 1) {
            mProgressSpinner = ViewUtils.displayIndeterminateProgressBar(getParentActivity());
        }
        mJournalsPresenter.fetchChildren();
    }

    private void findViews(View view) {
        mRecyclerView = (RecyclerView)view.findViewById(R.id.fragment_journals_children_rv);
        mAddChildButton = (ViewGroup)view.findViewById(R.id.fragment_journals_children_btn);
        mAddChildButtonLabel = (TextView)view.findViewById(R.id.empty_state_button_text);
        mAddChildButtonIcon = (ImageView)view.findViewById(R.id.empty_state_button_plus_icon);

        // The shared empty-state label is given the add-child text, and both label and icon are
        // forced visible.
        mAddChildButtonLabel.setText(getString(R.string.add_child_journal));
        mAddChildButtonLabel.setVisibility(View.VISIBLE);
        mAddChildButtonIcon.setVisibility(View.VISIBLE);
    }

    public static FamilyJournalsChildrenFragment newInstance() {
        return new FamilyJournalsChildrenFragment();
    }

    private void setAddChildButtonClickListener() {
        // A tap opens the barcode scanner with a wrapper flagged for add-child mode. The result
        // returns to onActivityResult under REQUEST_CODE_ADD_ANOTHER_CHILD_RESULT.
        mAddChildButton.setOnClickListener(view1 -> {
            Intent addChildIntent = new Intent(getParentActivity(), CreateParentAccountBarcodeScannerActivity.class);
            CreateParentAccountWrapper createParentAccountWrapper = new CreateParentAccountWrapper();
            createParentAccountWrapper.mIsInAddChildMode = true;
            addChildIntent.putExtra("CreateParentAccountWrapperKey", createParentAccountWrapper);
            startActivityForResult(addChildIntent, Constants.REQUEST_CODE_ADD_ANOTHER_CHILD_RESULT);
        });
    }

    /*
     * BaseFragment Overridden Methods
     */
    @Override
    public void cleanUp() {
        super.cleanUp();
        ViewUtils.dismissIndeterminateProgressBar(mProgressSpinner);
        mJournalsPresenter.cancelAllRequests();
    }

    /*
     * JournalsChildrenFragmentView Implementation
     */
    @Override
    public void bindRecyclerView(RecyclerView.Adapter mAdapter) {
        // Called by the presenter only after a non-empty fetch. It sets a vertical linear layout
        // and dividers before attaching the adapter.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(getParentActivity(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(mDividerItemDecoration);
        mRecyclerView.setAdapter(mAdapter);
    }


    /*
     * EmptyStateView Implementation
     */
    @Override
    public void detachEmptyStateView() {
        mEmptyStatePresenter.removeEmptyState();
    }

    @Override
    public void displayEmptyStateView(EmptyState.Type emptyStateType) {
        // The empty state is drawn against mRecyclerView; the presenter asks for it when the
        // fetched list is null or empty.
        mEmptyStatePresenter.displayEmptyState(emptyStateType, mRecyclerView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result whose intent carries a non-null ADDED_CHILD extra refreshes the
        // dashboard. The request code is not checked, and the parent activity must be a
        // FamilyMainActivity for the cast.
        if(resultCode == Activity.RESULT_OK && data.getExtras() != null
                && data.getSerializableExtra("ADDED_CHILD") != null) {
            Log.d(LOG_TAG, "Request for QR add child received, RESULT_OK");
            ((FamilyMainActivity)getParentActivity()).updateDashboard();
        }
        Log.d(LOG_TAG, "onActivityResult was called");
    }

    /*
     * Fragment Implementation
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be found before the fetch, because fetchChildren reads mRecyclerView's
        // adapter and the presenter later binds to it.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_journals_children, container, false);
        findViews(view);
        setAddChildButtonClickListener();
        fetchChildren();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mJournalsPresenter.onDestroy();
    }

    @Override
    public void onItemSelected(Child child) {
        // The parent must be a FamilyJournalsFragment. The chosen child written to the feed
        // filters is what FamilyJournalsClassesFragment reads in its onCreate.
        FamilyJournalsFragment journalsFragment = (FamilyJournalsFragment) getParentFragment();
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        feedFilters.setChildFilter(child, false, false);
        journalsFragment.swapChildFragment(FamilyTabPagerAdapter.AdapterFragment.JOURNALS_CLASSES);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarding pause and resume keeps the presenter on the event bus only while this
        // fragment is resumed.
        mJournalsPresenter.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mJournalsPresenter.onResume();
    }

    @Override
    public void updateUiOnFetchChildrenFailure(NetworkAdaptor.Error error) {
        // Failure dismisses the spinner and shows the API error dialog; the list keeps whatever it
        // showed before.
        ViewUtils.dismissIndeterminateProgressBar(mProgressSpinner);
        DialogUtils.showApiError(getActivity(), error);
    }

    @Override
    public void updateUiOnFetchChildrenSuccess() {
        ViewUtils.dismissIndeterminateProgressBar(mProgressSpinner);
    }
}
