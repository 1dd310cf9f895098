/*
 * Shows one item as a list of rows (the item itself, who has seen it, its likes, then its
 * comments) and lets the user post text or audio comments, delete, approve, copy, like and
 * translate them. onActivityCreated reads the serialized item from the fragment arguments and
 * loadItemWithItemId fetches a fresh copy, from the public blog endpoint or the regular one.
 * didLoadItem then builds the adapter rows with getRows and sets up the compose area. mItem is the
 * shared state: each server response replaces it and the rows are rebuilt from it. The host
 * activity, if it implements UpdateItemCommentsCallback, is told the new comments after each
 * response that returns the item.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import me.drakeet.materialdialog.MaterialDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.CommentListAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.CommentListAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.activity.callbackInterfaces.UpdateItemCommentsCallback;
import seesaw.shadowpuppet.co.seesaw.model.API.CommentsTranslationResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.CommentPermissions;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AlertDialogBuilder;
import seesaw.shadowpuppet.co.seesaw.utils.ApprovalController;
import seesaw.shadowpuppet.co.seesaw.utils.ClipboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FunctionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.ListViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.TranslationUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.AudioInputDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.StudentPickerDialog;

/**
 * Implements the adapter listener so that approve and reject taps on comment rows come back to
 * this fragment.
 */
public class CommentListFragment extends Fragment implements CommentListAdapter.CommentListAdapterListener {
    /**
     * Starts as the serialized argument and is replaced by every item returned from the server;
     * getRows, posting and deleting all read it.
     */
    private Item mItem;

    private Button mTranslateButton;
    private Button mAudioButton;
    private Button mPostButton;
    private EditText mCommentEditText;
    private ListView mListView;
    private View mLoadingView;
    private CommentListAdapter mCommentListAdapter;
    /**
     * Taken from the activity intent, and cleared in didLoadItem so that only the first successful
     * load focuses the field and opens the keyboard.
     */
    private boolean mShouldCompose;
    /**
     * Holds the most recent load or translation callback, and is the only request
     * cancelApiRequests can cancel. Post, audio and like requests use local callbacks and are
     * never stored here.
     */
    private NetworkAdaptor.APICallback mApiLoadCallback;
    /**
     * Set in onPause when the loading view is showing, meaning a load was in flight and is about
     * to be cancelled, so onResume must start it again.
     */
    private boolean mReloadOnResume;

    private View mComposeCommentView;
    private AudioInputDialog mAudioInputDialog;

