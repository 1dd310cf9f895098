/*
 * Lets a teacher choose which of the classes they teach a prompt is shared into, optionally with a
 * scheduled publish date, and then sends the share request. onCreate builds or restores one
 * checkable row per taught class, and onCreateView hands those rows to an adapter whose selection
 * changes come back through didSelectItem to enable or disable the share button. Tapping share
 * shows a blocking loading dialog and then either shares the prompt directly or bookmarks it first
 * and shares the returned duplicate, reporting success to the callback from newInstance. Tag
 * editing for a class is passed out through that callback, and the result returns through
 * updateTaggedStudentsAndFoldersForClass; onDestroy cancels pending requests and closes dialogs.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.BookmarkPromptResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.SharePromptClassesCheckableAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.SharePromptClassesDialogCallback;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.DateTimeUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryEventUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.PromptDatePickerDialog;

public class SharePromptClassesFragment extends BaseFragment implements SharePromptClassesDialogCallback, Serializable {

    private static final String REQUEST_KEY_PROMPT_TO_SHARE = "REQUEST_KEY_PROMPT_TO_SHARE";
    private static final String REQUEST_KEY_SHARE_PROMPT_CALLBACK = "REQUEST_KEY_SHARE_PROMPT_CALLBACK";

    private static final String SAVED_KEY_PROMPT = "SAVED_KEY_PROMPT";
    private static final String SAVED_KEY_ROW_OBJECTS = "SAVED_KEY_ROW_OBJECTS";
    private static final String SAVED_KEY_SCHEDULED_DATE = "SAVED_KEY_SCHEDULED_DATE";

    private Prompt mPrompt;
    /**
     * The same list is handed to the adapter in onCreateView and written to saved state, so the
     * rows saved are the ones the adapter displayed.
     */
    private List<SharePromptClassesCheckableAdapter.SharePromptClassesCheckableRowObject> mRowObjects;
    private SharePromptClassesCheckableAdapter mClassesAdapter;
    private SharePromptClassesCallback mPromptClassesCallback;
    private MaterialDialog mLoadingDialog;
    private NetworkAdaptor.APICallback<EmptyResponse> mSharePromptCallback;
    private NetworkAdaptor.APICallback<BookmarkPromptResponse> mBookmarkPromptCallback;
    /**
     * Set once a bookmark request succeeds; later share taps use this copy instead of bookmarking
     * again.
     */
    private Prompt mDuplicatedPrompt;
    private Button mShareButton;

    private Button mScheduleButton;
    private PromptDatePickerDialog mDatePickerDialog;
    /**
     * Null means no schedule, so the share publishes immediately; boxed so absence can be stored.
     */
    private Long mScheduledDateTimestampMillis;

    /**
     * Both values go into the argument Bundle as Serializable, so the callback object must itself
     * serialize for the fragment to be recreated.
     */
    public static SharePromptClassesFragment newInstance(Prompt prompt, SharePromptClassesCallback callback) {
        Bundle args = new Bundle();
        args.putSerializable(REQUEST_KEY_PROMPT_TO_SHARE, prompt);
        args.putSerializable(REQUEST_KEY_SHARE_PROMPT_CALLBACK, callback);

        SharePromptClassesFragment fragment = new SharePromptClassesFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<MCClass> classes = Session.getInstance().getPerson().getSortedTeachClassList();
        // A null state means a fresh start, so rows are built from the taught classes with the
        // prompt's skill ids; otherwise prompt, rows and date come back from what
        // onSaveInstanceState wrote.
        if (savedInstanceState == null) {
            mPrompt = (Prompt) getArguments().getSerializable(REQUEST_KEY_PROMPT_TO_SHARE);
            mRowObjects = SharePromptClassesCheckableAdapter.getDefaultClassesCheckableRowObjects(
                    classes, mPrompt.getSkillIds());
        } else {
            mPrompt = (Prompt) savedInstanceState.getSerializable(SAVED_KEY_PROMPT);
            mRowObjects = (List<SharePromptClassesCheckableAdapter.SharePromptClassesCheckableRowObject>) savedInstanceState.getSerializable(SAVED_KEY_ROW_OBJECTS);
            // The date key is only written when a date was chosen, so get returns null here when
            // none was and the share stays unscheduled.
            mScheduledDateTimestampMillis = (Long) savedInstanceState.get(SAVED_KEY_SCHEDULED_DATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prompt_share_classes, container, false);
        mPromptClassesCallback = (SharePromptClassesCallback) getArguments().getSerializable(REQUEST_KEY_SHARE_PROMPT_CALLBACK);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.classes_recycler_view);
        mClassesAdapter = new SharePromptClassesCheckableAdapter(this, mRowObjects);

        Activity activity = getActivity();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(mClassesAdapter);

        mScheduleButton = (Button) view.findViewById(R.id.schedule_button);
        setupScheduleButtonOnClick();

        mDatePickerDialog = new PromptDatePickerDialog(activity, mPrompt);

        mShareButton = (Button) view.findViewById(R.id.share_button);
        setupShareButtonOnClick(mPrompt);
        // Enabled only while at least one row is checked, which also covers rows restored as
        // already checked.
        mShareButton.setEnabled(mClassesAdapter.hasCheckedItems());

        // Only a restored date changes the label; otherwise the button keeps the text from the
        // layout.
        if (mScheduledDateTimestampMillis != null) {
            setShareButtonText(mScheduledDateTimestampMillis);
        }

        TextView classesSubjectTextView = (TextView) view.findViewById(R.id.classes_subject_text_view);
        classesSubjectTextView.setText(getString(R.string.prompt_share_my_classes_description, mPrompt.name));

        return view;
    }

    @Override
    public void onDestroy() {
        if (mSharePromptCallback != null) {
            mSharePromptCallback.cancel();
            mSharePromptCallback = null;
        }

        if (mBookmarkPromptCallback != null) {
            mBookmarkPromptCallback.cancel();
            mBookmarkPromptCallback = null;
        }

        if (mDatePickerDialog != null) {
            mDatePickerDialog.dismiss();
            mDatePickerDialog = null;
        }

        dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(SAVED_KEY_PROMPT, mPrompt);
        // The cast requires the rows to be an ArrayList; a different List type would throw
        // ClassCastException here.
        outState.putSerializable(SAVED_KEY_ROW_OBJECTS, (ArrayList<SharePromptClassesCheckableAdapter.SharePromptClassesCheckableRowObject>) mRowObjects);
        if (mScheduledDateTimestampMillis != null) {
            outState.putSerializable(SAVED_KEY_SCHEDULED_DATE, mScheduledDateTimestampMillis);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Applies the tags edited for one class back to its row, then re-checks the share button
     * because tagging can change which rows count as checked.
     */
    public void updateTaggedStudentsAndFoldersForClass(MCClass mcClass, ArrayList<Person> taggedStudents,
                                                       ArrayList<Tag> taggedSkills, ArrayList<String> taggedFolders) {
        mClassesAdapter.updateTaggedStudentsAndFoldersForClass(mcClass, taggedStudents, taggedSkills, taggedFolders);
        mShareButton.setEnabled(mClassesAdapter.hasCheckedItems());
    }

    @Override
    public void didSelectItem(CheckableRowObject checkedItem) {
        boolean hasCheckedItems = mClassesAdapter.hasCheckedItems();
        mShareButton.setEnabled(hasCheckedItems);
    }

    @Override
    public void didTapTagStudents(MCClass mcClass, ArrayList<Person> taggedStudents, ArrayList<Tag> taggedSkills,
                                  ArrayList<String> taggedFolders, boolean isHomework) {
        // Tag editing is left to the host, which returns the result through
        // updateTaggedStudentsAndFoldersForClass.
        mPromptClassesCallback.didSelectTagStudentsForClass(mcClass, taggedStudents, taggedSkills, taggedFolders, isHomework);
    }

    private void setupShareButtonOnClick(final Prompt prompt) {
        mShareButton.setOnClickListener(v -> {
            // The loading dialog cannot be cancelled, which blocks repeat taps until the success
            // or failure handler dismisses it.
            mLoadingDialog = DialogUtils.showLoadingDialog(getActivity());
            mLoadingDialog.setCancellable(false);

            // The duplicate is checked first, so a retry after a successful bookmark but a failed
            // share reuses the copy instead of bookmarking again; a prompt that is already
            // bookmarked is shared as is.
            if (mDuplicatedPrompt != null) {
                sharePrompt(mDuplicatedPrompt);
            } else if (prompt.isBookmarked()) {
                sharePrompt(prompt);
            } else {
                bookmarkPromptThenShare(prompt);
            }
        });
    }

    private void setupScheduleButtonOnClick() {
        mScheduleButton.setOnClickListener(v -> {
            // Scheduling needs Plus; without it only an upgrade alert is shown and no date is set.
            if (Session.getInstance().getPlusInfo().isPlusEnabled()) {
                mDatePickerDialog.show();

                // A new save listener is set on every tap and replaces the previous one; saving
                // stores the picked date and relabels the share button.
                mDatePickerDialog.setSaveButtonListener(saveView -> {
                    mScheduledDateTimestampMillis = mDatePickerDialog.getShareDateInMillis();
                    setShareButtonText(mScheduledDateTimestampMillis);

                    mDatePickerDialog.dismiss();
                });
            } else {
                DialogUtils.showAlert(getActivity(), getString(R.string.title_dialog_ssplus_trial_upgrade),
                        getString(R.string.prompt_schedule_ss_plus_upgrade_message));
            }
        });
    }

    /**
     * A null date shows the unscheduled label; otherwise the date is formatted with the M/d
     * pattern into the scheduled label.
     */
    private void setShareButtonText(Long shareDateInMillis) {
        if (shareDateInMillis == null) {
            mShareButton.setText(getString(R.string.prompt_share_no_scheduled_date));
        } else {
            String formattedDate = DateTimeUtils.formatTimestamp(
                    shareDateInMillis.longValue(), DateTimeUtils.DATE_FORMAT_M_d);
            mShareButton.setText(getString(R.string.prompt_share_scheduled_date, formattedDate));
        }
    }

    /**
     * Posts a try-bookmark event, then bookmarks the prompt under the session's current class; on
     * success the returned duplicate is remembered, reported with both prompt ids and shared,
     * while on failure the dialog closes and an error is shown.
     */
    private void bookmarkPromptThenShare(Prompt prompt) {
        PromptLibraryEventUtils.DidTryBookmarkEvent didTryBookmarkEvent = new PromptLibraryEventUtils.DidTryBookmarkEvent(prompt.promptId);
        AppConfig.getInstance().getEventBus().post(didTryBookmarkEvent);
        final PromptLibraryEventUtils.BookmarkCompletionEventHandler didBookmarkEventHandler = new PromptLibraryEventUtils.BookmarkCompletionEventHandler();
        mBookmarkPromptCallback = new NetworkAdaptor.APICallback<BookmarkPromptResponse>() {
            @Override
            public void success(BookmarkPromptResponse response) {
                Prompt duplicatedPrompt = response.duplicatedPrompt;
                mDuplicatedPrompt = duplicatedPrompt;
                didBookmarkEventHandler.onSuccess(prompt.promptId, duplicatedPrompt.promptId);
                sharePrompt(duplicatedPrompt);
            }
            @Override
            public void failure(NetworkAdaptor.Error error) {
                dismissLoadingDialog();
                showShareErrorMessage();
                didBookmarkEventHandler.onFailure();
            }
        };
        String classId = Session.getInstance().getClassObject().classId;
        NetworkAdaptor.bookmarkPrompt(classId, prompt.promptId, null, mBookmarkPromptCallback);
    }

    private void sharePrompt(final Prompt prompt) {
        String promptId = prompt.promptId;
        // Class, folder and skill ids come from the adapter as preformatted API strings built from
        // the current tagging.
        String classIds = mClassesAdapter.getTaggedStudentsAPIString();
        String folderIds = mClassesAdapter.getTaggedFoldersAPIString();
        String skillIds = mClassesAdapter.getTaggedSkillsApiString();

        mSharePromptCallback = new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override
            public void success(EmptyResponse response) {
                dismissLoadingDialog();
                mPromptClassesCallback.didSharePrompt(mClassesAdapter.getTaggedClasses(), prompt);
            }
            @Override
            public void failure(NetworkAdaptor.Error error) {
                dismissLoadingDialog();
                showShareErrorMessage();
            }
        };

        // publishDate stays null for an immediate share; with a schedule the converted value is
        // sent and also written to the prompt, so the prompt passed to didSharePrompt carries the
        // date.
        Long publishDate = null;
        if (mScheduledDateTimestampMillis != null) {
            publishDate = DateTimeUtils.convertTimeInMillisToEpoch(mScheduledDateTimestampMillis);
            prompt.publishDate = publishDate.doubleValue();
        }

        NetworkAdaptor.duplicatePromptForClasses(promptId, classIds, folderIds, skillIds, publishDate,
                mSharePromptCallback);
    }

    /**
     * Clearing the field after dismissing makes a second call do nothing, since both onDestroy and
     * the request handlers call this.
     */
    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    private void showShareErrorMessage() {
        DialogUtils.showErrorMessage(getActivity(), getString(R.string.share_prompt_error));
    }

    /**
     * Extends Serializable because implementations travel inside the argument Bundle.
     */
    public interface SharePromptClassesCallback extends Serializable {
        void didSelectTagStudentsForClass(MCClass mcClass, ArrayList<Person> taggedStudents, ArrayList<Tag> taggedSkills, ArrayList<String> taggedFolders, boolean isHomework);
        void didSharePrompt(List<MCClass> classes, Prompt prompt);
    }
}
