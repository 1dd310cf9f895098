/*
 * Loads a paged feed of items and comments through NetworkAdaptor and keeps the latest list,
 * approval infos, blog dashboard and unapproved count. It turns that state into adapter rows.
 * reload picks a request from the session type and the filters. loadMore appends the next page
 * using the list's nextToken, and checkNewItems asks the server whether anything is newer than the
 * top item. Every request reports back through an anonymous APICallback that updates the fields
 * and then notifies the optional ItemsControllerCallback. loadMore and checkNewItems work on the
 * list from an earlier successful reload.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.FeedObjectsAdaptorRowData;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo;
import seesaw.shadowpuppet.co.seesaw.model.API.ChildItemsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ClassItemsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ShouldRefreshFeedResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.API.journals.ChildClass;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPersonSummary;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.FeedObjectApprovalInfo;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Fetches and provides Feed Objects to the UI
 */
public class FeedObjectsController implements Serializable {

    /**
     * Optional listener. Every notification checks it for null, so a controller built without one,
     * or after destroy, updates its state silently. It is transient and so is not kept when the
     * controller is serialized.
     */
    private transient ItemsControllerCallback mCallback;
    /**
     * Holds the latest reload or page request so it can be cancelled. Each reload and loadMore
     * replaces it, so only the newest request is reachable here.
     */
    private transient NetworkAdaptor.APICallback mLoadItemsCallback;
    /**
     * Kept apart from the load request so a new-items check can run alongside a reload or page
     * load. Each new check cancels the previous one.
     */
    private transient NetworkAdaptor.APICallback mShouldRefreshCallback;
    /**
     * Null until a reload succeeds, and reset to null at the start of every reload. A successful
     * reload replaces it wholesale, while loadMore appends to it.
     */
    private APIObjectList<FeedObject> mFeedObjectsList = null;

    /**
     * Set when a page request starts and cleared on its success, its failure or cancellation.
     * canLoadMore reads it so that two page requests never overlap.
     */
    private boolean mIsLoadingMore = false;
    /**
     * Only reloadFamilyMainFeed sets this flag. Class and child-class reloads leave it false.
     */
    private boolean mIsLoadingFamilyFeed = false;
    private ApprovalInfosController mApprovalInfosController = null;
    private BlogDashboardInfo mBlogDashboardInfo = null;
    /**
     * -1 means the last class reload reported no positive count. getUnapprovedItemSize returns
     * this value only when there is no approval-info controller.
     */
    private int mClassUnapprovedItemCount = -1;
    private FeedFilters mFeedFilters = null;
    /**
     * Summary of the last reload or page failure. While it is set, canLoadMore is false and
     * getRowData shows an error row instead of the loading or caught-up footer. reload and
     * loadMore clear it before issuing their requests.
     */
    private NetworkAdaptor.ErrorSummary mLoadingError = null;

    public enum FeedApprovalStatus {
        ALL,
        APPROVED,
        UNAPPROVED
    }

    /**
     * Reloads call willReload before the request and then either didReload or didFailToReload.
     * Page loads have no "will" step; they report only didLoadMore or didFailToLoadMore.
     */
    public interface ItemsControllerCallback {
        void willReload();

        void didReload();

        void didFailToReload(NetworkAdaptor.Error error);

        void didLoadMore();

        void didFailToLoadMore(NetworkAdaptor.Error error);

        void didModifyRows();

        void showShouldRefreshButton(String buttonTitle);
    }

    /**
     * Leaves the listener null, so results are stored without any notification.
     */
    public FeedObjectsController() {
    }

    public FeedObjectsController(ItemsControllerCallback callback) {
        mCallback = callback;
    }

    /**
     * Asks both outstanding requests to cancel. It is also called by reload and destroy.
     */
    public void cancelNetworkRequests() {
        if (mLoadItemsCallback != null) {
            mLoadItemsCallback.cancel();
        }
        if (mShouldRefreshCallback != null) {
            mShouldRefreshCallback.cancel();
        }

        // Both loading flags are reset here because their requests were cancelled.
        mIsLoadingMore = false;
        mIsLoadingFamilyFeed = false;
    }

    /**
     * Cancels the requests first and then drops the listener. Any result that still arrives only
     * updates fields.
     */
    public void destroy() {
        cancelNetworkRequests();
        mCallback = null;
    }

    public BlogDashboardInfo getBlogDashboardInfo() {
        return mBlogDashboardInfo;
    }

