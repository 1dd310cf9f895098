/*
 * Hosts a web-based prompt library inside a WebView and keeps the native toolbar, tabs, filter
 * dropdowns, popups and footer banner in step with it. Taps in the page arrive through the
 * JavaScript bridge callbacks, which either show native UI or ask the presenter for data. The
 * presenter answers through the view-callback methods, which update the page or open other
 * screens. Library info from didLoadLibraryInfo must arrive before tabs, dropdowns, filters, back
 * handling or the profile menus can work, since most of them read mLibraryInfo. Results from child
 * screens and bus events flow back into the page through the web view's update methods.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.eventbus.Subscribe;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.PromptLibraryPresenter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollection;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryBridgePayload;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryTabObject;
import seesaw.shadowpuppet.co.seesaw.model.API.PublicProfileAPIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.GradeLevelEnum;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptCollectionCheckableObject;
import seesaw.shadowpuppet.co.seesaw.model.PromptLibraryAuthenticatedWebClient;
import seesaw.shadowpuppet.co.seesaw.model.PromptLibraryWebBridge;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ClipboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryEventUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkUtils;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.CheckableListDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.CollectionsCheckableDialog;
import seesaw.shadowpuppet.co.seesaw.views.PromptLibraryTab;
import seesaw.shadowpuppet.co.seesaw.views.PromptLibraryTabsGroup;

/**
 * Implements five callback roles at once: presenter results, page bridge actions,
 * collection-picker dialog taps, web client load events, and tab selection. All of them funnel
 * into the shared mWebView and mLibraryInfo.
 */
