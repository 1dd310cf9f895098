/*
 * Shows the classes of the child picked on the children screen and lets the user open the feed for
 * one class. onCreate builds the presenter and gives it the child read from the session feed
 * filters, so the child is set before onCreateView starts the fetch. The presenter calls back to
 * bind the list or report failure, and both paths dismiss the spinner shown at fetch start.
 * Selecting a class writes both child and class into the feed filters and asks the parent journals
 * fragment to swap in the feed screen.
 */
package seesaw.shadowpuppet.co.seesaw.family.journals.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.journals.presenter.JournalsClassesFragmentPresenter;
import seesaw.shadowpuppet.co.seesaw.family.journals.presenter.JournalsClassesFragmentPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.Child;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.ChildClass;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.FamilyTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class FamilyJournalsClassesFragment extends BaseFragment implements JournalsClassesFragmentView {
	public static final String LOG_TAG = FamilyJournalsClassesFragment.class.getSimpleName();

	// View
	private RecyclerView mRecyclerView;

	// Presenter
	private JournalsClassesFragmentPresenter mPresenter;

	/**
	 * A spinner is shown on every fetch here, unlike the children screen, which skips it when rows
	 * already exist.
	 */
	private View mProgressSpinner;

	private void fetchClasses() {
		mProgressSpinner = ViewUtils.displayIndeterminateProgressBar(getParentActivity());
		mPresenter.fetchClasses();
	}

	private void findViews(View view) {
		mRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_classes_journals);
	}

	public static FamilyJournalsClassesFragment newInstance() {
		return new FamilyJournalsClassesFragment();
	}

	/*
	 * BaseFragment Overridden Methods
	 */
	@Override
	public void cleanUp() {
		super.cleanUp();
		ViewUtils.dismissIndeterminateProgressBar(mProgressSpinner);
		mPresenter.cancelAllRequests();
	}

	/*
	 * JournalsClassesFragmentView Implementation
	 */
	@Override
	public void bindRecyclerView(RecyclerView.Adapter adapter) {
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(layoutManager);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getParentActivity(), DividerItemDecoration.VERTICAL);
		mRecyclerView.addItemDecoration(dividerItemDecoration);
		mRecyclerView.setAdapter(adapter);
	}


	/*
	 * Fragment Implementation
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPresenter = new JournalsClassesFragmentPresenterImpl(this);
		FeedFilters feedFilters = Session.getInstance().getFeedFilters();
		// The filter's child must already be set, as FamilyJournalsChildrenFragment.onItemSelected
		// does, because fetchClasses reads its personId.
		Child child = (Child) feedFilters.getChild();
		mPresenter.setChild(child);
		this.setLeftToolbarButtonMode(ToolbarBaseActivity.ToolbarLeftButtonMode.BACK);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_journals_classes, container, false);
		findViews(view);
		// The fetch runs after findViews so that mRecyclerView exists when the presenter binds the
		// adapter.
		fetchClasses();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mPresenter.onDestroy();
	}

	@Override
	public void onItemSelected(ChildClass mSelectedClass, Child child) {
		// The parent must be a FamilyJournalsFragment. Both child and class are written to the
		// session feed filters before the feed screen is swapped in.
		FamilyJournalsFragment journalsFragment = (FamilyJournalsFragment) getParentFragment();
		FeedFilters feedFilters = Session.getInstance().getFeedFilters();
		feedFilters.setChildFilter(child, false,false);
		feedFilters.setChildClass(mSelectedClass, false, false);
		journalsFragment.swapChildFragment(FamilyTabPagerAdapter.AdapterFragment.JOURNALS_FEED);
	}

	@Override
	public void updateUiOnFetchClassesFailure(NetworkAdaptor.Error error) {
		ViewUtils.dismissIndeterminateProgressBar(mProgressSpinner);
		// The error dialog uses the parent fragment's activity, so this fragment must still have a
		// parent when a failure arrives.
		DialogUtils.showApiError(getParentFragment().getActivity(), error);
	}

	@Override
	public void updateUiOnFetchClassesSuccess() {
		ViewUtils.dismissIndeterminateProgressBar(mProgressSpinner);
	}

	/**
	 * The empty-state methods do nothing here; with zero classes the presenter never calls them,
	 * and the list simply stays unbound.
	 */
	@Override
	public void detachEmptyStateView() {
	}

	@Override
	public void displayEmptyStateView(EmptyState.Type type) {
	}
}
