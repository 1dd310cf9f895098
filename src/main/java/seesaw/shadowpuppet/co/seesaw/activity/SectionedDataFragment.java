/*
 * Shows a paged, sectioned list in a pull-to-refresh frame and switches between a spinner, a
 * message label and the list. A host must call setAdapter and setDataListProvider before the
 * activity is created. onActivityCreated then takes the data list from saved state or from the
 * provider, registers this fragment as its loading callback, and either shows restored rows or
 * starts a load. The data list reports back through willLoad, didResetData and didLoadWithNewRows,
 * which edit the adapter's rows and pick the mode. Reaching the list's end or tapping an error row
 * fetches the next page, while pull-to-refresh and reload start again from the first page.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import de.halfbit.pinnedsection.PinnedSectionListView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.SectionDataListAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.view.EmptyStateView;
import seesaw.shadowpuppet.co.seesaw.model.API.SectionDataResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObject;
import seesaw.shadowpuppet.co.seesaw.model.AbstractSectionDataList;
import seesaw.shadowpuppet.co.seesaw.utils.ListViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * T is the row item type, S a page response of T, and Z the list that fetches pages and holds
 * every loaded row.
 */
public class SectionedDataFragment<T extends APIObject, S extends SectionDataResponse<T>, Z extends AbstractSectionDataList<T,S>> extends Fragment implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AbstractSectionDataList.SectionDataListLoadingCallbackFunctions<T>, EmptyStateView {

    private PinnedSectionListView mListView;
    private PtrFrameLayout mFrameLayout;
    private CircularProgressBar mProgressBar;
    private TextView mMessageLabel;
    private TextView mListTitleLabel;
    private TextView mListFooterLabel;
    private View mListFooterTopBorder;

    /**
     * Owns the loaded rows and paging state; it is written to the instance-state bundle under the
     * key "mDataList" and read back in onActivityCreated.
     */
    private Z mDataList;
    private SectionDataProvider<Z> mDataListProvider;
    /**
     * Holds the displayed rows: the data list's rows plus a LOADING or ERROR row that may sit at
     * the end.
     */
    private SectionDataListAdapter<T> mAdapter;
    private CharSequence mListTitleText;
    private int mListFooterTextResId;
    private SectionedDataFragmentDidTapCallback<T> mDidTapItemCallback;
    private int mEmptyMessageResId;
    private EmptyStatePresenter mEmptyStatePresenter;
    private Mode mMode;

    public enum Mode {
        CONTENTS,
        LOADING,
        MESSAGE
    }

    public SectionedDataFragment() {
    }

