/*
 * Shows a tappable list of feed filter rows for the current class or blog feed and writes the
 * chosen person into the session's FeedFilters. Each feed kind has its own StudentsFilterInfo
 * cache. A network callback fills it, and createAdapter turns it into rows, choosing them by
 * session type, the class sign-in mode and whether approved items are visible to the class. Event
 * bus handlers, registered in onCreate and unregistered in onDestroy, react to filter, settings
 * and session changes by clearing caches, reloading or rebuilding the adapter. After such changes
 * updateRowSelection checks the row that matches the current filter. The fragment also keeps a
 * folder-selection dialog showing across saved state and configuration changes.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.common.eventbus.Subscribe;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Iterables;
import de.halfbit.pinnedsection.PinnedSectionListView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.StudentsFilterInfo;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.FeedFilterAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.FeedFilterAdapter.ItemFilterRowData;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.EditFolderActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PersonFilterResponse;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPerson;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PersonFilter;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.ListViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.CannotConnectToServerErrorView;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.SelectFolderDialog;

public class ClassFilterListFragment extends Fragment implements
        AdapterView.OnItemClickListener, FeedFilterAdapter.ClassFilterAdapterCallback, SelectFolderDialog.SelectFolderDialogCallbacks {

    /**
     * Compared with apiError.errorCode only when a blog-feed request fails; a match hides the list
     * instead of showing the error view.
     */
    private static final int BLOG_NOT_FOUND_ERROR_CODE = 692;

    /**
     * Cache for the blog feed; its list is cleared and refilled in place by the success callback,
     * so blogStudentsFilter() always returns the same list object.
     */
    private StudentsFilterInfo mBlogStudentsFilterInfo;
    /**
     * Cache for the class feed, kept apart from the blog cache so switching feed kind can show the
     * other feed's last rows at once.
     */
    private StudentsFilterInfo mClassStudentsFilterInfo;
    private NetworkAdaptor.APICallback mApiCallback;
    private CannotConnectToServerErrorView mErrorView;
    private View mProgressView;
    private PtrFrameLayout mPtrFrameLayout;
    private SelectFolderDialog mSelectFolderDialog;
    /**
     * Set when onSaveInstanceState dismissed the dialog; onStart shows the same dialog again and
     * clears it, for the case where the fragment was not recreated.
     */
    private boolean mFolderDialogDismissedOnSave = false;

    private PinnedSectionListView mListView;
    /**
     * Remembered so onStart can reapply the padding when setBottomContentInset was called before
     * the list view existed.
     */
    private int mBottomContentInset = 0;

    /**
     * Both caches start empty with a zero count, so hasCachedData is false and the loading view
     * shows until the first successful load.
     */
    public ClassFilterListFragment() {
        this.mBlogStudentsFilterInfo = new StudentsFilterInfo(new ArrayList<PersonFilter>(), 0);
        this.mClassStudentsFilterInfo = new StudentsFilterInfo(new ArrayList<PersonFilter>(), 0);
    }

    /**
     * Adds at most one row: the entry whose id equals the session person's id. Nothing is added
     * when there is no session person or they are not in the list, and the loop stops at the first
     * match even if ids repeat.
     */
    private void addCurrentStudentToRowData(StudentsFilterInfo studentsFilterInfo, List<ItemFilterRowData> data) {

        Person sessionPerson = Session.getInstance().getPerson();
        if (sessionPerson == null) {
            return;
        }
        for (AbstractPerson p : studentsFilterInfo.getPersonFilter()) {

            if (sessionPerson.ap_getId().equals(p.ap_getId())) {
                data.add(new ItemFilterRowData(p));
                break;
            }
        }
    }

    /**
     * Adds one row per cached entry, in server order, after any header row the caller already
     * added.
     */
    private void addFilterPeopleToRowData(StudentsFilterInfo studentsFilterInfo, List<ItemFilterRowData> data) {

        for (AbstractPerson p : studentsFilterInfo.getPersonFilter()) {
            data.add(new ItemFilterRowData(p));
        }
    }

    private ArrayList<PersonFilter> blogStudentsFilter() {
        return mBlogStudentsFilterInfo.getPersonFilter();
    }

    private ArrayList<PersonFilter> classStudentsFilter() {
        return mClassStudentsFilterInfo.getPersonFilter();
    }

    /**
     * Builds rows from whichever cache matches the current feed kind, the same choice
     * hasCachedData makes.
     */
    private FeedFilterAdapter createAdapter() {
        Session session = Session.getInstance();
        FeedFilters feedFilters = session.getFeedFilters();
        if (feedFilters.isBlogFeed()) {
            return createAdapter(mBlogStudentsFilterInfo);
        } else {
            return createAdapter(mClassStudentsFilterInfo);
        }
    }

    /**
     * Example: a STUDENT session with CLASS_CODE sign-in, class feed, and approved items visible
     * gives [EVERYONE, everyone from the cache], after which the student's own row moves to index
     * 1. With approved items hidden, the same student gets only their own row. A CLASSROOM session
     * in that case gets no rows at all.
     */
    private FeedFilterAdapter createAdapter(StudentsFilterInfo studentsFilterInfo) {

        List<ItemFilterRowData> data = Lists.newArrayList();

        boolean isBlogFeed = Session.getInstance().getFeedFilters().isBlogFeed();
        Session session = Session.getInstance();
        Session.SessionType type = session.getSessionType();
        MCClass mcClass = session.getClassObject();
        switch (type) {
            case CLASSROOM:
            case STUDENT:

                // Sign-in modes not listed here add no rows, leaving the adapter empty.
                switch (mcClass.getSignInMode()) {

                    case CLASS_CODE:
                        // Reaching the else-if below means approved items are hidden and this is
                        // the class feed.
                        if (mcClass.approvedItemsVisibleToClass || isBlogFeed) {

                            if (isBlogFeed) {
                                data.add(new ItemFilterRowData(ItemFilterRowData.RowDataType.BLOG));
                            } else {
                                data.add(new ItemFilterRowData(ItemFilterRowData.RowDataType.EVERYONE));
                            }

                            addFilterPeopleToRowData(studentsFilterInfo, data);

                            // Only student sessions move their own row up here; a CLASSROOM
                            // session keeps the cache order.
                            if (!isBlogFeed && type == Session.SessionType.STUDENT) {
                                moveCurrentUserToTop(data);
                            }

                        } else if (type == Session.SessionType.STUDENT && !mcClass.approvedItemsVisibleToClass) {
                            addCurrentStudentToRowData(studentsFilterInfo, data);
                        }
                        break;
                    case SINGLE_STUDENT:
                        //Fall through
                    case GOOGLE_OR_EMAIL:

                        if (isBlogFeed) {
                            data.add(new ItemFilterRowData(ItemFilterRowData.RowDataType.BLOG));
                            addFilterPeopleToRowData(studentsFilterInfo, data);
                        } else if (mcClass.approvedItemsVisibleToClass) {
                            data.add(new ItemFilterRowData(ItemFilterRowData.RowDataType.EVERYONE));
                            addFilterPeopleToRowData(studentsFilterInfo, data);
                            // Unlike the CLASS_CODE branch, the own row is moved up for both
                            // CLASSROOM and STUDENT sessions.
                            moveCurrentUserToTop(data);
                        } else {
                            addCurrentStudentToRowData(studentsFilterInfo, data);
                        }
                        break;
                }
                break;
            // Teachers always get the header row plus every cached person, whatever the visibility
            // setting.
            case TEACHER:

                if (isBlogFeed) {
                    data.add(new ItemFilterRowData(ItemFilterRowData.RowDataType.BLOG));
                } else {
                    data.add(new ItemFilterRowData(ItemFilterRowData.RowDataType.EVERYONE));
                }
                addFilterPeopleToRowData(studentsFilterInfo, data);
                break;
        }

        // The everyone item count comes from the same cache, set by the last successful response.
        return new FeedFilterAdapter(getActivity(), data, studentsFilterInfo.getEveryoneItemCount(), this);
    }

    /**
     * An empty server result also counts as no cache, so the next reload shows the loading view
     * again.
     */
    private boolean hasCachedData() {
        Session session = Session.getInstance();
        FeedFilters feedFilters = session.getFeedFilters();
        if (feedFilters.isBlogFeed()) {
            return !blogStudentsFilter().isEmpty();
        } else {
            return !classStudentsFilter().isEmpty();
        }
    }

    /**
     * Removes the session person's row and reinserts it at index 1, just under the header at index
     * 0. Example: [EVERYONE, A, B, Me] becomes [EVERYONE, Me, A, B]. Callers only use this after
     * adding a header row. Rows without a personFilter are skipped by the null check.
     */
    private void moveCurrentUserToTop(List<ItemFilterRowData> data) {
        Person sessionPerson = Session.getInstance().getPerson();
        if (sessionPerson == null) {
            return;
        }

        String sessionPersonId = sessionPerson.ap_getId();
        for (int i = 0; i < data.size(); i++) {
            ItemFilterRowData row = data.get(i);

            AbstractPerson rowPerson = row.personFilter;
            if (rowPerson != null && sessionPersonId.equals(rowPerson.ap_getId())) {
                row = data.remove(i);
                data.add(1, row);
                break;
            }
        }
    }

    /**
     * The first build installs the adapter; later builds pass the new rows into the existing
     * adapter through replaceData, so the list keeps the same adapter instance.
     */
    private void rebuildAdapter() {
        FeedFilterAdapter adapter = createAdapter();
        if (mListView.getAdapter() == null) {
            mListView.setAdapter(adapter);
        } else {
            ((FeedFilterAdapter) mListView.getAdapter()).replaceData(adapter);
        }
        final Session session = Session.getInstance();
        FeedFilters feedFilters = session.getFeedFilters();
        // When the user cannot see other people's items, the session person becomes the filter
        // instead of a row being checked.
        if (session.isTeacherSession() || feedFilters.isBlogFeed() || session.getClassObject().approvedItemsVisibleToClass) {
            updateRowSelection(false);
        } else {
            feedFilters.setStudentFilter(session.getPerson());
        }
    }

    /**
     * The loading view is shown only when the current feed has no cached rows, so cached rows stay
     * visible while fresh ones load.
     */
    private void reload() {

        boolean displayingCachedData = hasCachedData();
        Session session = Session.getInstance();
        FeedFilters feedFilters = session.getFeedFilters();
        reloadStudentFilterList(feedFilters, !displayingCachedData);
    }

    /**
     * showLoadingView true hides the list and shows the progress view; false keeps the list
     * visible, as pull-to-refresh needs.
     */
    private void reloadStudentFilterList(FeedFilters feedFilters, boolean showLoadingView) {

        if (showLoadingView) {
            setLoadingView(true);
        } else {
            mProgressView.setVisibility(View.GONE);
            mPtrFrameLayout.setVisibility(View.VISIBLE);
        }

        // Cancelling the earlier call keeps a stale response, for example one from before a feed
        // switch, from overwriting a cache afterwards.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }

        final boolean isBlogFeed = feedFilters.isBlogFeed();
        StudentsFilterInfo studentFilterInfoToAdd;
        if (isBlogFeed) {
            studentFilterInfoToAdd = mBlogStudentsFilterInfo;
        } else {
            studentFilterInfoToAdd = mClassStudentsFilterInfo;
        }

        // The callback captures the cache chosen now, so a response lands in the cache of the feed
        // it was requested for even if the feed kind changes meanwhile.
        final List<PersonFilter> feedListToUpdate = studentFilterInfoToAdd.getPersonFilter();
        final StudentsFilterInfo filterInfoToUpdate = studentFilterInfoToAdd;

        mApiCallback = new NetworkAdaptor.APICallback<PersonFilterResponse>() {
            @Override
            public void success(PersonFilterResponse object) {

                mErrorView.setVisibility(View.GONE);
                setLoadingView(false);

                // Clearing and refilling in place keeps both the captured reference and the
                // cache's own list pointing at the new data.
                feedListToUpdate.clear();
                feedListToUpdate.addAll(object.students.objects);

                filterInfoToUpdate.setEveryoneItemCount(object.itemCount);

                // Rebuilding needs an activity context, so it is skipped while detached; the cache
                // is still updated for the next time the view is built.
                if (getActivity() != null) {
                    rebuildAdapter();
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // Ends any pull-to-refresh animation; the loading view is hidden whichever branch
                // follows.
                mPtrFrameLayout.refreshComplete();
                mProgressView.setVisibility(View.GONE);
                // The null check comes first because comparing a null boxed code with an int would
                // throw when unboxed.
                if (isBlogFeed && error.isAPIError() && error.apiError.errorCode != null && error.apiError.errorCode == BLOG_NOT_FOUND_ERROR_CODE) {
                    // Blog not found: hide the blog posts feed instead of showing the error view.
                    mPtrFrameLayout.setVisibility(View.GONE);
                } else {
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }
        };

        // Both ids are read from the filters passed in, not re-read from the session, so they
        // match the feed kind decided above.
        final String blogId = feedFilters.getBlogId();
        final String classId = feedFilters.getClassObject().classId;

        if (isBlogFeed) {
            NetworkAdaptor.getBlogStudentsFilter(classId, blogId, mApiCallback);
        } else {
            NetworkAdaptor.getClassStudentsFilter(classId, mApiCallback);
        }
    }

    /**
     * true shows only the progress view; false shows the list and ends any refresh animation.
     */
    private void setLoadingView(boolean loadingData) {
        if (loadingData) {
            mErrorView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.VISIBLE);
            mPtrFrameLayout.setVisibility(View.GONE);
        } else {
            mProgressView.setVisibility(View.GONE);
            mPtrFrameLayout.setVisibility(View.VISIBLE);
            mPtrFrameLayout.refreshComplete();
        }
    }

    /**
     * Account changes may alter names or people, so the current feed is fetched again.
     */
    @Subscribe
    public void handleAccountSettingsDidChangeEvent(AccountSettingsActivity.AccountSettingsDidChangeEvent event) {
        reload();
    }

    /**
     * There are three cases. A blog settings change on the blog feed empties that cache so the
     * reload shows the loading view. Roster changes reload while keeping cached rows visible. Any
     * other settings change only rebuilds rows from the cache, since visibility rules may have
     * changed.
     */
    @Subscribe
    public void handleClassSettingsDidChangeEvent(ClassSettingsActivity.ClassSettingsDidChangeEvent event) {

        if (event.blogSettingsChanged && Session.getInstance().getFeedFilters().isBlogFeed()) {
            // Cached blog data is no longer accurate. When we reload, show loading indicator.
            blogStudentsFilter().clear();
            reload();
        } else if (event.studentMerged || event.studentAddedOrRemoved) {
            reload();
        } else {
            // A fresh adapter replaces the old one here, unlike rebuildAdapter which reuses it.
            mListView.setAdapter(createAdapter());
            updateRowSelection(false);
        }
    }

    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersDidChangeEvent event) {
        // These events change only the selection or item counts, so no reload is needed: re-check
        // the row and redraw.
        if (event instanceof FeedFilters.FeedFiltersStudentDidChangeEvent || event instanceof FeedFilters.FeedFiltersDidAddItemEvent) {
            updateRowSelection(false);
            ((FeedFilterAdapter) mListView.getAdapter()).notifyDataSetChanged();
        } else {

            // A new class or blog makes both caches wrong, so both are emptied and the reload
            // below shows the loading view.
            if (event instanceof FeedFilters.FeedFiltersClassDidChangeEvent || event instanceof FeedFilters.FeedFiltersBlogIdDidChangeEvent) {
                blogStudentsFilter().clear();
                classStudentsFilter().clear();
            }

            reload();

            // For other filter changes, such as switching feed kind, cached rows for the new feed
            // show right away; the response later replaces them through rebuildAdapter.
            if (hasCachedData()) {
                // Show the cached data first.
                mListView.setAdapter(createAdapter());
            }

            updateRowSelection(false);
        }
    }

    /**
     * Session data drives which rows are built, so the rows are rebuilt from the cache without a
     * network call.
     */
    @Subscribe
    public void handleSessionDidRefreshEvent(Session.SessionDidRefreshEvent event) {
        mListView.setAdapter(createAdapter());
        updateRowSelection(false);
    }

    /**
     * Kept in a field so onConfigurationChanged, onSaveInstanceState and the dialog callbacks can
     * reach the open dialog.
     */
    @Override
    public void onClassFilterAdapterDidTapFolderButton(int rowPosition, ItemFilterRowData rowData) {
        mSelectFolderDialog = new SelectFolderDialog(rowData.personFilter, getActivity(), this);
        mSelectFolderDialog.show();
    }

    /**
     * Clearing the folder tag changes how rows are drawn but not which rows exist, so a redraw is
     * enough.
     */
    @Override
    public void onClassFilterAdapterDidTapResetFolder() {
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        feedFilters.setJournalFeedTag(null);
        ((FeedFilterAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The dialog is only resized, not recreated, when the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mSelectFolderDialog != null && mSelectFolderDialog.isShowing())
            mSelectFolderDialog.configureSize();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.getInstance().getEventBus().register(this);

        // Restores the dialog that onSaveInstanceState dismissed, using the person filter it saved
        // under this key.
        if (savedInstanceState != null && savedInstanceState.containsKey(FOLDER_DIALOG_PERSON_FILTER_KEY)) {
            PersonFilter personFilter = (PersonFilter) savedInstanceState.getSerializable(FOLDER_DIALOG_PERSON_FILTER_KEY);
            mSelectFolderDialog = new SelectFolderDialog(personFilter, getActivity(), this);
            mSelectFolderDialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_class_filter_list, container, false);

        mErrorView = (CannotConnectToServerErrorView) rootView.findViewById(R.id.error_view);
        mProgressView = rootView.findViewById(R.id.progress_view);
        mPtrFrameLayout = (PtrFrameLayout) rootView.findViewById(R.id.material_style_ptr_frame);

        mListView = (PinnedSectionListView) rootView.findViewById(R.id.class_filter_list_view);
        mListView.setOnItemClickListener(this);
        mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.view_background_color)));
        mListView.setDividerHeight(Utils.convertDpToPixel(1, getActivity()));
        // Single-choice mode lets updateRowSelection mark exactly one checked row.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setSelector(getResources().getDrawable(R.drawable.list_selector));

        // Pull-to-refresh reloads without the loading view so the list stays in place during the
        // refresh.
        PullToRefreshFragmentUtils.setup(getActivity(), mListView, mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
            @Override
            public Void apply(PtrFrameLayout ptrFrameLayout) {
                reloadStudentFilterList(Session.getInstance().getFeedFilters(), false);
                return null;
            }
        });

        // The request starts before any adapter is set; if the caches survived, because the
        // fragment instance outlived its view, their rows are shown at once below.
        reload();

        if (hasCachedData()) {
            mProgressView.setVisibility(View.GONE);
            mPtrFrameLayout.setVisibility(View.VISIBLE);
            mListView.setAdapter(createAdapter());
        }

        // Retry from the error view always shows the loading view, since there may be no rows to
        // show.
        mErrorView.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadStudentFilterList(Session.getInstance().getFeedFilters(), true);
            }
        });

        return rootView;
    }

    /**
     * Unregistering and cancelling keep event handlers and network callbacks from touching views
     * after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        AppConfig.getInstance().getEventBus().unregister(this);
        if (mApiCallback != null)
            mApiCallback.cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Picking a row only updates the session filters; the filter change event then comes back to
     * handleFilterDidChangeEvent, which re-checks the row.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ItemFilterRowData rowData = ((FeedFilterAdapter) mListView.getAdapter()).getItem(position);

        switch (rowData.type) {
            case EVERYONE:
            case PERSON:
                Session.getInstance().getFeedFilters().setStudentFilter(rowData.personFilter, true);
                break;
            case BLOG:
                // The blog row clears the person filter, which updateRowSelection maps back to the
                // BLOG row.
                Session.getInstance().getFeedFilters().setStudentFilter(null, true);
                break;
        }
    }

    /**
     * Bundle key for the person filter of the folder dialog that was showing at save time.
     */
    private final String FOLDER_DIALOG_PERSON_FILTER_KEY = "FOLDER_DIALOG_PERSON_FILTER_KEY";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Put the data needed for the folder dialog in the bundle and dismiss the dialog;
        // onCreate shows it again from the saved state.

        if (mSelectFolderDialog != null && mSelectFolderDialog.isShowing()) {
            outState.putSerializable(FOLDER_DIALOG_PERSON_FILTER_KEY,
                    (PersonFilter) mSelectFolderDialog.getPersonFilter());
            mSelectFolderDialog.dismiss();
            // Lets onStart show the dialog again if this same fragment instance is started without
            // being recreated.
            mFolderDialogDismissedOnSave = true;
        }
    }

    /**
     * The editor opens only from the dismiss listener, so it starts after the dialog is gone.
     */
    @Override
    public void onSelectFolderDialogDidTapCreateFolder() {

        mSelectFolderDialog.setOnDismissListener(dialog -> {
            Intent intent = new Intent(getActivity(), EditFolderActivity.class);
            startActivityForResult(intent, Constants.REQUEST_CODE_ADD_FOLDER_RESULT);
        });
        mSelectFolderDialog.dismiss();
    }

    /**
     * The dialog is dismissed first; then the chosen tag is stored and the rows are redrawn to
     * show it.
     */
    @Override
    public void onSelectFolderDialogDidTapFolder(Tag tag) {
        mSelectFolderDialog.dismiss();

        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        feedFilters.setJournalFeedTag(tag);
        ((FeedFilterAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The selected row is checked and scrolled into view each time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateRowSelection(true);
        // Shows the folder dialog again if it was dismissed on save without the fragment being
        // recreated.
        if (mFolderDialogDismissedOnSave && mSelectFolderDialog != null) {
            mFolderDialogDismissedOnSave = false;
            mSelectFolderDialog.show();
        }
        setBottomContentInset(mBottomContentInset);
    }

    /**
     * Padding is applied only when the list view exists; otherwise the stored value is applied in
     * onStart.
     */
    public void setBottomContentInset(int contentInset) {
        this.mBottomContentInset = contentInset;
        if (mListView != null) {
            mListView.setPadding(0, 0, 0, contentInset);
        }
    }

    /**
     * Checks the first row whose person matches the current filter, or with no filter the blog
     * row, the only row, or the everyone row. It does nothing before an adapter is set.
     */
    private void updateRowSelection(final boolean scrollToSelectedItem) {

        FeedFilterAdapter feedFilterAdapter = (FeedFilterAdapter) mListView.getAdapter();
        if (feedFilterAdapter == null) {
            return;
        }
        final FeedFilters feedFilters = Session.getInstance().getFeedFilters();

        int selectedFilterIndex = Iterables.indexOf(feedFilterAdapter.getCopyOfListData(), new Predicate<ItemFilterRowData>() {
            @Override
            public boolean apply(ItemFilterRowData input) {
                if (feedFilters.getStudentFilter() == null) {
                    // No person is selected: select the blog row, the only row in the list,
                    // or the everyone row.

                    if (feedFilters.isBlogFeed()) {
                        return input.type == ItemFilterRowData.RowDataType.BLOG;
                    } else if (feedFilterAdapter.getCount() == 1) {
                        return true;
                    } else {
                        return input.type == ItemFilterRowData.RowDataType.EVERYONE;
                    }
                } else {
                    // First, check if this row is a person row, and then compare that person to the filter in FeedFilters.

                    AbstractPerson filterPerson = feedFilters.getStudentFilter();
                    AbstractPerson rowPerson = input.personFilter;
                    if (filterPerson == null || rowPerson == null) {
                        return false;
                    }

                    String rowPersonId = rowPerson.ap_getId();
                    String familyPersonId = filterPerson.ap_getId();
                    // Rows are matched by person id, not by object identity, so a row built from a
                    // newly loaded cache still matches the filter.
                    return familyPersonId.equals(rowPersonId);
                }
            }
        });

        mListView.setItemChecked(selectedFilterIndex, true);

        // Only onStart asks for scrolling; the other callers just update the check mark.
        if (scrollToSelectedItem) {
            ListViewUtils.scrollToRow(mListView, selectedFilterIndex, 200);
        }
    }
}
