/*
 * Shows the private notes of one item, passed in the fragment's arguments, and lets the user add
 * text or audio notes and edit, copy or delete existing ones. onCreateView binds the views,
 * onActivityCreated runs loadFragmentContent, and that method fetches the notes and wires the
 * listeners. Each network success updates both the privateNotes list and the adapter rows, then
 * reports the new count to the host activity. Typing and focusing the text field can open a Plus
 * promo, and text typed without Plus is cleared. onStop cancels a load that is still running and
 * onStart starts it again.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.common.base.Function;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.PrivateNoteListAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.PrivateNoteListRowData;
import seesaw.shadowpuppet.co.seesaw.activity.callbackInterfaces.UpdateItemPrivateNotesCallback;
import seesaw.shadowpuppet.co.seesaw.model.API.PrivateNoteResponse;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.PrivateNote;
import seesaw.shadowpuppet.co.seesaw.utils.AlertDialogBuilder;
import seesaw.shadowpuppet.co.seesaw.utils.ClipboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.AudioInputDialog;

public class PrivateNoteListFragment extends Fragment{

    private ListView mListView;
    private EditText mPrivateNoteEditText;
    private Button mPostButton;
    private Button mAudioButton;

    private PrivateNoteListAdapter privateNoteListAdapter;
    /**
     * Holds the same notes as the adapter's note rows; every add or delete changes both so the
     * count reported to the host stays right.
     */
    private List<PrivateNote> privateNotes;
    private Item mItem;
    /**
     * Only the latest load callback is kept here, so cancelApiRequests can stop it; add, edit and
     * delete callbacks are not tracked.
     */
    private NetworkAdaptor.APICallback<PrivateNoteResponse> mApiLoadCallback;

    private final static PlusPromoActivity.DisplayContentType PLUS_PROMO_TYPE = PlusPromoActivity.DisplayContentType.PRIVATE_NOTES;
    /**
     * Matched in onActivityResult to pick out results from the Plus promo activity.
     */
    private static final int PLUS_PROMO_REQUEST_CODE = 1;
    private Button mPostAudioButton;

    private View mLoadingView;
    private UpdateItemPrivateNotesCallback mUpdateItemPrivateNotesCallback;
    private AudioInputDialog mAudioInputDialog;
    private TextWatcher mPrivateNoteTextWatcher;
    /**
     * Set in onStop when a load was cut off and read in onStart to start it again.
     */
    private boolean mLoadCancelledOnStop;

    /**
     * Cancels only the note-list load; posts, edits and deletes already sent keep running.
     */
    private void cancelApiRequests() {
        if (mApiLoadCallback != null) {
            mApiLoadCallback.cancel();
        }
    }

    /**
     * Deletes on the server first; the note leaves the local list and the adapter only after
     * success, so a failure leaves the list unchanged apart from an error dialog.
     */
    private void deletePrivateNote(final PrivateNoteListRowData rowData) {
        NetworkAdaptor.APICallback<PrivateNoteResponse> callback = new NetworkAdaptor.APICallback<PrivateNoteResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(getActivity(), error);
            }

            @Override
            public void success(PrivateNoteResponse value) {
                privateNotes.remove(rowData.privateNote);
                privateNoteListAdapter.remove(rowData);
                updatePrivateNotesCallback(privateNotes);
            }
        };

        NetworkAdaptor.deletePrivateNote(rowData.privateNote.privateNoteId, callback);

    }


    /**
     * Builds the row menu: Delete is offered for every note, while Copy and Edit are added only
     * for text notes.
     */
    private void didTapOnPrivateNoteRow(final PrivateNoteListRowData rowData) {

        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.private_note_row_menu_title));

        final PrivateNote privateNote = rowData.privateNote;

        builder.addButton(getString(R.string.private_note_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promoteDeletePrivateNoteRow(rowData);
            }
        });

        if (privateNote.getType() == PrivateNote.NoteType.Text) {

            builder.addButton(getString(R.string.private_note_copy), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardUtils.copyTextToClipboard(getActivity(), privateNote.text, privateNote.text, true);
                }
            });

            builder.addButton(getString(R.string.private_note_edit), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    surfacePrivateNoteEditDialogue(rowData);
                }
            });

        }

        builder.show();

    }

    /**
     * Runs after the activity is created and again after a Plus promo result, so every listener
     * here is set again on each call. It needs an Item stored under SERIALIZED_ITEM_KEY in the
     * arguments.
     */
    private void loadFragmentContent() {

        mItem = (Item) getArguments().getSerializable(Constants.SERIALIZED_ITEM_KEY);

        loadItemWithItemId(mItem.itemId);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PrivateNoteListRowData rowData = privateNoteListAdapter.getItem(position);
                // Only note rows open the menu; the item row and the banner row at the top ignore
                // taps.
                if (rowData.type == PrivateNoteListRowData.Type.PRIVATE_NOTE) {
                    didTapOnPrivateNoteRow(rowData);
                }
            }
        });

        mPrivateNoteEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    PlusInfo plusInfo = Session.getInstance().getPlusInfo();
                    Intent plusPromoIntent = PlusPromoActivity.getIntentIfPromoAvailable(getActivity(), PLUS_PROMO_TYPE, plusInfo);
                    if (plusPromoIntent != null) {
                        startActivityForResult(plusPromoIntent, PLUS_PROMO_REQUEST_CODE);
                    }
                }
            }
        });

        // Drops the watcher from an earlier call so repeated loads don't stack duplicate watchers
        // on the field.
        if (mPrivateNoteTextWatcher != null) {
            mPrivateNoteEditText.removeTextChangedListener(mPrivateNoteTextWatcher);
        }
        mPrivateNoteTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before every edit, so each keystroke can open the promo again while one is
                // available.
                PlusInfo plusInfo = Session.getInstance().getPlusInfo();
                Intent plusPromoIntent = PlusPromoActivity.getIntentIfPromoAvailable(getActivity(), PLUS_PROMO_TYPE, plusInfo);
                if (plusPromoIntent != null) {
                    startActivityForResult(plusPromoIntent, PLUS_PROMO_REQUEST_CODE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without Plus the typed text is wiped. The watcher is removed during clear() so
                // the clear does not call afterTextChanged again, then put back.
                if (!Session.getInstance().getPlusInfo().isPlusEnabled()) {
                    mPrivateNoteEditText.removeTextChangedListener(this);
                    s.clear();
                    mPrivateNoteEditText.addTextChangedListener(this);
                } else {
                    // Swaps the two buttons: typing "a" shows Post and hides Audio, and deleting
                    // back to an empty field shows Audio again.
                    if (mPrivateNoteEditText.getText().length() > 0) {
                        mPostButton.setVisibility(View.VISIBLE);
                        mAudioButton.setVisibility(View.GONE);
                    } else {
                        mAudioButton.setVisibility(View.VISIBLE);
                        mPostButton.setVisibility(View.GONE);
                    }
                }
            }
        };
        mPrivateNoteEditText.addTextChangedListener(mPrivateNoteTextWatcher);

        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performPrivateNotePost();
            }
        });

        mAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapPostAudio(v);
            }
        });

    }

    /**
     * Shows the spinner, cancels any earlier load and stores the new callback, so onStop can
     * cancel it and a late reply from an older load is not delivered.
     */
    private void loadItemWithItemId(String itemId) {

        setLoading(true);

        cancelApiRequests();

        mApiLoadCallback = new NetworkAdaptor.APICallback<PrivateNoteResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                setLoading(false);
                // Once the error dialog is handled, the host activity finishes with
                // RESULT_CANCELED, because the screen has no notes to show.
                DialogUtils.showApiError(getActivity(), error, new Function<Void, Void>() {
                    @Override
                    public Void apply(Void aVoid) {
                        Intent resultIntent = new Intent();
                        getActivity().setResult(Activity.RESULT_CANCELED, resultIntent);
                        getActivity().finish();
                        return null;
                    }
                });
            }

            @Override
            public void success(PrivateNoteResponse resp) {

                setLoading(false);

                // Replaces the whole local list with the server's list, and configListAdaptor
                // builds a new adapter from it.
                privateNotes = resp.privateNotes.objects;
                configListAdaptor(privateNotes);
                updatePrivateNotesCallback(privateNotes);
            }
        };

        NetworkAdaptor.getPrivateNotes(itemId, mApiLoadCallback);
    }

    /**
     * Clears the field before the request is sent; on failure the saved text is put back so the
     * user can try again.
     */
    private void performPrivateNotePost() {

        String text = mPrivateNoteEditText.getText().toString();


        final PrivateNote note = new PrivateNote();
        note.text = text;
        note.type = "text";

        // This also fires the text watcher, which switches the buttons back to Audio.
        mPrivateNoteEditText.setText("");

        NetworkAdaptor.APICallback<PrivateNoteResponse> callback = new NetworkAdaptor.APICallback<PrivateNoteResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mPrivateNoteEditText.setText(note.text);
                DialogUtils.showApiError(getActivity(), error);
            }

            @Override
            public void success(PrivateNoteResponse resp) {
                setLoading(false);
                resignFirstResponder();
                // The new note goes to the end of both the adapter and the list, matching the
                // order configListAdaptor builds.
                privateNoteListAdapter.add(PrivateNoteListRowData.getPrivateNoteRow(resp.newNote));
                privateNotes.add(resp.newNote);
                updatePrivateNotesCallback(privateNotes);
            }
        };

        NetworkAdaptor.addPrivateTextNote(mItem.itemId, note.text, callback);
    }

    /**
     * Asks for confirmation; the delete request is sent only when Yes is tapped.
     */
    private void promoteDeletePrivateNoteRow(final PrivateNoteListRowData rowData) {

        final MaterialDialog dialog = new MaterialDialog(getActivity());
        dialog.setTitle(getString(R.string.private_note_delete));
        dialog.setMessage(getString(R.string.private_note_delete_confirm));
        dialog.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deletePrivateNote(rowData);
            }
        });
        dialog.setNegativeButton(getString(R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Opens a dialog prefilled with the current note text. Save sends the edited text, and Cancel
     * only closes the dialog.
     */
    private void surfacePrivateNoteEditDialogue(final PrivateNoteListRowData rowData) {

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        final EditText edittext = new EditText(getActivity());
        edittext.setText(rowData.privateNote.text);
        alert.setMessage(getString(R.string.private_note_edit));
        alert.setView(edittext);

        alert.setPositiveButton(getString(R.string.save),  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newText = edittext.getText().toString();
                updatePrivateNoteWithNewText(rowData, newText);
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * On success the row's note is changed in place, and because the adapter row shares that note
     * object, notifyDataSetChanged shows the new text. On failure the old text stays.
     */
    private void updatePrivateNoteWithNewText(final PrivateNoteListRowData rowData, final String newText) {

        NetworkAdaptor.APICallback<PrivateNoteResponse> callback =  new NetworkAdaptor.APICallback<PrivateNoteResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(getActivity(), error);
            }

            @Override
            public void success(PrivateNoteResponse value) {
                rowData.privateNote.text = newText;
                privateNoteListAdapter.notifyDataSetChanged();
            }
        };
        NetworkAdaptor.editPrivateNote(rowData.privateNote.privateNoteId, newText, callback);
    }

    /**
     * Reports only the count, and only when the host activity implements the callback (see
     * onAttach).
     */
    private void updatePrivateNotesCallback(List<PrivateNote> privateNoteList) {
        if (mUpdateItemPrivateNotesCallback != null) {
            mUpdateItemPrivateNotesCallback.updateItemPrivateNotesCount(privateNoteList.size());
        }
    }
    private void uploadAudioComment(File mediaFile, long duration) {
        // A modal uploading dialog stays open until either callback dismisses it.
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(getActivity(), getString(R.string.uploading), null);

        NetworkAdaptor.APICallback<PrivateNoteResponse> callback = new NetworkAdaptor.APICallback<PrivateNoteResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(getActivity(), error);
            }

            @Override
            public void success(PrivateNoteResponse value) {
                loadingDialog.dismiss();
                resignFirstResponder();
                privateNoteListAdapter.add(PrivateNoteListRowData.getPrivateNoteRow(value.newNote));
                privateNotes.add(value.newNote);
                updatePrivateNotesCallback(privateNotes);
            }
        };

        NetworkAdaptor.addPrivateAudioNote(mItem.itemId, mediaFile, duration, callback);
    }

    /**
     * Rows are the item row, then the banner row, then one row per note. With 3 notes that makes 5
     * rows, and the first note sits at position 2. A new adapter replaces the old one each time,
     * and mItem must already be set.
     */
    public void configListAdaptor(List<PrivateNote> privateNotes) {
        this.privateNotes = privateNotes;
        List<PrivateNoteListRowData> rows = new ArrayList<>();
        rows.add(PrivateNoteListRowData.getItemRow(mItem));
        rows.add(PrivateNoteListRowData.getBannerRow());

        for (PrivateNote privateNote : privateNotes) {
            rows.add(PrivateNoteListRowData.getPrivateNoteRow(privateNote));
        }

        privateNoteListAdapter = new PrivateNoteListAdapter(getActivity(), rows);
        mListView.setAdapter(privateNoteListAdapter);
    }

    /**
     * Hides the keyboard and opens a new recording dialog each time. The dialog is kept in a field
     * so startAudioRecording can reach it.
     */
    public void didTapPostAudio(View view) {
        resignFirstResponder();

        mAudioInputDialog = new AudioInputDialog(getActivity());
        mAudioInputDialog.show();
        mAudioInputDialog.setHandler(new AudioInputDialog.AudioInputDialogHandler() {
            @Override
            public void didFinishWithRecording(File mediaFile, long recordingDuration) {
                // Only upload while a user is signed in
                if (Session.getInstance().getPerson() != null) {
                    uploadAudioComment(mediaFile, recordingDuration);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Loading waits until here so the views from onCreateView and the host activity both
        // exist.
        loadFragmentContent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // If Plus was started, a success dialog shows and content reloads when it closes. The NUX
        // result reloads at once, and any other result changes nothing.
        if (requestCode == PLUS_PROMO_REQUEST_CODE) {
            if (resultCode == PlusPromoActivity.PLUS_STARTED_RESULT) {
                DialogUtils.showSuccess(getActivity(), R.string.dialog_success_plus_started)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        loadFragmentContent();
                    }
                });
            } else if (resultCode == PlusPromoActivity.NUX_SHOWN_FOR_PLUS_USER_RESULT) {
                loadFragmentContent();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is optional; without the interface, count updates are skipped.
        if (activity instanceof UpdateItemPrivateNotesCallback) {
            mUpdateItemPrivateNotesCallback = (UpdateItemPrivateNotesCallback)activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_private_notes, container, false);

        mListView = (ListView) view.findViewById(R.id.private_notes_list_view);
        mLoadingView = view.findViewById(R.id.private_notes_progress);
        mPrivateNoteEditText = (EditText) view.findViewById(R.id.new_private_note_edit_text);
        mPostButton = (Button)view.findViewById(R.id.post_comment_button);
        mPostAudioButton = (Button)view.findViewById(R.id.post_audio_button);
        // Uses the same view id as mPostAudioButton, so both fields point to one button.
        mAudioButton = (Button)view.findViewById(R.id.post_audio_button);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        resignFirstResponder();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A visible spinner means a load was still running; cancelling it would leave the spinner
        // stuck, so the flag lets onStart reload.
        mLoadCancelledOnStop = mLoadingView != null && mLoadingView.getVisibility() == View.VISIBLE;
        cancelApiRequests();
    }

    @Override
    public void onStart() {
        super.onStart();
        // mItem is null when the fragment stopped before any content loaded, and reload would fail
        // without it.
        if (mLoadCancelledOnStop && mItem != null) {
            mLoadCancelledOnStop = false;
            reload();
        }
    }

    public void reload(){
        loadItemWithItemId(mItem.itemId);
    }

    /**
     * Hides the soft keyboard for the note field, and does nothing once the fragment is detached.
     */
    void resignFirstResponder() {
        // Hide keyboard.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mPrivateNoteEditText.getWindowToken(), 0);
    }

    /**
     * Shows either the list or the spinner, never both; onStop reads this spinner's visibility.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            mListView.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until the audio dialog has been opened at least once.
     */
    public void startAudioRecording() {
        if (mAudioInputDialog != null) {
            mAudioInputDialog.startRecording();
        }
    }

}
