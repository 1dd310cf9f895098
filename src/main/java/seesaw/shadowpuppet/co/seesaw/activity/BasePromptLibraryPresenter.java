package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.content.Intent;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.BookmarkPromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ExportPromptToPdfResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollection;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollectionResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollectionsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryBridgePayload;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryPayloadParameters;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryEventUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Subclasses supply the delegate, and it may be null. Every callback below checks it at completion
 * time, so returning null mutes results without failing.
 */
public abstract class BasePromptLibraryPresenter extends NetworkPresenterImpl {
    protected abstract BasePromptLibraryCallback getBaseLibraryCallback();

    private NetworkAdaptor.APICallback<PromptCollectionsResponse> mFetchCollectionsCallback;
    private NetworkAdaptor.APICallback<PromptResponse> mPromptDetailsCallback;

    /**
     * Creates a {@link seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor.APICallback} for fetching prompt details and calls out
     * to its delegate with the result.
     *
     * @param libraryPromptId The ID of the currently active prompt.
     * @param action          The action to perform on completion. {@see PromptLibraryUtils.PromptDetailsAction}
     * @return A new {@link seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor.APICallback} using the provided parameters.
     */
    private NetworkAdaptor.APICallback<PromptResponse> createPromptDetailsCallback(final String libraryPromptId, final PromptLibraryUtils.PromptDetailsAction action) {
        // The delegate is looked up when the response arrives, not when the request is made. If it
        // is null by then, the result is dropped and nothing else reacts.
        return new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                BasePromptLibraryCallback delegate = getBaseLibraryCallback();

                if (delegate != null) {
                    delegate.promptDetailsDidFail(error);
                }
            }

