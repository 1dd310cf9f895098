/*
 * Runs the three network calls behind the collection editor: fetching one collection by ID,
 * fetching the list of app themes, and sending edited collection fields. Each call first passes
 * its previous callback of the same kind to cancelRequest, then builds a fresh APICallback,
 * registers it with the base presenter and starts the request through NetworkAdaptor. Results are
 * unwrapped from the response and forwarded to the matching EditCollectionCallback method, so the
 * view never sees response objects.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.AppThemeResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollection;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollectionResponse;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor.APICallback;

public class EditPromptCollectionPresenter extends NetworkPresenterImpl {

    /**
     * Implemented by the view; each request reports through its own pair of failure and success
     * methods.
     */
    public interface EditCollectionCallback {
        void loadingCollectionDidFail(NetworkAdaptor.Error err);

        void loadingCollectionDidSucceed(PromptCollection collection);

        void loadingColorThemesDidFail(NetworkAdaptor.Error err);

        void loadingColorThemesDidSucceed(ArrayList<AppTheme> themes);

        void savingCollectionDidFail(NetworkAdaptor.Error err);

        void savingCollectionDidSucceed();
    }

    /**
     * One callback per request kind, kept so that a repeat call can hand the earlier one to
     * cancelRequest.
     */
    private APICallback<PromptCollectionResponse> mLoadCollectionApiCallback;
    private APICallback<AppThemeResponse> mLoadThemesApiCallback;
    private APICallback<PromptCollectionResponse> mSaveCollectionApiCallback;
    private EditCollectionCallback mViewCallback;

    public EditPromptCollectionPresenter(EditCollectionCallback viewCallback) {
        mViewCallback = viewCallback;
    }

    public void loadCollection(String collectionID) {
        // On the first call the field is still null, so null is what gets passed to cancelRequest.
        cancelRequest(mLoadCollectionApiCallback);

        mLoadCollectionApiCallback = new APICallback<PromptCollectionResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mViewCallback.loadingCollectionDidFail(error);
            }

            @Override
            public void success(PromptCollectionResponse response) {
                // Only the collection inside the response is passed on.
                mViewCallback.loadingCollectionDidSucceed(response.promptCollection);
            }
        };
        setNetworkAdapterCallback(mLoadCollectionApiCallback);
        NetworkAdaptor.getPromptCollectionById(collectionID, mLoadCollectionApiCallback);
    }

    public void loadThemes() {
        cancelRequest(mLoadThemesApiCallback);

        mLoadThemesApiCallback = new APICallback<AppThemeResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mViewCallback.loadingColorThemesDidFail(error);
            }

            @Override
            public void success(AppThemeResponse response) {
                // Only the theme list inside the response is passed on.
                mViewCallback.loadingColorThemesDidSucceed(response.themes);
            }
        };
        setNetworkAdapterCallback(mLoadThemesApiCallback);
        NetworkAdaptor.getThemes(mLoadThemesApiCallback);
    }

    public void saveCollection(PromptCollection collection) {
        cancelRequest(mSaveCollectionApiCallback);

        mSaveCollectionApiCallback = new APICallback<PromptCollectionResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mViewCallback.savingCollectionDidFail(error);
            }

            @Override
            public void success(PromptCollectionResponse response) {
                // The response body is ignored; the view already holds the collection it sent.
                mViewCallback.savingCollectionDidSucceed();
            }
        };
        setNetworkAdapterCallback(mSaveCollectionApiCallback);
        // collection.colorTheme may be null, in which case no themeId is sent. The second
        // argument is always null.
        NetworkAdaptor.editPromptCollection(collection.collectionId, null, collection.name,
            collection.colorTheme != null ? collection.colorTheme.themeId : null,
            collection.description, mSaveCollectionApiCallback);
    }
}