public class PromptLibraryActivity extends ToolbarBaseActivity implements PromptLibraryPresenter.PromptLibraryViewCallback,
        PromptLibraryWebBridge.WebBridgeCallback,
        CheckableListDialog.CheckableDialogCallback,
        PromptLibraryAuthenticatedWebClient.WebClientCallback,
        PromptLibraryTabsGroup.PromptLibraryTabsCallback {

    /**
     * Extra key for a Prompt passed back from the preview screen; onActivityResult forwards it to
     * this activity's own caller under the same key.
     */
    public static final String SHARED_PROMPT_RESULT_KEY = "SHARED_PROMPT_RESULT_KEY";
    /**
     * Extra key for a PromptShareToken; when present, loadPromptLibraryInfo loads the library
     * together with that shared prompt.
     */
    public static final String REQUEST_KEY_OPEN_PROMPT_PREVIEW_FROM_SHARE_TOKEN = "REQUEST_KEY_OPEN_PROMPT_PREVIEW_FROM_SHARE_TOKEN";
    /**
     * Boolean extra key; when true, didLoadLibraryInfo opens on the last tab in the server's tab
     * list.
     */
    public static final String REQUEST_KEY_SHOULD_OPEN_MY_LIBRARY_TAB = "REQUEST_KEY_SHOULD_OPEN_MY_LIBRARY_TAB";

    /**
     * Vertical offset handed to DimensionUtils.getDenormalizedCoordinates when placing every
     * three-dot popup.
     */
    private static final int Y_OFFSET_THREE_DOT_MENU = 20;
    /**
     * Horizontal offset paired with Y_OFFSET_THREE_DOT_MENU for the same popup placement.
     */
    private static final int X_OFFSET_THREE_DOT_MENU = -120;

    private PromptLibraryTabsGroup mTabs;
    private PromptLibraryWebView mWebView;
    private ImageView mProfileIcon;
    private BannerFooterLayout mBannerFooterLayout;
    private View mProgressView;
    /**
     * Set by didLoadLibraryInfo and replaced on bookmark success and profile edits; null until the
     * first load succeeds.
     */
    private PromptLibraryInfoResponse mLibraryInfo;
    private PromptLibraryPresenter mPresenter;

    private PopupWindow mMyProfilePopup;
    private PopupWindow mEditCollectionPopup;
    private PopupWindow mPublicProfilePopup;
    /**
     * The three dropdowns are created in didLoadLibraryInfo, so they stay null until library info
     * has loaded.
     */
    private ListPopupWindow mGradesDropdown;
    private ListPopupWindow mSubjectsDropdown;
    private ListPopupWindow mSchoolDropdown;
    /**
     * Held so didTapCheckableDialogItem can read the prompt id the picker was opened for and
     * dismiss it.
     */
    private CollectionsCheckableDialog mCollectionDialog;

    /**
     * Prompt id from a share-token load, passed into the first base-page load and then cleared so
     * later loads go without it.
     */
    private String mRecentlyAddedPromptId;
    /**
     * Tab id handed back by the preview screen; non-null means didComeFromPromptPreview is true
     * until a tab is selected.
     */
    private String mTabIdFromPreview;
    /**
     * Optional URL override from the launch intent; when set, didInitialTabLoad loads it instead
     * of the tab's base page.
     */
    private PromptLibraryUtils.WebViewOverrideUrl mUrlOverride;

    /**
     * Display strings for the active filters; grade and subject are reset from the tab's initial
     * values on every base-page load, while the school value is only written by a dropdown pick.
     */
    private String mCurrentGradeFilter;
    private String mCurrentSubjectFilter;
    private String mCurrentSchoolFilter;

    /**
     * Message id of the page request that opened a dropdown. Each dropdown tap sets one and clears
     * the others, so at most one is non-null when a pick is sent back.
     */
    private String mMessageIdForSubjectFilter;
    private String mMessageIdForSchoolFilter;
    private String mMessageIdForGradeFilter;

    /**
     * Tells a dropdown's item-click listener which current filter field it should write.
     */
    private enum FilterType {
        GRADE_LEVEL, SUBJECT, SCHOOL_AND_DISTRICT
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout and views are bound before any early return below, so the popups and presenter
        // exist even when the activity is about to finish.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prompt_library);

        mTabs = (PromptLibraryTabsGroup) findViewById(R.id.prompt_library_tabs);
        mWebView = (PromptLibraryWebView) findViewById(R.id.prompt_library_web_view);
        configureWebView();
        mProfileIcon = (ImageView) findViewById(R.id.prompt_library_profile_icon);
        mBannerFooterLayout = (BannerFooterLayout) findViewById(R.id.library_footer);
        mPresenter = new PromptLibraryPresenter(getResources(), this);
        setupEditCollectionAndProfilePopups();

        // Before Lollipop the library is not supported: an alert is shown and the activity
        // finishes when it closes. The return also skips the Done-button setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)  {
            DialogUtils.showAlert(this, getString(R.string.prompt_library_update_dialog_title), getString(R.string.prompt_library_update_dialog)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            return;
        } else if (!NetworkUtils.isNetworkAvailable(this)) {
            DialogUtils.showAlert(this, getString(R.string.check_internet_connection_title),
                    getString(R.string.check_internet_connection_message), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
        } else {
            Intent contentIntent = getIntent();
            // Both extras are read before loading so didLoadLibraryInfo and didInitialTabLoad can
            // use them once the data arrives.
            mTabIdFromPreview = contentIntent.getStringExtra("FROM_PREVIEW_TAB_ID_RESULT_KEY");
            mUrlOverride = (PromptLibraryUtils.WebViewOverrideUrl) contentIntent.getSerializableExtra("WEBVIEW_URL_OVERRIDE_KEY");
            loadPromptLibraryInfo();
        }
        // Done always leaves through AppUtils.finishActivityToClassMain, whatever depth of web
        // navigation is on screen.
        setTextOnlyToolbarRightButton(getString(R.string.done), Color.WHITE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.finishActivityToClassMain(PromptLibraryActivity.this);
            }
        });
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        // Starts with no left button; didAddUrlToBackstack switches it to BACK once the page
        // navigates.
        return ToolbarLeftButtonMode.NONE;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_prompt_library);
    }

    @Override
    protected void setThemeToToolbar() {
        setBlueToolbarMode();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // Android calls methods of an object added with addJavascriptInterface on a background
        // thread, not the main thread. The page sees this bridge under the name androidBridge.
        mWebView.configure(this);
        mWebView.addJavascriptInterface(new PromptLibraryWebBridge<>(this), "androidBridge");
    }

    private void loadPromptLibraryInfo() {
        // Tabs stay hidden until didLoadLibraryInfo has built them from the response.
        showTabsAndDropdowns(false);

        Intent intent = getIntent();
        PromptShareToken promptShareToken = (PromptShareToken) intent.getSerializableExtra(REQUEST_KEY_OPEN_PROMPT_PREVIEW_FROM_SHARE_TOKEN);
        // Without a share token a plain library load is made; with one, the presenter gets the
        // token's prompt id and token and answers through the share-token success or failure
        // callback.
        if (promptShareToken == null) {
            mPresenter.loadPromptLibraryInfo();
        } else {
            mPresenter.loadPromptLibraryInfoWithShareTokenPrompt(promptShareToken.getPromptId(), promptShareToken.getShareToken());
        }
    }

    /**
     * Sends the newly picked filter back to the page as an answer to the pending dropdown message.
     * Subject and school display strings are turned into keywords through mLibraryInfo, and a null
     * filter sends a null keyword. Example: the page opens the subject dropdown with message id
     * m1, the user picks Math, mCurrentSubjectFilter becomes Math, its keyword is looked up, and
     * respondToAction(m1, json) runs.
     */
    private void triggerWebviewFiltersDidChange() {

        String subjectKeyword = mCurrentSubjectFilter != null ? mLibraryInfo.getSubjectKeywordFromDisplayString(mCurrentSubjectFilter) : null;
        String schoolAndDistrictKeyword = mCurrentSchoolFilter != null ? mLibraryInfo.getSchoolOrDistrictKeywordFromDisplayString(mCurrentSchoolFilter) : null;

        // Gson serializes the parameters and the string is re-parsed into an org.json JSONObject,
        // which is the type respondToAction takes.
        Gson gson = new Gson();
        try {
            if (mMessageIdForSubjectFilter != null) {
                PromptLibraryFilterParameters parameters = new PromptLibraryFilterParameters(mCurrentSubjectFilter, subjectKeyword);
                JSONObject jsonResult = new JSONObject(gson.toJson(parameters));
                mWebView.respondToAction(mMessageIdForSubjectFilter, jsonResult);
            } else if (mMessageIdForGradeFilter != null) {
                // For grades the singular display form goes first and the raw grade value second,
                // unlike subject and school which pass display string then keyword.
                PromptLibraryFilterParameters parameters = new PromptLibraryFilterParameters(GradeLevelEnum.GradeLevelType.getSingularGradeString(mCurrentGradeFilter), mCurrentGradeFilter);
                JSONObject jsonResult = new JSONObject(gson.toJson(parameters));
                mWebView.respondToAction(mMessageIdForGradeFilter, jsonResult);
            } else if (mMessageIdForSchoolFilter != null) {
                PromptLibraryFilterParameters parameters = new PromptLibraryFilterParameters(mCurrentSchoolFilter, schoolAndDistrictKeyword);
                JSONObject jsonResult = new JSONObject(gson.toJson(parameters));
                mWebView.respondToAction(mMessageIdForSchoolFilter, jsonResult);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // All pending ids are cleared even after a failure, so a later pick with no new dropdown
        // tap sends nothing to the page.
        mMessageIdForSubjectFilter = null;
        mMessageIdForGradeFilter = null;
        mMessageIdForSchoolFilter = null;
    }

    /**
     * PromptLibraryWebBridge.WebBridgeCallback
     * Methods with actions via the webview overlay
     */
    @Override
    public void didTapViewSubjectDropdown(PromptLibraryBridgePayload payload) {
        // Recording this id and clearing the other two makes triggerWebviewFiltersDidChange answer
        // this subject request only.
        mMessageIdForSubjectFilter = payload.messageId;
        mMessageIdForSchoolFilter = null;
        mMessageIdForGradeFilter = null;
        showDropdownFilter(mSubjectsDropdown, payload);
    }

    @Override
    public void didTapViewSchoolOrDistrictDropdown(PromptLibraryBridgePayload payload) {
        mMessageIdForSchoolFilter = payload.messageId;
        mMessageIdForSubjectFilter = null;
        mMessageIdForGradeFilter = null;
        showDropdownFilter(mSchoolDropdown, payload);
    }

    @Override
    public void didTapViewGradeLevelDropdown(PromptLibraryBridgePayload payload) {
        mMessageIdForGradeFilter = payload.messageId;
        mMessageIdForSubjectFilter = null;
        mMessageIdForSchoolFilter = null;
        showDropdownFilter(mGradesDropdown, payload);
    }

    @Override
    public void didTapBrowseSeesawLibraryPromo(PromptLibraryBridgePayload payload) {
        // selectTab changes views, so it is posted to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTabs.selectTab(payload.parameters.tabId);
            }
        });
    }

    @Override
    public void didTapCreateNewPrompt(PromptLibraryBridgePayload payload) {
        Intent intent = new Intent(PromptLibraryActivity.this, CreateOrEditPromptActivity.class);
        // The created prompt comes back in onActivityResult, which opens it in the preview screen.
        startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_NEW_PROMPT);
    }

    @Override
    public void didTapViewCollectionMenu(final PromptLibraryBridgePayload payload) {
        // One popup is reused for every collection, so its buttons' visibility and listeners are
        // rebound on each tap to match this payload.
        View view = mEditCollectionPopup.getContentView();
        TextView shareButton = (TextView) view.findViewById(R.id.share_collection_button);
        TextView editButton = (TextView) view.findViewById(R.id.edit_collection_button);
        TextView deleteButton = (TextView) view.findViewById(R.id.delete_collection_button);

        // The confirmation dialog is built up front so the delete button can show it after
        // dismissing the popup.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.edit_collection_delete_title)
                .setMessage(getString(R.string.edit_collection_delete_message))
                .setPositiveButton(getString(R.string.edit_collection_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // The progress overlay is posted to the main thread before the presenter's
                        // delete starts; it is hidden again by dismissProgressView in the deletion
                        // failure path or when a web view load finishes.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgressView();
                            }
                        });
                        mPresenter.deleteCollection(payload);
                    }
                })
                .setNegativeButton(getString(R.string.edit_collection_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        // Owners get edit and delete; anyone else gets only share, which copies the collection's
        // universal link to the clipboard.
        if (payload.parameters.isOwner) {
            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.GONE);

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent collectionIntent = new Intent(PromptLibraryActivity.this, EditPromptCollectionActivity.class);
                    collectionIntent.putExtra("REQUEST_COLLECTION_ID", payload.parameters.promptCollectionId);
                    // The collection id is expected back under the same key; onActivityResult
                    // reloads that collection.
                    startActivityForResult(collectionIntent, Constants.REQUEST_CODE_EDIT_PROMPT_COLLECTION);
                    mEditCollectionPopup.dismiss();
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEditCollectionPopup.dismiss();
                    builder.show();
                }
            });

        } else {
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);

            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardUtils.copyTextToClipboard(PromptLibraryActivity.this, null, payload.parameters.universalLink, true);
                    mEditCollectionPopup.dismiss();
                }
            });
        }
        // Page coordinates from the payload are turned into a point with the three-dot offsets,
        // and the popup is shown at that point over the web view.
        Point point = DimensionUtils.getDenormalizedCoordinates(this, payload.xCoordinate, payload.yCoordinate, X_OFFSET_THREE_DOT_MENU, Y_OFFSET_THREE_DOT_MENU);
        PromptLibraryUtils.showPopupOverParentViewLocation(PromptLibraryActivity.this, mEditCollectionPopup, mWebView, point);
    }

    /**
     * Toggles only the tab strip; the dropdowns are separate popup windows shown on demand.
     */
    private void showTabsAndDropdowns(boolean shouldShow) {
        if (shouldShow) {
            mTabs.setVisibility(View.VISIBLE);
        } else {
            mTabs.setVisibility(View.GONE);
        }
    }

    @Override
    public void didTapViewPromptDetails(PromptLibraryBridgePayload payload) {
        // Preview and share share one fetch; the action value decides what promptDetailsDidSucceed
        // does with the result.
        mPresenter.fetchPromptDetails(payload, PromptLibraryUtils.PromptDetailsAction.PREVIEW);
    }

    @Override
    public void didTapSharePrompt(PromptLibraryBridgePayload payload) {
        mPresenter.fetchPromptDetails(payload, PromptLibraryUtils.PromptDetailsAction.SHARE);
    }

    @Override
    public void didTapCreateNewCollection(PromptLibraryBridgePayload payload) {
        mPresenter.createNewCollection(payload);
    }

    @Override
    public void didTapShowCollectionPicker(PromptLibraryBridgePayload payload) {
        // The presenter answers through userCollectionsDidLoad with the collections and this
        // prompt id.
        mPresenter.fetchPromptCollections(payload.parameters.userPromptId);
    }

    @Override
    public void didTapMyProfileMenu(PromptLibraryBridgePayload payload) {
        Point point = DimensionUtils.getDenormalizedCoordinates(this, payload.xCoordinate, payload.yCoordinate, X_OFFSET_THREE_DOT_MENU, Y_OFFSET_THREE_DOT_MENU);
        PromptLibraryUtils.showPopupOverParentViewLocation(PromptLibraryActivity.this, mMyProfilePopup, mWebView, point);
    }

    @Override
    public void didTapOtherUserPublicProfileMenu(final PromptLibraryBridgePayload payload) {
        View view = mPublicProfilePopup.getContentView();
        // The listener is replaced on each tap so the share button uses the public profile id from
        // this payload.
        view.findViewById(R.id.share_public_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialogForPublicProfileLink(PromptLibraryUtils.getAuthorProfileLinkFromPublicProfileId(payload.parameters.publicProfileId));
                mPublicProfilePopup.dismiss();
            }
        });

        Point point = DimensionUtils.getDenormalizedCoordinates(this, payload.xCoordinate, payload.yCoordinate, X_OFFSET_THREE_DOT_MENU, Y_OFFSET_THREE_DOT_MENU);
        PromptLibraryUtils.showPopupOverParentViewLocation(this, mPublicProfilePopup, mWebView, point);
    }

    @Override
    public void didTapBookmark(final PromptLibraryBridgePayload payload) {
        // Success and failure both answer the page's action through the bookmark callbacks below.
        mPresenter.bookmarkPromptWithPayload(payload, false);
    }

    @Override
    public void didTapCheckableDialogItem(CheckableRowObject object) {
        // Items in this dialog are PromptCollectionCheckableObject; any other CheckableRowObject
        // would fail this cast.
        PromptCollection collection = ((PromptCollectionCheckableObject) object).getPromptCollection();
        // A checked row saves the prompt into the collection; an unchecked one hides the footer
        // first, then removes it. The dialog closes after either request.
        if (object.isSelected()) {
            mPresenter.savePromptToCollection(mCollectionDialog.getPromptId(), collection);
        } else {
            setBookmarkFooterHidden(true);
            mPresenter.removePromptFromCollection(mCollectionDialog.getPromptId(), collection);
        }

        mCollectionDialog.dismiss();
    }

    @Override
    public void didTapCheckableDialogRightButton(List<CheckableRowObject> items) {
        mCollectionDialog.showInputView();
    }

    /**
     * PromptLibraryAuthenticatedWebClient.WebClientCallback
     * Methods that are called by AuthenticatedWebClient for some WebView updates
     */

    @Override
    public void didFinishLoadingWebView() {
        dismissProgressView();
    }

    @Override
    public void didStartLoadingWebView() {
        // Each new page load hides the footer banner and the keyboard, and shows the progress
        // overlay that didFinishLoadingWebView or a load error hides.
        setBookmarkFooterHidden(true);
        KeyboardUtils.hideKeyboard(this);
        showProgressView();
    }

    @Override
    public void didAddUrlToBackstack() {
        // The check keeps the listener from being set again on every navigation once BACK is
        // already showing.
        if (getLeftToolbarButtonMode() != ToolbarLeftButtonMode.BACK) {
            setToolbarLeftButtonMode(ToolbarLeftButtonMode.BACK);
            setToolbarBackButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleNavigateBackward();
                }
            });
        }
    }

    @Override
    public void didFailToLoadWebViewWithErrorDescription(String errorMessage) {
        dismissProgressView();
        DialogUtils.showErrorMessage(this, errorMessage);
    }

    /**
     * PromptLibraryPresenter.PromptLibraryViewCallback
     * Methods the presenter calls back with loaded data or errors
     */

    @Override
    public void didLoadLibraryInfo(PromptLibraryInfoResponse promptLibraryInfo) {
        // Initial tab precedence: the my-library extra (last tab) wins, then a tab id returned
        // from preview, otherwise the initialTabId already in the response.
        mLibraryInfo = promptLibraryInfo;

        boolean shouldOpenToMyLibraryTab = getIntent().getBooleanExtra(REQUEST_KEY_SHOULD_OPEN_MY_LIBRARY_TAB, false);
        APIObjectList<PromptLibraryTabObject> tabs = mLibraryInfo.tabs;

        if (shouldOpenToMyLibraryTab) {
            // Needs at least one tab; the last entry is taken as the my-library tab, so with three
            // tabs index 2 is used.
            int myLibraryTabIndex = tabs.objects.size() - 1;
            mLibraryInfo.initialTabId = tabs.objects.get(myLibraryTabIndex).id;
        } else if (didComeFromPromptPreview()) {
            mLibraryInfo.initialTabId = mTabIdFromPreview;
        }

        // Tabs, profile icon and all three dropdowns are built from this response before the tabs
        // are made visible.
        setupTabs(mLibraryInfo.tabs.objects, mLibraryInfo.initialTabId);
        setupPublicProfileIcon(mLibraryInfo.publicProfile);
        setupGradeSpinner();
        setupSubjectSpinner(mLibraryInfo.getSubjectDisplayStrings());
        setupSchoolSpinner(mLibraryInfo.getSchoolsAndDistrictsDisplayStrings());
        showTabsAndDropdowns(true);
    }

    @Override
    public void didFailToLoadTabs(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void didLoadLibraryInfoWithShareTokenPromptDidFail(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void didLoadLibraryInfoWithShareTokenPromptDidSucceed(String promptId, PromptLibraryInfoResponse promptLibraryResponse) {
        // Stored before didLoadLibraryInfo so the first base-page load triggered by tab setup can
        // include the prompt id.
        mRecentlyAddedPromptId = promptId;
        didLoadLibraryInfo(promptLibraryResponse);
    }

    @Override
    public void savePromptToCollectionDidFail(NetworkAdaptor.Error error) {
        DialogUtils.showErrorMessage(this, getString(R.string.prompt_library_failed_save_prompt_to_collection));
    }

    @Override
    public void savePromptToCollectionDidSucceed(Prompt prompt, PromptCollection collection) {
        String promptCollectionId = collection.collectionId;
        // The page is told first, then the footer offers a link that loads the collection's page.
        mWebView.promptWasAddedToCollection(prompt.promptId, promptCollectionId);

        mBannerFooterLayout.updateBanner(getString(R.string.prompt_library_added_collection, collection.name), getString(R.string.prompt_library_view_collection), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.loadUrlWithCollection(promptCollectionId);
            }
        });
        setBookmarkFooterHidden(false);
    }

    @Override
    public void removePromptFromCollectionDidSucceed(Prompt prompt, PromptCollection collection) {
        mWebView.promptWasRemovedFromCollection(prompt.promptId, collection.collectionId);
        Toast.makeText(this, getString(R.string.prompt_library_removed_prompt_from_collection, collection.name), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void removePromptFromCollectionDidFail(NetworkAdaptor.Error error) {
        DialogUtils.showErrorMessage(this, getString(R.string.prompt_library_failed_remove_prompt_from_collection));
    }

    @Override
    public void userCollectionsDidLoad(List<PromptCollection> promptCollections, String promptId) {
        // The dialog is kept in mCollectionDialog; its item taps come back to
        // didTapCheckableDialogItem through this activity as callback.
        mCollectionDialog = PromptLibraryUtils.showCollectionsCheckableDialogList(promptCollections, promptId, this, this);
        mCollectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                KeyboardUtils.hideKeyboard(PromptLibraryActivity.this);
            }
        });
        // The header's right button is routed through the dialog callback; null is passed because
        // that method ignores the item list.
        mCollectionDialog.getDialogHeader().setRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapCheckableDialogRightButton(null);
            }
        });
    }

    @Override
    public void userCollectionsDidFail(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void promptDetailsDidSucceed(Prompt prompt, String baseUrl, PromptLibraryUtils.PromptDetailsAction action) {
        switch (action) {
            case PREVIEW:
                // The preview receives a copy of the tab objects, the current tab's server id, the
                // library info and the page's current path with query, so it can return to the
                // same place.
                startActivityForResult(PromptLibraryPreviewActivity.getIntentToStartActivity(this, prompt, baseUrl, new ArrayList<>(mTabs.getTabObjects()), mTabs.getCurrentTab().getServerId(), mLibraryInfo, mWebView.getCurrentPathWithQueryParams()),
                        Constants.REQUEST_CODE_SHOW_LIBRARY_PROMPT_PREVIEW);
                break;
            case SHARE:
                PromptLibraryUtils.startPromptShareFlow(this, prompt, mLibraryInfo);
                break;
            default:
                break;
        }
    }

    @Override
    public void promptDetailsDidFail(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void createNewCollectionDidSucceed(String cardId, PromptCollection collection) {
        try {
            Gson gson = new Gson();
            // The new collection is serialized and answered to the page under cardId; if JSON
            // parsing fails the page is only told a collection was added.
            JSONObject jsonResult = new JSONObject(gson.toJson(collection));
            mWebView.respondToAction(cardId, jsonResult);
        } catch (JSONException e) {
            mWebView.newCollectionWasAdded();
        }
    }

    @Override
    public void createNewCollectionDidFail(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void bookmarkWebViewPromptDidSucceed(String webViewActionId, Prompt prompt, PromptLibraryInfoResponse libraryInfo) {
        // The page's action is answered with the prompt id, the returned library info replaces the
        // stored one, and the footer offers sharing the prompt.
        mWebView.respondToWebViewActionWithString(this, webViewActionId, prompt.id());
        mLibraryInfo = libraryInfo;
        showBookmarkFooter(prompt);
    }

    @Override
    public void bookmarkWebViewPromptDidFail(String webViewActionId, NetworkAdaptor.Error error) {
        PromptLibraryUtils.handleBookmarkChangeError(this, error);
        // A false answer lets the page treat the bookmark as not made.
        mWebView.respondToWebViewActionWithBoolean(this, webViewActionId, false);
    }

    @Override
    public void collectionDeletionDidFail(NetworkAdaptor.Error error) {
        dismissProgressView();
        DialogUtils.showApiError(this, error);
    }

    @Override
    public void collectionDeletionDidSucceed() {
        // Reselecting the current tab reloads its base page after deletion, which also resets the
        // grade and subject filters and the back button.
        didSelectTab(mTabs.getCurrentTab());
        mWebView.collectionWasDeleted();
    }

    /**
     * PromptLibraryTabsCallback - called when the user selects a tab
     */

    @Override
    public void didSelectTab(final PromptLibraryTab selectedTab) {
        // Posted to the main thread; clearing mTabIdFromPreview ends preview mode, which changes
        // how handleNavigateBackward treats the base page.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadBaseWebViewPageForTab(selectedTab);
                mTabIdFromPreview = null;
            }
        });
    }

    @Override
    public void didInitialTabLoad(PromptLibraryTab selectedTab) {
        // With no override the tab's base page loads; otherwise the override's URL type picks the
        // loader and the tab's filters are left as they are. A URL type not named here loads
        // nothing.
        if (mUrlOverride == null) {
            loadBaseWebViewPageForTab(selectedTab);
        } else {
            switch (mUrlOverride.getUrlType()) {
                case COLLECTION:
                    mWebView.loadUrlWithCollection(mUrlOverride.getUrlParam());
                    break;
                case AUTHOR_PROFILE:
                    mWebView.loadPathWithBaseUrl(mUrlOverride.getUrlParam());
                    break;
                case PUBLIC_COLLECTION:
                    mWebView.loadUrlWithPublicCollection(mUrlOverride.getUrlParam());
                    break;
                case SHARE_LINK_AUTHOR_PROFILE:
                    mWebView.loadUrlWithAuthorProfileIdAsBaseUrl(mUrlOverride.getUrlParam());
                    break;
            }
        }
    }

    /**
     * Resets grade and subject to the tab's initial values before loading, so filters do not carry
     * over between tabs. The base page has nothing to go back to, so the left button is removed.
     */
    private void loadBaseWebViewPageForTab(PromptLibraryTab tab) {
        PromptLibraryTabObject tabObject = tab.getTabObject();
        mCurrentGradeFilter = tabObject.initialGradeLevel;
        mCurrentSubjectFilter = tabObject.initialSubjectKeyword;
        mWebView.loadUrlWithGradeAndSubject(tabObject.getBaseUrlForTab(), mCurrentGradeFilter, mCurrentSubjectFilter, true, mRecentlyAddedPromptId);
        // Cleared right after use, so only the first base-page load carries the share-token prompt
        // id.
        mRecentlyAddedPromptId = null;
        setToolbarLeftButtonMode(ToolbarLeftButtonMode.NONE);
    }

    /**
     * Event handlers that keep the web view in sync with changes made on other screens
     */
    @Subscribe
    public void handleNewCollectionAddedEvent(PromptLibraryEventUtils.NewCollectionAddedEvent event) {
        mWebView.newCollectionWasAdded();
    }

    @Subscribe
    public void handlePromptAddedToCollectionFromPreviewEvent(PromptLibraryEventUtils.PromptAddedToCollectionEvent event) {
        mWebView.promptWasAddedToCollection(event.getPromptId(), event.getCollectionId());
    }

    @Subscribe
    public void handlePromptRemovedFromCollectionFromPreviewEvent(PromptLibraryEventUtils.PromptRemovedFromCollectionEvent event) {
        mWebView.promptWasRemovedFromCollection(event.getPromptId(), event.getCollectionId());
    }

    @Subscribe
    public void handleBookmarkDidSucceedFromPreviewEvent(PromptLibraryEventUtils.BookmarkDidSucceedEvent event) {
        mWebView.bookmarkDidSucceed(event.getPrivatePromptId(), event.getPublicPromptId());
    }

    @Subscribe
    public void handleBookmarkDidFailFromPreviewEvent(PromptLibraryEventUtils.BookmarkDidFailEvent event) {
        // Failure, unbookmark and prompt edits are handled by a full page reload rather than a
        // targeted update.
        mWebView.reload();
    }

    @Subscribe
    public void handleUnbookmarkFromPreviewEvent(PromptLibraryEventUtils.UnbookmarkEvent event) {
        mWebView.reload();
    }

    @Subscribe
    public void handleDidTryBookmarkFromPreviewEvent(PromptLibraryEventUtils.DidTryBookmarkEvent event) {
        mWebView.didTryToBookmark(event.getPublicPromptId(), true);
    }

    @Subscribe
    public void handlePromptEditedEvent(PromptLibraryEventUtils.PromptEditedEvent event) {
        mWebView.reload();
    }

    @Override
    public void didReceiveUnknownAction() {
        DialogUtils.showAlert(this, getString(R.string.prompt_library_update_alert_title), getString(R.string.prompt_library_update_alert_message));
    }

    private void setBookmarkFooterHidden(boolean hidden) {
        // GONE rather than INVISIBLE, so the banner gives up its layout space when hidden.
        mBannerFooterLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void showBookmarkFooter(final Prompt prompt) {
        // The footer's action starts the share flow with the library info current at click time.
        mBannerFooterLayout.updateBanner(getString(R.string.prompt_library_bookmark_saved_footer, prompt.name), getString(R.string.prompt_library_bookmark_share_with_class), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromptLibraryUtils.startPromptShareFlow(PromptLibraryActivity.this, prompt, mLibraryInfo);
            }
        });
        setBookmarkFooterHidden(false);
    }

    private boolean didComeFromPromptPreview() {
        return mTabIdFromPreview != null;
    }

    private void dismissProgressView() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    private void showProgressView() {
        // The overlay is created once, on first use; later calls only make it visible again.
        if (mProgressView == null) {
            mProgressView = ViewUtils.displayIndeterminateProgressBar(this, R.layout.view_indeterminate_progress_with_overlay);
        } else {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    private void handleNavigateBackward() {
        // With page history, going back from the page just before the base page lands on the base
        // page, so the back button is removed; in preview mode it is kept.
        if (mWebView.canGoBack()) {
            if (mWebView.isCurrentUrlDirectlyBeforeBaseUrl() && !didComeFromPromptPreview()) {
                setToolbarLeftButtonMode(ToolbarLeftButtonMode.NONE);
            }
            mWebView.goBack();
        } else {
            // No web view history and no toolbar back button: return to the main screen
            if (getLeftToolbarButtonMode() == ToolbarLeftButtonMode.NONE) {
                // With no history, a hidden back button means the user is at the library's start,
                // so the activity returns to the main screen; otherwise default back handling
                // runs.
                AppUtils.finishActivityToClassMain(this);
            } else {
                super.onBackPressed();
            }
        }
    }

    private void setupPublicProfileIcon(final PublicProfileAPIObject publicProfileAPIObject) {
        // A null profile leaves the icon untouched; otherwise the icon shows the photo and opens
        // the profile's library path in the page.
        if (publicProfileAPIObject != null) {
            mProfileIcon.setVisibility(View.VISIBLE);
            ImageUtils.loadCircleImage(this, publicProfileAPIObject.profilePhotoUrl, mProfileIcon);
            mProfileIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWebView.loadPathWithBaseUrl(publicProfileAPIObject.libraryPath);
                }
            });
        }
    }

    private void setupTabs(List<PromptLibraryTabObject> tabObjects, final String initialTabId) {
        // This activity is the tabs callback, so the group reports the first load through
        // didInitialTabLoad and later picks through didSelectTab.
        mTabs.setTabsWithObjects(tabObjects, initialTabId, this);
    }

    private void setupDropdownFilter(final FilterType filterType, final ListPopupWindow listPopupWindow, final List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.prompt_library_filter_item, items);
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setModal(true);
        // Modal keeps taps outside from reaching the page while the list is open. The clicked
        // position indexes the same list given to the adapter, and the pick is written to the
        // field this FilterType selects before the page is told.
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = items.get(position);

                switch (filterType) {
                    case GRADE_LEVEL:
                        mCurrentGradeFilter = item;
                        break;
                    case SUBJECT:
                        mCurrentSubjectFilter = item;
                        break;
                    case SCHOOL_AND_DISTRICT:
                        mCurrentSchoolFilter = item;
                        break;
                }
                triggerWebviewFiltersDidChange();
                listPopupWindow.dismiss();
            }
        });
    }

    /**
     * Built once in onCreate. The my-profile buttons read mLibraryInfo when clicked, so they need
     * library info to have loaded; the other-user popup gets its listener in
     * didTapOtherUserPublicProfileMenu.
     */
    private void setupEditCollectionAndProfilePopups() {
        View collectionMenuView = getLayoutInflater().inflate(R.layout.prompt_library_collection_three_dots_popup, null);
        mEditCollectionPopup = new PopupWindow(collectionMenuView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mEditCollectionPopup.setOutsideTouchable(true);
        ViewUtils.addElevationToPopupWindowAPI22Plus(PromptLibraryActivity.this, mEditCollectionPopup, 10);

        View profileMenuView = getLayoutInflater().inflate(R.layout.prompt_library_my_profile_three_dots_popup, null);
        mMyProfilePopup = new PopupWindow(profileMenuView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mMyProfilePopup.setOutsideTouchable(true);
        ViewUtils.addElevationToPopupWindowAPI22Plus(PromptLibraryActivity.this, mMyProfilePopup, 10);

        profileMenuView.findViewById(R.id.edit_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PromptLibraryActivity.this, EditPublicProfileActivity.class);
                intent.putExtra("REQUEST_KEY_PUBLIC_PROFILE", mLibraryInfo.publicProfile);
                startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_PUBLIC_PROFILE);
                mMyProfilePopup.dismiss();
            }
        });

        profileMenuView.findViewById(R.id.share_my_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialogForPublicProfileLink(PromptLibraryUtils.getAuthorProfileLinkFromPublicProfileId(mLibraryInfo.publicProfile.publicProfileId));
                mMyProfilePopup.dismiss();
            }
        });

        View otherProfileMenuView = getLayoutInflater().inflate(R.layout.prompt_library_edit_public_profile, null);
        mPublicProfilePopup = new PopupWindow(otherProfileMenuView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mPublicProfilePopup.setOutsideTouchable(true);
        ViewUtils.addElevationToPopupWindowAPI22Plus(PromptLibraryActivity.this, mPublicProfilePopup, 10);
    }

    private void setupGradeSpinner() {
        // Grade choices come from the presenter, while subject and school lists come from the
        // library response.
        List<String> gradeLevels = mPresenter.getGradeLevels();
        mGradesDropdown = new ListPopupWindow(this);
        setupDropdownFilter(FilterType.GRADE_LEVEL, mGradesDropdown, gradeLevels);
    }

    private void setupSubjectSpinner(List<String> subjects) {
        mSubjectsDropdown = new ListPopupWindow(this);
        setupDropdownFilter(FilterType.SUBJECT, mSubjectsDropdown, subjects);
    }

    private void setupSchoolSpinner(List<String> schools) {
        mSchoolDropdown = new ListPopupWindow(this);
        setupDropdownFilter(FilterType.SCHOOL_AND_DISTRICT, mSchoolDropdown, schools);
    }

    private void showDropdownFilter(final ListPopupWindow dropdown, final PromptLibraryBridgePayload payload) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Offsets are measured from the tab strip. The vertical offset adds the element's
                // y and height, each through dpToPixels, so with y 40 and height 30 the list opens
                // at dpToPixels(40) plus dpToPixels(30) below the anchor.
                dropdown.setAnchorView(mTabs); //set anchor and offset to be positioned in relation to the tabs
                dropdown.setHorizontalOffset(DimensionUtils.dpToPixels(PromptLibraryActivity.this, payload.xCoordinate));
                dropdown.setVerticalOffset(DimensionUtils.dpToPixels(PromptLibraryActivity.this, payload.yCoordinate) + DimensionUtils.dpToPixels(PromptLibraryActivity.this, payload.height)); //bottom of dropdown
                dropdown.setWidth(DimensionUtils.dpToPixels(PromptLibraryActivity.this, payload.width));
                dropdown.show();
            }
        });
    }

    private void showShareDialogForPublicProfileLink(String authorProfileUrl) {
        // A plain-text ACTION_SEND wrapped in a chooser lets the user pick any app that can share
        // the link.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, authorProfileUrl);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.author_profile_share_title)));
    }

    @Override
    public void onBackPressed() {
        // Before any page has loaded there is no web state to consult, so default back handling
        // runs.
        if (mWebView.getUrl() == null) {
            super.onBackPressed();
            return;
        }
        String lastTabId = mLibraryInfo.initialTabId;

        // From a base page on a tab other than the initial one, back returns to the initial tab
        // instead of leaving; anywhere else it follows web history.
        if (mWebView.isAtBaseUrl() && !mTabs.getCurrentTab().getTabObject().id.equals(lastTabId)) {
            mTabs.selectTab(lastTabId);
        } else {
            handleNavigateBackward();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results use these request codes; the else branch below handles a custom
        // result code from preview.
        if (resultCode == RESULT_OK) {
            if (requestCode == Constants.REQUEST_CODE_CREATE_NEW_PROMPT) {
                Prompt createdPrompt = (Prompt) data.getSerializableExtra("RESULT_KEY_PROMPT");
                // A newly created prompt is opened in preview with no base URL and a flag marking
                // it new.
                Intent intent = PromptLibraryPreviewActivity.getIntentToStartActivity(this, createdPrompt, null, new ArrayList<>(mTabs.getTabObjects()),
                        mTabs.getCurrentTab().getServerId(), mLibraryInfo, mWebView.getCurrentPathWithQueryParams());
                intent.putExtra("IS_NEWLY_CREATED_PROMPT_REQUEST_KEY", true);
                startActivityForResult(intent, Constants.REQUEST_CODE_SHOW_LIBRARY_PROMPT_PREVIEW);
            } else if (requestCode == Constants.REQUEST_CODE_SHOW_LIBRARY_PROMPT_PREVIEW) {
                Prompt prompt = (Prompt) data.getSerializableExtra(SHARED_PROMPT_RESULT_KEY);
                // A prompt returned from preview is passed on to this activity's caller and the
                // library closes; without one the library stays open.
                if (prompt != null) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(SHARED_PROMPT_RESULT_KEY, prompt);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            } else if (requestCode == Constants.REQUEST_CODE_EDIT_PROMPT_COLLECTION) {
                String collectionId = data.getStringExtra("REQUEST_COLLECTION_ID");
                mWebView.loadUrlWithCollection(collectionId);
            } else if (requestCode == Constants.REQUEST_CODE_EDIT_PUBLIC_PROFILE) {
                PublicProfileAPIObject result = (PublicProfileAPIObject) data.getSerializableExtra("RESULT_KEY_PUBLIC_PROFILE");
                if (result != null) {
                    // The returned profile replaces the stored one, but its libraryPath is copied
                    // from the old profile so the icon's link still works. The page reloads even
                    // when no profile is returned.
                    String libraryPath = mLibraryInfo.publicProfile.libraryPath;
                    mLibraryInfo.publicProfile = result;
                    mLibraryInfo.publicProfile.libraryPath = libraryPath;
                    ImageUtils.loadCircleImage(this, mLibraryInfo.publicProfile.profilePhotoUrl, mProfileIcon);
                }
                mWebView.reload();
            }
        }

        // Another screen asked for a specific tab to be selected
        else if (resultCode == PromptLibraryPreviewActivity.IS_NEWLY_CREATED_PROMPT_RESULT_CODE) {
                // The tab id extra is read as a Serializable and cast to String; a null id leaves
                // the current tab selected.
                String selectedTabId = (String) data.getSerializableExtra("SELECTED_TAB_RESULT_KEY");
                if (selectedTabId != null) {
                    mTabs.selectTab(selectedTabId);
                }
            }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The popups were placed from page coordinates taken before the change, so they are closed
        // rather than left misplaced.
        if (mMyProfilePopup != null) {
            mMyProfilePopup.dismiss();
        }

        if (mEditCollectionPopup != null) {
            mEditCollectionPopup.dismiss();
        }

        if (mPublicProfilePopup != null) {
            mPublicProfilePopup.dismiss();
        }
    }

    @Override
    protected void onStop() {
        // The footer is hidden on pause and again on stop, so it never reappears from an earlier
        // action when the screen returns.
        setBookmarkFooterHidden(true);
        super.onStop();
    }

    @Override
    protected void onPause() {
        setBookmarkFooterHidden(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The presenter is torn down before the activity's own destruction.
        mPresenter.onDestroy();
        super.onDestroy();
    }
}