            @Override
            public void success(final PromptResponse response) {
                BasePromptLibraryCallback delegate = getBaseLibraryCallback();

                if (delegate != null) {
                    delegate.promptDetailsDidSucceed(response.prompt, libraryPromptId, action);
                }
            }
        };
    }

    /**
     * Bookmarks the prompt described by the payload's parameters.
     *
     * @param bridgePayload A {@link PromptLibraryBridgePayload} containing the data for the prompt to be bookmarked.
     * @param broadcastEvent Whether to broadcast the result of the operation @see
     *                       {@link seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryEventUtils.BookmarkCompletionEventHandler}.
     */
    public void bookmarkPromptWithPayload(final PromptLibraryBridgePayload bridgePayload, final boolean broadcastEvent) {
        // A new handler is created per call. It is used only when broadcastEvent is true.
        final PromptLibraryEventUtils.BookmarkCompletionEventHandler handler =
                new PromptLibraryEventUtils.BookmarkCompletionEventHandler();

        // construct an APICallback for our operation
        NetworkAdaptor.APICallback<BookmarkPromptResponse> callback = new NetworkAdaptor.APICallback<BookmarkPromptResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                // handle the failure and forward to the delegate
                BasePromptLibraryCallback delegate = getBaseLibraryCallback();

                if (delegate != null) {
                    delegate.bookmarkWebViewPromptDidFail(bridgePayload.messageId, error);
                }

                // The delegate is notified first and the broadcast follows, on failure as well as
                // success.
                if (broadcastEvent) {
                    handler.onFailure();
                }
            }

            @Override
            public void success(BookmarkPromptResponse response) {
                Prompt responsePrompt = response.duplicatedPrompt;

                BasePromptLibraryCallback delegate = getBaseLibraryCallback();

                if (delegate != null) {
                    delegate.bookmarkWebViewPromptDidSucceed(bridgePayload.messageId, responsePrompt, response.libraryInfo);
                }

                if (broadcastEvent) {
                    // The broadcast pairs the library prompt's id with the id of the prompt
                    // returned as duplicatedPrompt. The delegate is always told before the
                    // broadcast, and the broadcast is sent only when broadcastEvent is true.
                    handler.onSuccess(bridgePayload.parameters.promptId, responsePrompt.promptId);
                }
            }
        };

        // let the base presenter class handle this callback cancellation automatically
        setNetworkAdapterCallback(callback);

        // dispatch the call to the API
        String classId = Session.getInstance().getClassObject().id();

        PromptLibraryPayloadParameters parameters = bridgePayload.parameters;
        // The class id comes from the current session at dispatch time, not from the payload.
        NetworkAdaptor.bookmarkPrompt(classId, parameters.promptId, parameters.promptCollectionId, callback);
    }

    /**
     * Exports a prompt to a pdf
     *
     * @param promptId The prompt to export.
     * @param context  A valid Android activity for showing a progress dialog.
     */
    public void exportPromptToPdf(final String promptId, final Activity context) {
        // Unlike the other requests here, this callback is not passed to
        // setNetworkAdapterCallback. Both outcomes dismiss the dialog before anything else, so it
        // closes whether the export succeeds or fails.
        final MaterialDialog progressDialog = DialogUtils.showLoadingDialog(context, context.getString(R.string.processing_indicator_message), null);

        NetworkAdaptor.exportPromptToPdf(promptId, new NetworkAdaptor.APICallback<ExportPromptToPdfResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                progressDialog.dismiss();
                DialogUtils.showApiError(context, error);
            }

            @Override
            public void success(ExportPromptToPdfResponse response) {
                progressDialog.dismiss();

                Intent intent = new Intent(context, PdfViewerActivity.class);
                String pdfUrl = response.url;
                // PdfViewerActivity receives the export URL under the "pdf_url" extra key.
                intent.putExtra("pdf_url", pdfUrl);
                context.startActivity(intent);
            }
        });
    }

    /**
     * Fetches a list of user collections for use when a user adds a prompt to a collection.
     *
     * @param promptId The ID of the prompt to be added to one or more collections.
     */
    public void fetchPromptCollections(final String promptId) {
        // ensure that we have not forgotten to cancel an existing fetch operation
        cancelRequest(mFetchCollectionsCallback);

        // Kept in a field so the next fetch can cancel this one first. promptId is captured so the
        // delegate learns which prompt the collections were fetched for.
        mFetchCollectionsCallback = new NetworkAdaptor.APICallback<PromptCollectionsResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                BasePromptLibraryCallback delegate = getBaseLibraryCallback();

                if (delegate != null) {
                    delegate.userCollectionsDidFail(error);
                }
            }

            @Override
            public void success(PromptCollectionsResponse response) {
                BasePromptLibraryCallback delegate = getBaseLibraryCallback();

                if (delegate != null) {
                    delegate.userCollectionsDidLoad(response.promptCollections.objects, promptId);
                }
            }
        };

        setNetworkAdapterCallback(mFetchCollectionsCallback);

        // dispatch the call to the API
        NetworkAdaptor.getPromptCollectionsForUser(mFetchCollectionsCallback);
    }

    /**
     * Convenience method for fetching a prompt and its details given a {@code promptId}.
     *
     * @param payload The {@link PromptLibraryBridgePayload} to fetch prompt details for.
     * @param action  The action to perform on completion. @see {@link PromptLibraryUtils.PromptDetailsAction}
     */
    public void fetchPromptDetails(final PromptLibraryBridgePayload payload, final PromptLibraryUtils.PromptDetailsAction action) {
        PromptLibraryPayloadParameters parameters = payload.parameters;
        final String promptId = parameters.promptId;
        final String userPromptId = parameters.userPromptId;

        // ensure that we cancel any ongoing prompt operations
        cancelRequest(mPromptDetailsCallback);

        // Stored so the next fetchPromptDetails call can cancel it. The callback reports the
        // library promptId, while userPromptId only goes to the request.
        mPromptDetailsCallback = createPromptDetailsCallback(promptId, action);
        setNetworkAdapterCallback(mPromptDetailsCallback);

        // dispatch the call to the API
        NetworkAdaptor.getLibraryPromptById(promptId, userPromptId, mPromptDetailsCallback);
    }

    /**
     * Removes a prompt from a collection, resolving the result in the delegate object
     * once the operation is complete.
     *
     * @param promptToRemove     The {@link PromptCollection} the prompt is removed from.
     */
    public void removePromptFromCollection(String promptCollectionId, final PromptCollection promptToRemove) {
        // This callback is local and not stored in a field, so a second remove call does not
        // cancel the first. Both calls can complete and notify the delegate.
        NetworkAdaptor.APICallback<PromptCollectionResponse> callback = new NetworkAdaptor.APICallback<PromptCollectionResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                BasePromptLibraryCallback delegate = getBaseLibraryCallback();

                if (delegate != null) {
                    delegate.removePromptFromCollectionDidFail(error);
                }
            }

            @Override
            public void success(PromptCollectionResponse response) {
                BasePromptLibraryCallback delegate = getBaseLibraryCallback();

                if (delegate != null) {
                    delegate.removePromptFromCollectionDidSucceed(response.prompt, response.promptCollection);
                }
            }
        };

        setNetworkAdapterCallback(callback);

        // dispatch the call to the API
        NetworkAdaptor.removePromptFromCollection(promptCollectionId, promptToRemove.collectionId, callback);
    }

    /**
     * Saves a prompt to {@code promptCollection}.
     *
     * @param promptCollection   {@link PromptCollection} to add the prompt to.
     */
    public void savePromptToCollection(String promptCollectionId, final PromptCollection promptCollection) {
        // This callback is local and not stored in a field, so overlapping save calls each run to
        // completion and each notify the delegate.
        NetworkAdaptor.APICallback<PromptCollectionResponse> callback = new NetworkAdaptor.APICallback<PromptCollectionResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                BasePromptLibraryCallback delegate = getBaseLibraryCallback();

                if (delegate != null) {
                    delegate.savePromptToCollectionDidFail(error);
                }
            }

            @Override
            public void success(PromptCollectionResponse response) {
                BasePromptLibraryCallback delegate = getBaseLibraryCallback();

                if (delegate != null) {
                    delegate.savePromptToCollectionDidSucceed(response.prompt, response.promptCollection);
                }
            }
        };

        setNetworkAdapterCallback(callback);

        // dispatch the call to the API
        NetworkAdaptor.addPromptToCollection(promptCollectionId, promptCollection.collectionId, callback);
    }

    /**
     * Each operation reports through exactly one method of its success and failure pair, and only
     * when a delegate is present at that moment.
     */
    public interface BasePromptLibraryCallback {
        void bookmarkWebViewPromptDidSucceed(String messageId, Prompt responsePrompt, PromptLibraryInfoResponse webResponse);

        void bookmarkWebViewPromptDidFail(String messageId, NetworkAdaptor.Error error);

        void promptDetailsDidSucceed(Prompt resultPrompt, String libraryPromptId, PromptLibraryUtils.PromptDetailsAction action);

        void promptDetailsDidFail(NetworkAdaptor.Error error);

        void userCollectionsDidLoad(List<PromptCollection> collections, String libraryPromptId);

        void userCollectionsDidFail(NetworkAdaptor.Error error);

        void removePromptFromCollectionDidSucceed(Prompt resultPrompt, PromptCollection revisedPromptCollection);

        void removePromptFromCollectionDidFail(NetworkAdaptor.Error error);

        void savePromptToCollectionDidSucceed(Prompt resultPrompt, PromptCollection revisedPromptCollection);

        void savePromptToCollectionDidFail(NetworkAdaptor.Error error);
    }
}
