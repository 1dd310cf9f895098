/*
 * Shows the options for sharing a prompt beyond the teacher's classes and drives them through
 * SharePromptToPublicPresenter. Each library row records which library was chosen, shows a loading
 * dialog and asks the presenter to reload the prompt; when the reply arrives, the matching method
 * on the parent's SharePromptTeachersCallback is invoked. The social-media, link and embed-code
 * rows all need a share payload. retrievePromptShareInfo fetches that payload once, caches it in
 * mSharePayloadInfo, keeps it across saved instance state, and runs the tapped row's action once
 * it is available. The prompt's permissions decide which rows appear when the view is built.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.Serializable;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.OrgOrDistrictAPIObject;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.Subject;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptPermissions;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Fragment that contains options to share a {@link Prompt} to the Seesaw Community library,
 * a teacher's org/district library (if available), share via social media,
 * and get a link or embed code.
 * See {@link seesaw.shadowpuppet.co.seesaw.model.PromptPermissions}
 */
public class SharePromptToPublicFragment extends Fragment implements SharePromptToPublicPresenter.SharePromptTeachersCallback {

    /**
     * Public argument keys written by newInstance and read back in onCreateView.
     */
    public static final String REQUEST_KEY_PROMPT_TO_SHARE = "REQUEST_KEY_PROMPT_TO_SHARE";
    public static final String REQUEST_KEY_PROMPT_LIBRARY_INFO = "REQUEST_KEY_PROMPT_LIBRARY_INFO";
    public static final String REQUEST_KEY_SHARE_PROMPT_CALLBACK = "REQUEST_KEY_SHARE_PROMPT_CALLBACK";

    /**
     * Saved-state key for the cached share payload, so a recreated fragment does not fetch it
     * again.
     */
    private static final String SAVED_KEY_PROMPT_SHARE_INFO = "SAVED_KEY_PROMPT_SHARE_INFO";

    private SharePromptTeachersCallback mCallback;
    private Prompt mPrompt;
    private PromptLibraryInfoResponse mPromptLibraryInfo;

    private View mShareToCommunityLibraryLayout;
    private View mShareToOrgLibraryLayout;
    private View mShareToSocialMediaLayout;
    private View mGetActivityLinkLayout;
    private View mGetEmbedCodeLayout;

    private SharePromptToPublicPresenter mPresenter;
    private PromptSharePayload.PromptShareInfo mSharePayloadInfo;
    /**
     * Action to run once the share payload arrives; retrievePromptShareInfo sets it and
     * handleRequestCompletion clears it.
     */
    private Runnable mSharePromptDetailsCompletion;
    /**
     * Built on first use by showLoadingDialog; after that it is only shown again or dismissed.
     */
    private MaterialDialog mLoadingDialog;

    /**
     * Records which library row started the pending submission request, so
     * preparePromptSubmissionDidSucceed knows which callback method to call; it returns to NONE
     * after every outcome.
     */
    private PreparePromptType mPreparePromptSubmissionType  = PreparePromptType.NONE;

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Cleanup shared by both request kinds: it drops the pending share action and hides the
     * loading dialog.
     */
    private void handleRequestCompletion() {
        mSharePromptDetailsCompletion = null;
        dismissLoadingDialog();
    }