    /**
     * Reads the filters given to reload, so it needs a prior reload call.
     */
    public Person getChild() {
        return mFeedFilters.getChild();
    }

    public FeedFilters getFeedFilters() {
        return mFeedFilters;
    }

    public APIObjectList<FeedObject> getObjectsList() {
        return mFeedObjectsList;
    }

    /**
     * Builds rows in display order. An optional blog dashboard row comes first, then a date header
     * before each run of objects whose SectionData differs from the previous one, then one footer.
     * For example, two items from one day and a comment from the next day give header, item, item,
     * header, comment, footer.
     */
    public List<FeedObjectsAdaptorRowData> getRowData() {
        List<FeedObjectsAdaptorRowData> data = new LinkedList<FeedObjectsAdaptorRowData>();

        // This also gates the empty-state message below, so a blog feed without dashboard info
        // shows no message.
        boolean includeBlogDashboard = mFeedFilters.isBlogFeed() && mBlogDashboardInfo != null;

        if (includeBlogDashboard) {
            data.add(new FeedObjectsAdaptorRowData(mBlogDashboardInfo));
        }

        if (hasItems()) {
            FeedObjectsAdaptorRowData.SectionData lastSection = null;
            for (FeedObject feedObject : mFeedObjectsList.objects) {
                // Consecutive objects whose SectionData compares equal share one header, so
                // headers reflect runs in list order rather than unique dates.
                FeedObjectsAdaptorRowData.SectionData section = new FeedObjectsAdaptorRowData.SectionData(feedObject.getCreatedDate());
                if (lastSection == null || !section.equals(lastSection)) {
                    lastSection = section;
                    data.add(new FeedObjectsAdaptorRowData(section));
                }

                // Objects of any other type add no row of their own.
                switch (feedObject.getType()) {
                    case ITEM:
                        data.add(new FeedObjectsAdaptorRowData(feedObject.item));
                        break;
                    case COMMENT:
                        data.add(new FeedObjectsAdaptorRowData(feedObject.comment));
                        break;
                }
            }

            // Footer priority: an error row first, then a loading row while the server reports
            // more pages, and otherwise the caught-up footer.
            if (mLoadingError != null) {
                data.add(FeedObjectsAdaptorRowData.createErrorRowData(mLoadingError));
            }
            else if (mFeedObjectsList.hasMore()) {
                data.add(FeedObjectsAdaptorRowData.createLoadingRowData());
            }
            else {
                // The caught-up footer appears only in a parent session on the main family feed,
                // not on a child-class feed.
                boolean isParentSession = Session.getInstance().isParentSession();
                if (isParentSession && !shouldOverrideFeedFilters()) {
                    data.add(FeedObjectsAdaptorRowData.createAllCaughtUpFooter());
                }
            }
        }
        else if (mLoadingError != null) {
            data.add(FeedObjectsAdaptorRowData.createErrorRowData(mLoadingError));
        }
        else {
            if (includeBlogDashboard) {
                AbstractPersonSummary studentFilter = getFeedFilters().getStudentFilter();
                // A teacher viewing a class blog gets instructions; when filtered to a student,
                // the student's name is put into the text. Other viewers get the generic message.
                if (mFeedFilters.isClassBlogFeed() && Session.getInstance().isTeacherSession()) {
                    if (studentFilter == null) {
                        data.add(new FeedObjectsAdaptorRowData("Publish a post to the blog by tapping the globe icon beneath any item in the Class Feed."));
                    } else {
                        data.add(new FeedObjectsAdaptorRowData(String.format("There are no posts on %s's blog yet.\nTap the globe icon to publish to the blog.", studentFilter.ap_getName())));
                    }
                } else {
                    data.add(new FeedObjectsAdaptorRowData("No items have been published to the blog."));
                }
            }
        }

        return data;
    }

    /**
     * Prefers the size of the approval-info controller from the last class reload, and falls back
     * to the reported count, which is -1 when none was reported.
     */
    public int getUnapprovedItemSize() {
        if (mApprovalInfosController == null) {
            return mClassUnapprovedItemCount;
        }

        return mApprovalInfosController.size();
    }

