/*
 * Handles actions on a prompt shown in the library preview: bookmarking and unbookmarking it,
 * copying a user prompt, and fetching a prompt for editing. Each action reports to a view callback
 * held weakly. Bookmark and unbookmark build a fresh local callback on every call and never cancel
 * earlier ones, so overlapping calls each run to completion. Copy and edit-fetch keep their
 * callback in a field and cancel the previous request of the same kind first.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import java.lang.ref.WeakReference;

import seesaw.shadowpuppet.co.seesaw.activity.BasePromptLibraryPresenter;
import seesaw.shadowpuppet.co.seesaw.model.API.BookmarkPromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.DuplicatedUserPromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryEventUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PromptLibraryPreviewPresenter extends BasePromptLibraryPresenter {
    /**
     * Read by getBaseLibraryCallback and by every response handler; a null result means the view
     * is gone and the reply is dropped.
     */
    private WeakReference<PromptLibraryPreviewCallback> mCallbackReference;

    public PromptLibraryPreviewPresenter(PromptLibraryPreviewCallback callback) {
        mCallbackReference = new WeakReference<>(callback);
    }

    /**
     * Narrows the return type to the preview callback, so fetchPromptDetailsForEdit can call
     * preview methods on it directly.
     */
    @Override
    protected PromptLibraryPreviewCallback getBaseLibraryCallback() {
        return mCallbackReference.get();
    }

    /**
     * When notify is true, the completion event handler is told the outcome in addition to the
     * view callback. On success it receives both the original and the duplicated prompt ids.
     */
    public void bookmarkPromptFromPreview(final Prompt prompt, final boolean notify) {
        // Created per call, so each bookmark's closure captures its own handler.
        final PromptLibraryEventUtils.BookmarkCompletionEventHandler eventHandler = new PromptLibraryEventUtils.BookmarkCompletionEventHandler();

        NetworkAdaptor.APICallback<BookmarkPromptResponse> callback = new NetworkAdaptor.APICallback<BookmarkPromptResponse>() {
            @Override
            public void success(BookmarkPromptResponse response) {
                PromptLibraryPreviewCallback callback = mCallbackReference.get();
                Prompt duplicatedPrompt = response.duplicatedPrompt;

                // The view is told first. The notify branch sits outside the null check, so the
                // event handler still runs after the view is gone.
                if(callback != null)
                    callback.bookmarkFromPreviewDidSucceed(duplicatedPrompt);

                if(notify) {
                    eventHandler.onSuccess(prompt.promptId, duplicatedPrompt.promptId);
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                PromptLibraryPreviewCallback callback = mCallbackReference.get();

                if(callback != null)
                    callback.bookmarkFromPreviewDidFail(error, prompt);

                if(notify) {
                    eventHandler.onFailure();
                }
            }
        };

        setNetworkAdapterCallback(callback);
        // Reads classId straight from the session's class object, so a class must be set in
        // Session.
        NetworkAdaptor.bookmarkPrompt(Session.getInstance().getClassObject().classId, prompt.promptId, null, callback);
    }

    /**
     * No event handler is involved here. The original prompt is passed back to the view on both
     * success and failure.
     */
    public void unbookmarkPromptFromPreview(final Prompt prompt) {
        NetworkAdaptor.APICallback<EmptyResponse> callback = new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                PromptLibraryPreviewCallback callback = mCallbackReference.get();
                if(callback != null)
                    callback.unbookmarkDidSucceed(prompt);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                PromptLibraryPreviewCallback callback = mCallbackReference.get();
                if(callback != null)
                    callback.unbookmarkDidFail(error, prompt);
            }
        };

        setNetworkAdapterCallback(callback);
        NetworkAdaptor.unbookmarkPrompt(prompt.promptId, callback);
    }

    private NetworkAdaptor.APICallback<DuplicatedUserPromptResponse> mCopyUserPromptDetailsCallback;

    /**
     * dbId names the user prompt to duplicate; on success the view receives the copy from
     * response.prompt.
     */
    public void copyPromptDetails(String dbId) {
        cancelRequest(mCopyUserPromptDetailsCallback);

        mCopyUserPromptDetailsCallback = new NetworkAdaptor.APICallback<DuplicatedUserPromptResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                PromptLibraryPreviewCallback callback = mCallbackReference.get();
                if(callback != null)
                    callback.copyPromptDetailsDidFail(error);
            }

            @Override
            public void success(DuplicatedUserPromptResponse response) {
                PromptLibraryPreviewCallback callback = mCallbackReference.get();
                if(callback != null)
                    callback.copyPromptDetailsDidSucceed(response.prompt);
            }
        };

        setNetworkAdapterCallback(mCopyUserPromptDetailsCallback);
        NetworkAdaptor.copyUserPromptById(dbId, mCopyUserPromptDetailsCallback);
    }

    private NetworkAdaptor.APICallback<PromptResponse> mPromptDetailsCallback;

    public void fetchPromptDetailsForEdit(String dbId) {
        cancelRequest(mPromptDetailsCallback);

        mPromptDetailsCallback = new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                // getBaseLibraryCallback reads the same weak reference as the other handlers, so
                // the null check still applies.
                PromptLibraryPreviewCallback callback = getBaseLibraryCallback();
                if(callback != null) {
                    callback.promptDetailsForEditDidFail(error);
                }
            }

            @Override
            public void success(PromptResponse response) {
                PromptLibraryPreviewCallback callback = getBaseLibraryCallback();
                if(callback != null) {
                    callback.promptDetailsForEditDidSucceed(response.prompt);
                }
            }
        };

        setNetworkAdapterCallback(mPromptDetailsCallback);
        // dbId is passed as both id arguments.
        NetworkAdaptor.getLibraryPromptById(dbId, dbId, mPromptDetailsCallback);
    }

    /**
     * Each succeed/fail pair serves one presenter method; the bookmark and unbookmark failures
     * also return the prompt that was acted on.
     */
    public interface PromptLibraryPreviewCallback extends BasePromptLibraryCallback {
        void bookmarkFromPreviewDidSucceed(Prompt duplicatedPrompt);
        void bookmarkFromPreviewDidFail(NetworkAdaptor.Error error, Prompt originalPrompt);

        void unbookmarkDidSucceed(Prompt originalPrompt);
        void unbookmarkDidFail(NetworkAdaptor.Error error, Prompt originalPrompt);

        void copyPromptDetailsDidSucceed(Prompt prompt);
        void copyPromptDetailsDidFail(NetworkAdaptor.Error error);

        void promptDetailsForEditDidSucceed(Prompt prompt);
        void promptDetailsForEditDidFail(NetworkAdaptor.Error error);
    }
}
