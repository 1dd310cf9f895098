/*
 * Shows one prompt from the library in a read-only library view, with tabs, a footer of banners, a
 * collapsible promo panel and an optional web view of related activities. Taps from the prompt
 * view, the embedded page (through a JavaScript bridge and web client callbacks), the tabs and the
 * collections dialog go to PromptLibraryPreviewPresenter. Its callbacks replace the shown prompt
 * through setPrompt, swap footer banners, answer the web page and post events on the app event
 * bus. onCreate reads everything from the launch intent built by getIntentToStartActivity, and it
 * must build the tabs before anything reads the current tab. Results from the edit, copy, share
 * and upgrade screens come back through onActivityResult.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.google.common.eventbus.Subscribe;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.PromptLibraryPreviewPresenter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollection;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryBridgePayload;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryTabObject;
import seesaw.shadowpuppet.co.seesaw.model.API.PublicProfileAPIObject;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptCollectionCheckableObject;
import seesaw.shadowpuppet.co.seesaw.model.PromptLibraryAuthenticatedWebClient;
import seesaw.shadowpuppet.co.seesaw.model.RelatedPromptWebBridge;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.FirebaseUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryEventUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewCallbackAbstractImpl;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.BannerFooterGroupLayout;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.CheckableListDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.CollectionsCheckableDialog;
import seesaw.shadowpuppet.co.seesaw.views.PromptLibraryTab;
import seesaw.shadowpuppet.co.seesaw.views.PromptLibraryTabsGroup;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/**
 * Acts as the callback target for its own prompt view, tab group, presenter, checkable collections
 * dialog, the web page bridge and the web client, so every asynchronous result lands back in this
 * one activity.
 */