    /**
     * Events for another class are ignored. Objects are removed only when the last reload supplied
     * approval infos. They are then removed from both the feed list and the approval infos.
     */
    public void handleApprovalControllerEvent(ApprovalController.WillApproveOrSendBackFeedObjectsEvent event) {
        if (mFeedFilters == null || mFeedFilters.getClassObject() == null) {
            return;
        }

        String classId = mFeedFilters.getClassObject().classId;
        if (!classId.equals(event.classId)) {
            return;
        }

        for (String objectId : event.objectIds) {
            if (mApprovalInfosController != null) {
                if (mFeedObjectsList != null) {
                    mFeedObjectsList.removeObjectById(objectId);
                }
                mApprovalInfosController.removeObjectWithId(objectId);
            }
        }

        // Notifies even when none of the ids was found.
        if (mCallback != null) {
            mCallback.didModifyRows();
        }
    }

    /**
     * Returns a new empty list rather than null when no approval infos were loaded.
     */
    public List<FeedObjectApprovalInfo> getApprovalInfos() {
        if (mApprovalInfosController == null) {
            return Lists.newArrayList();
        }
        return mApprovalInfosController.getApprovalInfos();
    }

    public boolean hasItems() {
        return mFeedObjectsList != null && !mFeedObjectsList.isEmpty();
    }

    public boolean isLoadingFamilyFeed() {
        return mIsLoadingFamilyFeed;
    }

    /**
     * Changes the session-wide filters without reloading. mFeedFilters sees the change only if it
     * is that same object.
     */
    public void clearFolderTag() {
        Session.getInstance().getFeedFilters().setJournalFeedTag(null);
    }

    public boolean isLoadingMore() {
        return mIsLoadingMore;
    }

    /**
     * False before any reload, during a page load, after a failure, or when the server reports no
     * further page.
     */
    public boolean canLoadMore() {
        if (getObjectsList() == null) {
            return false;
        }

        return !isLoadingMore() && getObjectsList().hasMore() && mLoadingError == null;
    }

    /**
     * Clears the previous error so the footer switches back from the error row. Sessions that are
     * neither parent nor classroom issue no request.
     */
    public void loadMore() {
        mLoadingError = null;

        if (Session.getInstance().isParentSession()) {
            parentLoadMore();
        } else if (AppConfig.getInstance().isClassroomApp()) {
            classroomLoadMore();
        }
    }

    /**
     * Uses the same choice as reload between a child-class request and the main family feed,
     * continuing from the stored nextToken.
     */
    private void parentLoadMore() {
        mIsLoadingMore = true;
        mLoadItemsCallback = new NetworkAdaptor.APICallback<ChildItemsResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mIsLoadingMore = false;
                mLoadingError = error.toSummary();
                if (mCallback != null) {
                    mCallback.didFailToLoadMore(error);
                }
            }

