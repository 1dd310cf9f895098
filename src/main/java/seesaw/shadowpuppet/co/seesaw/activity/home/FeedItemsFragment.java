/*
 * Shows a scrolling feed of posts and comments for a class journal, class blog or family view, and
 * handles what the user does to each row: like, comment, approve, send back, delete and edit. Data
 * moves in one direction: filters from Session go to fetchItems, which asks FeedObjectsController
 * to reload. The controller answers through the didReload, didLoadMore and didFailToReload
 * callbacks, and processItems then builds a FeedItemsAdapter over the controller's row data. Event
 * bus handlers, registered in onCreateView and unregistered in onDestroy, respond to filter,
 * badge, approval and settings changes by refetching or redrawing the approval footer. Scroll and
 * pull-to-refresh callbacks share a set of offset fields that slide the filter header in and out.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import de.halfbit.pinnedsection.PinnedSectionListView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ClassFilterActivity;
import seesaw.shadowpuppet.co.seesaw.activity.CommentsAndPrivateNotesActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PromptLibraryActivity;
import seesaw.shadowpuppet.co.seesaw.activity.SkillUtils;
import seesaw.shadowpuppet.co.seesaw.activity.TaggedStudentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.VideoPlayerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.FeedItemsAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.FeedObjectsAdaptorRowData;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.AssignSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.BlogAppearanceActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.CreateBlogIntroActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.AssignFolderAndSkillsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TagStudentActivity;
import seesaw.shadowpuppet.co.seesaw.family.feed.view.FamilyFolderSelectorActivity;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenterImpl;
import seesaw.shadowpuppet.co.seesaw.family.view.EmptyStateView;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIError;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPersonSummary;
import seesaw.shadowpuppet.co.seesaw.model.Blog;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.AbstractNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ApprovalController;
import seesaw.shadowpuppet.co.seesaw.utils.BlogController;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ErrorCodes;
import seesaw.shadowpuppet.co.seesaw.utils.EventBusUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.FeedObjectsController;
import seesaw.shadowpuppet.co.seesaw.utils.FunctionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.ItemDownloadManager;
import seesaw.shadowpuppet.co.seesaw.utils.ItemPreviewPresenter;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.QuickEditFolderItemDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.StudentPickerDialog;
import seesaw.shadowpuppet.co.seesaw.views.FeedApprovalFooterLayout;
import seesaw.shadowpuppet.co.seesaw.views.NewItemsIndicator;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;
import me.drakeet.materialdialog.MaterialDialog;

/**
 * Acts as the feed screen and as the listener for most of its parts: list scrolling and clicks,
 * controller load results, cell button taps, the quick folder dialog, the empty-state presenter
 * and the filter header. Each of these reaches back into the same controller and adapter fields.
 */