    public static SharePromptToPublicFragment newInstance(Prompt promptToSubmit, PromptLibraryInfoResponse promptLibraryInfo, SharePromptTeachersCallback callback) {

        Bundle args = new Bundle();
        args.putSerializable(REQUEST_KEY_PROMPT_TO_SHARE, promptToSubmit);
        args.putSerializable(REQUEST_KEY_PROMPT_LIBRARY_INFO, promptLibraryInfo);
        args.putSerializable(REQUEST_KEY_SHARE_PROMPT_CALLBACK, callback);
        SharePromptToPublicFragment fragment = new SharePromptToPublicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If the payload is cached, the action runs now; otherwise it is stored and a fetch starts,
     * and the success handler runs it. For example, tapping the link row first fetches and then
     * copies the link, and tapping the embed-code row afterwards copies the embed code at once
     * with no network call. A tap made while a fetch is pending replaces the stored action, so
     * only the latest row's action runs.
     */
    private void retrievePromptShareInfo(Runnable runnable) {
        mSharePromptDetailsCompletion = runnable;
        if (mSharePayloadInfo == null) {
            showLoadingDialog();
            mPresenter.fetchPromptShareInfo(mPrompt);
        }
        else {
            // Cleared right after running, so the cached path leaves no pending action behind.
            mSharePromptDetailsCompletion.run();
            mSharePromptDetailsCompletion = null;
        }
    }

    private void setGetActivityEmbedCodeLayoutHidden(boolean hidden) {
        mGetEmbedCodeLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setGetActivityLinkLayoutHidden(boolean hidden) {
        mGetActivityLinkLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setShareToCommunityLibraryLayoutHidden(boolean hidden) {
        mShareToCommunityLibraryLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setShareToOrgLibraryLayoutHidden(boolean hidden) {
        mShareToOrgLibraryLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setShareToSocialMediaLayoutHidden(boolean hidden) {
        mShareToSocialMediaLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Reuses one dialog: the first call builds and shows it through DialogUtils, and later calls
     * just show it again.
     */
    private void showLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = DialogUtils.showLoadingDialog(getActivity());
        }
        else {
            mLoadingDialog.show();
        }
    }

    /**
     * Needs the payload to be loaded, which retrievePromptShareInfo ensures before running this.
     * The payload link is formatted into the message body and offered through the system chooser
     * as a plain-text ACTION_SEND intent.
     */
    private void showShareOptions() {
        if (mSharePayloadInfo == null) {
            throw new AssertionError("The payload must not be null");
        }
        String callToAction = getString(R.string.share_prompt_share_body, mSharePayloadInfo.link);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_prompt_share_subject));
        intent.putExtra(Intent.EXTRA_TEXT, callToAction);
        getActivity().startActivity(Intent.createChooser(intent, getString(R.string.share_prompt_share_extra_text)));
    }

    /**
     * The single canGetShareLink flag controls three rows (social media, link and embed code),
     * while each library row has its own flag; hidden rows are GONE and take no space.
     */
    private void updateViewVisibilities() {
        PromptPermissions permissions = mPrompt.permissions;
        setShareToCommunityLibraryLayoutHidden(!permissions.canSubmitToCommunityLibrary);
        setShareToOrgLibraryLayoutHidden(!permissions.canShareToOrgLibrary);
        setShareToSocialMediaLayoutHidden(!permissions.canGetShareLink);
        setGetActivityEmbedCodeLayoutHidden(!permissions.canGetShareLink);
        setGetActivityLinkLayoutHidden(!permissions.canGetShareLink);
    }

    //region - Overrides of Fragment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate rather than onCreateView, so the presenter lives as long as the
        // fragment and is released in onDestroy, not when the view is torn down.
        mPresenter = new SharePromptToPublicPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_prompt_share_other_teachers, container, false);

        Bundle args = getArguments();
        mPrompt = (Prompt) args.getSerializable(REQUEST_KEY_PROMPT_TO_SHARE);
        mPromptLibraryInfo = (PromptLibraryInfoResponse) args.getSerializable(REQUEST_KEY_PROMPT_LIBRARY_INFO);
        mCallback = (SharePromptTeachersCallback) args.getSerializable(REQUEST_KEY_SHARE_PROMPT_CALLBACK);

        // Restoring a cached payload lets the share, link and embed taps run immediately after
        // recreation instead of fetching again.
        if (savedInstanceState != null) {
            mSharePayloadInfo = (PromptSharePayload.PromptShareInfo) savedInstanceState.getSerializable(SAVED_KEY_PROMPT_SHARE_INFO);
        }

        mShareToCommunityLibraryLayout = root.findViewById(R.id.share_to_community_library_layout);
        mShareToCommunityLibraryLayout.setOnClickListener(v -> {
            // The type is set before the request so the success handler can route the result; both
            // library rows send the same request and differ only in this value.
            mPreparePromptSubmissionType = PreparePromptType.SEESAW;
            showLoadingDialog();
            mPresenter.preparePromptSubmission(mPrompt.promptId, mPromptLibraryInfo);
        });

        mShareToOrgLibraryLayout = root.findViewById(R.id.share_to_org_library_layout);
        mShareToOrgLibraryLayout.setOnClickListener(v -> {
            mPreparePromptSubmissionType = PreparePromptType.ORG;
            showLoadingDialog();
            mPresenter.preparePromptSubmission(mPrompt.promptId, mPromptLibraryInfo);
        });

        TextView shareToOrgLibraryTitle = (TextView) root.findViewById(R.id.share_to_org_title);
        // The org row's title and subtitle change wording depending on whether the library info
        // reports any districts.
        boolean hasDistricts = mPromptLibraryInfo.hasDistricts();
        shareToOrgLibraryTitle.setText(hasDistricts ? R.string.prompt_share_to_org_library_title_district_enabled : R.string.prompt_share_to_org_library_title_district_disabled);
        TextView shareToOrgLibrarySubtitle = (TextView) root.findViewById(R.id.share_to_org_subtitle);
        shareToOrgLibrarySubtitle.setText(hasDistricts ? R.string.prompt_share_to_org_library_description_district_enabled : R.string.prompt_share_to_org_library_description_district_disabled);

        mShareToSocialMediaLayout = root.findViewById(R.id.share_to_social_media_layout);
        // Each payload-based row wraps its action in retrievePromptShareInfo; the lambdas read
        // mSharePayloadInfo only when they run, after it has been filled in.
        mShareToSocialMediaLayout.setOnClickListener(v -> retrievePromptShareInfo(this::showShareOptions));

        mGetActivityLinkLayout = root.findViewById(R.id.get_activity_link_layout);
        mGetActivityLinkLayout.setOnClickListener(v -> retrievePromptShareInfo(() -> PromptsUtils.copyLink(getActivity(), mSharePayloadInfo.link)));

        mGetEmbedCodeLayout = root.findViewById(R.id.get_embed_code_layout);
        mGetEmbedCodeLayout.setOnClickListener(v -> retrievePromptShareInfo(() -> PromptsUtils.copyEmbedCode(getActivity(), mSharePayloadInfo.embedIFrame)));

        // Applied after every row has been looked up, because it touches all five row fields.
        updateViewVisibilities();
        return root;
    }