    /**
     * Works only after onCreateView has set mListView; the scrollbar style chosen there from the
     * padding is not recomputed here.
     */
    public void removePaddingFromListview(){
        mListView.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        Log.e("SEESAW-PARENTS", "SectionedDataFragment: onActivityCreated");

        // setAdapter must have been called by now, or this throws a NullPointerException.
        Preconditions.checkNotNull(mAdapter);

        if (bundle != null) {
            mDataList = (Z) bundle.getSerializable("mDataList");
        }

        // The provider is asked only when nothing was restored, so on a fresh start
        // setDataListProvider must have been called.
        if (mDataList == null) {
            mDataList = mDataListProvider.onSectionDataProviderDidProvide();
        }
        // Must happen before any reload so that load results reach this fragment's callbacks.
        mDataList.setLoadingCallbacks(this);

        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        // The pull gesture reloads without the full-screen spinner, because the frame shows its
        // own indicator; refreshComplete in didLoadWithNewRows ends it.
        PullToRefreshFragmentUtils.setup(getActivity(), mListView, mFrameLayout,
                new Function<PtrFrameLayout, Void>() {
                    @Override
                    public Void apply(PtrFrameLayout ptrFrameLayout) {
                        reload(false);
                        return null;
                    }
                });

        // A fresh start, or a restored list with no rows, loads with the spinner; a restored
        // non-empty list is shown straight from its rows without a new load.
        if (bundle == null) {
            reload(true);
        } else {
            if (mDataList.isEmpty()) {
                reload(true);
            } else {
                setMode(Mode.CONTENTS);
                mAdapter.addAll(mDataList.getAllRows());
                mListView.setAdapter(mAdapter);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        if (getActivity() == null) {
            getParentFragment().getActivity();
        }

        mEmptyStatePresenter = new EmptyStatePresenterImpl();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_sectioned_data, viewGroup, false);

        mListView = (PinnedSectionListView) view.findViewById(R.id.list_view);
        mMessageLabel = (TextView) view.findViewById(R.id.message_label);
        mProgressBar = (CircularProgressBar) view.findViewById(R.id.progress_view);
        mFrameLayout = (PtrFrameLayout) view.findViewById(R.id.material_style_ptr_frame);
        mListTitleLabel = (TextView) view.findViewById(R.id.sectioned_list_header);
        mListFooterLabel = (TextView) view.findViewById(R.id.sectioned_list_footer);
        mListFooterTopBorder = view.findViewById(R.id.sectioned_list_footer_top_border);

        // The title must be set before the view is created; setupViewsForContentMode shows the
        // label only if it holds text.
        if (StringUtils.isNotEmpty(mListTitleText)) {
            mListTitleLabel.setText(mListTitleText);
        }

        // Resource IDs are positive, so 0 means no footer; LinkMovementMethod makes links in the
        // footer text tappable.
        if (mListFooterTextResId > 0) {
            mListFooterLabel.setText(mListFooterTextResId);
            mListFooterLabel.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (mMessageLabel != null) {
            mMessageLabel.setClickable(true);
            mMessageLabel.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // With side padding, scrollbars are drawn in the padding area and overscroll is turned
        // off; without padding they overlay the content.
        if (mListView.getPaddingLeft() > 0) {

            mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        } else {
            mListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            mListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SectionListRowData<T> rowData = mAdapter.getItem(position);
        SectionListRowData.Type type = rowData.type;

        // An ERROR row acts as a retry button; other row types, such as LOADING, do nothing here.
        if (type == SectionListRowData.Type.ERROR) {
            loadMore();
        } else if (type == SectionListRowData.Type.ITEM) {
            if (mDidTapItemCallback != null) {
                mDidTapItemCallback.onSectionDataFragmentDidTapItem(rowData.item);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable("mDataList", mDataList);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last row is visible, e.g. first 10 + visible 5 == total 15; the non-zero
        // check skips an empty list. This runs on each scroll callback, so hasMore is the only
        // guard here against repeated calls.
        if (firstVisibleItem + visibleItemCount == totalItemCount
                && totalItemCount != 0) {
            if (mDataList.hasMore()) {
                loadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels any load still running; mDataList is still null if the fragment stops before
        // onActivityCreated has run.
        if (mDataList != null) {
            mDataList.cancelLoading();
        }
    }

    @Override
    public void willLoad() {
        // On a retry after an error, the trailing ERROR row is swapped for a LOADING row so
        // progress shows where the error was.
        if (mDataList.hasError()) {
            mAdapter.removeLastRowIfTypeMatch(SectionListRowData.Type.ERROR);
            mAdapter.add(new SectionListRowData<T>(SectionListRowData.Type.LOADING));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void didLoadWithNewRows(boolean didPerformReset, List<SectionListRowData<T>> rows, NetworkAdaptor.Error error) {
        // The LOADING placeholder is removed first so the new rows are appended after the real
        // content.
        mAdapter.removeLastRowIfTypeMatch(SectionListRowData.Type.LOADING);

        mAdapter.addAll(rows);

        // A reset means the first page: the mode is chosen, the adapter is attached again, and any
        // pull-to-refresh is ended. Even after an error the list is shown, with whatever rows were
        // supplied; an empty result with no error shows an empty state that depends on whether the
        // session is a parent session.
        if (didPerformReset) {

            if (error == null) {
                if (mDataList.isEmpty()) {
                    if(!Session.getInstance().isParentSession()) {
                        displayEmptyStateView(EmptyState.Type.CLASS_NO_NOTIFICATIONS_YET);
                    } else {
                        displayEmptyStateView(EmptyState.Type.FAMILY_NO_NOTIFICATIONS_YET);
                    }
                } else {
                    setMode(Mode.CONTENTS);
                }
            } else {
                setMode(Mode.CONTENTS);
            }

            // ListView.setAdapter rebinds the whole list and returns it to the top, which suits
            // fresh data.
            mListView.setAdapter(mAdapter);
            mFrameLayout.refreshComplete();
        } else {
            // An appended page only needs a notify, which keeps the current scroll position.
            mAdapter.notifyDataSetChanged();
        }

        ListViewUtils.flashScrollBar(mListView);
    }

    @Override
    public void didResetData() {
        // Clearing here means a reset page replaces the old rows instead of being appended to
        // them.
        mAdapter.clear();
    }

    /**
     * Cancels any load in flight, then loadMore(true) restarts from the first page; the spinner
     * shown for UI feedback is replaced later by setMode or the empty state in didLoadWithNewRows.
     */
    public void reload(boolean withUIFeedback) {

        Preconditions.checkNotNull(mAdapter);
        Preconditions.checkNotNull(mDataList);

        if (withUIFeedback) {
            setMode(Mode.LOADING);
        }

        mDataList.cancelLoading();
        mDataList.loadMore(true);
    }

    private void loadMore() {
        Preconditions.checkNotNull(mAdapter);
        Preconditions.checkNotNull(mDataList);

        // false asks for the next page, appended after the current rows.
        mDataList.loadMore(false);
    }

    /**
     * Each mode shows one main view (progress bar, message label or list frame) and hides the
     * others.
     */
    private void setMode(Mode mode) {
        mMode = mode;

        switch (mode) {
            case LOADING:
                setupViewsForLoadingMode();
                break;
            case MESSAGE:
                setupViewsForMessageMode();
                break;
            case CONTENTS:
                setupViewsForContentMode();
                break;
        }
    }

    private void setupViewsForMessageMode() {
        mMessageLabel.setVisibility(View.VISIBLE);

        mFrameLayout.setVisibility(View.GONE);
        mListTitleLabel.setVisibility(View.GONE);
        mListFooterLabel.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }

    private void setupViewsForLoadingMode() {
        mProgressBar.setVisibility(View.VISIBLE);

        mFrameLayout.setVisibility(View.GONE);
        mListTitleLabel.setVisibility(View.GONE);
        mListFooterLabel.setVisibility(View.GONE);
        mMessageLabel.setVisibility(View.GONE);
    }

    /**
     * The title and footer appear only if they hold text, and the footer border always appears
     * with the footer; this method never hides them.
     */
    private void setupViewsForContentMode() {
        mFrameLayout.setVisibility(View.VISIBLE);

        if (StringUtils.isNotEmpty(mListTitleLabel.getText())) {
            mListTitleLabel.setVisibility(View.VISIBLE);
        }

        if (StringUtils.isNotEmpty(mListFooterLabel.getText())) {
            mListFooterLabel.setVisibility(View.VISIBLE);
            mListFooterTopBorder.setVisibility(View.VISIBLE);
        }

        mProgressBar.setVisibility(View.GONE);
        mMessageLabel.setVisibility(View.GONE);
    }

    public void setAdapter(SectionDataListAdapter<T> adapter) {
        mAdapter = adapter;
    }

    public void setDataListProvider(SectionDataProvider<Z> dataListProvider) {
        mDataListProvider = dataListProvider;
    }

    public void setDidTapItemCallback(SectionedDataFragmentDidTapCallback<T> didTapItemCallback) {
        mDidTapItemCallback = didTapItemCallback;
    }

    public void setEmptyMessageId(int resId) {
        mEmptyMessageResId = resId;
    }

    public void setListTitleText(CharSequence text) {
        mListTitleText = text;
    }

    public void setListFooterText(int resId) {
        mListFooterTextResId = resId;
    }

    @Override
    public void detachEmptyStateView() {
        mEmptyStatePresenter.removeEmptyState();
    }

    @Override
    public void displayEmptyStateView(EmptyState.Type emptyStateType) {
        // The presenter draws the empty state inside the frame layout, so the frame must be
        // visible and the spinner hidden.
        mProgressBar.setVisibility(View.GONE);
        mFrameLayout.setVisibility(View.VISIBLE);
        mEmptyStatePresenter.displayEmptyState(emptyStateType, mFrameLayout);
    }

    /**
     * Supplies a new data list, used only when none is restored from saved state.
     */
    public interface SectionDataProvider<Z> {
        public Z onSectionDataProviderDidProvide();
    }

    /**
     * Receives the item of an ITEM row when the user taps it.
     */
    public interface SectionedDataFragmentDidTapCallback<T> {
        public void onSectionDataFragmentDidTapItem(T item);
    }
}