public class FeedItemsFragment extends Fragment implements AbsListView.OnScrollListener, FeedObjectsController.ItemsControllerCallback, AdapterView.OnItemClickListener,
        FeedItemsAdapter.FeedItemsAdaptorListener, QuickEditFolderItemDialog.EditFolderItemDialogCallback, EmptyStateView, FilterHeaderLayout.FilterHeaderCallback {
    /**
     * Bundle key that onSaveInstanceState uses to store the serialized FeedObjectsController.
     * onCreateView reads the controller back under the same key, so the two must match.
     */
    private static final String ITEMS_CONTROLLER_TAG = "itemsControllerTag";
    private PinnedSectionListView mItemsListView;
    private NewItemsIndicator mNewItemsButton;
    private View mEmptyContentView;
    private Button mEmptyButton;
    private TextView mEmptyMessageLabel;
    private View mProgressView;
    private View mView;
    private FeedFilterHeaderLayout mFilterHeaderLayout;
    private PtrFrameLayout mPtrFrameLayout;
    private FeedApprovalFooterLayout mFeedApprovalFooterLayout;
    /**
     * One-shot flag. It is set after an item-deleted result so that the next onResume skips the
     * new-items check, and onResume clears it again.
     */
    private boolean mDisableNewItemsCheck;
    private ClassNotificationCountManager mClassNotificationCountManager;
    private FamilyNotificationCountManager mFamilyNotificationCountManager;
    private FeedItemsAdapter mItemsAdaptor;
    private FeedObjectsController mFeedObjectsController;
    /**
     * The item most recently opened, tapped through a comment preview, or picked from a cell's
     * more menu. A later item-deleted result, a download permission result and a state save all
     * act on this item, so each entry point must set it before starting the activity or request.
     */
    private Item mItem;
    /**
     * Holds the quick folder dialog so that onDestroy can dismiss it if it is still showing.
     */
    private Dialog mDismissibleDialog;
    /**
     * Set by the empty-view builders whenever they show the empty button. The button's click
     * handler switches on it to decide what the button does.
     */
    private EmptyButtonType mEmptyButtonType;
    /**
     * True while the pull-to-refresh frame is pulled down, meaning its offset is above zero.
     * onScroll ignores list movement in this state so that the two header drivers do not fight.
     */
    private boolean mIsTopScroll;
    /**
     * Direction flag shared by onScroll, the pull handler and onScrollStateChanged. A fling
     * reveals the header only when the last recorded direction was upward.
     */
    private boolean mIsScrollingUp;
    /**
     * First visible list position seen in the previous onScroll call. It is compared with the
     * current one to detect when a whole row has scrolled past.
     */
    private int mPreviousTopCellIndex;
    /**
     * Estimated pixel offset from the previous onScroll call. Comparing it with the new offset
     * gives the scroll direction within a row.
     */
    private int mPreviousYOffset;
    /**
     * Pull frame Y position from the previous position change. It is used to tell whether the pull
     * is moving down or up.
     */
    private int mPreviousScrollOffset;
    /**
     * Pixels of the filter header that are currently shown, from 0 to getMaxHeaderHeightPixels.
     * setHeaderDisplayHeightPixels keeps this field in step with the header's top margin.
     */
    private int mHeaderDisplayHeight;
    /**
     * Guards unregisterAsSubscriber so that calling it a second time is a no-op and does not
     * unregister from the bus twice.
     */
    private boolean mIsRegisteredAsSubscriber;
    /**
     * Set by the pull gesture and by the new-items button, and read and cleared in didReload and
     * didFailToReload. It decides whether unseen counts are reset in bulk.
     */
    private boolean mIsManualFeedRefresh;
    private EmptyStatePresenter mEmptyStatePresenter;

    public FeedItemsFragment() {
        // Required empty public constructor
    }

    /**
     * Factory used by the host; the fragment takes no arguments.
     */
    public static FeedItemsFragment newInstance() {
        return new FeedItemsFragment();
    }

    /**
     * Actions the empty-content button can perform. The empty-view builders choose one, and the
     * button's click listener in onCreateView dispatches on it.
     */
    private enum EmptyButtonType {
        SWITCH_TO_CLASS_JOURNAL,
        VIEW_ALL_UNAPPROVED_ITEMS,
        ENABLE_BLOG
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Presenter that draws family and teacher empty states into the pull frame.
        mEmptyStatePresenter = new EmptyStatePresenterImpl();
        // Both badge managers are singletons. Later code picks between them by session type, for
        // example in getTotalUnseenItemsForInstance and onResume.
        mFamilyNotificationCountManager = FamilyNotificationCountManager.getInstance();
        mClassNotificationCountManager = ClassNotificationCountManager.getInstance();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, since the Fragment framework adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_feed, container, false);
        mProgressView = mView.findViewById(R.id.items_progress);
        mItemsListView = (PinnedSectionListView) mView.findViewById(R.id.items_list_view);
        mItemsListView.setOnScrollListener(this);
        mItemsListView.setOnItemClickListener(this);
        mNewItemsButton = (NewItemsIndicator) mView.findViewById(R.id.new_items_button);
        mEmptyContentView = mView.findViewById(R.id.empty_content_view);
        mEmptyMessageLabel = (TextView) mView.findViewById(R.id.empty_message_label);
        mEmptyButton = (Button) mView.findViewById(R.id.empty_message_button);
        mPtrFrameLayout = (PtrFrameLayout) mView.findViewById(R.id.material_style_ptr_frame);
        mFeedApprovalFooterLayout = (FeedApprovalFooterLayout) mView.findViewById(R.id.approval_footer_layout);
        // The posts footer opens the items waiting for approval; there, it approves them all.
        mView.findViewById(R.id.approval_posts_layout).setOnClickListener(view -> {
            // In the unapproved-items menu this click approves everything at once. From any other
            // menu it only switches the menu type.
            if (Session.getInstance().getMenuType() == Session.MenuType.UNAPPROVED_ITEMS) {
                approveAllItems();
            } else {
                Session.getInstance().setMenuType(Session.MenuType.UNAPPROVED_ITEMS, true);
            }
        });

        // The Session's filters are captured once here. The pull, new-items and empty-button
        // listeners below all act on this same object and not on a fresh lookup.
        final FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        mFilterHeaderLayout = (FeedFilterHeaderLayout) mView.findViewById(R.id.feed_filter_header);
        // Ties the header to this fragment as its callback and sets it up in feed mode.
        // refreshFilterHeader then draws it for the current filters.
        mFilterHeaderLayout.configWithParams(this, FeedItemsAndCalendarModeSwitcher.SwitcherType.FEED);
        refreshFilterHeader();

        // A pull-to-refresh is a manual refresh. It passes false for progress because the pull
        // indicator already shows activity, so the list stays visible.
        PullToRefreshFragmentUtils.setup(getActivity(), mItemsListView, mPtrFrameLayout, new Function<PtrFrameLayout, Void>() {
            @Override
            public Void apply(PtrFrameLayout frame) {
                mIsManualFeedRefresh = true;
                fetchItems(feedFilters, false);
                return null;
            }
        });

        // Only a dynamic (collapsible) bar follows the pull offset, so static bars skip the extra
        // UI handler.
        if (mFilterHeaderLayout.isDynamicBar()) {
            addPtrFilterHeaderUIHandler();
        }

        // On recreation the controller and the last acted-on item come back from the bundle and no
        // fetch starts. On a fresh start a new controller is built with this fragment as its
        // callback.
        if (savedInstanceState != null) {
            mFeedObjectsController = (FeedObjectsController) savedInstanceState.getSerializable(ITEMS_CONTROLLER_TAG);
            mItem = (Item) savedInstanceState.getSerializable("ITEM");
        } else {
            mFeedObjectsController = new FeedObjectsController(this);
            // In classroom add-only mode the feed is not loaded at all and the empty view explains
            // why. Otherwise a fetch starts only when the session has filters.
            if (!Session.getInstance().isClassroomAddOnlyMode()) {
                if (feedFilters != null) {
                    fetchItems(feedFilters, true);
                }
            } else {
                showClassroomEmptyView();
            }
        }
        // When the controller already holds a list, such as after a restore, the adapter is built
        // right away without waiting for a didReload callback.
        if (mFeedObjectsController.getObjectsList() != null) {
            processItems();
        }

        mNewItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsManualFeedRefresh = true;
                // The new-items button refetches with the progress view shown and marks the fetch
                // as manual, so didReload can reset unseen counts.
                fetchItems(feedFilters, true);
            }
        });

        mEmptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first two cases only change the captured filters. The third opens blog
                // setup, whose OK result is handled in onActivityResult.
                switch (mEmptyButtonType) {
                    case SWITCH_TO_CLASS_JOURNAL:
                        feedFilters.setApprovalStatus(FeedObjectsController.FeedApprovalStatus.APPROVED);
                        break;
                    case VIEW_ALL_UNAPPROVED_ITEMS:
                        feedFilters.setStudentFilter(null);
                        break;
                    case ENABLE_BLOG:
                        Intent intent = new Intent(getActivity(), CreateBlogIntroActivity.class);
                        startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_BLOG_RESULT);
                        break;
                    default:
                        break;
                }
            }
        });

        // When the list has side padding, scrollbars draw in the padding and overscroll glow is
        // turned off. Edge-to-edge lists keep the scrollbar inside and always allow overscroll.
        if (mItemsListView.getPaddingLeft() > 0) {
            mItemsListView.setScrollBarStyle(AbsListView.SCROLLBARS_OUTSIDE_OVERLAY);
            mItemsListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        } else {
            mItemsListView.setScrollBarStyle(AbsListView.SCROLLBARS_INSIDE_OVERLAY);
            mItemsListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        }

        // Subscribes to the event bus on every view creation. The subscription is removed only in
        // onDestroy.
        registerAsSubscriber();

        return mView;
    }

    @Override
    public void onDestroy() {
        // Dismiss a dialog that is still showing before the fragment goes away
        if (mDismissibleDialog != null) {
            if (mDismissibleDialog.isShowing()) {
                mDismissibleDialog.dismiss();
            }
        }
        // Lets the controller release its own resources before the adapter's pending requests are
        // cancelled.
        if (mFeedObjectsController != null) {
            mFeedObjectsController.destroy();
        }
        if (mItemsAdaptor != null) {
            mItemsAdaptor.cancelNetworkRequests();
        }
        // Unregisters from the bus before super.onDestroy, so no event handler runs against a
        // destroyed fragment.
        unregisterAsSubscriber();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching cancels in-flight loads from both the controller and the adapter, so their
        // callbacks do not arrive after the fragment loses its activity.
        if (mFeedObjectsController != null) {
            mFeedObjectsController.cancelNetworkRequests();
        }
        if (mItemsAdaptor != null) {
            mItemsAdaptor.cancelNetworkRequests();
        }
    }

    // Event Bus Things
    private void registerAsSubscriber() {
        // Registers every @Subscribe method of this class. The flag records this for
        // unregisterAsSubscriber.
        AppConfig.getInstance().getEventBus().register(this);
        mIsRegisteredAsSubscriber = true;
    }

    public void unregisterAsSubscriber() {
        if (mIsRegisteredAsSubscriber) {
            AppConfig.getInstance().getEventBus().unregister(this);
            mIsRegisteredAsSubscriber = false;
        }
    }

    @Subscribe
    public void handleUnseenItemEvent(AbstractNotificationCountManager.NewUnseenItemEvent event) {
        // Shows the refresh button only when there are unseen items and the controller is not in
        // the middle of loading the family feed or loading more. In every other case the button is
        // hidden.
        if (getTotalUnseenItemsForInstance() > 0 && !mFeedObjectsController.isLoadingFamilyFeed() && !mFeedObjectsController.isLoadingMore()) {
            String message = getString(R.string.feed_new_button_text);
            showShouldRefreshButton(message);
        } else {
            mNewItemsButton.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void handleFamilyBadgeEvent(FamilyNotificationCountManager.ParentNotificationCountDidRefreshEvent event) {
        // Reacts only when the child whose feed is shown is one of the children whose unseen count
        // changed. Without a child, for example in class feeds, the event is ignored.
        Person child = mFeedObjectsController.getChild();
        if (child != null && event.childUnseenItemCountChanged.contains(child.personId)) {
            showShouldRefreshButton(getString(R.string.feed_new_button_text));
        }
    }

    @Subscribe
    public void handleTeacherBadgeEvent(ClassNotificationCountManager.TeacherNotificationCountDidRefreshEvent event) {
        // The footer is redrawn for every teacher badge event, since the pending counts may have
        // changed.
        refreshNotificationsFooter();
        FeedFilters feedFilters = mFeedObjectsController.getFeedFilters();
        // The new-items button appears only when the current class's unapproved count changed and
        // the unapproved feed is open with no student, skill or folder filter.
        if (event.changedUnapprovedItemCountClassId.contains(feedFilters.getClassObject().classId) && feedFilters.getStudentFilter() == null &&
                feedFilters.getSkillFilter() == null && feedFilters.getJournalFeedTag() == null && feedFilters.isUnapprovedFeed()) {
            mNewItemsButton.showNewItemsButton();
        }
    }

    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersDidChangeEvent event) {
        // Any filter change redraws the header and then refetches with progress, using the filters
        // carried by the event.
        refreshFilterHeader();
        fetchItems(event.getFilters(), true);
    }

    @Subscribe
    public void handleSkillRatingDidChange(SkillUtils.SkillRatingForClassDidChangeEvent event) {
        FeedFilters filters = Session.getInstance().getFeedFilters();
        // A skill rating change triggers a refetch only in the unapproved feed, which is the view
        // where ratings are applied to pending items.
        if (filters.getApprovalStatus() == FeedObjectsController.FeedApprovalStatus.UNAPPROVED) {
            fetchItems(filters, true);
        }
    }

    @Subscribe
    public void handleAccountSettingsDidChangeEvent(AccountSettingsActivity.AccountSettingsDidChangeEvent event) {
        // Only the classroom app reloads the class feed after an account settings change.
        if (AppConfig.getInstance().isClassroomApp()) {
            mFeedObjectsController.reloadClassFeed();
        }
    }

    @Subscribe
    public void handleDataRefreshRequest(EventBusUtils.DataRefreshRequest request) {
        // Adding a child reloads the family main feed, and only in a parent session.
        if (request.getRequestReason() == EventBusUtils.REQUEST_REASON_ADD_CHILD && Session.getInstance().isParentSession()) {
            mFeedObjectsController.reloadFamilyMainFeed();
        }
    }

    @Subscribe
    public void handleClassSettingsDidChangeEvent(ClassSettingsActivity.ClassSettingsDidChangeEvent event) {
        // A newly created blog switches the filters to the class blog feed. Other blog setting
        // changes refetch the current feed.
        if (event.blogHasCreated) {
            mFeedObjectsController.getFeedFilters().setClassBlogFeed();
        } else if (event.blogSettingsChanged) {
            fetchItems(Session.getInstance().getFeedFilters(), true);
        }
        // After a sign-in mode change, an empty feed shows the archived-class state to parents and
        // the classroom empty view to everyone else.
        if (event.signInModeChanged && !mFeedObjectsController.hasItems()) {
            if (Session.getInstance().isParentSession()) {
                displayEmptyStateView(EmptyState.Type.ARCHIVED_CLASS);
            } else {
                showClassroomEmptyView();
            }
        }
        // A student merge changes whose items appear, so the feed is refetched.
        if (event.studentMerged) {
            fetchItems(Session.getInstance().getFeedFilters(), true);
        }
    }

    // Notification Filtering, Approval, etc.
    private void refreshNotificationsFooter() {
        // Both footer sections are hidden first, so each early return below leaves the footer
        // empty. That covers non-teacher sessions, sessions with no class and blog feeds.
        mFeedApprovalFooterLayout.setPostsViewHidden(true);
        mFeedApprovalFooterLayout.setFamiliesViewHidden(true);
        Session session = Session.getInstance();
        if (!session.isTeacherSession()) {
            return;
        }
        MCClass classObject = session.getClassObject();
        if (classObject == null) {
            return;
        }
        FeedFilters filters = session.getFeedFilters();
        if (filters.isBlogFeed()) {
            return;
        }
        int unapprovedItemSize = mFeedObjectsController.getUnapprovedItemSize();
        FeedObjectsController.FeedApprovalStatus approvalStatus = filters.getApprovalStatus();
        // The unapproved-posts section takes its count from the loaded feed, while the families
        // section uses the class's pending parent sign-ups. Both also take the approval status so
        // they can adapt to the current view.
        mFeedApprovalFooterLayout.configureUnapprovedPostsLayout(unapprovedItemSize, approvalStatus);

        int pendingParentsSignupCount = classObject.pendingParentsSignupCount;
        mFeedApprovalFooterLayout.configureUnapprovedFamiliesLayout(pendingParentsSignupCount, approvalStatus);

        // The footer's visible sections change the list's bottom padding, so padding is recomputed
        // after every footer change.
        updateListViewBottomPadding();
    }

    private void refreshDefaultFeed() {
        fetchItems(Session.getInstance().getFeedFilters(), true);
    }

    /**
     * Asks for confirmation before approving every loaded unapproved object. It returns without a
     * dialog when there is nothing to approve.
     */
    public void approveAllItems() {
        final int unapprovedItemSize = mFeedObjectsController.getUnapprovedItemSize();
        if (unapprovedItemSize == 0) {
            return;
        }
        // The count selects the singular or plural title. With 3 pending the plural template is
        // used and filled with 3.
        String title = StringUtils.getString(unapprovedItemSize, "Approve %d item?", "Approve %d items?");
        final MaterialDialog dialog = new MaterialDialog(getActivity());
        dialog.setTitle(title);
        dialog.setPositiveButton("Approve", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String currentClassId = mFeedObjectsController.getFeedFilters().getClassObject().classId;
                // Approval uses the info list the controller collected for the loaded unapproved
                // objects. On success the classroom empty view is shown, and on a version conflict
                // the unapproved feed is refetched.
                List<FeedObjectApprovalInfo> itemApprovalInfos = mFeedObjectsController.getApprovalInfos();
                ApprovalController.approveObjects(getActivity(),
                        itemApprovalInfos,
                        currentClassId,
                        new FunctionUtils.SimpleCallback() {
                            @Override
                            public void apply() {
                                showClassroomEmptyView();
                            }
                        },
                        new FunctionUtils.SimpleCallback() {
                            @Override
                            public void apply() {
                                handleUnapprovedItemsVersionError();
                            }
                        }
                );
            }
        });
        dialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Parents read the family badge total and everyone else reads the class total.
     * handleUnseenItemEvent uses the result to decide whether to show the refresh button.
     */
    private int getTotalUnseenItemsForInstance() {
        if (Session.getInstance().isParentSession()) {
            return mFamilyNotificationCountManager.getTotalUnseenItemsCount();
        } else {
            return mClassNotificationCountManager.getTotalUnseenItemsCount();
        }
    }

    /**
     * The three overloads share a name. The event bus tells them apart by parameter type, and each
     * class, approval status or blog change only redraws the footer.
     */
    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersClassDidChangeEvent event) {
        refreshNotificationsFooter();
    }

    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersApprovalStatusDidChangeEvent event) {
        refreshNotificationsFooter();
    }

    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersBlogIdDidChangeEvent event) {
        refreshNotificationsFooter();
    }

    @Subscribe
    public void handleApprovalControllerEvent(ApprovalController.WillApproveOrSendBackFeedObjectsEvent event) {
        // Passes the approval event to the controller so it can update its list. The null check
        // covers events that arrive before the controller is created.
        if (mFeedObjectsController != null) {
            mFeedObjectsController.handleApprovalControllerEvent(event);
        }
    }

    @Subscribe
    public void handleApprovalControllerEvent(ApprovalController.WillDeleteOrRejectOneObjectEvent event) {
        // Hands the delete or reject event to the controller, then checks the controller's row
        // list for the event's object id.
        if (mFeedObjectsController != null) {
            mFeedObjectsController.handleApprovalControllerEvent(event);
            List<FeedObjectsAdaptorRowData> rowData = mFeedObjectsController.getRowData();
            if (rowData.contains(event.objectId)) {
                rowData.remove(event.objectId);
            }
        }
    }

    private void approveObject(FeedObjectsAdaptorRowData rowData) {
        // The class id comes from the controller's filters, so it requires a class object to be
        // set on those filters.
        String currentClassId = mFeedObjectsController.getFeedFilters().getClassObject().classId;
        FunctionUtils.SimpleCallback simpleRefreshItemCallback = new FunctionUtils.SimpleCallback() {
            @Override
            public void apply() {
                handleUnapprovedItemsVersionError();
            }
        };
        ApprovalController.approveObject(getActivity(), currentClassId, rowData.toFeedObject(), simpleRefreshItemCallback);
        // The footer is redrawn immediately after the approve request is sent; the fragment does
        // not wait for a reply.
        refreshNotificationsFooter();
    }

    private void deleteObject(final FeedObjectsAdaptorRowData rowData) {
        final MaterialDialog dialog = new MaterialDialog(getActivity());
        // Only item and comment rows get a confirmation dialog. Any other row type returns without
        // showing anything.
        switch (rowData.type) {
            case ITEM:
                dialog.setTitle("Delete Item?");
                dialog.setMessage("Are you sure you want to delete this item?");
                break;
            case COMMENT:
                dialog.setTitle("Delete Comment?");
                dialog.setMessage("Are you sure you want to delete this Comment?");
                break;
            default:
                return;
        }
        dialog.setPositiveButton("Delete", Color.RED, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String currentClassId = mFeedObjectsController.getFeedFilters().getClassObject().classId;
                FunctionUtils.SimpleCallback simpleRefreshItemCallback = new FunctionUtils.SimpleCallback() {
                    @Override
                    public void apply() {
                        handleUnapprovedItemsVersionError();
                    }
                };
                // Confirming sends a reject-or-delete for the row's object. A version conflict
                // refetches the unapproved feed.
                ApprovalController.rejectOrDeleteObject(getActivity(), currentClassId, rowData.toFeedObject(), simpleRefreshItemCallback);
            }
        });
        dialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void sendBackObject(final FeedObjectsAdaptorRowData rowData) {
        String currentClassId = mFeedObjectsController.getFeedFilters().getClassObject().classId;
        FunctionUtils.SimpleCallback simpleRefreshItemCallback = new FunctionUtils.SimpleCallback() {
            @Override
            public void apply() {
                handleUnapprovedItemsVersionError();
            }
        };
        // Returns the object to its author as a draft. As with approve, the footer is redrawn
        // right away.
        ApprovalController.sendBackItemAsDraft(getActivity(), currentClassId, rowData.toFeedObject(), simpleRefreshItemCallback);
        refreshNotificationsFooter();
    }

    private void goToFolderPickerActivity(Context context) {
        // Starts from the given context, not through the fragment, so no result comes back here.
        Intent classFolderIntent = new Intent(context, FamilyFolderSelectorActivity.class);
        context.startActivity(classFolderIntent);
    }

    private void startClassFilterActivity() {
        startActivity(new Intent(getActivity(), ClassFilterActivity.class));
    }

    /**
     * Opens the tag editor for the item. Its OK result carries the updated item, which is merged
     * back in onActivityResult.
     */
    private void editPeople(final Item item) {
        Intent intent = new Intent(getActivity(), TagStudentActivity.class);
        intent.putExtra("item", item);
        startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_ITEM_PEOPLE_TAGS_RESULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checked before the request code, so any child activity that reports a deletion removes
        // mItem. That is why mItem must be set before each activity that can delete is started.
        if (resultCode == Constants.RESULT_ITEM_DELETED) {
            FunctionUtils.SimpleCallback simpleRefreshItemCallback = new FunctionUtils.SimpleCallback() {
                @Override
                public void apply() {
                    handleUnapprovedItemsVersionError();
                }
            };
            String currentClassId = mFeedObjectsController.getFeedFilters().getClassObject().classId;
            ApprovalController.rejectOrDeleteObject(getActivity(), currentClassId, new FeedObject(mItem), simpleRefreshItemCallback);
            // The deletion already changed the feed, so the next onResume skips the new-items
            // check once.
            mDisableNewItemsCheck = true;
            return;
        }

        // After blog appearance editing the feed is always refetched, whatever the result code.
        if (requestCode == Constants.REQUEST_CODE_EDIT_BLOG_APPEARANCE) {
            refreshDefaultFeed();
            return;
        }
        if (requestCode == Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE) {
            if (resultCode == PlusPromoActivity.PLUS_STARTED_RESULT || resultCode == PlusPromoActivity.NUX_SHOWN_FOR_PLUS_USER_RESULT) {
                // The row travels out in the promo intent's extras and comes back in the result.
                // Either success code then carries on with the send-back. There is no return here,
                // so processing continues to the OK check.
                FeedObjectsAdaptorRowData rowData = (FeedObjectsAdaptorRowData) data.getSerializableExtra("mRowData");
                if (rowData != null) {
                    sendBackObject(rowData);
                }
            }
        }

        // Every handler below needs RESULT_OK, and only then is data read.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == Constants.REQUEST_CODE_SHOW_PROMPT_DETAILS) {
            // The prompt screen reports whether it changed an approval status; only then is the
            // feed refetched.
            boolean shouldReloadFeed = data.getBooleanExtra("PROMPT_DID_CHANGE_APPROVAL_STATUS_RESULT_KEY", false);
            if (shouldReloadFeed) {
                refreshDefaultFeed();
            }
        }

        if (requestCode == Constants.REQUEST_CODE_COMMENTS_ACTIVITY_RESULT
                || requestCode == Constants.REQUEST_CODE_ITEM_ACTIVITY_RESULT
                || requestCode == Constants.REQUEST_CODE_EDIT_ITEM_PEOPLE_TAGS_RESULT
                || requestCode == Constants.REQUEST_CODE_ASSIGN_FOLDER_RESULT
                || requestCode == Constants.REQUEST_CODE_ASSIGN_SKILL_RESULT
                || requestCode == Constants.REQUEST_CODE_EDIT_ITEM) {
            // Each of these screens may return an edited copy of the item. mergeAndRefreshItem
            // then updates the matching loaded item.
            Item serializableExtra = (Item) data.getSerializableExtra(Constants.UPDATED_ITEM_KEY);
            if (serializableExtra != null) {
                mergeAndRefreshItem(serializableExtra);
            }
        }

        if (requestCode == Constants.REQUEST_CODE_CREATE_BLOG_RESULT) {
            // Blog creation is broadcast as a class-settings event. This fragment's own handler
            // then switches the filters to the blog feed.
            ClassSettingsActivity.ClassSettingsDidChangeEvent event = new ClassSettingsActivity.ClassSettingsDidChangeEvent();
            event.blogHasCreated = true;
            AppConfig.getInstance().getEventBus().post(event);
        }

        // Stores the blog returned after a header image upload on the dashboard info and redraws
        // the list.
        Function<Blog, Void> blogCallback = new Function<Blog, Void>() {
            @Override
            public Void apply(Blog input) {
                mFeedObjectsController.getBlogDashboardInfo().blog = input;
                mItemsAdaptor.notifyDataSetChanged();
                return null;
            }
        };
        BlogDashboardInfo blogDashboardInfo = mFeedObjectsController.getBlogDashboardInfo();
        if (blogDashboardInfo != null) {
            // Runs for every OK result. BlogController is given the request code and handles only
            // its own header-image requests.
            BlogController.handleBlogHeaderImageUploadResult(requestCode, resultCode, data, getActivity(), blogDashboardInfo.blog, blogCallback);
        }
    }

    /**
     * Approval calls use this when the server reports a version conflict. The unapproved feed is
     * refetched only while it is the one on screen.
     */
    private void handleUnapprovedItemsVersionError() {
        FeedFilters filters = Session.getInstance().getFeedFilters();
        if (filters.isUnapprovedFeed()) {
            fetchItems(filters, true);
        }
    }

    // Items Controller delegate methods
    public void fetchItems(FeedFilters feedFilters, boolean shouldShowProgress) {
        // Null filters throw at once. Every caller gets its filters from Session, the controller
        // or an event.
        Preconditions.checkNotNull(feedFilters);
        // Any pending new-items prompt is hidden, because this fetch will include those items.
        mNewItemsButton.hideNewItemsButton();

        // The blog feed always loads. Other feeds load only outside classroom add-only mode; in
        // that mode the empty view, with the list and header hidden, replaces the fetch.
        if (feedFilters.isBlogFeed() || !Session.getInstance().isClassroomAddOnlyMode()) {
            if (shouldShowProgress) {
                showProgress(true);
                // With progress shown, the list is hidden until processItems makes the pull frame
                // visible again.
                mPtrFrameLayout.setVisibility(View.GONE);
            }
            mEmptyContentView.setVisibility(View.GONE);
            // Clears both kinds of empty view before the reload so stale messages are not left
            // under the progress view.
            detachEmptyStateView();
            // The reload is asynchronous. Its result arrives through didReload or didFailToReload,
            // and willReload may be called first.
            mFeedObjectsController.reload(feedFilters);
        } else {
            showClassroomEmptyView();
            mPtrFrameLayout.setVisibility(View.GONE);
            setFilterSwitcherHeaderHidden(true);
        }
    }

    @Override
    public void didLoadMore() {
        // Skipped after an explicit detach, or before the adapter exists. Otherwise the adapter
        // gets the controller's extended row list.
        if (isAttached()) {
            if (mItemsAdaptor != null) {
                mItemsAdaptor.updateRowData(mFeedObjectsController.getRowData());
                mItemsAdaptor.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fragment.isDetached is true only after an explicit detach. So this check does not cover a
     * fragment that has not been attached yet.
     */
    private boolean isAttached() {
        return !isDetached();
    }

    @Override
    public void didFailToLoadMore(NetworkAdaptor.Error error) {
        if (isAttached()) {
            if (mItemsAdaptor != null) {
                // A failed load-more still refreshes rows, so the adapter can show whatever error
                // row the controller added.
                mItemsAdaptor.updateRowData(mFeedObjectsController.getRowData());
                mItemsAdaptor.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void didReload() {
        if (isDetached()) {
            return;
        }
        // Rebuilds the adapter and ends the pull animation before the footer is redrawn from the
        // new counts.
        processItems();
        mPtrFrameLayout.refreshComplete();
        refreshNotificationsFooter();

        Session session = Session.getInstance();
        if (session.isParentSession()) {
            // A manual refresh while family items are unseen resets the counts: per child when the
            // header can filter by child, otherwise all at once. Any other reload only clears the
            // shown child's count.
            if (mIsManualFeedRefresh && mFamilyNotificationCountManager.getTotalUnseenItemsCount() > 0) {
                if (mFilterHeaderLayout.isParentFilterable()) {
                    mFamilyNotificationCountManager.resetFamilyUnseenItemsCountForChild(session.getFeedFilters().getChild().personId);
                } else {
                    mFamilyNotificationCountManager.resetFamilyTotalUnseenItemsCount();
                }
            } else {
                Person child = mFeedObjectsController.getChild();
                if (child != null) {
                    mFamilyNotificationCountManager.clearUnseenChildItemCount(child.personId);

                }
            }
        }
        // Cleared after every reload so the next automatic reload is not treated as manual.
        mIsManualFeedRefresh = false;
    }

    @Override
    public void didFailToReload(NetworkAdaptor.Error error) {
        APIError apiError = error.apiError;
        // A network-changed error refreshes the session instead of redrawing. Before merging, the
        // student filter is set to the session's person.
        if (apiError != null && apiError.errorCode.intValue() == ErrorCodes.IP_NETWORK_CHANGED) {
            final Session session = Session.getInstance();
            session.refreshDashboardInfo(new Session.SessionRefreshCallback() {
                @Override
                public void sessionWillMergeDashboardInfo() {
                    FeedFilters filters = session.getFeedFilters();
                    filters.setStudentFilter(session.getPerson(), true);
                }

                @Override
                public void sessionDidMergeDashboardInfo() {

                }

                @Override
                public void failedToRefreshSessionInfo(NetworkAdaptor.Error refreshError) {
                    // A failed session refresh is reported to the user through the standard API
                    // error dialog.
                    DialogUtils.showApiError(getActivity(), refreshError);
                }
            });
        } else if (isAttached()) {
            // Any other failure redraws the list from whatever rows the controller has, which may
            // include an error row. Tapping that row retries in onItemClick.
            mIsManualFeedRefresh = false;
            processItems();
            mPtrFrameLayout.refreshComplete();
            refreshNotificationsFooter();
        }
    }

    private void processItems() {
        FeedFilters filters = mFeedObjectsController.getFeedFilters();
        // Without filters there is nothing to show, so the current views and the progress state
        // are left as they are.
        if (filters == null) {
            return;
        }
        // Pull-to-refresh is switched on again here because an empty feed switches it off below.
        mPtrFrameLayout.setEnabled(true);
        // The normal display path. It chooses between the list and an empty state, then creates a
        // new adapter over the row data. It is deferred so the blog-status check below can skip
        // it.
        FunctionUtils.SimpleCallback didReloadFunction = new FunctionUtils.SimpleCallback() {
            @Override
            public void apply() {
                List<FeedObjectsAdaptorRowData> rowData = mFeedObjectsController.getRowData();
                if (rowData.size() > 0) {
                    Session session = Session.getInstance();
                    // Parents with no parent filters get no header. All other non-empty feeds show
                    // it, and resetHeaderViewDisplay then sizes it for the bar type.
                    if (session.isParentSession() && !session.getFeedFilters().hasParentFilters()) {
                        setFilterSwitcherHeaderHidden(true);
                    } else {
                        setFilterSwitcherHeaderHidden(false);
                    }
                    resetHeaderViewDisplay();
                    detachEmptyStateView();
                } else {
                    setFilterSwitcherHeaderHidden(true);
                    if (Session.getInstance().isParentSession()) {
                        displayEmptyStateView(EmptyState.Type.NO_POSTS_YET);
                    } else {
                        showClassroomEmptyView();
                    }
                    // An empty feed cannot be pulled to refresh. It stays off until the next
                    // processItems.
                    mPtrFrameLayout.setEnabled(false);
                }
                Activity activity = getActivity();
                if (activity != null) {
                    boolean isBlogFeed = mFeedObjectsController.getFeedFilters().isBlogFeed();
                    // Pull to refresh only works while the first preview page is shown
                    ItemPreviewPresenter.ViewPagerListener viewPagerListener = position -> mPtrFrameLayout.setEnabled(position == 0);
                    // A new adapter is created on every reload and replaces the old one, so the
                    // cell listener and blog mode always match the current filters.
                    mItemsAdaptor = new FeedItemsAdapter(activity, rowData, FeedItemsFragment.this, isBlogFeed, viewPagerListener);
                    mItemsListView.setAdapter(mItemsAdaptor);
                    mPtrFrameLayout.setVisibility(View.VISIBLE);
                }
            }
        };

        // A blog feed whose class blog is missing or disabled shows the enable-blog message
        // instead of the list. Every other case takes the normal path.
        if (filters.getClassObject() != null) {
            MCClass.ClassBlogStatus classBlogStatus = filters.getClassObject().getClassBlogStatus();
            if (filters.isBlogFeed()) {
                if (classBlogStatus == MCClass.ClassBlogStatus.MISSING || classBlogStatus == MCClass.ClassBlogStatus.DISABLED) {
                    showBlogEnableView(classBlogStatus);
                } else {
                    didReloadFunction.apply();
                }
            } else {
                didReloadFunction.apply();
            }
        } else {
            didReloadFunction.apply();
        }
        // Progress is hidden on every path, including the blog-enable view.
        showProgress(false);
    }

    @Override
    public void willReload() {
        if (isAttached()) {
            // The header is hidden while a reload is in flight. processItems shows it again when
            // rows arrive.
            setFilterSwitcherHeaderHidden(true);
        }
    }

    @Override
    public void didModifyRows() {
        if (isAttached()) {
            // Row changes from the controller, for example after approvals, refresh the adapter
            // and footer and may switch to an empty view.
            refreshRowsAndNotificationsFooter();
        }
    }

    // Cell Delegate Methods
    @Override
    public void didTapLikeButtonOnCell(final View view, final Item item) {
        Function<Person, Void> onLike = new Function<Person, Void>() {
            @Override
            public Void apply(Person person) {
                // Tapping toggles the like: a person who already liked the item unlikes it, and
                // anyone else likes it.
                if (item.isLikedBy(person)) {
                    performUnlikeItem(person, item, view);
                } else {
                    performLikeItem(person, item, view);
                }
                return null;
            }
        };

        // With no signed-in person, the like is made on behalf of a student picked from a dialog.
        Person person = Session.getInstance().getPerson();
        if (person == null) {
            new StudentPickerDialog(getActivity(), new StudentPickerDialog.StudentPickerDialogCallback() {
                @Override
                public void onStudentPickerDialogDidPickStudent(Person student) {
                    onLike.apply(student);
                }
            }).show();
        } else {
            onLike.apply(person);
        }
    }

    private void performLikeItem(Person person, Item item, View likeView) {
        ItemController itemController = new ItemController(item);
        itemController.likeItem(person, getActivity(), likeView, new Function<Boolean, Void>() {
            @Override
            public Void apply(Boolean input) {
                if (input && !input) {
                    refreshRowForObject(item);
                }
                return null;
            }
        });
        // The row is redrawn right after the request is sent, so the cell updates without waiting
        // for the server reply.
        refreshRowForObject(item);
    }

    private void performUnlikeItem(Person person, Item item, View likeView) {
        ItemController itemController = new ItemController(item);
        itemController.unlikeItem(person, getActivity(), likeView, new Function<Boolean, Void>() {
            @Override
            public Void apply(Boolean input) {
                if (input && !input) {
                    refreshRowForObject(item);
                }
                return null;
            }
        });
        refreshRowForObject(item);
    }

    @Override
    public void didTapCommentButtonOnCell(Item item) {
        // Opens the comments tab (tab 0) in compose mode.
        startCommentsActivity(item, true, 0);
    }

    @Override
    public void didTapDraftToEdit(final Item item) {
        // Drafts reopen in edit mode. This fragment is passed so the edit flow can report back to
        // it.
        ItemController.editItem(item.itemId, DraftItem.DraftItemMode.EDIT, getActivity(), this);
    }

    @Override
    public void didTapVideoPlayButtonOnCell(Item item) {
        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        // Only the video URL is passed; the player needs nothing else from the item.
        intent.putExtra(VideoPlayerActivity.VIDEO_URL_KEY, item.videoFileUrl);
        startActivity(intent);
    }

    @Override
    public void didTapMoreButtonOnCell(final View view, final Item item) {
        // mItem comes from the tapped view's tag, not from the item parameter, so later delete
        // results and downloads act on the item stored in the view.
        mItem = (Item) view.getTag();
        Function<Item, Void> deleteItemCallback = new Function<Item, Void>() {
            @Override
            public Void apply(Item input) {
                // The delete callback wraps the item in a row so it can use the same confirmation
                // dialog as the cell's delete button.
                FeedObjectsAdaptorRowData rowData = new FeedObjectsAdaptorRowData(input);
                deleteObject(rowData);
                return null;
            }
        };
        Function<Item, Void> editPeopleCallback = new Function<Item, Void>() {
            @Override
            public Void apply(Item from) {
                editPeople(from);
                return null;
            }
        };
        Function<Item, Void> assignFolderCallback = new Function<Item, Void>() {
            @Override
            public Void apply(Item from) {
                Intent intent = AssignFolderAndSkillsActivity.getIntent(getActivity(), AssignFolderAndSkillsActivity.Mode.FOLDER_ONLY, from);
                startActivityForResult(intent, Constants.REQUEST_CODE_ASSIGN_FOLDER_RESULT);
                return null;
            }
        };
        Function<Item, Void> editItemCallback = new Function<Item, Void>() {
            @Override
            public Void apply(Item from) {
                ItemController.editItem(from.itemId, DraftItem.DraftItemMode.EDIT, getActivity(), FeedItemsFragment.this);
                return null;
            }
        };
        Function<Item, Void> hideDraftCallback = new Function<Item, Void>() {
            @Override
            public Void apply(Item from) {
                // Hiding a draft only changes a local flag and redraws that row. onItemClick then
                // ignores taps on it.
                from.setShouldShowDraftContentsInFeed(false);
                refreshRowForObject(from);
                return null;
            }
        };
        final Function<Item, Void> duplicateCallback = new Function<Item, Void>() {
            @Override
            public Void apply(final Item item) {
                // Duplicates into the signed-in person's work. With no person, a student picker
                // chooses whose copy it is.
                Person currentStudent = Session.getInstance().getPerson();
                if (currentStudent != null) {
                    ItemController.duplicateItem(item, currentStudent, getActivity(), FeedItemsFragment.this);
                } else {
                    new StudentPickerDialog(getActivity(), new StudentPickerDialog.StudentPickerDialogCallback() {
                        @Override
                        public void onStudentPickerDialogDidPickStudent(Person student) {
                            ItemController.duplicateItem(item, student, getActivity(), FeedItemsFragment.this);
                        }
                    }).show();
                }
                return null;
            }
        };
        Function<Item, Void> editDateCallback = new Function<Item, Void>() {
            @Override
            public Void apply(final Item item) {
                // Changes the item's date through ItemController, then merges it into the feed.
                ItemController.editItemDate(getActivity(), item, new Function<Item, Void>() {
                    @Override
                    public Void apply(Item input) {
                        mergeAndRefreshItem(item);
                        return null;
                    }
                });
                return null;
            }
        };
        Function<Item, Void> blogCallback = new Function<Item, Void>() {
            @Override
            public Void apply(Item input) {
                didTapBlogButtonOnCell(input);
                return null;
            }
        };
        boolean isTeacherSession = Session.getInstance().isTeacherSession();
        // The hide-draft option is offered only to teachers and only on drafts. In every other
        // case null is passed so the menu can leave it out.
        Function<Item, Void> hideDraftCallbackToPass = (isTeacherSession && item.isDraft()) ? hideDraftCallback : null;

        // All the callbacks are handed to ItemController, which builds the popup and calls the
        // callback for whichever entry is chosen.
        ItemController.showItemActionPopupMenu(item, view, getActivity(), this, deleteItemCallback, editPeopleCallback,
                assignFolderCallback, editItemCallback, duplicateCallback, editDateCallback, blogCallback, hideDraftCallbackToPass);

    }

    @Override
    public void didTapAssignFolderButtonOnCell(Item item) {
        // Kept in a field so onDestroy can dismiss it. Its results come back through the
        // EditFolderItemDialogCallback methods.
        mDismissibleDialog = new QuickEditFolderItemDialog(getActivity(), item, this);
        mDismissibleDialog.show();
    }

    @Override
    public void didTapAssignSkillButtonOnCell(Item item) {
        // Opens the skill dialog. An OK result carries the updated item, which is merged in
        // onActivityResult.
        startActivityForResult(AssignSkillDialogActivity.getIntent(getActivity(), item), Constants.REQUEST_CODE_ASSIGN_SKILL_RESULT);
    }

    @Override
    public void didTapPrivateNotesButtonOnCell(View view, Item item) {
        // Opens the private notes tab (tab 1) in compose mode.
        startCommentsActivity(item, true, 1);
    }

    @Override
    public void didTapBlogButtonOnCell(final Item item) {
        // Adds the item to the blog and redraws its row with the item returned by the call.
        ItemController.toggleBlog(true, item, getActivity(), new Function<Item, Void>() {
            @Override
            public Void apply(Item input) {
                refreshRowForObject(input);
                return null;
            }
        });
    }

    @Override
    public void didTapBlogGearButtonOnCell(BlogDashboardInfo blogDashboardInfo) {
        Intent intent = new Intent(getActivity(), BlogAppearanceActivity.class);
        startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_BLOG_APPEARANCE);
    }

    @Override
    public void didTapBlogTitleButtonOnCell(final BlogDashboardInfo blogDashboardInfo) {
        final MaterialDialog dialog = new MaterialDialog(getActivity());
        // The blog's name becomes the title. The body layout is filled in after show().
        dialog.setTitle(blogDashboardInfo.blog.name);
        dialog.setContentView(R.layout.dialog_blog_info);
        dialog.setNegativeButton("Dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Only teachers get the button that opens the blog in a browser; everyone else sees just
        // the info and Dismiss.
        if (Session.getInstance().isTeacherSession()) {
            dialog.setPositiveButton("Open in Web Browser", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String url = blogDashboardInfo.blog.url;
                    Utils.openURL(getActivity(), url);
                }
            });
        }
        dialog.show();
        // The URL button and description are looked up after show(), from the content view set
        // above.
        final Button urlButton = (Button) dialog.findViewById(R.id.url_button);
        TextView descriptionLabel = (TextView) dialog.findViewById(R.id.description_label);
        final String url = blogDashboardInfo.blog.url;
        urlButton.setText(url);
        urlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is shown to everyone but opens only for teachers, which matches the
                // positive button.
                if (Session.getInstance().isTeacherSession()) {
                    Utils.openURL(getActivity(), url);
                }
            }
        });
        descriptionLabel.setText(blogDashboardInfo.blog.description);
    }

    @Override
    public void didTapViewMoreCommentsOnCell(Item item) {
        // Opens comments for reading, not composing, on the first tab.
        startCommentsActivity(item, false, 0);
    }

    @Override
    public void didTapProfileLayoutsOnCell(Item item) {
        // Parents get no action here. Untagged items open the tag editor for teachers outside the
        // blog feed, and tagged items list their students.
        if (!Session.getInstance().isParentSession()) {
            if (item.peopleTags.isEmpty()) {
                if (Session.getInstance().isTeacherSession() && !mFeedObjectsController.getFeedFilters().isBlogFeed()) {
                    editPeople(item);
                }
            } else {
                Intent intent = new Intent(getActivity(), TaggedStudentsActivity.class);
                Gson gson = new Gson();
                // The whole item is sent as JSON, and the tagged students screen reads the people
                // from it.
                String taggedPersons = gson.toJson(item);
                intent.putExtra("ITEM_JSON_KEY", taggedPersons);
                startActivity(intent);
            }
        }
    }

    @Override
    public void didTapApproveButtonOnCell(FeedObjectsAdaptorRowData rowData) {
        approveObject(rowData);
    }

    @Override
    public void didTapSendBackButtonOnCell(FeedObjectsAdaptorRowData rowData) {
        // When a Plus promo applies, the promo is shown first and the row is stored in its extras.
        // onActivityResult finishes the send-back after an upgrade. Without a promo the object is
        // sent back at once.
        Intent intent = PlusPromoActivity.getIntentIfPromoAvailable(getActivity(),
                PlusPromoActivity.DisplayContentType.SEND_BACK,
                Session.getInstance().getPlusInfo());
        if (intent != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("mRowData", rowData);
            intent.putExtras(bundle);
            startActivityForResult(intent, Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE);
        } else {
            sendBackObject(rowData);
        }
    }

    @Override
    public void didTapRejectButtonOnCell(View view, final FeedObjectsAdaptorRowData rowData) {
        if (rowData.type == FeedObjectsAdaptorRowData.Type.ITEM) {
            // Rejecting deletes the item through the approval controller and refetches on a
            // version conflict.
            Function<Void, Void> onReject = new Function<Void, Void>() {
                @Override
                public Void apply(Void input) {
                    final String currentClassId = mFeedObjectsController.getFeedFilters().getClassObject().classId;
                    FunctionUtils.SimpleCallback simpleRefreshItemCallback = new FunctionUtils.SimpleCallback() {
                        @Override
                        public void apply() {
                            handleUnapprovedItemsVersionError();
                        }
                    };
                    ApprovalController.rejectOrDeleteObject(getActivity(), currentClassId, rowData.toFeedObject(), simpleRefreshItemCallback);
                    return null;
                }
            };

            // The other popup choice removes the item from the blog (toggleBlog with false) and
            // redraws its row.
            Function<Void, Void> onTapWithBlog = new Function<Void, Void>() {

                @Override
                public Void apply(Void input) {
                    ItemController.toggleBlog(false, rowData.item, getActivity(), new Function<Item, Void>() {
                        @Override
                        public Void apply(Item input) {
                            refreshRowForObject(input);
                            return null;
                        }
                    });
                    return null;
                }
            };

            // Items may get a popup that offers both choices. When ItemController does not show
            // one, the usual delete confirmation appears instead. Comment rows always get the
            // delete confirmation.
            boolean didShowOverflow = ItemController.showRejectItemPopup(rowData.item, view, getActivity(), onReject, onTapWithBlog);
            if (!didShowOverflow) {
                deleteObject(rowData);
            }
        } else {
            deleteObject(rowData);
        }
    }

    @Override
    public void didTapInResponseToPromptLayoutOnCell(Item item) {
        // Anyone who is not a parent may edit or respond to the prompt; parents only view it.
        boolean isResponsible = !Session.getInstance().isParentSession();
        PromptViewLayout.ViewMode viewMode = isResponsible ? PromptViewLayout.ViewMode.DETAIL_EDIT_RESPOND : PromptViewLayout.ViewMode.DETAIL_VIEW_ONLY;
        startActivityForResult(
                PromptViewUtils.getPromptDetailsIntentForActivity(getActivity(), item.inResponsePrompt, viewMode, isResponsible),
                Constants.REQUEST_CODE_SHOW_PROMPT_DETAILS);
    }

    @Override
    public void didTapItemPreviewOnUnapprovedComment(Comment comment) {
        // The comment's item becomes mItem, so a deletion reported by the item screen removes that
        // item.
        mItem = comment.item;
        Intent intent = new Intent(getActivity(), ItemActivity.class);
        intent.putExtra("ITEM_ID_KEY", mItem.itemId);
        startActivityForResult(intent, Constants.REQUEST_CODE_ITEM_ACTIVITY_RESULT);
    }

    private void startCommentsActivity(Item item, boolean shouldStartInEditMode, int selectedTabNum) {
        // The blog flag and the tab number tell the comments screen which mode and tab to open.
        // Its OK result is merged through onActivityResult.
        boolean isBlogFeed = mFeedObjectsController.getFeedFilters().isBlogFeed();
        Intent intent = new Intent(getActivity(), CommentsAndPrivateNotesActivity.class);
        intent.putExtra("ITEM_ID_KEY", item.itemId);
        intent.putExtra("SHOULD_COMPOSE_KEY", shouldStartInEditMode);
        intent.putExtra("IN_BLOG_MODE", isBlogFeed);
        intent.putExtra("SELECTED_TAB_NUM", selectedTabNum);
        startActivityForResult(intent, Constants.REQUEST_CODE_COMMENTS_ACTIVITY_RESULT);
    }

    // Empty State Methods
    private void showBlogEnableView(MCClass.ClassBlogStatus classBlogStatus) {
        // Used only for blog feeds whose blog status is missing or disabled. The message differs,
        // and only a missing blog gets a set-up button.
        mEmptyContentView.setVisibility(View.VISIBLE);
        mEmptyMessageLabel.setVisibility(View.VISIBLE);
        switch (classBlogStatus) {
            case DISABLED:
                mEmptyButton.setVisibility(View.GONE);
                mEmptyMessageLabel.setText(
                        "Your class blog is currently disabled. You can turn it on from the Manage Class menu.");
                break;
            case MISSING:
                mEmptyButton.setVisibility(View.VISIBLE);
                mEmptyMessageLabel.setText("Your class doesn't have a blog yet.");
                mEmptyButton.setText("Set up a class blog now");
                // The button then opens CreateBlogIntroActivity through the listener in
                // onCreateView.
                mEmptyButtonType = EmptyButtonType.ENABLE_BLOG;
                break;
            default:
                break;
        }
    }

    private void showClassroomEmptyView() {
        // Progress is hidden first, because this view can replace a fetch that showed it.
        showProgress(false);
        mEmptyContentView.setVisibility(View.VISIBLE);
        mEmptyMessageLabel.setVisibility(View.VISIBLE);
        // The button starts hidden; only the unapproved branches below show it and choose its
        // type.
        mEmptyButton.setVisibility(View.GONE);

        Session session = Session.getInstance();
        FeedFilters feedFilters = session.getFeedFilters();
        Activity activity = getActivity();
        String allApprovedString;
        switch (feedFilters.getApprovalStatus()) {
            case UNAPPROVED:
                AbstractPersonSummary studentFilter = feedFilters.getStudentFilter();
                // With no student filter the whole class is approved, so the button returns to the
                // approved journal. With a student filter the button clears it to show every
                // student's pending items.
                if (studentFilter == null) {
                    mEmptyMessageLabel.setText(R.string.fragment_feed_items_all_approved);
                    mEmptyButton.setText(R.string.fragment_feed_items_all_approved_journal_switcher);
                    mEmptyButton.setVisibility(View.VISIBLE);
                    mEmptyButtonType = EmptyButtonType.SWITCH_TO_CLASS_JOURNAL;
                } else {
                    allApprovedString = activity.getString(R.string.fragment_feed_items_all_approved_student, studentFilter.ap_getName());
                    mEmptyMessageLabel.setText(allApprovedString);
                    mEmptyButton.setText(R.string.fragment_feed_items_view_approved_items);
                    mEmptyButton.setVisibility(View.VISIBLE);
                    mEmptyButtonType = EmptyButtonType.VIEW_ALL_UNAPPROVED_ITEMS;
                }
                break;
            case ALL:
            case APPROVED:
                Tag journalFeedTag = feedFilters.getJournalFeedTag();
                AbstractPersonSummary filteredStudent = feedFilters.getStudentFilter();
                // A folder filter takes priority. Messages then depend on whether a student is
                // also filtered and on whether the viewer is a teacher.
                if (journalFeedTag != null) {
                    if (filteredStudent != null) {
                        if (session.isTeacherSession()) {
                            mEmptyMessageLabel.setText(activity.getString(R.string.fragment_feed_items_student_no_items, filteredStudent.ap_getName()));
                        } else {
                            mEmptyMessageLabel.setText(activity.getString(R.string.fragment_feed_items_no_items_student, filteredStudent.ap_getName(), journalFeedTag.tagName));
                        }
                    } else {
                        if (session.isTeacherSession()) {
                            mEmptyMessageLabel.setText(activity.getString(R.string.fragment_feed_items_no_items_teacher_folder, journalFeedTag.tagName));
                        } else {
                            mEmptyMessageLabel.setText(activity.getString(R.string.fragment_feed_items_no_items_student_folder, journalFeedTag.tagName));
                        }
                    }
                } else if (filteredStudent != null) {
                    if (session.isTeacherSession()) {
                        mEmptyMessageLabel.setText(activity.getString(R.string.fragment_feed_items_student_no_items, filteredStudent.ap_getName()));
                    } else {
                        mEmptyMessageLabel.setText(activity.getString(R.string.fragment_feed_items_class_student_no_items, filteredStudent.ap_getName()));
                    }
                } else if (feedFilters.getSkillFilter() != null) {
                    mEmptyMessageLabel.setText(R.string.empty_state_no_items_tagged_with_skills);
                } else {
                    // An unfiltered, empty teacher journal uses the presenter's empty state. Its
                    // button opens the prompt library as a request from the host activity.
                    if (session.isTeacherSession()) {
                        displayEmptyStateView(EmptyState.Type.TEACHER_JOURNALS_FEED);

                        mView.findViewById(R.id.empty_state_btn).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(activity, PromptLibraryActivity.class);
                                        activity.startActivityForResult(intent, Constants.REQUEST_CODE_OPEN_PROMPT_LIBRARY);
                                    }
                                }
                        );
                    } else if (session.isClassroomAddOnlyMode()) {
                        // Add-only mode has its own message, since students' work is hidden there.
                        mEmptyMessageLabel.setText(R.string.fragment_feed_items_no_items_students_work_visibility_hidden);
                    } else {
                        mEmptyMessageLabel.setText(R.string.fragment_feed_items_no_items_add_item);
                    }
                }

                break;
        }

        // Every label set above gets the same bold, centered styling.
        mEmptyMessageLabel.setTypeface(null, Typeface.BOLD);
        mEmptyMessageLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        // The pull frame stays visible only in the main feed menu, where the empty view sits with
        // the list; other menus hide it.
        if (session.getMenuType() == Session.MenuType.FEED) {
            mPtrFrameLayout.setVisibility(View.VISIBLE);
        } else {
            mPtrFrameLayout.setVisibility(View.GONE);
        }

    }

    private void refreshRowsAndNotificationsFooter() {
        // Needs the adapter from processItems; until then mItemsAdaptor is null. An empty result
        // switches to the parent or classroom empty view.
        mItemsAdaptor.updateRowData(mFeedObjectsController.getRowData());
        mItemsAdaptor.notifyDataSetChanged();
        refreshNotificationsFooter();
        if (!mFeedObjectsController.hasItems()) {
            if (Session.getInstance().isParentSession()) {
                displayEmptyStateView(EmptyState.Type.NO_RECENT_POSTS);
            } else {
                showClassroomEmptyView();
            }
        }
    }

    /**
     * Teachers and students lose their student filter, parents keep the child. All sessions lose
     * the folder tag, then the header is redrawn and the feed refetched.
     */
    private void clearFeedFilters() {
        Session session = Session.getInstance();
        FeedFilters feedFilters = session.getFeedFilters();
        if (!session.isParentSession()) {
            feedFilters.setStudentFilter(null, true);
        }
        mFeedObjectsController.clearFolderTag();
        refreshFilterHeader();
        fetchItems(mFeedObjectsController.getFeedFilters(), true);
    }

    public void mergeAndRefreshItem(Item item) {
        // Does nothing when the feed is empty or the item is not loaded, so an edit in another
        // screen only touches matching loaded items.
        if (mFeedObjectsController.hasItems()) {
            FeedObject feedObject = (FeedObject) mFeedObjectsController.getObjectsList().findObjectById(item.itemId);
            if (feedObject == null) {
                return;
            }

            FeedFilters filters = Session.getInstance().getFeedFilters();
            // When approval status is unchanged, the edit is merged into the loaded copy. An item
            // that became approved while the unapproved feed is open is not merged and only the
            // rows are refreshed. Every other change is merged.
            if (feedObject.item.isApproved() == item.isApproved()) {
                ItemController.mergeItemUIElements(feedObject.item, item);
                refreshRowsAndNotificationsFooter();
            } else if (filters.isUnapprovedFeed() && item.isApproved()) {
                refreshRowsAndNotificationsFooter();
            } else {
                ItemController.mergeItemUIElements(feedObject.item, item);
                refreshRowsAndNotificationsFooter();
            }
        }
    }


    @Override
    public void displayEmptyStateView(EmptyState.Type emptyStateType) {
        // Hides the classroom empty content first, so the two empty-state styles never show
        // together.
        mEmptyContentView.setVisibility(View.GONE);
        mEmptyStatePresenter.displayEmptyState(emptyStateType, mPtrFrameLayout);
    }

    @Override
    public void detachEmptyStateView(){
        // Called from fetchItems and processItems to clear the presenter's view before a list or a
        // new load shows.
        mEmptyStatePresenter.removeEmptyState();
    }


    private void setFilterSwitcherHeaderHidden(boolean isHidden) {
        mFilterHeaderLayout.setVisibility(isHidden ? View.GONE : View.VISIBLE);
        // The header's visibility sets the list's top padding, so padding is recalculated with
        // every change.
        updateListViewBottomPadding();
    }

    private void showProgress(boolean show) {
        // Only toggles the spinner. fetchItems and processItems decide when the list is hidden or
        // shown.
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == AppPermissionsUtils.REQUEST_CODE_DOWNLOAD_ITEM_PERMISSION) {
            // A granted download permission downloads mItem, which the more menu set before it
            // asked.
            AppPermissionsUtils.handleItemDownloadPermissionResult(getActivity(), grantResults,
                    () -> ItemDownloadManager.getInstance().downloadItem(mItem, getActivity()), null);
        }
    }

    private void updateListViewBottomPadding() {
        // The bottom padding is the base spacing plus one approval view's height for each footer
        // section shown. With 16px spacing and two 56px sections it is 16 + 56 + 56 = 128. The top
        // padding keeps the first row below the filter bar while the bar shows.
        int bottomPadding = (int) getResources().getDimension(R.dimen.feed_approval_vertical_spacing);
        if (!mFeedApprovalFooterLayout.isPostsViewHidden()) {
            bottomPadding += mFeedApprovalFooterLayout.getSingleApprovalViewVerticalSpace();
        }
        if (!mFeedApprovalFooterLayout.isFamiliesViewHidden()) {
            bottomPadding += mFeedApprovalFooterLayout.getSingleApprovalViewVerticalSpace();
        }
        int horizontalPadding = (int) getResources().getDimension(R.dimen.item_feed_horizontal_padding);
        int topPadding = (mFilterHeaderLayout.getVisibility() == View.VISIBLE) ? getMaxHeaderHeightPixels() : 0;
        mItemsListView.setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding);
    }

    // FilterHeaderLayout callbacks
    @Override
    public void onFilterButtonClicked() {
        // Parents with a filterable header go to the folder picker; everyone else goes to the
        // class filter screen.
        if (mFilterHeaderLayout.isParentFilterable()) {
            goToFolderPickerActivity(getActivity());
        } else {
            startClassFilterActivity();
        }
    }

    @Override
    public void onClearFiltersButtonClicked() {
        FeedFilters filters = Session.getInstance().getFeedFilters();
        if (mFilterHeaderLayout.isParentFilterable()) {
            // With nothing to clear, the clear button opens the matching picker. A parent with a
            // folder tag, or a class feed with filters, has its filters cleared.
            if (filters.getJournalFeedTag() == null) {
                goToFolderPickerActivity(getActivity());
            } else {
                clearFeedFilters();
            }
        } else {
            if (filters.hasClassFeedFilters()) {
                clearFeedFilters();
            } else {
                startClassFilterActivity();
            }
        }
    }

    private void resetHeaderViewDisplay() {
        // Static bars are always shown. Dynamic bars are fully shown when class filters are active
        // and collapsed to zero height otherwise. NO_FILTER hides the header.
        switch (mFilterHeaderLayout.getFilterLayoutConfiguration()) {
            case CLASS_STATIC_BAR:
            case CLASS_STATIC_BAR_NO_SWITCHER:
            case PARENT_JOURNAL_STATIC_BAR:
                setFilterSwitcherHeaderHidden(false);
                break;
            case CLASS_DYNAMIC_BAR_SWITCHER:
            case CLASS_DYNAMIC_BAR_NO_SWITCHER:
                setFilterSwitcherHeaderHidden(false);
                FeedFilters filters = Session.getInstance().getFeedFilters();
                if (filters != null && filters.hasClassFeedFilters()) {
                    setHeaderDisplayHeightPixels(getMaxHeaderHeightPixels());
                } else {
                    setHeaderDisplayHeightPixels(0);
                }
                break;
            case NO_FILTER:
                setFilterSwitcherHeaderHidden(true);
                break;
        }
    }

    private void addPtrFilterHeaderUIHandler() {
        mPtrFrameLayout.addPtrUIHandler(
                new PtrUIHandler() {
                    @Override
                    public void onUIReset(PtrFrameLayout frame) {

                    }

                    @Override
                    public void onUIRefreshPrepare(PtrFrameLayout frame) {

                    }

                    @Override
                    public void onUIRefreshBegin(PtrFrameLayout frame) {
                    }

                    @Override
                    public void onUIRefreshComplete(PtrFrameLayout frame) {
                    }


                    @Override
                    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {

                        // The handler stays installed when the bar type changes, so it checks
                        // again at every position update.
                        if (!mFilterHeaderLayout.isDynamicBar()) {
                            return;
                        }
                        int currentY = ptrIndicator.getCurrentPosY();
                        setFilterSwitcherHeaderHidden(false);
                        // A growing Y means the frame is being pulled down, which counts as
                        // scrolling up in this fragment's terms.
                        mIsScrollingUp = (currentY > mPreviousScrollOffset);
                        int maxHeight = getMaxHeaderHeightPixels();
                        // With a maximum of 100 px and 40 px shown, a pull to 60 animates and
                        // shows 60 px. A pull to 120 fails both tests, so the header snaps to the
                        // full 100 px.
                        boolean shouldAnimate = (mIsScrollingUp && currentY <= maxHeight && mHeaderDisplayHeight != maxHeight) || ((!mIsScrollingUp && mHeaderDisplayHeight < maxHeight));
                        int yGive = shouldAnimate ? currentY : maxHeight;
                        mPreviousScrollOffset = currentY;
                        // While the frame is pulled down, onScroll stops moving the header.
                        mIsTopScroll = mPreviousScrollOffset > 0;
                        setHeaderDisplayHeightPixels(yGive);

                    }
                });
    }

    /**
     * Moves the header by changing its top margin. A negative margin slides it up under the top
     * edge.
     */
    private void setHeaderDisplayHeightPixels(int desiredDisplayHeight) {
        mHeaderDisplayHeight = desiredDisplayHeight;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFilterHeaderLayout.getLayoutParams();
        int totalHeight = getMaxHeaderHeightPixels();
        // With a 100 px header, asking for 30 px gives a margin of -70; asking for 0 gives -100,
        // fully hidden.
        params.topMargin = desiredDisplayHeight - totalHeight;
        mFilterHeaderLayout.setLayoutParams(params);
    }

    private int getMaxHeaderHeightPixels() {
        // The full header height from resources is the upper limit for every display height set in
        // this fragment.
        return (int) getResources().getDimension(R.dimen.feed_filter_header_height);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // An upward fling shows the whole header at once instead of sliding it partway.
        if (scrollState == SCROLL_STATE_FLING) {
            if (mIsScrollingUp) {
                setFilterSwitcherHeaderHidden(false);
                setHeaderDisplayHeightPixels(getMaxHeaderHeightPixels());
            }
        }
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Reaching the last row asks the controller for more when it allows it. With 10 as the
        // first visible, 5 visible and 15 in total, 10 + 5 = 15 triggers a load.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
            if (mFeedObjectsController != null && mFeedObjectsController.canLoadMore()) {
                mFeedObjectsController.loadMore();
            }
        }

        View c = listView.getChildAt(0);
        // The header logic runs only for a dynamic bar, when no pull is in progress and the list
        // has a child to measure.
        if (!mFilterHeaderLayout.isDynamicBar() || mIsTopScroll || c == null) {
            return;
        }

        // Estimates the scroll offset as if every row had the first child's height. With position
        // 3, a 200 px row and a top of -50, the offset is 3*200 + 50 = 650.
        int newOffset = (mItemsListView.getFirstVisiblePosition() * c.getHeight() - c.getTop());
        if (newOffset < mPreviousYOffset) {
            mIsScrollingUp = true;
        } else if (newOffset > mPreviousYOffset) {
            mIsScrollingUp = false;
        }

        // A change of top row overrides the pixel comparison, since the estimate jumps when rows
        // differ in height.
        if (mPreviousTopCellIndex < firstVisibleItem) {
            mIsScrollingUp = false;
        } else if (mPreviousTopCellIndex > firstVisibleItem) {
            mIsScrollingUp = true;
        }

        // The header hides only after scrolling down more than 50 dp, so small movements near the
        // top keep it on screen.
        int differenceMarginPixels = DimensionUtils.dpToPixels(getActivity(), 50);
        if (!mIsScrollingUp && newOffset > differenceMarginPixels && mFilterHeaderLayout.getVisibility() == View.VISIBLE) {
            setFilterSwitcherHeaderHidden(true);
            setHeaderDisplayHeightPixels(0);
        }

        // The values are stored for the next call to compare against.
        mPreviousTopCellIndex = firstVisibleItem;
        mPreviousYOffset = newOffset;
    }

    @Override
    public void onEditFolderDialogFailedToUpdateItem(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(getActivity(), error);
    }

    @Override
    public void onEditFolderDialogDidUpdateItem(Item item) {
        // A null item leaves the feed unchanged; otherwise the folder change is merged into the
        // loaded copy.
        if (item != null) {
            mergeAndRefreshItem(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FeedObjectsAdaptorRowData item = (FeedObjectsAdaptorRowData) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        switch (item.type) {
            case ITEM:
                // A draft hidden by the more menu ignores taps; other items open the detail
                // screen.
                if (item.item.isDraft() && !item.item.shouldShowDraftContentsInFeed()) {
                    break;
                }
                startDetailActivity(item.item);
                break;
            // An error row retries. With items loaded it loads more and redraws so the error row
            // can update. With nothing loaded it refetches the whole feed.
            case ERROR:
                if (mFeedObjectsController.hasItems()) {
                    mFeedObjectsController.loadMore();
                    if (mItemsAdaptor != null) {
                        mItemsAdaptor.updateRowData(mFeedObjectsController.getRowData());
                        mItemsAdaptor.notifyDataSetChanged();
                    }
                } else {
                    fetchItems(Session.getInstance().getFeedFilters(), true);
                }
                break;
            case COMMENT:
                // A comment row opens its item's comments for reading.
                startCommentsActivity(item.comment.item, false, 0);
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller is serialized whole, with its loaded data, so onCreateView can restore
        // the list without fetching again.
        outState.putSerializable(ITEMS_CONTROLLER_TAG, mFeedObjectsController);
        if (mItem != null) {
            outState.putSerializable("ITEM", mItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mItemsAdaptor != null) {
            // Pauses any audio the adapter is playing when the fragment leaves the foreground.
            mItemsAdaptor.pauseAudio();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The skip flag applies to a single resume. It is cleared here so the next resume checks
        // again.
        if (mDisableNewItemsCheck) {
            mDisableNewItemsCheck = false;
        } else {
            // If either badge manager already wants the indicator, the button shows at once.
            // Otherwise the controller checks the server for new items.
            if (mFamilyNotificationCountManager.isShouldShowNewFeedItemsIndicator() || mClassNotificationCountManager.isShouldShowNewFeedItemsIndicator()) {
                showShouldRefreshButton(getString(R.string.feed_new_button_text));
            } else {
                checkNewItems();
            }
        }
        // The footer is redrawn on every resume, since approvals may have changed in other
        // screens.
        refreshNotificationsFooter();
    }

    private void checkNewItems() {
        mFeedObjectsController.checkNewItems();
    }

    private void startDetailActivity(final Item item) {
        // The opened item becomes mItem, so a deletion reported by ItemActivity removes it.
        mItem = item;
        boolean isBlogFeed = mFeedObjectsController.getFeedFilters().isBlogFeed();
        Intent intent = new Intent(getActivity(), ItemActivity.class);
        intent.putExtra("ITEM_JSON_KEY", mItem);
        intent.putExtra("IN_BLOG_MODE", isBlogFeed);
        startActivityForResult(intent, Constants.REQUEST_CODE_ITEM_ACTIVITY_RESULT);
    }

    @Override
    public void showShouldRefreshButton(String message) {
        // The prompt is shown only while attached and never with a static bar.
        if (isAttached() && !mFilterHeaderLayout.isStaticBar()) {
            mNewItemsButton.setText(message);
            mNewItemsButton.showNewItemsButton();
        }
    }

    private void refreshFilterHeader() {
        mFilterHeaderLayout.refreshLayout();
    }

    public void refreshRowForObject(FeedObject feedObject) {
        int firstVisiblePos = mItemsListView.getFirstVisiblePosition();
        int lastVisiblePos = mItemsListView.getLastVisiblePosition();

        // Scans only the visible rows and compares by reference. The matching child is passed as
        // the convert view so the adapter can rebind it without redrawing the whole list.
        // Off-screen rows are not touched here.
        for (int i = firstVisiblePos; i <= lastVisiblePos; i++) {
            FeedObjectsAdaptorRowData rowData = (FeedObjectsAdaptorRowData) mItemsListView.getItemAtPosition(i);
            if (rowData.type == FeedObjectsAdaptorRowData.Type.ITEM && rowData.item == feedObject.item) {
                View view = mItemsListView.getChildAt(i - firstVisiblePos);
                mItemsListView.getAdapter().getView(i, view, mItemsListView);
                break;
            } else if (rowData.type == FeedObjectsAdaptorRowData.Type.COMMENT && rowData.comment == feedObject.comment) {
                View view = mItemsListView.getChildAt(i - firstVisiblePos);
                mItemsListView.getAdapter().getView(i, view, mItemsListView);
                break;
            }
        }
    }

    /**
     * Like the FeedObject version but matches item rows only, comparing the item by reference.
     */
    public void refreshRowForObject(Item item) {
        int firstVisiblePos = mItemsListView.getFirstVisiblePosition();
        int lastVisiblePos = mItemsListView.getLastVisiblePosition();
        for (int i = firstVisiblePos; i <= lastVisiblePos; i++) {
            FeedObjectsAdaptorRowData rowData = (FeedObjectsAdaptorRowData) mItemsListView.getItemAtPosition(i);
            if (rowData.type == FeedObjectsAdaptorRowData.Type.ITEM && rowData.item == item) {
                View view = mItemsListView.getChildAt(i - firstVisiblePos);
                mItemsListView.getAdapter().getView(i, view, mItemsListView);
                break;
            }
        }
    }
}