            @Override
            public void success(ChildItemsResponse data) {
                // Appends the page and stores its token. The next loadMore continues from where
                // this page ended.
                mFeedObjectsList.addObjects(data.objects.objects);
                mFeedObjectsList.nextToken = data.objects.nextToken;

                mIsLoadingMore = false;
                if (mCallback != null) {
                    mCallback.didLoadMore();
                }
            }
        };
        // Paging a child-class feed always uses the folder request, passing a null tag id when no
        // tag is set.
        if (shouldOverrideFeedFilters()) {
            FeedFilters feedFilters = getFeedFilters();
            Tag tag = feedFilters.getJournalFeedTag();
            String tagId = (tag != null) ? tag.tagId : null;

            NetworkAdaptor.getFeedForChildsClassFolder(feedFilters.getChildClass().classId,
                    getChild().ap_getId(),
                    tagId,
                    mFeedObjectsList.nextToken, 0,
                    mLoadItemsCallback);
        } else {
            NetworkAdaptor.getFamilyMainFeed(mFeedObjectsList.nextToken, 0, mLoadItemsCallback);
        }
    }

    /**
     * Mirrors reloadClassFeed's endpoint choice, but passes the stored nextToken so the server
     * returns the following page.
     */
    private void classroomLoadMore() {
        mIsLoadingMore = true;
        mLoadItemsCallback = new NetworkAdaptor.APICallback<ClassItemsResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mIsLoadingMore = false;
                mLoadingError = error.toSummary();
                if (mCallback != null) {
                    mCallback.didFailToLoadMore(error);
                }
            }

            @Override
            public void success(ClassItemsResponse data) {
                mFeedObjectsList.addObjects(data.objects.objects);
                mFeedObjectsList.nextToken = data.objects.nextToken;

                mIsLoadingMore = false;
                if (mCallback != null) {
                    mCallback.didLoadMore();
                }
            }
        };

        // Requires filters with a class object, as set by a class reload.
        String classId = mFeedFilters.getClassObject().classId;
        String studentId = null;
        String tagId = null;

        if (mFeedFilters.getStudentFilter() != null) {
            studentId = mFeedFilters.getStudentFilter().ap_getId();
        }
        if (mFeedFilters.getJournalFeedTag() != null) {
            tagId = mFeedFilters.getJournalFeedTag().tagId;
        }

        if (mFeedFilters.isBlogFeed()) {
            String blogId = mFeedFilters.getClassObject().blogId;

            NetworkAdaptor.getPublicBlogItems(blogId, classId, studentId, tagId, mFeedObjectsList.nextToken, 0, mLoadItemsCallback);
        } else if (mFeedFilters.getSkillFilter() != null) {
            // The skill feed pages on its own endpoint, with the same filters as its reload.
            SkillFilter skillFilter = mFeedFilters.getSkillFilter();
            String skillId = (skillFilter.skill != null) ? skillFilter.skill.id : null;
            String studentFilterId = (skillFilter.student != null) ? skillFilter.student.id : null;
            NetworkAdaptor.getSkillFeedItems(classId, skillId, null, studentFilterId, mFeedObjectsList.nextToken, null, mLoadItemsCallback);
        } else {
            NetworkAdaptor.getClassroomItems(classId, studentId, tagId, mFeedFilters.getApprovalStatus(), mFeedObjectsList.nextToken, 0, mLoadItemsCallback);
        }
    }

    /**
     * Resets all per-feed state before the request. Until a response arrives, hasItems is false,
     * canLoadMore is false and getRowData has no item rows.
     */
    public void reload(FeedFilters feedFilter) {
        Preconditions.checkNotNull(feedFilter);
        mFeedFilters = feedFilter;
        mFeedObjectsList = null;
        mBlogDashboardInfo = null;
        mLoadingError = null;

        if (Session.getInstance().isParentSession()) {
            // Hides the new-items indicator because this reload fetches the newest items.
            FamilyNotificationCountManager.getInstance().setShouldShowNewFeedItemsIndicator(false);
        } else {
            ClassNotificationCountManager.getInstance().setShouldShowNewFeedItemsIndicator(false);
        }

        // Cancels both outstanding requests before new callbacks replace them in the fields. This
        // also clears both loading flags.
        cancelNetworkRequests();
        if (mLoadItemsCallback != null) {
            mLoadItemsCallback.cancel();
        }

        // A parent session uses the child-class request when the filters name both a child class and
        // a child; otherwise it uses the main family feed.
        if (Session.getInstance().isParentSession()) {
            if (shouldOverrideFeedFilters()) {
                reloadChildClassFeed();
            } else {
                reloadFamilyMainFeed();
            }
        } else if (AppConfig.getInstance().isClassroomApp()) {
            reloadClassFeed();
        }
    }

    /**
     * Public, so it can be called without reload, in which case the old list and error stay in
     * place until the response. A null token requests the first page. It needs a signed-in person.
     */
    public void reloadFamilyMainFeed() {
        Person currentPerson = Session.getInstance().getPerson();
        Preconditions.checkNotNull(currentPerson);

        if (mCallback != null) {
            mCallback.willReload();
        }
        mLoadItemsCallback = new NetworkAdaptor.APICallback<ChildItemsResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mIsLoadingFamilyFeed = false;
                mLoadingError = error.toSummary();
                if (mCallback != null) {
                    mCallback.didFailToReload(error);
                }
            }

            @Override
            public void success(ChildItemsResponse data) {
                mIsLoadingFamilyFeed = false;

                // Replaces the list with the first page, discarding any pages loaded earlier.
                mFeedObjectsList = data.objects;

                if (mCallback != null) {
                    mCallback.didReload();
                }

                // Pushes the home tab badge event only after a successful load.
                FamilyNotificationCountManager.getInstance().pushOnHomeTabBadgeCountChangeEvent();
            }
        };

        // Success, failure and cancelNetworkRequests clear this flag.
        mIsLoadingFamilyFeed = true;
        NetworkAdaptor.getFamilyMainFeed(null, 0, mLoadItemsCallback);
    }

    /**
     * Chooses one endpoint in this order: a blog feed when the filters carry a blog id, then a
     * skill feed when a skill filter is set, otherwise the classroom items request with the
     * approval status.
     */
    public void reloadClassFeed() {
        Preconditions.checkNotNull(mFeedFilters.getClassObject());

        if (mLoadItemsCallback != null) {
            mLoadItemsCallback.cancel();
        }

        if (mCallback != null) {
            mCallback.willReload();
        }
        mLoadItemsCallback = new NetworkAdaptor.APICallback<ClassItemsResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mLoadingError = error.toSummary();
                if (mCallback != null) {
                    mCallback.didFailToReload(error);
                }
            }

            @Override
            public void success(ClassItemsResponse data) {
                // Besides the list, success rebuilds the approval infos, the dashboard and the
                // unapproved count from this response. A feed lacking them clears the old values.
                mFeedObjectsList = data.objects;

                mApprovalInfosController = null;
                List<FeedObjectApprovalInfo> approvalInfos = data.approvalInfos;
                if (approvalInfos != null) {
                    mApprovalInfosController = new ApprovalInfosController(approvalInfos);
                }

                mBlogDashboardInfo = data.blogDashboardInfo;

                // For example, a count of 3 is stored and pushed to the notification manager for
                // this class. A count of 0 leaves the field at -1 and pushes nothing.
                mClassUnapprovedItemCount = -1;
                int unapprovedItemCount = data.unapprovedItemCount;
                if (unapprovedItemCount > 0) {
                    mClassUnapprovedItemCount = unapprovedItemCount;
                    String classId = mFeedFilters.getClassObject().classId;
                    ClassNotificationCountManager.getInstance().updateUnapprovedCount(classId, mClassUnapprovedItemCount);
                }

                if (mCallback != null) {
                    mCallback.didReload();
                }
            }
        };

        String classId = mFeedFilters.getClassObject().classId;
        String blogId = mFeedFilters.getBlogId();
        SkillFilter skillFilter = mFeedFilters.getSkillFilter();

        boolean isBlogFeed = (blogId != null);
        boolean isSkillFeed = (skillFilter != null);

        String studentId = null;
        String tagId = null;
        if (mFeedFilters.getStudentFilter() != null) {
            studentId = mFeedFilters.getStudentFilter().ap_getId();
        }
        if (mFeedFilters.getJournalFeedTag() != null) {
            tagId = mFeedFilters.getJournalFeedTag().tagId;
        }

        if (isBlogFeed) {
            NetworkAdaptor.getPublicBlogItems(blogId, classId, studentId, tagId, null, 0, mLoadItemsCallback);
        } else if (isSkillFeed) {
            // The skill request takes its student from the skill filter, not from the student
            // filter, and sends no tag.
            String skillId = (skillFilter.skill != null) ? skillFilter.skill.id : null;
            String studentFilterId = (skillFilter.student != null) ? skillFilter.student.id : null;
            NetworkAdaptor.getSkillFeedItems(classId, skillId, null, studentFilterId, null, null, mLoadItemsCallback);
        } else {
            NetworkAdaptor.getClassroomItems(classId, studentId, tagId, mFeedFilters.getApprovalStatus(), null, 0, mLoadItemsCallback);
        }
    }

    /**
     * Reads the child class and tag from the session-wide filters, while the child comes from
     * mFeedFilters. It throws when no child is set.
     */
    private void reloadChildClassFeed() {
        if (mCallback != null) {
            mCallback.willReload();
        }

        if (mLoadItemsCallback != null) {
            mLoadItemsCallback.cancel();
        }

        mLoadItemsCallback = new NetworkAdaptor.APICallback<ChildItemsResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mLoadingError = error.toSummary();
                if (mCallback != null) {
                    mCallback.didFailToReload(error);
                }
            }

            @Override
            public void success(ChildItemsResponse data) {
                mFeedObjectsList = data.objects;

                if (mCallback != null) {
                    mCallback.didReload();
                }
            }
        };

        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        ChildClass childClass = feedFilters.getChildClass();
        Person child = getChild();

        if (child == null) {
            throw new IllegalArgumentException("You must call FeedObjectsController#setFeedFilterOverrideParams(String, String) if overriding FeedFilters");
        }

        Tag tag = feedFilters.getJournalFeedTag();
        // A tag selects the folder request; without one the whole child-class feed is fetched.
        if (tag != null) {
            NetworkAdaptor.getFeedForChildsClassFolder(childClass.classId,
                    child.ap_getId(),
                    tag.tagId,
                    null, 0, mLoadItemsCallback);
        } else {
            NetworkAdaptor.getFeedForChildsClass(childClass.classId,
                    child.ap_getId(), null, 0, mLoadItemsCallback);
        }
    }

    /**
     * True only when filters exist and name both a child class and a child. It decides between the
     * child-class requests and the main family feed.
     */
    private boolean shouldOverrideFeedFilters() {
        FeedFilters feedFilters = getFeedFilters();
        return feedFilters != null && feedFilters.getChildClass() != null
                && getChild() != null;
    }

    /**
     * Sessions that are neither parent nor classroom check nothing.
     */
    public void checkNewItems() {
        if (Session.getInstance().isParentSession()) {
            checkParentNewItems();
        } else if (AppConfig.getInstance().isClassroomApp()) {
            checkClassroomNewItems();
        }
    }

    /**
     * Does nothing until a list is loaded and the filters name a child.
     */
    private void checkParentNewItems() {
        if (mFeedObjectsList == null || mFeedFilters == null || mFeedFilters.getChild() == null) {
            return;
        }

        if (mShouldRefreshCallback != null) {
            mShouldRefreshCallback.cancel();
        }

        Session.getInstance().getPerson();
        mShouldRefreshCallback = new NetworkAdaptor.APICallback<ShouldRefreshFeedResponse>() {
            @Override
            public void success(ShouldRefreshFeedResponse data) {
                // Only a positive answer with a listener shows the indicator and the refresh
                // button. Failures are ignored, so the feed simply stays as it is.
                if (data.shouldRefresh && mCallback != null) {
                    FamilyNotificationCountManager.getInstance().setShouldShowNewFeedItemsIndicator(true);
                    mCallback.showShouldRefreshButton(data.buttonTitle);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
            }
        };

        // Converts the top item's time to seconds and adds one second; for example, an item
        // created at 2500 ms gives "3.5". An empty list sends "1.0".
        double topItemTime = (mFeedObjectsList.objects.size() > 0) ? mFeedObjectsList.objects.get(0).getCreatedDate().getTime() / 1000.0 : 0;
        String lastTimestamp = "" + (topItemTime + 1.0);
        NetworkAdaptor.familyShouldRefresFeedItems(lastTimestamp, mShouldRefreshCallback);
    }

    /**
     * Does nothing until a list is loaded and the filters carry a class object.
     */
    private void checkClassroomNewItems() {
        if (mFeedObjectsList == null || mFeedFilters == null || mFeedFilters.getClassObject() == null) {
            return;
        }

        if (mShouldRefreshCallback != null) {
            mShouldRefreshCallback.cancel();
        }

        mShouldRefreshCallback = new NetworkAdaptor.APICallback<ShouldRefreshFeedResponse>() {
            @Override
            public void success(ShouldRefreshFeedResponse data) {
                if (data.shouldRefresh && mCallback != null) {
                    ClassNotificationCountManager.getInstance().setShouldShowNewFeedItemsIndicator(true);
                    mCallback.showShouldRefreshButton(data.buttonTitle);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
            }
        };

        double topItemTime = (mFeedObjectsList.objects.size() > 0) ? mFeedObjectsList.objects.get(0).getCreatedDate().getTime() / 1000.0 : 0;
        String lastTimestamp = "" + (topItemTime + 1.0);

        String classId = mFeedFilters.getClassObject().classId;
        String studentId = null;
        String tagId = null;
        if (mFeedFilters.getStudentFilter() != null) {
            studentId = mFeedFilters.getStudentFilter().ap_getId();
        }
        if (mFeedFilters.getJournalFeedTag() != null) {
            tagId = mFeedFilters.getJournalFeedTag().tagId;
        }
        String blogId = mFeedFilters.getBlogId();

        // Any feed without a blog id, skill feeds included, is checked through the class-items
        // request.
        boolean isBlogFeed = (blogId != null);

        if (isBlogFeed) {
            NetworkAdaptor.shouldRefreshBlogFeed(blogId, studentId, tagId, lastTimestamp, classId, mShouldRefreshCallback);
        } else {
            NetworkAdaptor.shouldRefreshClassItems(classId, studentId, tagId, mFeedFilters.getApprovalStatus(), lastTimestamp, mShouldRefreshCallback);
        }
    }

    /**
     * The approval info is removed only for an unapproved object. The feed list is checked for
     * every event.
     */
    public void handleApprovalControllerEvent(ApprovalController.WillDeleteOrRejectOneObjectEvent event) {
        if (!event.objectIsApproved && mApprovalInfosController != null) {
            mApprovalInfosController.removeObjectWithId(event.objectId);
        }

        // Without a loaded list nothing is removed. The boolean result decides whether rows are redrawn.
        boolean needsReload = mFeedObjectsList != null && mFeedObjectsList.removeObjectById(event.objectId);
        if (needsReload && mCallback != null) {
            mCallback.didModifyRows();
        }
    }
}
