/*
 * Keeps a paged list of prompts for the current class and loads it through NetworkAdaptor.
 * reload() replaces the list with the first page and merges in the prompt the session holds as
 * recently added, while loadMore() appends the next page using the stored continuation token. Both
 * go through loadPrompts, which cancels the previous request, reports will/did/fail events to the
 * callback and records any error, which blocks further paging until the next load. The filter type
 * decides which prompt states are requested.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.model.API.PromptsFeedResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PromptsFeedPresenter extends BasePromptPresenter {
    /**
     * Adds paging events to the base reload callbacks: willLoadMore fires before a load-more
     * request, then the response handler calls didLoadMore on success or didFailToLoadMore on
     * failure.
     */
    public interface PromptsFeedCallback extends BasePromptPresenterCallback {
        void willLoadMore();

        void didLoadMore();

        void didFailToLoadMore(NetworkAdaptor.Error error);
    }

    private PromptsUtils.FilterType mFilterType;
    /**
     * Null until the first successful response or after resetData; its nextToken holds the server
     * key for the next page, and null there means no more pages.
     */
    private APIObjectList<Prompt> mPrompts;

    /**
     * Set on failure and cleared at the start of every load; while it is non-null, canLoadMore
     * returns false.
     */
    private NetworkAdaptor.ErrorSummary mLoadingError;
    /**
     * True only while a load-more request that carries a token is in flight.
     */
    private boolean mIsLoadingMore;

    private NetworkAdaptor.APICallback<PromptsFeedResponse> mPromptsFeedCallback;

    private PromptsFeedCallback mCallback;

    public PromptsFeedPresenter(PromptsUtils.FilterType filterType, PromptsFeedCallback callback) {
        super();

        this.mFilterType = filterType;
        this.mCallback = callback;
    }

    // Override

    @Override
    protected BasePromptPresenterCallback getCallback() {
        return this.mCallback;
    }

    @Override
    protected void handleArchiveOrDeletePrompt(String promptId) {
        removePromptWithId(promptId);
    }

    // Helpers

    private List<String> getPromptsApiStrings() {
        Prompt.State[] promptStates = getPromptsStates();

        List<String> mPromptsApiStrings = new ArrayList<>();
        for (Prompt.State promptState: promptStates) {
            mPromptsApiStrings.add(promptState.getApiString());
        }

        return mPromptsApiStrings;
    }

    /**
     * The six filters that only narrow published prompts all request PUBLISHED; scheduled and
     * archived request their own state, and any other value throws.
     */
    private Prompt.State[] getPromptsStates() {
        switch (this.mFilterType) {
            case ALL:
            case NEEDS_RESPONSE:
            case SHARED_TO_CLASS:
            case TO_DO:
            case IN_PROGRESS:
            case DONE: {
                return new Prompt.State[] { Prompt.State.PUBLISHED };
            }
            case SCHEDULED_FOR_LATER: {
                return new Prompt.State[] { Prompt.State.SCHEDULED };
            }
            case ARCHIVED: {
                return new Prompt.State[] { Prompt.State.ARCHIVED };
            }
            default: {
                throw new AssertionError("Invalid prompt filter type");
            }
        }
    }

    /**
     * The session's recently added prompt is used once: it is cleared whether it was already in
     * the list or had to be inserted.
     */
    private void insertRecentlyAddedPromptIfNeeded() {
        final Session mSession = Session.getInstance();

        Prompt mPrompt = mSession.getRecentlyAddedPrompt();
        if (mPrompt == null) return;

        boolean mContainsPrompt = false;
        // Runs right after mPrompts is set from a response, so the list is non-null here.
        for (Prompt prompt: this.mPrompts.objects) {
            if (mPrompt.promptId.equals(prompt.promptId)) {
                mContainsPrompt = true;
                break;
            }
        }

        if (mContainsPrompt) {
            mSession.setRecentlyAddedPrompt(null);
            return;
        }

        // A prompt with no publish date gets the current time in milliseconds, which places it
        // ahead of every earlier dated prompt.
        double mInsertionPublishDate = new Date().getTime();
        if (mPrompt.publishDate != null) {
            mInsertionPublishDate = mPrompt.publishDate;
        }

        // Falls back to the top of the list when no older prompt is found.
        int mInsertionIndex = 0;

        // Assumes newest-first order and inserts before the first prompt published strictly
        // earlier; with dates [300, 200, 100] and a new date of 250 the index is 1, and prompts
        // without a date are skipped.
        for (int i = 0; i < this.mPrompts.size(); i++) {
            Prompt mPromptAtIndex = this.mPrompts.get(i);

            Double mPublishDate = mPromptAtIndex.publishDate;
            if (mPublishDate != null && mInsertionPublishDate > mPublishDate) {
                mInsertionIndex = i;
                break;
            }
        }

        this.mPrompts.addObject(mInsertionIndex, mPrompt);
        mSession.setRecentlyAddedPrompt(null);
    }

    private void loadPrompts(final boolean mIsReloading) {
        this.mLoadingError = null;
        // Every new load drops the previous request and resets the paging flag and error, so a
        // retry after a failure is allowed.
        cancelRequest(mPromptsFeedCallback);
        this.mIsLoadingMore = false;

        final Session mSession = Session.getInstance();

        String mClassId = mSession.getClassObject().classId;

        FeedFilters feedFilter = mSession.getFeedFilters();
        String mSelectedTagId = feedFilter.getPromptFeedTagId();

        Person mPerson = mSession.getPerson();

        String mPersonId = null;
        // A shared classroom device sends no person id, so the feed is not tied to one person.
        if (!mSession.isClassroomSharedDeviceSession()) {
            mPersonId = mPerson.ap_getId();
        }

        if (mIsReloading) {
            this.mCallback.willReload();
        } else {
            this.mCallback.willLoadMore();
        }

        this.mPromptsFeedCallback = new NetworkAdaptor.APICallback<PromptsFeedResponse>() {
            @Override
            public void success(PromptsFeedResponse output) {
                List<Prompt> mPromptsList = output.promptsList.objects;

                if (mIsReloading) {
                    // Only a reload reads the awaiting-response count, and only non-teacher
                    // sessions push it to the tab badge.
                    Integer mAwaitingResponsePromptsCount = output.assignedPromptCount;

                    if (!mSession.isTeacherSession() && mAwaitingResponsePromptsCount != null) {
                        Session mLocalSession = Session.getInstance();
                        ClassNotificationCountManager.getInstance()
                                .updateAwaitingResponsePromptNotificationCount(mLocalSession.getClassObject().classId, mAwaitingResponsePromptsCount);
                    }

                    // A reload replaces the whole list, and the recently added prompt is merged in
                    // before the view is told to redraw.
                    PromptsFeedPresenter.this.mPrompts = output.promptsList;

                    insertRecentlyAddedPromptIfNeeded();

                    PromptsFeedPresenter.this.mCallback.didReload();
                } else {
                    // A load-more that arrives before any list exists starts an empty one so that
                    // the page can be appended.
                    if (PromptsFeedPresenter.this.mPrompts == null) {
                        PromptsFeedPresenter.this.mPrompts = new APIObjectList<>();
                    }

                    PromptsFeedPresenter.this.mPrompts.addObjects(mPromptsList);
                    PromptsFeedPresenter.this.mIsLoadingMore = false;

                    PromptsFeedPresenter.this.mCallback.didLoadMore();
                }

                // Set after both branches; a null lastKey makes canLoadMore return false from then
                // on.
                PromptsFeedPresenter.this.mPrompts.nextToken = output.lastKey;
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                PromptsFeedPresenter.this.mLoadingError = error.toSummary();

                if (mIsReloading) {
                    PromptsFeedPresenter.this.mCallback.didFailToReloadWithError(error);
                } else {
                    PromptsFeedPresenter.this.mIsLoadingMore = false;
                    PromptsFeedPresenter.this.mCallback.didFailToLoadMore(error);
                }

                // The recently added prompt is discarded on failure too, so it is not merged into
                // a later response.
                mSession.setRecentlyAddedPrompt(null);
            }
        };

        String mPromptToken = null;
        // Reloads send no token so that the server returns the first page; loadMore sends one only
        // when a token is stored.
        if (!mIsReloading) {
            if (this.mPrompts != null && this.mPrompts.nextToken != null) {
                PromptsFeedPresenter.this.mIsLoadingMore = true;
                mPromptToken = this.mPrompts.nextToken;
            }
        }

        setNetworkAdapterCallback(this.mPromptsFeedCallback);
        NetworkAdaptor
                .getPromptFeed(mClassId, mPersonId, getPromptsApiStrings(), mPromptToken, mSelectedTagId, this.mPromptsFeedCallback, this.mFilterType);
    }

    /**
     * getPromptsData returns the backing list when it is non-empty, so removing from it changes
     * mPrompts directly; on an empty feed it returns a throwaway list and nothing changes.
     */
    public void removePromptWithId(String promptId) {
        List<Prompt> promptList = getPromptsData();

        Prompt prompt = null;
        for (Prompt p : promptList) {
            if (p.promptId.equals(promptId)) {
                prompt = p;
                break;
            }
        }

        if (prompt != null) {
            promptList.remove(prompt);
        }
    }

    // Getters

    public boolean canLoadMore() {
        if (this.mPrompts == null) {
            return false;
        }

        // For example, with a stored token, no error and no request in flight, the result is true;
        // any one of these conditions failing makes it false.
        return !this.mIsLoadingMore && this.mPrompts.nextToken != null && this.mLoadingError == null;
    }

    public PromptsUtils.FilterType getFilterType() {
        return this.mFilterType;
    }

    public List<Prompt> getPromptsData() {
        return (this.mPrompts != null && !this.mPrompts.isEmpty()) ? this.mPrompts.objects : new ArrayList<Prompt>();
    }

    // Public

    public void loadMore() {
        loadPrompts(false);
    }

    @Override
    public void reload() {
        loadPrompts(true);
    }

    /**
     * Cancels every request and clears all state, so the next load behaves as on a fresh
     * presenter.
     */
    public void resetData() {
        cancelAllRequests();

        this.mPrompts = null;
        this.mIsLoadingMore = false;
        this.mLoadingError = null;
    }

    /**
     * Does not reload; the new filter only affects the states sent with the next load.
     */
    public void setPromptFilterType(PromptsUtils.FilterType type) {
        this.mFilterType = type;
    }
}