public class PromptLibraryPreviewActivity extends PromptViewCallbackAbstractImpl.PromptViewActivity
        implements PromptLibraryTabsGroup.PromptLibraryTabsCallback, PromptLibraryPreviewPresenter.PromptLibraryPreviewCallback, CheckableListDialog.CheckableDialogCallback, RelatedPromptWebBridge.WebBridgeCallback, PromptLibraryAuthenticatedWebClient.WebClientCallback {

    /**
     * Intent extra keys read in onCreate; getIntentToStartActivity fills all of them except
     * IS_NEWLY_CREATED_PROMPT_REQUEST_KEY.
     */
    public static final String PUBLIC_PROMPT_ID_REQUEST_KEY = "PUBLIC_PROMPT_ID_REQUEST_KEY";
    public static final String FROM_PATH_REQUEST_KEY = "FROM_PATH_REQUEST_KEY";
    public static final String PROMPT_LIBRARY_INFO_REQUEST_KEY = "NUM_SAVED_PROMPTS_REQUEST_KEY";
    public static final String PROMPT_PREVIEW_REQUEST_KEY = "PROMPT_PREVIEW_REQUEST_KEY";
    public static final String TAB_OBJECTS_REQUEST_KEY = "TAB_OBJECTS_REQUEST_KEY";
    public static final String INITIAL_TAB_REQUEST_KEY = "INITIAL_TAB_REQUEST_KEY";
    public static final String IS_NEWLY_CREATED_PROMPT_REQUEST_KEY = "IS_NEWLY_CREATED_PROMPT_REQUEST_KEY";
    public static final String SHARED_PROMPT_RESULT_KEY = "SHARED_PROMPT_RESULT_KEY";

    /**
     * Returned together with IS_NEWLY_CREATED_PROMPT_RESULT_CODE from onBackPressed, carrying the
     * server id of the tab that was selected when the screen closed.
     */
    public static final String SELECTED_TAB_RESULT_KEY = "SELECTED_TAB_RESULT_KEY";
    public static final int IS_NEWLY_CREATED_PROMPT_RESULT_CODE = 100;

    /**
     * Extra key on every intent built by getIntentToStartLibrary, so the library opens on the tab
     * this preview was showing.
     */
    public static final String FROM_PREVIEW_TAB_ID_RESULT_KEY = "FROM_PREVIEW_TAB_ID_RESULT_KEY";

    /**
     * Comes from the launch intent, and onActivityResult sets it to true after a copied prompt is
     * saved; when true, back navigation returns a result instead of finishing silently.
     */
    private boolean mIsNewlyCreatedPrompt;
    /**
     * Library path the preview came from; configureWebView loads related activities for it, and it
     * is passed on unchanged when a related prompt opens a further preview.
     */
    private String mFromLibraryPath;
    /**
     * Footer that stacks the contribute, bookmarked and added-to-collection banners; its height
     * drives the bottom padding of the content view, as set up in onCreate.
     */
    private BannerFooterGroupLayout mFooterLayoutGroup;

    private PromptLibraryInfoResponse mPromptLibraryInfo;
    private PublicProfileAPIObject mPublicProfile;
    private Prompt mPrompt;
    /**
     * Tab definitions from the launch intent; promptDetailsDidSucceed copies the group's current
     * tab objects rather than this list when it opens a nested preview.
     */
    private ArrayList<PromptLibraryTabObject> mTabObjects;
    private PromptLibraryTabsGroup mTabs;
    private MaterialDialog mLoadingDialog;
    /**
     * Set each time userCollectionsDidLoad shows the dialog; didTapCheckableDialogItem reads the
     * prompt id from it, so the dialog must be showing before an item tap arrives.
     */
    private CollectionsCheckableDialog mCollectionDialog;

    private PromptViewLayout mPromptViewLayout;
    private PromptLibraryPreviewPresenter mPreviewPresenter;

    private ImageView mProfileIcon;

    /**
     * Exactly one of these two groups is visible at a time, toggled by setPromptPromoVisible.
     */
    private ViewGroup mCollapsedPromoLayout;
    private ViewGroup mPromoLayout;
    /**
     * The container is what gets shown or hidden; the loading view is non-null only between
     * didStartLoadingWebView and a finish or failure callback.
     */
    private FrameLayout mWebViewContainer;
    private View mWebViewLoadingView;
    private PromptLibraryWebView mWebView;

    /**
     * Builds the launch intent; the prompt, tab list and library info travel as serializable
     * extras and are cast back in onCreate, so their types must stay serializable.
     */
    public static Intent getIntentToStartActivity(Activity fromActivity, Prompt prompt, String publicPromptId, ArrayList<PromptLibraryTabObject> tabObjects, String initialTabId, PromptLibraryInfoResponse promptLibraryInfo, String fromLibraryPath) {
        Intent intent = new Intent(fromActivity, PromptLibraryPreviewActivity.class);
        intent.putExtra(PROMPT_PREVIEW_REQUEST_KEY, prompt);
        intent.putExtra(PUBLIC_PROMPT_ID_REQUEST_KEY, publicPromptId);
        intent.putExtra(TAB_OBJECTS_REQUEST_KEY, tabObjects);
        intent.putExtra(INITIAL_TAB_REQUEST_KEY, initialTabId);
        intent.putExtra(PROMPT_LIBRARY_INFO_REQUEST_KEY, promptLibraryInfo);
        intent.putExtra(FROM_PATH_REQUEST_KEY, fromLibraryPath);
        return intent;
    }

    /**
     * Needs mTabs to be set up, since it reads the current tab's server id; each caller adds a URL
     * override extra or starts the library as is.
     */
    private Intent getIntentToStartLibrary() {
        Intent intentToStartLibrary = new Intent(this, PromptLibraryActivity.class);
        intentToStartLibrary.putExtra(FROM_PREVIEW_TAB_ID_RESULT_KEY, mTabs.getCurrentTab().getServerId());
        return intentToStartLibrary;
    }

    @Override
    protected void setThemeToToolbar() {
        setBlueToolbarMode();
    }

    @Override
    protected ToolbarBaseActivity.ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarBaseActivity.ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_prompt_library);
    }

    /**
     * Calls prepareForReuse on the layout before binding the new prompt, so state from the
     * previous prompt does not leak in. It then refreshes the contribute banner and web view
     * visibility, because both depend on the prompt and the current tab.
     */
    private void setPrompt(final Prompt prompt) {
        mPrompt = prompt;
        mPromptViewLayout.prepareForReuse();
        mPromptViewLayout.setPromptAndViewMode(prompt, PromptViewLayout.ViewMode.LIBRARY_VIEW);
        showContributeBannerIfPossible();
        updateWebViewVisibility();
    }

    /**
     * Only button clicks write the choice to preferences; the restore in onCreate passes false, so
     * replaying the stored state does not write it back.
     */
    private void setPromptPromoVisible(boolean isVisible, boolean fromButtonClick) {
        if (fromButtonClick) {
            PromptLibraryUtils.persistPromptPromoVisibleStateToPrefs(this, isVisible);
        }

        if (isVisible) {
            mCollapsedPromoLayout.setVisibility(View.GONE);
            mPromoLayout.setVisibility(View.VISIBLE);
        } else {
            mCollapsedPromoLayout.setVisibility(View.VISIBLE);
            mPromoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the author's round photo and makes it open the library on that author's profile page,
     * starting from the current tab.
     */
    private void setupPublicProfileIcon(final PublicProfileAPIObject publicProfile) {
        mProfileIcon.setVisibility(View.VISIBLE);
        ImageUtils.loadCircleImage(this, publicProfile.profilePhotoUrl, mProfileIcon);
        mProfileIcon.setOnClickListener(v -> {
            Intent intentToStartLibrary = getIntentToStartLibrary();
            intentToStartLibrary.putExtra("WEBVIEW_URL_OVERRIDE_KEY", new PromptLibraryUtils.WebViewOverrideUrl(publicProfile.libraryPath, PromptLibraryUtils.WebViewOverrideUrl.UrlType.AUTHOR_PROFILE));
            startActivity(intentToStartLibrary);
        });
    }

    /**
     * setUpdatesCheckAutomatically(false) is applied before the tabs are filled; fromSelectedTabId
     * picks which tab starts selected.
     */
    private void setupTabs(String fromSelectedTabId) {
        mTabs = (PromptLibraryTabsGroup) findViewById(R.id.prompt_library_tabs);
        mTabs.setUpdatesCheckAutomatically(false);
        mTabs.setTabsWithObjects(mTabObjects, fromSelectedTabId, this);
    }

    /**
     * Two conditions must both hold: the related-activities feature flag is on, and the current
     * tab's id is not "same_author". Needs mTabs set up.
     */
    private boolean shouldShowWebView() {
        // never show the webview if we are filtering by `same_author` tab
        boolean filteringBySameAuthor = mTabs.getCurrentTab().getTabObject().id.equals("same_author");
        return FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("enable-related-activities") && !filteringBySameAuthor;
    }

    /**
     * The prompt's canShowContributeBanner decides between removing the banner and replacing it
     * with a fresh one, so calling this again after setPrompt keeps the banner in step with the
     * new prompt.
     */
    private void showContributeBannerIfPossible() {
        if (!mPrompt.canShowContributeBanner) {
            mFooterLayoutGroup.removeContributePromptBanner();
            return;
        }

        // Tapping the banner opens the share-to-library screen for REQUEST_CODE_SHARE_PROMPT;
        // onActivityResult reads the prompt back under the same extra key.
        BannerFooterLayout contributeTemplateLayout = new BannerFooterLayout(this,
                getString(R.string.prompt_library_contribute_to_seesaw_library, mPrompt.name),
                getString(R.string.prompt_library_contribute),
                view -> {
                    FirebaseUtils.logContributeBannerClicked(this);

                    Intent intent = new Intent(this, SharePromptToSeesawLibraryActivity.class);
                    intent.putExtra("REQUEST_KEY_PROMPT_TO_SHARE", mPrompt);
                    intent.putExtra("REQUEST_KEY_PROMPT_LIBRARY_INFO", mPromptLibraryInfo);
                    startActivityForResult(intent, Constants.REQUEST_CODE_SHARE_PROMPT);
                });
        mFooterLayoutGroup.updateContributePromptBanner(contributeTemplateLayout);
    }

    /**
     * Wording depends on isOriginalPrompt: an original prompt gets the delete texts and a Delete
     * button, any other prompt gets the remove texts and a Remove button. Both confirm by
     * unbookmarking.
     */
    private void showDeleteDialogForPrompt(final Prompt prompt) {
        final boolean isOriginalPrompt = prompt.isOriginalPrompt();
        final String title;
        final String message;
        final String positiveText;

        if (isOriginalPrompt) {
            title = getString(R.string.prompt_library_delete_original_prompt_title);
            message = getString(R.string.prompt_library_delete_original_prompt_message);
            positiveText = getString(R.string.delete);
        } else {
            title = getString(R.string.prompt_library_delete_prompt_title);
            message = getString(R.string.prompt_library_delete_prompt_message);
            positiveText = getString(R.string.remove);
        }

        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(
                positiveText,
                Color.RED,
                view -> {
                    // The loading dialog stays up until unbookmarkDidSucceed or unbookmarkDidFail
                    // dismisses it.
                    showLoadingDialog(getString(R.string.dialog_deleting_prompt_loading_message), false);
                    mPreviewPresenter.unbookmarkPromptFromPreview(prompt);
                    dialog.dismiss();
                });
        dialog.setNegativeButton(getString(R.string.cancel), view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * maxPrompts is put into the message through the string resource's format argument, e.g. 50
     * gives a message that quotes 50.
     */
    private void showMaxPromptsReachedDialog(int maxPrompts) {
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setTitle(R.string.prompt_create_activity_max_reached_title);
        dialog.setMessage(getString(R.string.prompt_create_activity_max_reached_message, maxPrompts));
        dialog.setPositiveButton(
                getString(R.string.prompt_library_max_prompts_learn_more),
                view -> {
                    dialog.dismiss();
                    Utils.openURL(this, "https://web.vendor.example/for-schools");
                });
        dialog.setNegativeButton(getString(R.string.cancel), view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * The bridge is registered under the name "androidBridge" before the page loads, so the page's
     * script can find it from its first run.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        mWebView.configure(this);

        // bridge
        RelatedPromptWebBridge<PromptLibraryPreviewActivity> bridge = new RelatedPromptWebBridge<>(this);
        mWebView.addJavascriptInterface(bridge, "androidBridge");

        // load the libraryPath
        final String promptId = getIntent().getStringExtra(PUBLIC_PROMPT_ID_REQUEST_KEY);
        // Loads related activities for the library path and the public prompt id from the launch
        // intent, not for mPrompt.
        mWebView.loadUrlWithRelatedActivities(mFromLibraryPath, promptId);
    }

    /**
     * Only changes visibility; configuration happens once in onCreate.
     */
    private void updateWebViewVisibility() {
        int visibility = shouldShowWebView() ? View.VISIBLE : View.GONE;
        mWebViewContainer.setVisibility(visibility);
    }

    /**
     * Keeps the progress view handle so dismissRelatedPromptsLoadingView can remove exactly that
     * view.
     */
    private void showRelatedPromptsLoadingView() {
        mWebViewLoadingView = ViewUtils.displayIndeterminateProgressBar(mWebViewContainer);
    }

    private void dismissRelatedPromptsLoadingView() {
        ViewUtils.dismissIndeterminateProgressBar(mWebViewLoadingView);
        // Cleared so a later dismiss after finish or failure does not act on a stale view.
        mWebViewLoadingView = null;
    }

    //////////////////////
    /// EVENT HANDLERS ///
    //////////////////////

    @Subscribe
    public void handleUnbookmarkFromPreviewEvent(final PromptLibraryEventUtils.UnbookmarkEvent event) {
        // An unbookmark, or a failed bookmark, can leave the page's bookmark state out of date, so
        // the whole page is reloaded instead of patched.
        mWebView.reload();
    }

    @Subscribe
    public void handleBookmarkDidFailFromPreviewEvent(final PromptLibraryEventUtils.BookmarkDidFailEvent event) {
        mWebView.reload();
    }

    @Subscribe
    public void handleBookmarkDidSucceedFromPreviewEvent(final PromptLibraryEventUtils.BookmarkDidSucceedEvent event) {
        // Gives the page both ids, so it can mark the public prompt as saved and link it to the
        // new private copy.
        mWebView.bookmarkDidSucceed(event.getPrivatePromptId(), event.getPublicPromptId());
    }

    @Subscribe
    public void handleDidTryBookmarkFromPreviewEvent(final PromptLibraryEventUtils.DidTryBookmarkEvent event) {
        // The true flag is passed on each attempt, the same as in didTapRelatedPromptBookmark.
        mWebView.didTryToBookmark(event.getPublicPromptId(), true);
    }

    /////////////////////////////
    /// WEB BRIDGE METHODS ///
    /////////////////////////////

    @Override
    public void didTapViewRelatedPromptDetails(PromptLibraryBridgePayload payload) {
        // Results arrive in promptDetailsDidSucceed with action PREVIEW, which opens another
        // preview on top of this one.
        mPreviewPresenter.fetchPromptDetails(payload, PromptLibraryUtils.PromptDetailsAction.PREVIEW);
    }

    @Override
    public void didTapRelatedPromptBookmark(PromptLibraryBridgePayload payload) {
        // The attempt is announced before the presenter call, so subscribers such as
        // handleDidTryBookmarkFromPreviewEvent learn of it before any success or failure event.
        PromptLibraryEventUtils.DidTryBookmarkEvent event = new PromptLibraryEventUtils.DidTryBookmarkEvent(payload.parameters.promptId);
        AppConfig.getInstance().getEventBus().post(event);
        mPreviewPresenter.bookmarkPromptWithPayload(payload, true);
    }

    @Override
    public void didTapShowCollectionPickerForRelatedPrompt(PromptLibraryBridgePayload payload) {
        // Uses the user's private prompt id from the payload; the dialog appears in
        // userCollectionsDidLoad.
        mPreviewPresenter.fetchPromptCollections(payload.parameters.userPromptId);
    }

    @Override
    public void didTapPublicProfileLinkFromRelatedPrompt(PromptLibraryBridgePayload payload) {
        Intent intentToStartLibrary = getIntentToStartLibrary();
        // Opens the library on the author's profile page, keeping the current tab.
        intentToStartLibrary.putExtra("WEBVIEW_URL_OVERRIDE_KEY", new PromptLibraryUtils.WebViewOverrideUrl(payload.parameters.publicProfilePath, PromptLibraryUtils.WebViewOverrideUrl.UrlType.AUTHOR_PROFILE));
        startActivity(intentToStartLibrary);
    }

    ////////////////////////////////
    /// WEB CLIENT CALLBACK METHODS
    ////////////////////////////////

    @Override
    public void didStartLoadingWebView() {
        showRelatedPromptsLoadingView();
    }

    @Override
    public void didFinishLoadingWebView() {
        dismissRelatedPromptsLoadingView();
    }

    /**
     * Back stack changes in the page need no native handling here.
     */
    @Override
    public void didAddUrlToBackstack() {
        // NO-OP
    }

    @Override
    public void didFailToLoadWebViewWithErrorDescription(String errorDescription) {
        // The spinner is removed before the error is shown, so a failed load does not leave it
        // running.
        dismissRelatedPromptsLoadingView();
        DialogUtils.showErrorMessage(this, errorDescription);
    }

    @Override
    public void didReceiveUnknownAction() {
        // Raised when the page sends an action the bridge does not recognise; the alert uses the
        // library update title and message.
        DialogUtils.showAlert(this, getString(R.string.prompt_library_update_alert_title),
                getString(R.string.prompt_library_update_alert_message));
    }

    ////////////////////////////////
    /// PROMPT PREVIEW CALLBACK METHODS
    ////////////////////////////////

    @Override
    public void bookmarkFromPreviewDidSucceed(Prompt prompt) {
        // The presenter returns the updated prompt, so it replaces the shown one before the saved
        // banner appears.
        setPrompt(prompt);

        // The banner's button starts the share flow with the library info held now, not a copy
        // taken at this point.
        BannerFooterLayout bookmarkBannerLayout = new BannerFooterLayout(this,
                getString(R.string.prompt_library_bookmark_saved_footer, prompt.name),
                getString(R.string.prompt_library_bookmark_share_with_class),
                view -> {
                    PromptLibraryUtils.startPromptShareFlow(this, prompt, mPromptLibraryInfo);
                });

        mFooterLayoutGroup.updateBookmarkedPromptBanner(bookmarkBannerLayout);
    }

    @Override
    public void bookmarkFromPreviewDidFail(NetworkAdaptor.Error error, Prompt promptFromError) {
        // The presenter passes back a prompt with the failed state, which is shown again so the
        // bookmark control matches the server.
        Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_LONG).show();
        setPrompt(promptFromError);
    }

    @Override
    public void userCollectionsDidLoad(List<PromptCollection> collections, String fromPromptId) {
        // Dismisses the loading dialog opened by the menu or bookmark tap that fetched the
        // collections.
        dismissLoadingDialog();
        mCollectionDialog = PromptLibraryUtils.showCollectionsCheckableDialogList(collections, fromPromptId, this, this);
        // The header's right button reuses didTapCheckableDialogRightButton with a null list; that
        // method ignores the list.
        mCollectionDialog.getDialogHeader().setRightButtonClickListener(v -> {
            didTapCheckableDialogRightButton(null);
        });
    }

    @Override
    public void userCollectionsDidFail(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void promptDetailsDidSucceed(Prompt prompt, String fromPromptId, PromptLibraryUtils.PromptDetailsAction action) {
        // Only PREVIEW opens a screen; other actions are ignored here.
        switch (action) {
            case PREVIEW:
                // Opens a new preview of this class for the fetched prompt, passing the current
                // tab objects, the current tab id, library info and library path, so the stacked
                // screen looks the same.
                startActivity(getIntentToStartActivity(this, prompt, fromPromptId, new ArrayList<>(mTabs.getTabObjects()), mTabs.getCurrentTab().getServerId(), mPromptLibraryInfo, mFromLibraryPath));
                break;
            default:
                break;
        }
    }

    @Override
    public void promptDetailsDidFail(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void unbookmarkDidSucceed(Prompt prompt) {
        // The event is posted on success and on failure, so subscribers such as
        // handleUnbookmarkFromPreviewEvent refresh whatever the server state turned out to be.
        PromptLibraryEventUtils.UnbookmarkEvent event = new PromptLibraryEventUtils.UnbookmarkEvent();
        AppConfig.getInstance().getEventBus().post(event);

        dismissLoadingDialog();
        // The preview closes because the prompt it showed is gone.
        finish();
    }

    @Override
    public void unbookmarkDidFail(NetworkAdaptor.Error error, Prompt fromPrompt) {
        PromptLibraryEventUtils.UnbookmarkEvent event = new PromptLibraryEventUtils.UnbookmarkEvent();
        AppConfig.getInstance().getEventBus().post(event);

        dismissLoadingDialog();
        PromptLibraryUtils.handleBookmarkChangeError(this, error);
    }

    @Override
    public void savePromptToCollectionDidSucceed(Prompt prompt, PromptCollection collection) {
        // The updated prompt is shown first, so its collection state matches the banner.
        setPrompt(prompt);
        BannerFooterLayout savePromptToCollectionLayout = new BannerFooterLayout(this,
                getString(R.string.prompt_library_added_collection, collection.name),
                getString(R.string.prompt_library_view_collection),
                view -> {
                    Intent intentToStartLibrary = getIntentToStartLibrary();
                    intentToStartLibrary.putExtra("WEBVIEW_URL_OVERRIDE_KEY", new PromptLibraryUtils.WebViewOverrideUrl(collection.collectionId, PromptLibraryUtils.WebViewOverrideUrl.UrlType.COLLECTION));
                    startActivity(intentToStartLibrary);

                    // clear all footer banners
                    mFooterLayoutGroup.removeAllViews();
                });
        mFooterLayoutGroup.updatePromptAddedToCollectionBanner(savePromptToCollectionLayout);

        // Subscribers get both the prompt and collection ids, so they can update their lists
        // without refetching.
        PromptLibraryEventUtils.PromptAddedToCollectionEvent event = new PromptLibraryEventUtils.PromptAddedToCollectionEvent(prompt.promptId, collection.collectionId);
        AppConfig.getInstance().getEventBus().post(event);
    }

    @Override
    public void savePromptToCollectionDidFail(NetworkAdaptor.Error error) {
        DialogUtils.showErrorMessage(this, getString(R.string.prompt_library_failed_save_prompt_to_collection));
    }

    @Override
    public void removePromptFromCollectionDidSucceed(Prompt prompt, PromptCollection collection) {
        setPrompt(prompt);
        Toast.makeText(this, getString(R.string.prompt_library_removed_prompt_from_collection, collection.name), Toast.LENGTH_SHORT).show();

        // remove the added-to-collection banner
        mFooterLayoutGroup.removePromptAddedToCollectionBanner();

        PromptLibraryEventUtils.PromptRemovedFromCollectionEvent event = new PromptLibraryEventUtils.PromptRemovedFromCollectionEvent(prompt.promptId, collection.collectionId);
        AppConfig.getInstance().getEventBus().post(event);
    }

    @Override
    public void removePromptFromCollectionDidFail(NetworkAdaptor.Error error) {
        DialogUtils.showErrorMessage(this, getString(R.string.prompt_library_failed_remove_prompt_from_collection));
    }

    @Override
    public void bookmarkWebViewPromptDidSucceed(final String activityId, final Prompt prompt, final PromptLibraryInfoResponse promptLibraryInfo) {
        // Used when the bookmark started from the embedded page; the banner's share flow uses the
        // library info that came with the result.
        BannerFooterLayout bookmarkBannerLayout = new BannerFooterLayout(this,
                getString(R.string.prompt_library_bookmark_saved_footer, prompt.name),
                getString(R.string.prompt_library_bookmark_share_with_class),
                (view) -> PromptLibraryUtils.startPromptShareFlow(this, prompt, promptLibraryInfo));
        mFooterLayoutGroup.updateBookmarkedPromptBanner(bookmarkBannerLayout);

        // Stored so later share flows and banners use the updated saved prompt data.
        mPromptLibraryInfo = promptLibraryInfo;
        // Answers the page's request keyed by activityId with the new prompt's id; a failure
        // answers the same id with false.
        mWebView.respondToWebViewActionWithString(this, activityId, prompt.id());
    }

    @Override
    public void bookmarkWebViewPromptDidFail(String activityId, NetworkAdaptor.Error error) {
        PromptLibraryUtils.handleBookmarkChangeError(this, error);
        mWebView.respondToWebViewActionWithBoolean(this, activityId, false);
    }

    @Override
    public void promptDetailsForEditDidSucceed(Prompt prompt) {
        dismissLoadingDialog();

        // The edit screen is wrapped in a runnable, so it can start either at once or from the
        // confirm button of the warning dialog.
        final Runnable runnable = () -> PromptViewUtils.startEditPromptActivityForResult(this, prompt);

        // publicly shared Prompts require a warning dialog when editing
        boolean hasPublicLibrary = prompt.getLibraryAudiences().hasPublicLibrary();
        // Prompts published to a public library first show a confirm dialog; cancel does nothing,
        // so the edit never starts.
        if (hasPublicLibrary) {
            PromptLibraryUtils.showUpdatePublishedSeesawPromptDialog(this, v -> runnable.run(), v -> {});
            return;
        }

        runnable.run();
    }

    @Override
    public void promptDetailsForEditDidFail(NetworkAdaptor.Error error) {
        dismissLoadingDialog();
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void copyPromptDetailsDidSucceed(Prompt prompt) {
        dismissLoadingDialog();
        // The copy opens in an editor for result; saving it returns
        // REQUEST_CODE_EDIT_COPIED_PROMPT to onActivityResult.
        PromptViewUtils.startEditCopiedPromptActivityForResult(this, prompt);
    }

    @Override
    public void copyPromptDetailsDidFail(NetworkAdaptor.Error error) {
        dismissLoadingDialog();

        Toast.makeText(this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void didSelectTab(PromptLibraryTab tab) {
        // A tab tap never switches content here; it opens the library on the tab that is current
        // in the group.
        Intent intentToStartLibrary = getIntentToStartLibrary();
        startActivity(intentToStartLibrary);
    }

    @Override
    public void didInitialTabLoad(PromptLibraryTab tab) {
        //NO-OP
    }

    @Override
    public void didTapCheckableDialogItem(CheckableRowObject checkableRowObject) {
        // The prompt id comes from the dialog, so it matches the prompt the collections were
        // fetched for, which may be a related prompt rather than mPrompt.
        final String promptId = mCollectionDialog.getPromptId();
        PromptCollection promptCollection = ((PromptCollectionCheckableObject) checkableRowObject).getPromptCollection();
        // isSelected gives the row's state after the tap: checked means add to the collection,
        // unchecked means remove from it.
        boolean isAdding = checkableRowObject.isSelected();

        if (isAdding) {
            mPreviewPresenter.savePromptToCollection(promptId, promptCollection);
        } else {
            mPreviewPresenter.removePromptFromCollection(promptId, promptCollection);
        }

        // The dialog closes after one change, so each opening handles a single add or remove.
        mCollectionDialog.dismiss();
    }

    @Override
    public void didTapCheckableDialogRightButton(List<CheckableRowObject> checkableRowObjectList) {
        // Shows the dialog's input view; the list argument is not used.
        mCollectionDialog.showInputView();
    }

    ////////////////////////////
    /// PROMPTVIEW METHODS ///
    ////////////////////////////

    @Override
    public void handleDidTapThumbnailForPrompt(Prompt prompt) {
        PromptViewUtils.startEditPreviewItemActivity(this, prompt);
    }

    @Override
    public void handleDidTapTemplateItemForPrompt(Prompt prompt) {
        PromptViewUtils.startEditTemplateItemActivity(this, prompt);
    }

    @Override
    public boolean shouldHideMoreOptionsButtonForPrompt(Prompt prompt) {
        // Owner is found by equality with the session person; the button stays visible for owned
        // prompts or for prompts whose permissions allow printing.
        boolean isTeacherOwned = prompt.author.equals(Session.getInstance().getPerson());
        return !isTeacherOwned && !prompt.permissions.canPrint;
    }

    @Override
    public void handleDidTapMoreOptionsForPrompt(final Prompt prompt, View v) {
        final Person person = Session.getInstance().getPerson();
        // The last argument is true when the session person is not the prompt's author.
        final PopupMenu popup = PromptLibraryUtils.getMoreOptionsMenuForPrompt(
                this,
                v,
                prompt,
                !prompt.author.equals(person));

        final PlusInfo plusInfo = Session.getInstance().getPlusInfo();
        // The upgrade intent is computed once per menu, while the skip check runs on each item
        // click.
        final Intent promoIntent = PlusPromoActivity.getIntentIfPromoAvailable(this, PlusPromoActivity.DisplayContentType.EDIT_MULTIPAGE_ACTIVITY, plusInfo);

        popup.setOnMenuItemClickListener((item) -> {

            // When the upgrade modal is skipped, edit and copy go straight to the presenter;
            // otherwise the upgrade screen opens with the prompt and a flag that onActivityResult
            // reads back to resume the action.
            final boolean shouldSkipPlusUpgradeModal = PlusPromoActivity.shouldSkipUpgradeModalForPrompt(plusInfo, promoIntent, prompt);

            switch (item.getItemId()) {

                case R.id.action_prompt_library_edit:
                    if (shouldSkipPlusUpgradeModal) {
                        showLoadingDialog(false);
                        mPreviewPresenter.fetchPromptDetailsForEdit(prompt.promptId);
                    } else {
                        promoIntent.putExtra("RESULT_KEY_PROMPT", prompt);
                        promoIntent.putExtra("EDIT_PROMPT_AFTER_UPGRADE_EXTRA", true);
                        startActivityForResult(promoIntent, Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE);
                    }
                    return true;
                case R.id.action_prompt_library_delete:
                    showDeleteDialogForPrompt(prompt);
                    return true;
                case R.id.action_prompt_library_print:
                    mPreviewPresenter.exportPromptToPdf(prompt.promptId, this);
                    return true;
                case R.id.action_prompt_library_copy_edit:
                    if (shouldSkipPlusUpgradeModal) {
                        showLoadingDialog(false);
                        mPreviewPresenter.copyPromptDetails(prompt.promptId);
                    } else {
                        promoIntent.putExtra("RESULT_KEY_PROMPT", prompt);
                        promoIntent.putExtra("COPY_EDIT_PROMPT_AFTER_UPGRADE_EXTRA", true);
                        startActivityForResult(promoIntent, Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE);
                    }
                    return true;
                case R.id.action_prompt_library_add_to_collection:
                    // Collections are fetched behind a loading dialog, which
                    // userCollectionsDidLoad or userCollectionsDidFail dismisses.
                    showLoadingDialog(false);
                    mPreviewPresenter.fetchPromptCollections(prompt.promptId);
                    return true;
                default:
                    return false;
            }
        });

        popup.show();
    }

    @Override
    public void handleDidTapBookmarkForPrompt(Prompt prompt, boolean isBookmarked, View promptLibraryLayout) {
        // Tapping the bookmark on a prompt that is already saved opens the collections picker
        // instead of unbookmarking.
        if (prompt.isBookmarked()) {
            showLoadingDialog(false);
            mPreviewPresenter.fetchPromptCollections(prompt.promptId);
            return;
        }

        // An unsaved prompt is saved only when isBookmarked is true; a false value does nothing.
        if (isBookmarked) {
            PromptLibraryEventUtils.DidTryBookmarkEvent event = new PromptLibraryEventUtils.DidTryBookmarkEvent(prompt.promptId);
            AppConfig.getInstance().getEventBus().post(event);
            mPreviewPresenter.bookmarkPromptFromPreview(prompt, true);
        }
    }

    @Override
    public void handleDidTapShareButtonForPrompt(Prompt prompt, View view) {
        // Shares using the library info held now, which bookmarkWebViewPromptDidSucceed may have
        // replaced.
        PromptLibraryUtils.startPromptShareFlow(this, prompt, mPromptLibraryInfo);
    }

    @Override
    public void handleDidTapProfileIconForPrompt(Prompt prompt) {
        Intent intentToStartLibrary = getIntentToStartLibrary();
        // Uses the prompt's own public profile path, not the public profile from the library info.
        intentToStartLibrary.putExtra("WEBVIEW_URL_OVERRIDE_KEY", new PromptLibraryUtils.WebViewOverrideUrl(prompt.publicProfilePagePath, PromptLibraryUtils.WebViewOverrideUrl.UrlType.AUTHOR_PROFILE));
        startActivity(intentToStartLibrary);
    }

    /////////////////////////
    /// ACTIVITY METHODS ///
    ////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The library info must be non-null: it is dereferenced for publicProfile and
        // numSavedPrompts further down.
        mPromptLibraryInfo = (PromptLibraryInfoResponse) intent.getSerializableExtra(PROMPT_LIBRARY_INFO_REQUEST_KEY);
        mPrompt = (Prompt) intent.getSerializableExtra(PROMPT_PREVIEW_REQUEST_KEY);

        setContentView(R.layout.activity_prompt_preview);

        // The tab list and initial tab id are read before setupTabs, and setupTabs runs before
        // shouldShowWebView or getIntentToStartLibrary, both of which need a current tab.
        mTabObjects = (ArrayList<PromptLibraryTabObject>) intent.getSerializableExtra(TAB_OBJECTS_REQUEST_KEY);
        setupTabs((String) intent.getSerializableExtra(INITIAL_TAB_REQUEST_KEY));

        mProfileIcon = (ImageView) findViewById(R.id.preview_prompt_profile_icon);
        // The profile icon appears only when the library info has a public profile.
        mPublicProfile = mPromptLibraryInfo.publicProfile;

        if (mPublicProfile != null) {
            setupPublicProfileIcon(mPublicProfile);
        }

        // force library mode
        mPromptViewLayout = (PromptViewLayout) findViewById(R.id.prompt_view_layout);
        // The callback is set before the prompt is bound, so taps route to this activity's handler
        // methods.
        mPromptViewLayout.setCallback(this);
        mPromptViewLayout.setPromptAndViewMode(mPrompt, PromptViewLayout.ViewMode.LIBRARY_VIEW);

        ImageButton hidePromoButton = (ImageButton) findViewById(R.id.collapse_prompt_promo_button);
        Button showPromoButton = (Button) findViewById(R.id.show_prompt_promo_button);
        mCollapsedPromoLayout = (ViewGroup) findViewById(R.id.prompt_promo_collapsed_container);
        mPromoLayout = (ViewGroup) findViewById(R.id.prompt_preview_promo);

        hidePromoButton.setOnClickListener(v -> setPromptPromoVisible(false, true));
        showPromoButton.setOnClickListener(v -> setPromptPromoVisible(true, true));
        // The stored promo state is restored with fromButtonClick false, so nothing is written to
        // preferences during setup.
        setPromptPromoVisible(PromptLibraryUtils.shouldShowPromptPromo(this, mPromptLibraryInfo.numSavedPrompts), false);

        mFromLibraryPath = intent.getStringExtra(FROM_PATH_REQUEST_KEY);
        mWebView = (PromptLibraryWebView) findViewById(R.id.related_prompts_web_view);
        mWebViewContainer = (FrameLayout) findViewById(R.id.related_prompts_container);
        // The page is configured and loaded only if the web view should show at creation time.
        if (shouldShowWebView()) {
            configureWebView();
        }

        // show webview if we are on the right tab
        updateWebViewVisibility();

        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.prompt_detail_content_view);
        mFooterLayoutGroup = findViewById(R.id.library_footer_group);
        // Every footer layout change sets the content view's bottom padding to the footer's
        // height, so banners never cover the last part of the prompt; other padding values are
        // kept.
        mFooterLayoutGroup.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int paddingLeft = contentLayout.getPaddingLeft();
            int paddingTop = contentLayout.getPaddingTop();
            int paddingRight = contentLayout.getPaddingRight();
            int paddingBottom = v.getHeight();
            contentLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        });

        // Runs after mFooterLayoutGroup is assigned, because the banner methods use it.
        showContributeBannerIfPossible();

        // Defaults to false when the extra is missing, as getIntentToStartActivity does not set
        // it.
        mIsNewlyCreatedPrompt = intent.getBooleanExtra(IS_NEWLY_CREATED_PROMPT_REQUEST_KEY, false);

        // The presenter is created last, after the views it reports back to exist.
        mPreviewPresenter = new PromptLibraryPreviewPresenter(this);

        // Done leaves through AppUtils.finishActivityToClassMain instead of simply finishing, so
        // no preview result is set.
        setTextOnlyToolbarRightButton(getString(R.string.done), Color.WHITE, view -> AppUtils.finishActivityToClassMain(this));
    }

    @Override
    protected void onPause() {
        // Audio is paused before super.onPause, so playback stops as the screen loses focus.
        mPromptViewLayout.pauseAudio();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppConfig.getInstance().getEventBus().unregister(this);
    }

    @Override
    protected void onStop() {
        // All footer banners are cleared each time the screen stops, so they do not come back on
        // return.
        mFooterLayoutGroup.removeAllViews();
        super.onStop();
        AppConfig.getInstance().getEventBus().register(this);
    }

    @Override
    public void onBackPressed() {
        // Sends back the current tab id with result code 100 only when a new prompt was made, e.g.
        // after a copy was saved.
        if (mIsNewlyCreatedPrompt) {
            Intent intent = new Intent();
            intent.putExtra(SELECTED_TAB_RESULT_KEY, mTabs.getCurrentTab().getServerId());
            setResult(IS_NEWLY_CREATED_PROMPT_RESULT_CODE, intent);
        }

        super.onBackPressed();
    }

    /////////////////
    // INTENTS MANAGEMENT  ///
    /////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // remove banners
        mFooterLayoutGroup.removePromptAddedToCollectionBanner();
        // Collection and bookmarked banners are removed on any returning result, before the result
        // is handled.
        mFooterLayoutGroup.removeBookmarkedPromptBanner();

        // After a successful upgrade, the flag returned in the data resumes the action: an edit
        // flag fetches details for editing, a copy flag fetches details for copying.
        if (requestCode == Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE && resultCode == PlusPromoActivity.PLUS_STARTED_RESULT && data != null) {
            final Prompt prompt = (Prompt) data.getSerializableExtra("RESULT_KEY_PROMPT");

            if (data.hasExtra("EDIT_PROMPT_AFTER_UPGRADE_EXTRA")) {
                showLoadingDialog(false);
                mPreviewPresenter.fetchPromptDetailsForEdit(prompt.promptId);
            } else if (data.hasExtra("COPY_EDIT_PROMPT_AFTER_UPGRADE_EXTRA")) {
                showLoadingDialog(false);
                mPreviewPresenter.copyPromptDetails(prompt.promptId);
            }
        }

        // The other results are handled only on RESULT_OK, each replacing the shown prompt with
        // the one returned.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQUEST_CODE_EDIT_PROMPT) {
                Prompt prompt = (Prompt) data.getSerializableExtra("RESULT_KEY_PROMPT");
                setPrompt(prompt);

                // notify subscribers that the prompt was edited
                PromptLibraryEventUtils.PromptEditedEvent event = new PromptLibraryEventUtils.PromptEditedEvent();
                // Edits are broadcast, so other screens showing this prompt can refresh.
                AppConfig.getInstance().getEventBus().post(event);
            } else if (requestCode == Constants.REQUEST_CODE_EDIT_COPIED_PROMPT) {
                // switch to the same-author tab when a copy has been created
                mIsNewlyCreatedPrompt = true;
                // The tabs switch to same_author, which also hides the related web view once
                // setPrompt calls updateWebViewVisibility.
                mTabs.setSelectedTab("same_author");
                Prompt prompt = (Prompt) data.getSerializableExtra("RESULT_KEY_PROMPT");
                setPrompt(prompt);
            } else if (requestCode == Constants.REQUEST_CODE_SHARE_PROMPT) {
                // The share screen returns the prompt under the same key that started it.
                Prompt prompt = (Prompt) data.getSerializableExtra("REQUEST_KEY_PROMPT_TO_SHARE");
                setPrompt(prompt);
            }
        }
    }

}
