/*
 * Shows a checkable list of prompt collections with an inline field for naming and creating a new
 * collection. Views are looked up in onCreate, and both listener setups run only after that
 * lookup, because they read those view fields. A save click sends a create request through
 * NetworkAdaptor. On success the new row is appended to the list the adapter shares, and an event
 * is posted on the app event bus. Account limits from the Session user info cap the name length,
 * the number of collections and the number of prompts in each collection. onStop cancels the last
 * request callback.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollection;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollectionResponse;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.PromptCollectionCheckableObject;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.CheckableListAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.PromptCollectionCheckableAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EditTextUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryEventUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * mList, mAdapter, mRecyclerView and mLayout come from CheckableListDialog and are used directly
 * here.
 */
public class CollectionsCheckableDialog extends CheckableListDialog {

	EditText mCollectionNameEditText;
	boolean mNewCollectionAdded;
	private Button mCollectionSaveButton;
	private LinearLayout mEmptyState;
	private String mPromptId;
	private NetworkAdaptor.APICallback<PromptCollectionResponse> mApiCallback;

	/**
	 * Passing true shows the list and hides the empty-state view; passing false does the reverse.
	 */
	final void setEmptyStateHidden(boolean isVisible) {
		if (isVisible) {
			mEmptyState.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.VISIBLE);
		} else {
			mEmptyState.setVisibility(View.VISIBLE);
			mRecyclerView.setVisibility(View.GONE);
		}

	}

	public CollectionsCheckableDialog(Context context, CheckableDialogCallback callback, List<CheckableRowObject> list, String promptId) {
		super(context, callback, list);
		// Replaces whatever layout the parent constructor set with the layout that has the name
		// input.
		this.mLayout = R.layout.dialog_checkable_list_with_input;
		mPromptId = promptId;
	}

	private void setSaveButtonEnabled(boolean isEnabled) {
		mCollectionSaveButton.setEnabled(isEnabled);
		// Keeps the button's enabled state and its look in step: full opacity (255) when enabled,
		// dimmed (100 of 255) when disabled.
		int alpha = isEnabled ? 255 : 100;
		mCollectionSaveButton.getBackground().setAlpha(alpha);
	}

	private void setupEditTextListener() {
		mCollectionNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Go action clicks save only when the name is non-empty by
				// StringUtils.isEmpty(..., true) and save is enabled, and returning true consumes
				// the action; any other action falls through with false.
				if (actionId == EditorInfo.IME_ACTION_GO
						&& !StringUtils.isEmpty(mCollectionNameEditText.getText().toString(), true)
						&& mCollectionSaveButton.isEnabled()) {
					mCollectionSaveButton.performClick();
					return true;
				}
				return false;
			}
		});

		int maxNameLen = Session.getInstance().getUserInfo().objectCreationLimits.promptCollectionNameCharLimit;
		// Reads the limit again on every run and enables save only for text that is non-empty and
		// no longer than the limit, e.g. limit 40: 40 chars enables, 41 disables.
		Runnable onLimitExceeded = new Runnable() {
			@Override
			public void run() {
				String text = mCollectionNameEditText.getText().toString();
				int maxNameLen = Session.getInstance().getUserInfo().objectCreationLimits.promptCollectionNameCharLimit;
				setSaveButtonEnabled(!StringUtils.isEmpty(text, true) && text.length() <= maxNameLen);
			}
		};
		// EditTextUtils owns when the runnable runs; the limit message is formatted with the same
		// maxNameLen.
		EditTextUtils.addCharacterCountRestriction(mCollectionNameEditText,
				maxNameLen,
				getContext().getString(R.string.char_limit, maxNameLen),
				onLimitExceeded);

	}

	private void setupSaveButtonClickListener() {
		mCollectionSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String promptCollectionName = mCollectionNameEditText.getText().toString();
				// Kept in a field so onStop can cancel it; each click replaces it, so only the
				// latest request can be cancelled.
				mApiCallback = new NetworkAdaptor.APICallback<PromptCollectionResponse>() {
					@Override
					public void failure(NetworkAdaptor.Error error) {
						// A failed create closes the whole dialog before showing the API error.
						dismiss();
						DialogUtils.showApiError(getContext(), error);
					}

					@Override
					public void success(PromptCollectionResponse response) {
						setEmptyStateHidden(true);
						// Appends to the list shared with the adapter, so the new index is size
						// minus one, e.g. 3 rows before gives index 3; notify must come before the
						// scroll so the adapter knows the row exists.
						mList.add(new PromptCollectionCheckableObject(response.promptCollection, false));
						int newIndex = mList.size() - 1;
						mAdapter.notifyItemInserted(newIndex);
						mRecyclerView.scrollToPosition(newIndex);

						mCollectionNameEditText.setText("");
						// Read later by callers through newCollectionAdded().
						mNewCollectionAdded = true;

						PromptLibraryEventUtils.NewCollectionAddedEvent event = new PromptLibraryEventUtils.NewCollectionAddedEvent();
						AppConfig.getInstance().getEventBus().post(event);
					}
				};

				// Hides the keyboard and drops focus before the request is sent.
				ViewUtils.dismissSoftKeyboard(mCollectionNameEditText);
				mCollectionNameEditText.clearFocus();
				NetworkAdaptor.createNewCollection(promptCollectionName, mApiCallback);
			}
		});
	}

	@Override
	public void didSelectItem(CheckableRowObject rowObj) {
		// Every row is cast to PromptCollectionCheckableObject, so any other row type throws
		// ClassCastException here.
		PromptCollection promptCollection = ((PromptCollectionCheckableObject) rowObj).getPromptCollection();
		int maxPrompts = Session.getInstance().getUserInfo().objectCreationLimits.maxPromptsInCollection;
		// A full collection blocks the selection: with a limit of 50 and 50 prompts, the alert
		// shows, the dialog closes and the parent never sees the selection.
		if (promptCollection.promptCount >= maxPrompts) {
			Context context = getContext();
			DialogUtils.showAlert(context,
					context.getString(R.string.prompt_collection_max_prompts_title),
					context.getString(R.string.prompt_collection_max_prompts_message, maxPrompts));
			dismiss();
		} else {
			super.didSelectItem(rowObj);
		}
	}

	public String getPromptId() {
		return mPromptId;
	}

	@Override
	protected CheckableListAdapter instantiateAdapter() {
		// Built over mList itself, so rows added after a successful create show up through this
		// adapter.
		return new PromptCollectionCheckableAdapter(this, mList);
	}

	public boolean newCollectionAdded() {
		return mNewCollectionAdded;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clearing these window flags lets the dialog take focus so the soft keyboard can open for
		// the name field.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		mCollectionNameEditText = (EditText) findViewById(R.id.checkable_list_input_text);
		mCollectionSaveButton = (Button) findViewById(R.id.checkable_list_input_save_button);
		// Sets the initial save state from the current text before any listener exists.
		setSaveButtonEnabled(!StringUtils.isEmpty(mCollectionNameEditText.getText().toString(), true));
		mEmptyState = (LinearLayout) findViewById(R.id.collection_dialog_empty_state);
		setupSaveButtonClickListener();
		setupEditTextListener();

		// With no collections, shows the empty state and opens the name input at once.
		if (isListEmpty()) {
			setEmptyStateHidden(false);
			showInputView();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mApiCallback != null) {
			mApiCallback.cancel();
		}
	}

	public void setPromptId(String mPromptId) {
		this.mPromptId = mPromptId;
	}

	public void showInputView() {
		Context context = getContext();
		int maxColections = Session.getInstance().getUserInfo().objectCreationLimits.maxPromptCollectionsPerAccount;

		// Counts the adapter's rows against the per-account limit, e.g. limit 10 with 10 rows
		// shows the alert and keeps the input hidden.
		if (mAdapter.getItemCount() >= maxColections) {
			DialogUtils.showAlert(context,
					context.getString(R.string.prompt_collection_max_collections_title),
					context.getString(R.string.prompt_collection_max_collections, maxColections));
		} else {
			mCollectionNameEditText.requestFocus();
			ViewUtils.showSoftKeyboard(mCollectionNameEditText);
			View inputContainer = findViewById(R.id.checkable_list_input_container);
			inputContainer.setVisibility(View.VISIBLE);
		}
	}
}
