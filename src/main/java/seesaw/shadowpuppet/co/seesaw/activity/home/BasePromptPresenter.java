/*
 * Base presenter for prompt screens. It runs share-info, archive, unarchive, delete, detail and
 * PDF-export requests and reports the results to a listener that the subclass supplies through
 * getCallback. Each request except the export keeps its callback in a field. A new call cancels
 * the pending request of the same kind, builds a fresh callback, registers it with
 * setNetworkAdapterCallback and then sends the request. A successful archive, unarchive or delete
 * passes the prompt id to the subclass's handleArchiveOrDeletePrompt before notifying the
 * listener.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.content.Intent;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.PdfViewerActivity;
import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ExportPromptToPdfResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public abstract class BasePromptPresenter extends NetworkPresenterImpl {

    /**
     * One callback per request kind, so a repeated action cancels only its own earlier request.
     */
    private NetworkAdaptor.APICallback<PromptSharePayload> mSharePayloadCallback;
    private NetworkAdaptor.APICallback<PromptResponse> mArchiveCallback;
    private NetworkAdaptor.APICallback<PromptResponse> mUnarchiveCallback;
    private NetworkAdaptor.APICallback<EmptyResponse> mDeleteCallback;
    private NetworkAdaptor.APICallback<PromptResponse> mPromptDetailsCallback;

    /**
     * Listener for the results. Archive, unarchive and delete call their will method before
     * sending, and each of those requests then ends in one success or one failure call.
     */
    public interface BasePromptPresenterCallback {
        void sharePromptInfoDidSucceed(PromptSharePayload.PromptShareInfo shareInfo);

        void sharePromptInfoDidFail(NetworkAdaptor.Error error);

        void willArchivePrompt();

        void willUnarchivePrompt();

        void willDeletePrompt();

        void didDeletePrompt();

        void didArchivePrompt(Prompt prompt);

        void didUnarchivePrompt(Prompt prompt);

        void didFailToArchivePrompt(NetworkAdaptor.Error error);

        void didFailToUnarchivePrompt(NetworkAdaptor.Error error);

        void didFailToDeletePrompt(NetworkAdaptor.Error error);

        void didLoadPromptDetails(Prompt prompt);

        void didFailToLoadPromptDetails(NetworkAdaptor.Error error);

        void willReload();

        void didReload();

        void didFailToReloadWithError(NetworkAdaptor.Error error);
    }

    /**
     * The return type is narrowed so the methods below can call the prompt-specific listener
     * methods.
     */
    @Override
    protected abstract BasePromptPresenterCallback getCallback();

    /**
     * Receives the affected prompt id after a successful archive, unarchive or delete, before the
     * listener is told.
     */
    protected abstract void handleArchiveOrDeletePrompt(String promptId);

    public void fetchPromptShareInfo(String promptId, boolean shouldFlush) {
        // Any earlier share request is cancelled before its field is overwritten with the new
        // callback.
        cancelRequest(mSharePayloadCallback);

        mSharePayloadCallback = new NetworkAdaptor.APICallback<PromptSharePayload>() {
            @Override
            public void success(PromptSharePayload object) {
                // The listener is looked up when the response arrives. The other requests instead
                // capture it when the call is made.
                getCallback().sharePromptInfoDidSucceed(object.mShareBody);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                getCallback().sharePromptInfoDidFail(error);
            }
        };

        setNetworkAdapterCallback(mSharePayloadCallback);
        NetworkAdaptor.getPromptSharePayload(promptId, shouldFlush, mSharePayloadCallback);
    }

    public void archivePrompt(final String promptId) {
        cancelRequest(mArchiveCallback);
        // Captured once, so the will call and the later result call reach the same listener.
        final BasePromptPresenterCallback callback = getCallback();
        callback.willArchivePrompt();
        mArchiveCallback = new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void success(PromptResponse object) {
                Prompt prompt = object.prompt;
                // Uses the id from the returned prompt rather than the argument.
                handleArchiveOrDeletePrompt(prompt.id());
                callback.didArchivePrompt(prompt);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                callback.didFailToArchivePrompt(error);
            }
        };

        setNetworkAdapterCallback(mArchiveCallback);
        NetworkAdaptor.archivePrompt(promptId, mArchiveCallback);
    }

    public void unarchivePrompt(final String promptId) {
        cancelRequest(mUnarchiveCallback);
        final BasePromptPresenterCallback callback = getCallback();
        callback.willUnarchivePrompt();
        mUnarchiveCallback = new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void success(PromptResponse object) {
                Prompt prompt = object.prompt;
                handleArchiveOrDeletePrompt(prompt.id());
                callback.didUnarchivePrompt(prompt);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                callback.didFailToUnarchivePrompt(error);
            }
        };

        setNetworkAdapterCallback(mUnarchiveCallback);
        NetworkAdaptor.unarchivePrompt(promptId, mUnarchiveCallback);
    }

    public void deletePrompt(final String promptId) {
        cancelRequest(mDeleteCallback);
        final BasePromptPresenterCallback callback = getCallback();
        callback.willDeletePrompt();
        mDeleteCallback = new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse object) {
                // Delete returns no prompt, so the id passed in is used.
                handleArchiveOrDeletePrompt(promptId);
                callback.didDeletePrompt();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                callback.didFailToDeletePrompt(error);
            }
        };

        setNetworkAdapterCallback(mDeleteCallback);
        NetworkAdaptor.deletePrompt(promptId, mDeleteCallback);
    }

    public void loadPromptDetails(final String promptId) {
        // No will notification precedes the detail load, unlike archive, unarchive and delete.
        cancelRequest(mPromptDetailsCallback);
        final BasePromptPresenterCallback callback = getCallback();

        mPromptDetailsCallback = new NetworkAdaptor.APICallback<PromptResponse>() {
            @Override
            public void success(PromptResponse object) {
                callback.didLoadPromptDetails(object.prompt);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                callback.didFailToLoadPromptDetails(error);
            }
        };

        setNetworkAdapterCallback(mPromptDetailsCallback);
        NetworkAdaptor.getUserPromptById(promptId, mPromptDetailsCallback);
    }

    public abstract void reload();

    /**
     * Not cancelled or registered like the other requests; it runs on its own behind a loading
     * dialog. The dialog is dismissed on both outcomes, before the PDF viewer opens or the API
     * error is shown.
     */
    public void exportPromptToPdf(String promptId, final Activity activity) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(activity, activity.getString(R.string.processing_indicator_message), null);
        NetworkAdaptor.exportPromptToPdf(promptId, new NetworkAdaptor.APICallback<ExportPromptToPdfResponse>() {

            @Override
            public void success(ExportPromptToPdfResponse object) {
                loadingDialog.dismiss();
                final Intent intent = new Intent(activity, PdfViewerActivity.class);
                // The viewer receives the export URL under the "pdf_url" key.
                intent.putExtra("pdf_url", object.url);
                activity.startActivity(intent);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(activity, error);
            }
        });
    }
}