    /**
     * Stays null unless the host activity implements the interface, in which case
     * updateCommentsCallback does nothing.
     */
    private UpdateItemCommentsCallback mUpdateItemCommentsCallback;
    /**
     * These three keys are read from the hosting activity's intent extras, not from the fragment
     * arguments.
     */
    public static final String HIGHLIGHTED_COMMENT_ID = "HIGHLIGHTED_COMMENT_ID";
    public static final String IN_BLOG_MODE = "IN_BLOG_MODE";
    public static final String SHOULD_COMPOSE_KEY = "SHOULD_COMPOSE_KEY";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the callback is accepted, and item updates are simply not
        // reported to it.
        if (activity instanceof UpdateItemCommentsCallback) {
            mUpdateItemCommentsCallback = (UpdateItemCommentsCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comments, container, false);

        mListView = view.findViewById(R.id.comments_list_view);
        mLoadingView = view.findViewById(R.id.comments_progress);

        // The compose flag is read from the activity's intent extras; an absent key yields false.
        mShouldCompose = getActivity().getIntent().getExtras().getBoolean(SHOULD_COMPOSE_KEY);
        mCommentEditText = view.findViewById(R.id.new_comment_edit_text);
        mTranslateButton = view.findViewById(R.id.translate_button);
        mPostButton = view.findViewById(R.id.post_comment_button);
        mAudioButton = view.findViewById(R.id.post_audio_button);
        mComposeCommentView = view.findViewById(R.id.compose_comment_view);

        // Post and audio buttons share one slot; the text watcher below decides which of them is
        // visible.
        mPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommentListFragment.this.didTapPostComment();
            }
        });

        mAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommentListFragment.this.didTapPostAudio(view);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only COMMENT and LIKES rows respond to taps; the item and seen-by rows fall through both
        // branches and do nothing.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CommentListAdapterRowData rowData = mCommentListAdapter.getItem(position);

                if (rowData.type == CommentListAdapterRowData.Type.COMMENT) {
                    didTapOnCommentRow(rowData);
                } else if (rowData.type == CommentListAdapterRowData.Type.LIKES) {
                    didTapOnLikeRow(rowData, view);
                }
            }
        });

        mCommentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Any text shows Post and hides the audio button, and empty text does the reverse.
            // Typing "a" shows Post, and deleting it brings the audio button back. Text made only
            // of spaces still shows Post, but didTapPostComment ignores it.
            @Override
            public void afterTextChanged(Editable editable) {
                if (mCommentEditText.getText().length() > 0) {
                    mPostButton.setVisibility(View.VISIBLE);
                    mAudioButton.setVisibility(View.GONE);
                } else {
                    mAudioButton.setVisibility(View.VISIBLE);
                    mPostButton.setVisibility(View.GONE);
                }
            }
        });

        // Only the argument item's id is used before the fetch, because the list stays hidden
        // behind the loading view until didLoadItem builds the adapter.
        mItem = (Item) getArguments().getSerializable(Constants.SERIALIZED_ITEM_KEY);
        loadItemWithItemId(mItem.itemId);
    }

    void resignFirstResponder() {
        // Hides the soft keyboard using the comment field's window token.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);
    }

    /**
     * onPause treats the loading view being visible as the sign that a load is still in flight.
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

    private boolean isInBlogMode() {
        // Defaults to false, and selects the public blog endpoints for loading and posting.
        return getActivity().getIntent().getBooleanExtra(IN_BLOG_MODE, false);
    }

    private void loadItemWithItemId(String itemId) {
        // Post stays disabled until the load succeeds, so a comment cannot be posted against an
        // item that has not loaded yet.
        setLoading(true);
        mPostButton.setEnabled(false);
        // Cancelling the previous callback before replacing it keeps an older, slower response
        // from overwriting the item this call fetches.
        cancelApiRequests();
        mApiLoadCallback = new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void success(ItemResponse itemResponse) {
                mItem = itemResponse.item;
                CommentListFragment.this.updateCommentsCallback(mItem);
                CommentListFragment.this.didLoadItem();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // On failure, the function handed to showApiError finishes the activity with
                // RESULT_CANCELED rather than leaving an empty list on screen.
                DialogUtils.showApiError(CommentListFragment.this.getActivity(), error, new Function<Void, Void>() {
                    @Nullable
                    @Override
                    public Void apply(@Nullable Void aVoid) {
                        Intent result = new Intent();
                        CommentListFragment.this.getActivity().setResult(Activity.RESULT_CANCELED, result);
                        CommentListFragment.this.getActivity().finish();

                        return null;
                    }
                });
            }
        };

        if (isInBlogMode()) {
            // The blog endpoint also needs the session's class id alongside the item id.
            NetworkAdaptor.getPublicBlogItem(itemId, Session.getInstance().getClassObject().classId, mApiLoadCallback);
        } else {
            NetworkAdaptor.getItem(itemId, mApiLoadCallback);
        }
    }

    private void updateCommentsCallback(Item item) {
        if (mUpdateItemCommentsCallback != null) {
            // Passes both the comment list and the numeric comment count so the host can refresh
            // its own view of the item.
            mUpdateItemCommentsCallback.updateItemComments(item.comments, item.numComments);
        }
    }

    private void cancelApiRequests() {
        // The only request cancelled is the one whose callback is stored in mApiLoadCallback.
        if (mApiLoadCallback != null) {
            mApiLoadCallback.cancel();
        }
    }

    private void didLoadItem() {
        setLoading(false);
        // The highlight id is read here and removed from the intent a few lines later. Later
        // reloads after a delete, approve or resume therefore do not scroll and flash the same
        // comment again.
        String highlightedCommentId = getActivity().getIntent().getExtras().getString(HIGHLIGHTED_COMMENT_ID);
        configListAdaptor(mItem, highlightedCommentId);
        configTranslateButton();
        getActivity().getIntent().removeExtra(HIGHLIGHTED_COMMENT_ID);
        mPostButton.setEnabled(true);
        // The compose area is shown only when the loaded item grants comment permission; otherwise
        // the whole input row is hidden.
        if (mItem.getPermissions().canComment) {
            mComposeCommentView.setVisibility(View.VISIBLE);

            if (mShouldCompose) {
                mShouldCompose = false;
                mCommentEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the keyboard open after focusing the field, because requestFocus alone
                // may not bring up the soft input.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        } else {
            mComposeCommentView.setVisibility(View.GONE);
        }
        // Asks the host to rebuild its options menu now that the item, and its permissions, have
        // been loaded.
        getActivity().invalidateOptionsMenu();
    }

    private void configTranslateButton() {
        // A null comments container is treated as an empty list before asking TranslationUtils
        // whether to offer translation.
        List<Comment> comments = mItem.comments != null ? mItem.comments.objects : Collections.<Comment>emptyList();
        boolean supportsTranslation = TranslationUtils.canShowTranslateOption(comments);

        if (supportsTranslation) {
            mTranslateButton.setVisibility(View.VISIBLE);
            mTranslateButton.setOnClickListener(new View.OnClickListener() {
                final String seeTranslationText = getString(R.string.fragment_comments_see_translation);

                @Override
                public void onClick(View v) {
                    // The button's own label carries the state. If it reads "see translation", a
                    // tap fetches translations; if it reads "show original", the tap reverts
                    // locally without a network call.
                    if (mTranslateButton.getText().toString().equals(seeTranslationText)) {
                        translateComments();
                    } else {
                        updateTranslationState(false);
                    }
                }
            });
        } else {
            mTranslateButton.setVisibility(View.GONE);
        }
    }

    private void translateComments() {
        final MaterialDialog loadingDialog = TranslationUtils.showLoadingDialog(getContext());

        // Storing the callback in the shared field lets onPause and onStop cancel a pending
        // translation request.
        mApiLoadCallback = new NetworkAdaptor.APICallback<CommentsTranslationResponse>() {
            @Override
            public void success(CommentsTranslationResponse response) {
                // The translation map is kept on mItem, where updateTranslationState hands it to
                // the adapter.
                mItem.commentIdToTranslationMap = response.commentTranslationMap;
                updateTranslationState(true);
                loadingDialog.dismiss();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(getContext(), error);
                // On failure the adapter returns to original text and the button label returns to
                // "see translation".
                updateTranslationState(false);
            }
        };

        NetworkAdaptor.translateComments(
                mItem.itemId, TranslationUtils.getDeviceLanguageCode(), mApiLoadCallback);
    }

    private void updateTranslationState(boolean showTranslation) {
        // The adapter gets the translation flag and map first, and then every row is rebuilt so
        // the visible comments show the new text.
        mCommentListAdapter.setTranslationState(showTranslation, mItem.commentIdToTranslationMap);
        reloadAllRows();

        String buttonText = showTranslation
                ? getString(R.string.fragment_comments_show_original)
                : getString(R.string.fragment_comments_see_translation);
        mTranslateButton.setText(buttonText);
    }

    private void highlightComment(String commentId) {
        // Linear search over adapter rows for the comment row with this id. With rows [item,
        // seen-by, likes, c1, c2] and c2's id, index becomes 4. If no comment matches, nothing
        // happens.
        int index = -1;
        for (int i = 0; i < mCommentListAdapter.getCount(); i++) {
            CommentListAdapterRowData rowData = mCommentListAdapter.getItem(i);
            if (rowData.type == CommentListAdapterRowData.Type.COMMENT) {
                if (rowData.comment.id().equals(commentId)) {
                    index = i;
                    break;
                }
            }
        }
        if (index < 0) {
            return;
        }
        final int finalIndex = index;

        // The same 200 ms is used for the scroll animation and for the delay before highlighting,
        // so the highlight runs once the scroll has finished.
        final long scrollDuration = 200;

        ListViewUtils.scrollToRow(mListView, index, (int) scrollDuration);
        // The list is disabled while it scrolls so taps cannot land on moving rows, and the
        // delayed runnable enables it again.
        mListView.setEnabled(false);

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = ListViewUtils.getViewByPosition(mListView, finalIndex);
                // The row's view can be null if it is not currently laid out on screen, in which
                // case the highlight is skipped.
                if (view != null) {
                    ViewUtils.highlightView(view);
                }

                mListView.setEnabled(true);
            }
        }, scrollDuration);
    }

    private void didTapOnCommentRow(final CommentListAdapterRowData rowData) {
        // Builds an action sheet whose buttons depend on the comment. Delete needs canDelete
        // permission, and Copy is offered only for text comments. If neither applies, the sheet
        // shows only its title.
        AlertDialogBuilder actionSheet = new AlertDialogBuilder(getActivity());
        actionSheet.setTitle(getString(R.string.comment_actions));

        final Comment comment = rowData.comment;
        CommentPermissions permissions = comment.permissions;
        if (permissions != null && permissions.canDelete) {
            actionSheet.addButton(getString(R.string.comment_delete), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promoteDeleteCommentRow(rowData);
                }
            });
        }

        if (comment.getCommentType() == Comment.CommentType.Text) {
            actionSheet.addButton(getString(R.string.comment_copy), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the comment text to the clipboard, passing the same text as both of
                    // the first two string arguments.
                    ClipboardUtils.copyTextToClipboard(getActivity(), comment.text, comment.text, true);
                }
            });
        }

        actionSheet.show();
    }

    /* Posting */

    private void didTapPostComment() {
        // Trimming makes whitespace-only input a no-op; "   " has a trimmed length of 0.
        if (mCommentEditText.getText().toString().trim().length() == 0) {
            return;
        }

        resignFirstResponder();

        // With no person bound to the session, a student picker chooses who the comment is posted
        // as.
        if (Session.getInstance().getPerson() != null) {
            performCommentPosting(Session.getInstance().getPerson());
        } else {
            new StudentPickerDialog(getActivity(), new StudentPickerDialog.StudentPickerDialogCallback() {
                @Override public void onStudentPickerDialogDidPickStudent(Person person) {
                    performCommentPosting(person);
                }
            }).show();
        }
    }

    private void performCommentPosting(Person person) {
        MCClass cls = Session.getInstance().getClassObject();

        boolean isApproved;
        // Approval is worked out locally only for the optimistic comment. A teacher is always
        // approved, and a student or classroom session is approved unless the class requires
        // approval. Any other session type is unapproved.
        switch (Session.getInstance().getSessionType()) {
            case TEACHER:
                isApproved = true;
                break;
            case STUDENT:
                isApproved = !cls.studentCommentsRequireApproval;
                break;
            case CLASSROOM:
                isApproved = !cls.studentCommentsRequireApproval;
                break;
            default:
                isApproved = false;
        }

        // The untrimmed text is read before the field is cleared below, and this same text is sent
        // to the server.
        String commentText = mCommentEditText.getText().toString();

        // show the comment locally right away, then refresh from the server response
        appendComment(new Comment(commentText, person, isApproved));
        mCommentEditText.setText("");

        // On success, the server's item replaces mItem and the rows are rebuilt, which replaces
        // the locally appended comment with the server's version.
        NetworkAdaptor.APICallback callback = new NetworkAdaptor.APICallback<Item>() {
            @Override public void success(Item item) {
                mItem = item;
                CommentListFragment.this.updateCommentsCallback(mItem);
                reloadAllRows();
            }

            @Override public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(CommentListFragment.this.getActivity(), error);
            }
        };

        if (isInBlogMode()) {
            // Blog comments are sent with the session class id as well as the item and person ids.
            NetworkAdaptor.addBlogComment(cls.classId, mItem.itemId, commentText, person.personId, callback);    
        } else {
            NetworkAdaptor.addComment(mItem.itemId, commentText, person.personId, callback);
        }
    }

    public void didTapPostAudio(View v) {
        // Hides the keyboard before the recording dialog opens.
        resignFirstResponder();

        mAudioInputDialog = new AudioInputDialog(getActivity());
        mAudioInputDialog.show();
        // The handler is attached after show(). A finished recording then goes through the same
        // person resolution as a text comment, including the student picker when the session has
        // no person.
        mAudioInputDialog.setHandler(new AudioInputDialog.AudioInputDialogHandler() {
            @Override
            public void didFinishWithRecording(final File file, final long duration) {
                if (Session.getInstance().getPerson() != null) {
                    uploadAudioComment(Session.getInstance().getPerson(), file, duration);
                } else {
                    new StudentPickerDialog(getActivity(), new StudentPickerDialog.StudentPickerDialogCallback() {
                        @Override public void onStudentPickerDialogDidPickStudent(Person person) {
                            uploadAudioComment(person, file, duration);
                        }
                    }).show();
                }
            }
        });
    }

    /**
     * Public hook for the host; it does nothing until didTapPostAudio has created the dialog.
     */
    public void startAudioRecording() {
        if (mAudioInputDialog != null) {
            mAudioInputDialog.startRecording();
        }
    }

    private void uploadAudioComment(Person person, File audioFile, long duration) {
        // The uploading dialog is dismissed on both success and failure, before the list is
        // refreshed or the error is shown.
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(getActivity(), getString(R.string.uploading), null);

        NetworkAdaptor.APICallback callback = new NetworkAdaptor.APICallback<Item>() {
            @Override public void success(Item item) {
                loadingDialog.dismiss();

                mItem = item;
                CommentListFragment.this.updateCommentsCallback(mItem);
                reloadAllRows();
            }

            @Override public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(CommentListFragment.this.getActivity(), error);
            }
        };

        if (isInBlogMode()) {
            // Audio comments carry the recording file and its duration instead of text, with the
            // same blog and regular endpoint split as text posts.
            NetworkAdaptor.addBlogComment(Session.getInstance().getClassObject().classId, mItem.itemId, audioFile, duration, person.personId, callback);    
        } else {
            NetworkAdaptor.addComment(mItem.itemId, audioFile, duration, person.personId, callback);
        }
    }

    /* Deleting */
    private void promoteDeleteCommentRow(final CommentListAdapterRowData rowData) {
        // Permission is checked again here because the reject path from the adapter reaches this
        // method without any check of its own.
        CommentPermissions permissions = rowData.comment.permissions;
        if (permissions == null || !permissions.canDelete) {
            return;
        }

        final MaterialDialog dialog = new MaterialDialog(getActivity());
        dialog.setTitle(getString(R.string.comment_delete));
        dialog.setMessage(getString(R.string.comment_delete_confirm));
        dialog.setPositiveButton(getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog is dismissed before the delete starts; choosing No only
                // dismisses it.
                dialog.dismiss();
                deleteComment(rowData);
            }
        });
        dialog.setNegativeButton(getString(R.string.no), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void deleteComment(CommentListAdapterRowData rowData) {
        // The comment is removed from mItem and the adapter at once, before the server call. The
        // callback then reloads the item from the server.
        mItem.removeComment(rowData.comment);
        mCommentListAdapter.remove(rowData);
        mCommentListAdapter.notifyDataSetChanged();

        FunctionUtils.SimpleCallback callback = new FunctionUtils.SimpleCallback() {
            @Override
            public void apply() {
                reload();
            }
        };
        // The comment is wrapped as a FeedObject and sent with the item's class id to the shared
        // reject-or-delete flow.
        ApprovalController.rejectOrDeleteObject(getActivity(), mItem.classId, new FeedObject(rowData.comment), callback);
    }

    public void reload() {
        // Refetches by the current item's id, going through the same cancel, loading view and
        // didLoadItem path as the first load.
        loadItemWithItemId(mItem.itemId);
    }

    /* Adaptor Support */
    public void configListAdaptor(Item item, String highlightedCommentId) {
        // mItem is set before getRows runs, because getRows builds the rows from that field.
        mItem = item;

        // Every call creates a fresh adapter. reloadAllRows, by contrast, refills the existing
        // one.
        mCommentListAdapter = new CommentListAdapter(getActivity(), getRows(), this);
        mListView.setAdapter(mCommentListAdapter);


        // Highlighting runs only after the adapter is attached, since highlightComment searches
        // the adapter's rows.
        if (highlightedCommentId != null) {
            highlightComment(highlightedCommentId);
        }
    }

    private List<CommentListAdapterRowData> getRows() {
        // Row order: the item row always comes first, then seen-by if anyone has seen it, then
        // likes whenever likeBy is non-null, then every comment in stored order. An item with
        // viewers, null likeBy and two comments gives four rows.
        List<CommentListAdapterRowData> rows = Lists.newArrayList();

        rows.add(CommentListAdapterRowData.createItemRow(mItem));
        if (mItem.hasSeenByAnyone()) {
            rows.add(CommentListAdapterRowData.createSeenByRow(mItem.seenBy));
        }
        if (mItem.likeBy != null) {
            rows.add(CommentListAdapterRowData.createLikesRow(mItem.likeBy));
        }

        if (mItem.comments != null && !mItem.comments.isEmpty()) {
            for (Comment comment : mItem.comments.objects) {
                rows.add(CommentListAdapterRowData.createCommentRow(comment));
            }
        }

        return rows;
    }

    public void didTapOnLikeRow(final CommentListAdapterRowData rowData, final View rowView) {
        // Like taps are ignored unless the item grants like permission.
        if (!mItem.getPermissions().canLike) {
            return;
        }

        // One ItemController wraps the current item, and both functions below use it.
        final ItemController controller = new ItemController(mItem);

        final Function<Boolean, Void> updateComplete = new Function<Boolean, Void>() {
            @Nullable @Override public Void apply(@Nullable Boolean response) {
                // Only an explicit FALSE result makes the whole list redraw; null or TRUE leaves
                // the rows as they are.
                if (response != null && response == Boolean.FALSE) {
                    mCommentListAdapter.notifyDataSetChanged();
                }

                return null;
            }
        };

        final Function<Person, Void> updateItem = new Function<Person, Void>() {
            @Nullable @Override public Void apply(@Nullable Person person) {
                // Whether the chosen person already likes the item decides between unlike and
                // like, so each tap toggles.
                if (mItem.isLikedBy(person)) {
                    controller.unlikeItem(person, getActivity(), rowView, updateComplete);
                } else {
                    controller.likeItem(person, getActivity(), rowView, updateComplete);
                }

                // The like row is redrawn right after the controller call, without waiting for
                // updateComplete.
                refreshLikeRowForObject();

                return null;
            }
        };

        // Person resolution matches posting: the session person when there is one, otherwise a
        // student picker.
        if (Session.getInstance().getPerson() == null) {
            new StudentPickerDialog(getActivity(), new StudentPickerDialog.StudentPickerDialogCallback() {
                @Override public void onStudentPickerDialogDidPickStudent(Person person) {
                    updateItem.apply(person);
                }
            }).show();
        } else {
            updateItem.apply(Session.getInstance().getPerson());
        }
    }

    public void refreshLikeRowForObject() {
        // Only the rows currently on screen are scanned, so if the likes row is scrolled off,
        // nothing is redrawn.
        int firstPosition = mListView.getFirstVisiblePosition();
        int lastPosition = mListView.getLastVisiblePosition();

        for (int position = firstPosition;  position <= lastPosition ; position++) {
            CommentListAdapterRowData rowData = (CommentListAdapterRowData) mListView.getItemAtPosition(position);

            if (rowData.type == CommentListAdapterRowData.Type.LIKES) {
                // Maps the adapter position to a child index. With the first visible position 1
                // and the likes row at position 2, the child index is 1.
                int wantedChild = position - firstPosition;
                View childView = mListView.getChildAt(wantedChild);
                // Calling getView with the existing child view lets the adapter rebind that view
                // in place, without notifying the whole list.
                mListView.getAdapter().getView(position, childView, mListView);
                break;
            }
        }
    }

    public void reloadAllRows() {
        // Keeps the same adapter and replaces its rows with a fresh getRows built from the current
        // mItem.
        mCommentListAdapter.clear();
        mCommentListAdapter.addAll(getRows());
        mCommentListAdapter.notifyDataSetChanged();
    }

    public void appendComment(Comment comment) {
        // The comment is added to mItem and to the end of the adapter, matching getRows, which
        // puts comments last.
        mItem.addComment(comment);

        CommentListAdapterRowData rowData = CommentListAdapterRowData.createCommentRow(comment);
        mCommentListAdapter.add(rowData);
        mCommentListAdapter.notifyDataSetChanged();
    }

    /* Approval Support */
    @Override
    public void onCommentListAdapterDidTapApprove(CommentListAdapterRowData rowData) {
        // The comment is marked approved locally and redrawn at once. The callback then reloads
        // the item from the server.
        rowData.comment.isApproved = true;
        mCommentListAdapter.notifyDataSetChanged();

        FunctionUtils.SimpleCallback callback = new FunctionUtils.SimpleCallback() {
            @Override public void apply() {
                reload();
            }
        };

        ApprovalController.approveObject(getActivity(), mItem.classId, new FeedObject(rowData.comment), callback);
    }

    @Override
    public void onCommentListAdapterDidTapReject(CommentListAdapterRowData rowData) {
        // Reject goes through the same confirmation and delete flow as a delete chosen from the
        // action sheet.
        promoteDeleteCommentRow(rowData);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard so it does not stay open after the fragment's view is torn down.
        resignFirstResponder();
    }

    @Override public void onPause() {
        super.onPause();

        // The flag must be recorded before the cancel below, because a cancelled load leaves the
        // loading view showing and never reaches didLoadItem.
        mReloadOnResume = mLoadingView.getVisibility() == View.VISIBLE;
        cancelApiRequests();
    }

    @Override public void onResume() {
        super.onResume();

        if (mReloadOnResume) {
            // The flag is cleared first, so one reload is started per interrupted load.
            mReloadOnResume = false;
            reload();
        }
    }

    @Override public void onStop() {
        super.onStop();

        // Cancels any pending load or translation again when the fragment stops.
        cancelApiRequests();
    }
}
