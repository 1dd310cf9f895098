package seesaw.shadowpuppet.co.seesaw.activity;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.common.presenter.NetworkPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.AppThemeResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PublicProfileAPIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.PublicProfileResponse;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor.APICallback;

/**
 * Runs the public profile screen's two requests (load themes, save the profile) and reports each
 * outcome to the view callback.
 */
public class EditPublicProfilePresenter extends NetworkPresenterImpl {

    public interface EditPublicProfileCallback {
        void loadingColorThemesDidFail(NetworkAdaptor.Error err);

        void loadingColorThemesDidSucceed(ArrayList<AppTheme> themes);

        void savingProfileDidFail(NetworkAdaptor.Error err);

        void savingProfileDidSucceed(PublicProfileAPIObject profile);
    }

    private APICallback<AppThemeResponse> mLoadThemesApiCallback;
    private APICallback<PublicProfileResponse> mSaveProfileApiCallback;
    private EditPublicProfileCallback mViewCallback;

    public EditPublicProfilePresenter(EditPublicProfileCallback viewCallback) {
        mViewCallback = viewCallback;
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
                mViewCallback.loadingColorThemesDidSucceed(response.themes);
            }
        };
        setNetworkAdapterCallback(mLoadThemesApiCallback);
        NetworkAdaptor.getThemes(mLoadThemesApiCallback);
    }

    /**
     * iconFilePath is the local image to upload as the new profile photo, or null to keep the
     * current photo.
     */
    public void saveProfileChanges(PublicProfileAPIObject profile, String iconFilePath) {
        cancelRequest(mSaveProfileApiCallback);

        mSaveProfileApiCallback = new APICallback<PublicProfileResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mViewCallback.savingProfileDidFail(error);
            }

            @Override
            public void success(PublicProfileResponse response) {
                // The server's copy goes back to the view, so a new photo URL is included.
                mViewCallback.savingProfileDidSucceed(response.publicProfile);
            }
        };
        setNetworkAdapterCallback(mSaveProfileApiCallback);
        // A profile without a theme is saved without one.
        String themeId = profile.colorTheme != null ? profile.colorTheme.themeId : null;
        NetworkAdaptor.savePublicProfile(profile.publicProfileId, profile.displayName, themeId,
            profile.description, iconFilePath, mSaveProfileApiCallback);
    }
}