    @Override
    public void onDestroy() {
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored only when a payload has been fetched; otherwise the restore in onCreateView finds
        // nothing and the next tap fetches again.
        if (mSharePayloadInfo != null) {
            outState.putSerializable(SAVED_KEY_PROMPT_SHARE_INFO, mSharePayloadInfo);
        }
        super.onSaveInstanceState(outState);
    }

    //endregion

    //region - Implementation of SharePromptToPublicPresenter.SharePromptTeachersCallback

    @Override
    public void preparePromptSubmissionDidFail(NetworkAdaptor.Error error) {
        handleRequestCompletion();
        // The type goes back to NONE before the error is shown, so the next library tap starts
        // from a clean state.
        mPreparePromptSubmissionType = PreparePromptType.NONE;
        DialogUtils.showApiError(getActivity(), error);
    }

    @Override
    public void preparePromptSubmissionDidSucceed(Prompt prompt, PromptLibraryInfoResponse promptLibraryInfo) {
        handleRequestCompletion();
        // The stored library info is replaced with the one passed back; the presenter returns the
        // same object it was given with the request.
        mPromptLibraryInfo = promptLibraryInfo;
        if (mPreparePromptSubmissionType == PreparePromptType.ORG) {
            mCallback.didPreparePromptForOrgAndDistrictLibrarySubmission(mPromptLibraryInfo.subjects, mPromptLibraryInfo.orgsAndDistricts.getListOfOrgsAndDistricts(), prompt);
        }
        else if (mPreparePromptSubmissionType == PreparePromptType.SEESAW) {
            mCallback.didPreparePromptForSeesawLibrarySubmission(mPromptLibraryInfo.subjects, prompt);
        }
        // With NONE, neither callback fires; in every case the type returns to NONE for the next
        // request.
        mPreparePromptSubmissionType = PreparePromptType.NONE;
    }

    @Override
    public void sharePromptInfoDidFail(NetworkAdaptor.Error error) {
        // The pending action is dropped and the payload stays null, so the next tap on a share row
        // fetches again.
        handleRequestCompletion();
        DialogUtils.showApiError(getActivity(), error);
    }

    @Override
    public void sharePromptInfoDidSucceed(PromptSharePayload.PromptShareInfo shareInfo) {
        // The payload is stored before the action runs because every action reads
        // mSharePayloadInfo, and showShareOptions throws if it is null; cleanup follows.
        mSharePayloadInfo = shareInfo;
        mSharePromptDetailsCompletion.run();
        handleRequestCompletion();
    }

    //endregion

    public interface SharePromptTeachersCallback extends Serializable {
        /**
         * Implemented by SharePromptOptionsContainerFragment; Serializable so the receiver can be
         * passed in the argument Bundle.
         */
        void didPreparePromptForOrgAndDistrictLibrarySubmission(APIObjectList<Subject> subjects, List<OrgOrDistrictAPIObject> orgOrDistricts, Prompt prompt);

        void didPreparePromptForSeesawLibrarySubmission(APIObjectList<Subject> subjects, Prompt prompt);
    }

    /**
     * NONE means no library submission is pending.
     */
    private enum PreparePromptType {
        NONE,
        ORG,
        SEESAW
    }
}
