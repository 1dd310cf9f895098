/*
 * Drives the prompt library home screen: loads library info for the session's current class,
 * creates and deletes prompt collections, and bookmarks a prompt reached through a share token.
 * Each outcome goes to a view callback held through a weak reference. Each operation keeps its own
 * callback field and cancels the previous request of the same kind before starting, so repeated
 * calls leave only the latest in flight. The constructor fills the static filter labels from
 * resources and builds the grade list used by the filters, so it must run before either is read.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.content.res.Resources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.BasePromptLibraryPresenter;
import seesaw.shadowpuppet.co.seesaw.model.API.BookmarkPromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollection;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollectionResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryBridgePayload;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PromptLibraryPresenter extends BasePromptLibraryPresenter {
    /**
     * Query parameter keys exposed to other classes; nothing in this class reads them.
     */
    public static String RECENTLY_ADDED_PROMPT_QUERY_PARAMETER = "recently_added_prompt_id";
    public static String SUBJECT_URL_QUERY_PARAMETER = "subject";
    public static String GRADE_LEVEL_URL_QUERY_PARAMETER = "grade_level";

    /**
     * Labels for the "all" filter options. Every constructor call sets them from the given
     * Resources, so they stay null until a presenter is built and each new presenter overwrites
     * them.
     */
    public static String PROMPT_LIBRARY_ALL_SUBJECTS_STRING;
    public static String PROMPT_LIBRARY_ALL_GRADES_STRING;
    public static String PROMPT_LIBRARY_MY_SCHOOLS_AND_DISTRICTS_STRING;
    public static String PROMPT_LIBRARY_MY_SCHOOLS_STRING;

    /**
     * Weak so a pending network reply does not keep the view alive; every handler checks for null
     * and drops the result if the view is gone.
     */
    private WeakReference<PromptLibraryViewCallback> mViewCallbackReference;
    private List<String> mGradeList;

    public PromptLibraryPresenter(Resources resources, PromptLibraryViewCallback callback) {
        mViewCallbackReference = new WeakReference<>(callback);

        PROMPT_LIBRARY_ALL_SUBJECTS_STRING = resources.getString(R.string.activity_prompt_library_all);
        // Subjects and grades share the same "all" label resource.
        PROMPT_LIBRARY_ALL_GRADES_STRING = resources.getString(R.string.activity_prompt_library_all);
        PROMPT_LIBRARY_MY_SCHOOLS_AND_DISTRICTS_STRING = resources.getString(R.string.prompt_library_schools_district_all_filter);
        PROMPT_LIBRARY_MY_SCHOOLS_STRING = resources.getString(R.string.prompt_library_schools_all_filter);

        // Copied into an ArrayList because Arrays.asList is fixed-size and the next line inserts;
        // a resource array of three grades yields a four-entry list with the "all" label at index
        // 0.
        mGradeList = new ArrayList<>(Arrays.asList(resources.getStringArray(R.array.grade_levels)));
        mGradeList.add(0, PROMPT_LIBRARY_ALL_GRADES_STRING);
    }

    @Override
    protected BasePromptLibraryCallback getBaseLibraryCallback() {
        // Returns null once the view has been collected.
        return mViewCallbackReference.get();
    }

    private NetworkAdaptor.APICallback<PromptLibraryInfoResponse> mLibraryInfoCallback;

    public void loadPromptLibraryInfo() {
        cancelRequest(mLibraryInfoCallback);

        mLibraryInfoCallback = new NetworkAdaptor.APICallback<PromptLibraryInfoResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                PromptLibraryViewCallback viewCallback = mViewCallbackReference.get();
                if(viewCallback != null)
                    viewCallback.didFailToLoadTabs(error);
            }

            @Override
            public void success(PromptLibraryInfoResponse response) {
                PromptLibraryViewCallback viewCallback = mViewCallbackReference.get();
                if(viewCallback != null)
                    viewCallback.didLoadLibraryInfo(response);
            }
        };

        setNetworkAdapterCallback(mLibraryInfoCallback);
        // Reads classId straight from the session's class object, so a class must be set in
        // Session before this call.
        NetworkAdaptor.getPromptLibraryInfo(Session.getInstance().getClassObject().classId, mLibraryInfoCallback);
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it alters what later callers
     * see.
     */
    public List<String> getGradeLevels() {
        return mGradeList;
    }

    /**
     * messageDetail carries both the collection name sent to the server and the messageId echoed
     * back on success, which lets the view match the reply to the bridge message that asked for
     * it.
     */
    public void createNewCollection(final PromptLibraryBridgePayload messageDetail) {
        cancelRequest(mCreateNewCollectionCallback);

        mCreateNewCollectionCallback = new NetworkAdaptor.APICallback<PromptCollectionResponse>() {
            @Override
            public void success(PromptCollectionResponse response) {
                PromptLibraryViewCallback viewCallback = mViewCallbackReference.get();
                if(viewCallback != null)
                    viewCallback.createNewCollectionDidSucceed(messageDetail.messageId, response.promptCollection);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                PromptLibraryViewCallback viewCallback = mViewCallbackReference.get();
                if(viewCallback != null)
                    viewCallback.createNewCollectionDidFail(error);
            }
        };

        setNetworkAdapterCallback(mCreateNewCollectionCallback);
        NetworkAdaptor.createNewCollection(messageDetail.parameters.promptCollectionName, mCreateNewCollectionCallback);
    }

    /**
     * Tracks the latest create request so that a repeated call cancels it.
     */
    private NetworkAdaptor.APICallback<PromptCollectionResponse> mCreateNewCollectionCallback;

    /**
     * Deletes the collection named by the payload's promptCollectionId; success carries no data,
     * so the view gets no id back.
     */
    public void deleteCollection(final PromptLibraryBridgePayload messageDetail) {
        cancelRequest(mDeleteCollectionCallback);

        mDeleteCollectionCallback = new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                PromptLibraryViewCallback viewCallback = mViewCallbackReference.get();
                if(viewCallback != null)
                    viewCallback.collectionDeletionDidSucceed();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                PromptLibraryViewCallback viewCallback = mViewCallbackReference.get();
                if(viewCallback != null)
                    viewCallback.collectionDeletionDidFail(error);
            }
        };

        setNetworkAdapterCallback(mDeleteCollectionCallback);
        NetworkAdaptor.deleteCollection(messageDetail.parameters.promptCollectionId, mDeleteCollectionCallback);
    }

    private NetworkAdaptor.APICallback<EmptyResponse> mDeleteCollectionCallback;

    /**
     * Bookmarks the shared prompt by token and source class. The single response gives both the
     * duplicated prompt's new id and the library info, so this method makes no separate
     * loadPromptLibraryInfo call.
     */
    public void loadPromptLibraryInfoWithShareTokenPrompt(String shareToken, String sourceClassId) {
        cancelRequest(mBookmarkPromptFromShareTokenCallback);

        mBookmarkPromptFromShareTokenCallback = new NetworkAdaptor.APICallback<BookmarkPromptResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                PromptLibraryViewCallback viewCallback = mViewCallbackReference.get();
                if(viewCallback != null)
                    viewCallback.didLoadLibraryInfoWithShareTokenPromptDidFail(error);
            }

            @Override
            public void success(BookmarkPromptResponse response) {
                PromptLibraryViewCallback viewCallback = mViewCallbackReference.get();
                if(viewCallback != null)
                    viewCallback.didLoadLibraryInfoWithShareTokenPromptDidSucceed(response.duplicatedPrompt.promptId, response.libraryInfo);
            }
        };

        NetworkAdaptor.bookmarkPromptWithShareToken(shareToken, sourceClassId, mBookmarkPromptFromShareTokenCallback);
    }

    private NetworkAdaptor.APICallback<BookmarkPromptResponse> mBookmarkPromptFromShareTokenCallback;

    /**
     * Extends the base callback so that getBaseLibraryCallback can hand this view to the base
     * presenter.
     */
    public interface PromptLibraryViewCallback extends BasePromptLibraryCallback {
        void didFailToLoadTabs(NetworkAdaptor.Error error);
        void didLoadLibraryInfo(PromptLibraryInfoResponse response);

        void didLoadLibraryInfoWithShareTokenPromptDidSucceed(String promptId, PromptLibraryInfoResponse promptLibraryInfoResponse);

        void didLoadLibraryInfoWithShareTokenPromptDidFail(NetworkAdaptor.Error error);

        void createNewCollectionDidSucceed(String messageId, PromptCollection promptCollection);

        void createNewCollectionDidFail(NetworkAdaptor.Error error);

        void collectionDeletionDidSucceed();
        void collectionDeletionDidFail(NetworkAdaptor.Error error);
    }
}
