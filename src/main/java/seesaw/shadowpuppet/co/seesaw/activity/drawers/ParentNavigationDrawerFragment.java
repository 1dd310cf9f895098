/*
 * Drives the parent-side drawer. Its menu holds an initial row, a "Children" section header and
 * one row per child of the session's person, plus a footer row that opens the add-child scanner
 * flow. Dashboard info is refreshed through the session, with the inherited merge flag raised
 * while merging. The default row comes from the feed filter's child and the session's menu type. A
 * change of feed-filter child rebuilds the rows and re-checks the matching one.
 */
package seesaw.shadowpuppet.co.seesaw.activity.drawers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ParentDrawerListAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.ParentDrawerListAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.activity.login.CreateParentAccountBarcodeScannerActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.CreateParentAccountWrapper;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.ListViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ParentNavigationDrawerFragment extends NavigationDrawerFragment {

	/**
	 * Inflated in onActivityCreated and added to the list at most once, in createMenuItems.
	 */
	private View mAddChildFooterView;

	/* -----------------------------------------------------------------------------------------------------
	 * Life Cycle
	 * ----------------------------------------------------------------------------------------------------- */

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because it is added later as a list footer.
		mAddChildFooterView = layoutInflater.inflate(R.layout.parent_drawer_footer_layout, null);
		mAddChildFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addNewChild();
			}
		});
	}

	@Override
	protected boolean hasCachedMenuData() {
		// A non-null children list, even an empty one, counts as cached, so onStart builds from it
		// and then refreshes quietly.
		return Session.getInstance().getPerson().childrenList != null;
	}

	public ParentDrawerListAdapterRowData getSelectedRow() {
		ParentDrawerListAdapter adaptor = getAdapter();
		if (adaptor == null) {
			return null;
		}

		// Returns null until a menu has been built, since no parent adapter exists before then.
		return adaptor.getItem(mCurrentSelectedPosition);
	}

	/* -----------------------------------------------------------------------------------------------------
	 * Communicate with UI
	 * ----------------------------------------------------------------------------------------------------- */

	@Override
	protected void createMenuItems() {
		List<Person> children = Session.getInstance().getPerson().getSortedChildList();
		// A null child list leaves the current adapter and rows as they are.
		if (children != null) {
			ArrayList<ParentDrawerListAdapterRowData> rows = new ArrayList<ParentDrawerListAdapterRowData>();
			rows.add(new ParentDrawerListAdapterRowData());
			rows.add(new ParentDrawerListAdapterRowData("Children"));
			// The children follow the two fixed rows. For example, with two children the adapter
			// holds 4 rows and the children sit at indexes 2 and 3.
			rows.addAll(Lists.transform(children, new Function<Person, ParentDrawerListAdapterRowData>() {
				@Override
				public ParentDrawerListAdapterRowData apply(Person child) {
					return new ParentDrawerListAdapterRowData(child);
				}
			}));

			ListView listView = getListView();
			// A new adapter replaces the old one on every rebuild; the selection is restored
			// separately through mCurrentSelectedPosition.
			listView.setAdapter(new ParentDrawerListAdapter(getActivity(), rows));

			// The footer count check keeps rebuilds from adding the footer again. The footer is
			// not selectable, and getAdapter unwraps the header/footer wrapper the list may use.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(mAddChildFooterView, null, false);
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void fetchDashboardInfo(boolean showSpinner) {
		// The spinner is shown only when asked, that is, for a first or forced load; quiet
		// refreshes skip it.
		if (showSpinner) {
			showProgress(true);
		}

		Session.getInstance().refreshDashboardInfo(new Session.SessionRefreshCallback() {
			@Override
			public void sessionWillMergeDashboardInfo() {
				// While the flag is up, the base session-refresh handler does nothing, so the menu
				// is rebuilt once, by didLoadDashboardInfo after the merge.
				mIgnoreSessionDidRefreshEvent = true;
			}

			@Override
			public void sessionDidMergeDashboardInfo() {
				mIgnoreSessionDidRefreshEvent = false;
				didLoadDashboardInfo();
				mHasLoadedDashboardInfoFromServer = true;
			}

			@Override
			public void failedToRefreshSessionInfo(NetworkAdaptor.Error error) {
				// A failure leaves mHasLoadedDashboardInfoFromServer unchanged, so the next start
				// with cached data fetches again.
				didFailToLoadDashboardInfo(error);
			}
		});
	}

	/* -----------------------------------------------------------------------------------------------------
	 * UI Query
	 * ----------------------------------------------------------------------------------------------------- */

	@Override
	protected int getDefaultSelectedPosition() {
		// Returns the first row that is either a person row equal to the filter child while the
		// menu type is FEED, or an activity-center row while it is ACTIVITY_CENTER, else 0.
		// Example: with children at 2 and 3, the second child as filter and FEED, it returns 3.
		Person child = Session.getInstance().getFeedFilters().getChild();

		ParentDrawerListAdapter listAdapter = getAdapter();
		if (listAdapter != null) {
			Session.MenuType menuType = Session.getInstance().getMenuType();

			for (int i = 0; i < listAdapter.getCount(); ++i) {
				ParentDrawerListAdapterRowData row = listAdapter.getItem(i);
				if ((row.type == ParentDrawerListAdapterRowData.Type.PERSON && row.person.equals(child) && menuType == Session.MenuType.FEED)
					|| (row.type == ParentDrawerListAdapterRowData.Type.ACTIVITY_CENTER && menuType == Session.MenuType.ACTIVITY_CENTER)) {
					return i;
				}
			}
		}
		return 0;
	}

	private void addNewChild() {
		Intent intent = new Intent(getActivity(), CreateParentAccountBarcodeScannerActivity.class);
		CreateParentAccountWrapper wrapper = new CreateParentAccountWrapper();
		wrapper.mIsInAddChildMode = true;
		intent.putExtra("CreateParentAccountWrapperKey", wrapper);
		// Started from the activity, so the activity receives the result with this request code.
		getActivity().startActivityForResult(intent, Constants.REQUEST_CODE_ADD_ANOTHER_CHILD_RESULT);

		if (isDrawerOpen()) {
			closeDrawer();
		}
	}

	private ParentDrawerListAdapter getAdapter() {
		// Returns the parent adapter whether it is set directly or wrapped with the footer, and
		// null when neither holds.
		ListAdapter listAdaptor = mDrawerListView.getAdapter();
		ParentDrawerListAdapter parentListAdapter = null;
		if (listAdaptor instanceof ParentDrawerListAdapter) {
			parentListAdapter = (ParentDrawerListAdapter)listAdaptor;
		}
		else if (listAdaptor instanceof HeaderViewListAdapter) {
			parentListAdapter = (ParentDrawerListAdapter)((HeaderViewListAdapter)listAdaptor).getWrappedAdapter();
		}
		return parentListAdapter;
	}

	@Subscribe
	public void handleEvent(FeedFilters.FeedFiltersChildDidChangeEvent event) {
		// Unlike the base handlers, this one also checks the new default row in the list.
		createMenuItems();

		mCurrentSelectedPosition = getDefaultSelectedPosition();
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
	}

	@Override
	protected void scrollToIndex(int row) {
		ListView listView = getListView();
		if (listView != null) {
			// Scrolls through ListViewUtils with 200 instead of the base class's instant
			// setSelection jump.
			ListViewUtils.scrollToRow(listView, row, 200);
		}
	}
}
