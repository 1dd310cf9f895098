/*
 * Displays one item as the only row of a FeedItemsAdapter and acts as that row's listener, so
 * every button in the row lands in a callback here. The item comes from saved state, then the
 * intent, then a network fetch, and is kept in mItem. Row actions are passed to ItemController,
 * ApprovalController or child screens. Changes those screens return are merged into mItem, and the
 * row is rebuilt from it, so mItem stays the single copy that is shown, saved on recreation and
 * returned on back.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import me.drakeet.materialdialog.MaterialDialog;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.FeedItemsAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.FeedObjectsAdaptorRowData;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.AssignSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.AssignFolderAndSkillsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TagStudentActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogDashboardInfo;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.FeedObject;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ApprovalController;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.ItemDownloadManager;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.QuickEditFolderItemDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.StudentPickerDialog;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/**
 * Shows one item the way the feed shows it, as a single feed row with the same actions. The item
 * comes serialized under "ITEM_JSON_KEY", or is loaded from "ITEM_ID_KEY" (from a conversation
 * message when the attachment extras are set, from the public blog in blog mode).
 *
 * Back returns RESULT_OK with the item under Constants.UPDATED_ITEM_KEY and whether it was
 * approved or sent back here. Deleting or rejecting the item returns result code 100 instead; the
 * caller then deletes it, as the feed does.
 */
public class ItemActivity extends ToolbarBaseActivity implements FeedItemsAdapter.FeedItemsAdaptorListener,
        QuickEditFolderItemDialog.EditFolderItemDialogCallback {

    private static final String ITEM_ID_KEY = "ITEM_ID_KEY";
    private static final String ITEM_JSON_KEY = "ITEM_JSON_KEY";
    private static final String IN_BLOG_MODE = "IN_BLOG_MODE";
    /**
     * The same key names the saved-state flag and the boolean extra in the back result.
     */
    private static final String ITEM_DID_APPROVE_OR_SEND_BACK_ITEM_RESULT_KEY = "ITEM_DID_APPROVE_OR_SEND_BACK_ITEM_RESULT_KEY";
    private static final int RESULT_DELETE_ITEM = 100;

    /**
     * Null while the item is being fetched; handlers that reach mItem.itemId assume a row is
     * already shown, which needs a non-null item.
     */
    private Item mItem = null;
    private boolean mInBlogMode;
    /**
     * Set by approve and send back. It survives recreation and is reported to the caller on back.
     */
    private boolean mDidApproveOrSendBackItem = false;

    private ListView mListView;
    private FeedItemsAdapter mItemsAdapter;
    private View mProgressView;
    /**
     * Only the quick folder dialog is tracked, so onDestroy can dismiss it if it is still showing.
     */
    private Dialog mDismissibleDialog;

    /**
     * Replaced by every loadItem call, so onDestroy can cancel only the most recent load.
     */
    private NetworkAdaptor.APICallback<ItemResponse> mLoadItemApiRequest;

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_item);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);

        mInBlogMode = getIntent().getBooleanExtra(IN_BLOG_MODE, false);
        mListView = (ListView) findViewById(R.id.list_view);

        // Saved state wins over the intent. After a rotation, the saved item keeps changes merged
        // since launch, which the launch extra lacks.
        if (savedInstanceState != null) {
            // Read under the literal "item" key that onSaveInstanceState writes.
            mItem = (Item) savedInstanceState.getSerializable("item");
            mDidApproveOrSendBackItem = savedInstanceState.getBoolean(ITEM_DID_APPROVE_OR_SEND_BACK_ITEM_RESULT_KEY);
        }
        if (mItem == null) {
            mItem = (Item) getIntent().getSerializableExtra(ITEM_JSON_KEY);
        }

        // Only an item id means the item is fetched first.
        if (mItem == null) {
            loadItem(getIntent().getStringExtra(ITEM_ID_KEY));
        } else {
            showItem();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null until showItem runs, for example while the fetch is pending.
        if (mItemsAdapter != null) {
            mItemsAdapter.pauseAudio();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog does not outlive its activity's window.
        if (mDismissibleDialog != null && mDismissibleDialog.isShowing()) {
            mDismissibleDialog.dismiss();
        }
        // Cancels the pending load before the activity goes away.
        if (mLoadItemApiRequest != null) {
            mLoadItemApiRequest.cancel();
        }
        if (mItemsAdapter != null) {
            mItemsAdapter.cancelNetworkRequests();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while the fetch is pending, so the next onCreate fetches again.
        if (mItem != null) {
            outState.putSerializable("item", mItem);
        }
        outState.putBoolean(ITEM_DID_APPROVE_OR_SEND_BACK_ITEM_RESULT_KEY, mDidApproveOrSendBackItem);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() finishes the activity, so the caller
        // receives it.
        Intent result = new Intent();
        if (mItem != null) {
            result.putExtra(Constants.UPDATED_ITEM_KEY, mItem);
        }
        result.putExtra(ITEM_DID_APPROVE_OR_SEND_BACK_ITEM_RESULT_KEY, mDidApproveOrSendBackItem);
        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The send-back promo answers with 1 or 3 when the item should still be sent back.
        if (requestCode == Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE) {
            if (resultCode == PlusPromoActivity.PLUS_STARTED_RESULT || resultCode == PlusPromoActivity.NUX_SHOWN_FOR_PLUS_USER_RESULT) {
                sendBackItem();
            }
            return;
        }

        // Apart from the promo, only successful results that carry data are looked at. Other
        // request codes, such as prompt details, fall through without effect.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        // The comments, tag, folder, skill and edit screens hand back the changed item. A copy
        // made by "copy & edit" comes back under 132 too, but has another id and is left out.
        if (requestCode == Constants.REQUEST_CODE_COMMENTS_ACTIVITY_RESULT
                || requestCode == Constants.REQUEST_CODE_EDIT_ITEM_PEOPLE_TAGS_RESULT
                || requestCode == Constants.REQUEST_CODE_ASSIGN_FOLDER_RESULT
                || requestCode == Constants.REQUEST_CODE_EDIT_ITEM
                || requestCode == Constants.REQUEST_CODE_ASSIGN_SKILL_RESULT) {
            Item updatedItem = (Item) data.getSerializableExtra(Constants.UPDATED_ITEM_KEY);
            // The id check drops results for another item. The update is merged into mItem instead
            // of replacing it, so later actions keep working on the same object.
            if (updatedItem != null && mItem != null && mItem.itemId.equals(updatedItem.itemId)) {
                ItemController.mergeItemUIElements(mItem, updatedItem);
                refreshItemRow();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The share menu asks for storage access under 102 to download the item.
        if (requestCode == AppPermissionsUtils.REQUEST_CODE_DOWNLOAD_ITEM_PERMISSION) {
            // Only a granted permission starts the download of mItem; the denied handler is null.
            AppPermissionsUtils.handleItemDownloadPermissionResult(this, grantResults,
                    () -> ItemDownloadManager.getInstance().downloadItem(mItem, this), null);
        }
    }

    private void loadItem(String itemId) {
        // The progress view is kept so either callback can remove it.
        mProgressView = ViewUtils.displayIndeterminateProgressBar(this);
        mLoadItemApiRequest = new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void success(ItemResponse response) {
                ViewUtils.dismissIndeterminateProgressBar(mProgressView);
                // The fetched item replaces mItem, and a new adapter is built for it. The same
                // path runs again after approve or send back, so the row then shows the server's
                // state.
                mItem = response.item;
                showItem();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                ViewUtils.dismissIndeterminateProgressBar(mProgressView);
                // Dismissing the error dialog ends the activity with RESULT_CANCELED and no item.
                DialogUtils.showApiError(ItemActivity.this, error, new Function<Void, Void>() {
                    @Override
                    public Void apply(Void input) {
                        // An empty intent goes back, so the caller gets no updated item or flag.
                        setResult(RESULT_CANCELED, new Intent());
                        finish();
                        return null;
                    }
                });
            }
        };

        // An item attached to a conversation message is loaded through that message.
        String conversationId = getIntent().getStringExtra(AttachmentUtils.CONVERSATION_ID_KEY);
        if (conversationId != null) {
            // A missing date extra reads as 0.
            double messageCreateDate = getIntent().getDoubleExtra(AttachmentUtils.MESSAGE_CREATE_DATE_KEY, 0);
            NetworkAdaptor.getItemFromAttachment(itemId, false, conversationId, messageCreateDate, mLoadItemApiRequest);
        } else if (mInBlogMode) {
            // Blog items are fetched under the class that is current in the session.
            NetworkAdaptor.getPublicBlogItem(itemId, Session.getInstance().getClassObject().classId, mLoadItemApiRequest);
        } else {
            NetworkAdaptor.getItem(itemId, mLoadItemApiRequest);
        }
    }

    private void showItem() {
        // A new single-row adapter is built each time, replacing any earlier one. The trailing
        // null fills the adapter's last argument.
        mItemsAdapter = new FeedItemsAdapter(this, Lists.newArrayList(new FeedObjectsAdaptorRowData(mItem)), this, mInBlogMode, null);
        mListView.setAdapter(mItemsAdapter);
    }

    private void refreshItemRow() {
        if (mItemsAdapter != null) {
            // mItem is wrapped in a fresh row and handed over; before the first showItem there is
            // no adapter and nothing is redrawn.
            mItemsAdapter.updateRowData(Lists.newArrayList(new FeedObjectsAdaptorRowData(mItem)));
            mItemsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The delete itself is left to the caller, which gets result code 100.
     */
    private void finishWithDeleteResult() {
        // No intent is attached, so the caller gets the code alone.
        setResult(RESULT_DELETE_ITEM);
        finish();
    }

    private void confirmDeleteItem() {
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setTitle("Delete Item?");
        dialog.setMessage("Are you sure you want to delete this item?");
        // Only the positive button ends the screen; Cancel just closes the dialog.
        dialog.setPositiveButton("Delete", Color.RED, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finishWithDeleteResult();
            }
        });
        dialog.setNegativeButton("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void sendBackItem() {
        String currentClassId = Session.getInstance().getClassObject().classId;
        // The request's completion reloads the item by id. The flag and the redraw below do not
        // wait for it.
        ApprovalController.sendBackItemAsDraft(this, currentClassId, new FeedObject(mItem), () -> loadItem(mItem.itemId));
        mDidApproveOrSendBackItem = true;
        refreshItemRow();
    }

    private void editPeople(final Item item) {
        Intent intent = new Intent(this, TagStudentActivity.class);
        intent.putExtra("item", item);
        // The result is merged in onActivityResult under the tags request code.
        startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_ITEM_PEOPLE_TAGS_RESULT);
    }

    private void startCommentsActivity(Item item, boolean shouldStartInEditMode, int selectedTabNum) {
        Intent intent = new Intent(this, CommentsAndPrivateNotesActivity.class);
        // Only the id is passed, so the comments screen gets the item on its own; its result is
        // merged here.
        intent.putExtra(CommentsAndPrivateNotesActivity.ITEM_ID_KEY, item.itemId);
        intent.putExtra(CommentsAndPrivateNotesActivity.SHOULD_COMPOSE_KEY, shouldStartInEditMode);
        intent.putExtra(CommentsAndPrivateNotesActivity.IN_BLOG_MODE, mInBlogMode);
        intent.putExtra(CommentsAndPrivateNotesActivity.SELECTED_TAB_POS_KEY, selectedTabNum);
        startActivityForResult(intent, Constants.REQUEST_CODE_COMMENTS_ACTIVITY_RESULT);
    }

    // FeedItemsAdaptorListener

    @Override
    public void didTapVideoPlayButtonOnCell(Item item) {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        // Started without a result, since playback changes nothing here.
        intent.putExtra(VideoPlayerActivity.VIDEO_URL_KEY, item.videoFileUrl);
        startActivity(intent);
    }

    @Override
    public void didTapLikeButtonOnCell(final View view, final Item item) {
        // Shared by the picker path and the direct path below, so both like as the chosen person.
        Function<Person, Void> onLike = new Function<Person, Void>() {
            @Override
            public Void apply(Person person) {
                ItemController itemController = new ItemController(item);
                // Toggles based on whether that person already likes the item. Example: if the
                // item is liked by them, the tap unlikes it.
                if (item.isLikedBy(person)) {
                    itemController.unlikeItem(person, ItemActivity.this, view, input -> null);
                } else {
                    itemController.likeItem(person, ItemActivity.this, view, input -> null);
                }
                // The row is redrawn straight after the request is made.
                refreshItemRow();
                return null;
            }
        };

        // With no person in the session, the liker is picked in a dialog.
        Person person = Session.getInstance().getPerson();
        if (person == null) {
            new StudentPickerDialog(this, new StudentPickerDialog.StudentPickerDialogCallback() {
                @Override
                public void onStudentPickerDialogDidPickStudent(Person student) {
                    onLike.apply(student);
                }
            }).show();
        } else {
            onLike.apply(person);
        }
    }

    @Override
    public void didTapMoreButtonOnCell(final View view, final Item item) {
        // The menu's delete asks for confirmation, then ends with result code 100.
        Function<Item, Void> deleteItemCallback = input -> {
            confirmDeleteItem();
            return null;
        };
        Function<Item, Void> editPeopleCallback = input -> {
            editPeople(input);
            return null;
        };
        Function<Item, Void> assignFolderCallback = input -> {
            // The result comes back under the folder request code and is merged.
            Intent intent = AssignFolderAndSkillsActivity.getIntent(this, AssignFolderAndSkillsActivity.Mode.FOLDER_ONLY, input);
            startActivityForResult(intent, Constants.REQUEST_CODE_ASSIGN_FOLDER_RESULT);
            return null;
        };
        Function<Item, Void> editItemCallback = input -> {
            // The edit screen's result returns under REQUEST_CODE_EDIT_ITEM.
            ItemController.editItem(input.itemId, DraftItem.DraftItemMode.EDIT, this, null);
            return null;
        };
        Function<Item, Void> hideDraftCallback = input -> {
            // Only the item's flag changes here, and the row is redrawn.
            input.setShouldShowDraftContentsInFeed(false);
            refreshItemRow();
            return null;
        };
        Function<Item, Void> duplicateCallback = input -> {
            // Like liking, the duplicate is made for the session person, or for one picked in a
            // dialog when there is none.
            Person currentStudent = Session.getInstance().getPerson();
            if (currentStudent != null) {
                ItemController.duplicateItem(input, currentStudent, this, null);
            } else {
                new StudentPickerDialog(this, new StudentPickerDialog.StudentPickerDialogCallback() {
                    @Override
                    public void onStudentPickerDialogDidPickStudent(Person student) {
                        ItemController.duplicateItem(input, student, ItemActivity.this, null);
                    }
                }).show();
            }
            return null;
        };
        Function<Item, Void> editDateCallback = input -> {
            // The row is redrawn when the date editor reports back.
            ItemController.editItemDate(this, input, updatedItem -> {
                refreshItemRow();
                return null;
            });
            return null;
        };
        Function<Item, Void> blogCallback = input -> {
            didTapBlogButtonOnCell(input);
            return null;
        };
        // Only teachers get the hide-draft action, and only for drafts.
        boolean isTeacherSession = Session.getInstance().isTeacherSession();
        // Otherwise null is passed for that action.
        Function<Item, Void> hideDraftCallbackToPass = (isTeacherSession && item.isDraft()) ? hideDraftCallback : null;

        // Passes the eight callbacks in the order the menu takes them; the fourth argument is
        // null.
        ItemController.showItemActionPopupMenu(item, view, this, null, deleteItemCallback, editPeopleCallback,
                assignFolderCallback, editItemCallback, duplicateCallback, editDateCallback, blogCallback, hideDraftCallbackToPass);
    }

    @Override
    public void didTapCommentButtonOnCell(Item item) {
        startCommentsActivity(item, true, CommentsAndPrivateNotesActivity.COMMENTS_TAB);
    }

    @Override
    public void didTapViewMoreCommentsOnCell(Item item) {
        startCommentsActivity(item, false, CommentsAndPrivateNotesActivity.COMMENTS_TAB);
    }

    @Override
    public void didTapPrivateNotesButtonOnCell(View sender, Item item) {
        startCommentsActivity(item, true, CommentsAndPrivateNotesActivity.PRIVATE_NOTES_TAB);
    }

    /**
     * Same rules as the feed: nothing for parents, tagging for an untagged item (teachers outside
     * blog mode), otherwise the tagged students screen.
     */
    @Override
    public void didTapProfileLayoutsOnCell(Item item) {
        if (!Session.getInstance().isParentSession()) {
            if (item.peopleTags.isEmpty()) {
                if (Session.getInstance().isTeacherSession() && !mInBlogMode) {
                    editPeople(item);
                }
            } else {
                Intent intent = new Intent(this, TaggedStudentsActivity.class);
                // This screen takes the item as Gson JSON, not as a serialized extra.
                intent.putExtra("ITEM_JSON_KEY", new Gson().toJson(item));
                startActivity(intent);
            }
        }
    }

    @Override
    public void didTapAssignSkillButtonOnCell(Item item) {
        // The returned item is merged under the assign-skill request code.
        startActivityForResult(AssignSkillDialogActivity.getIntent(this, item), Constants.REQUEST_CODE_ASSIGN_SKILL_RESULT);
    }

    @Override
    public void didTapAssignFolderButtonOnCell(Item item) {
        // The dialog reports back through the EditFolderItemDialogCallback methods at the end of
        // this class.
        mDismissibleDialog = new QuickEditFolderItemDialog(this, item, this);
        mDismissibleDialog.show();
    }

    @Override
    public void didTapBlogButtonOnCell(Item item) {
        // Passing true puts the item on the blog; the row is redrawn when the toggle reports back.
        ItemController.toggleBlog(true, item, this, input -> {
            refreshItemRow();
            return null;
        });
    }

    @Override
    public void didTapBlogTitleButtonOnCell(BlogDashboardInfo blogInfo) {
        // There is no blog header row on this screen.
    }

    @Override
    public void didTapBlogGearButtonOnCell(BlogDashboardInfo blogInfo) {
        // There is no blog header row on this screen.
    }

    @Override
    public void didTapInResponseToPromptLayoutOnCell(Item item) {
        // Any non-parent session may respond to the prompt; parents get view-only details.
        boolean isResponsible = !Session.getInstance().isParentSession();
        PromptViewLayout.ViewMode viewMode = isResponsible ? PromptViewLayout.ViewMode.DETAIL_EDIT_RESPOND : PromptViewLayout.ViewMode.DETAIL_VIEW_ONLY;
        startActivityForResult(
                PromptViewUtils.getPromptDetailsIntentForActivity(this, item.inResponsePrompt, viewMode, isResponsible),
                Constants.REQUEST_CODE_SHOW_PROMPT_DETAILS);
    }

    @Override
    public void didTapItemPreviewOnUnapprovedComment(Comment comment) {
        // There are no comment rows on this screen.
    }

    @Override
    public void didTapApproveButtonOnCell(FeedObjectsAdaptorRowData rowData) {
        String currentClassId = Session.getInstance().getClassObject().classId;
        // The completion callback reloads the item. The flag is set and the row redrawn right
        // away, before that reload.
        ApprovalController.approveObject(this, currentClassId, rowData.toFeedObject(), () -> loadItem(mItem.itemId));
        mDidApproveOrSendBackItem = true;
        refreshItemRow();
    }

    @Override
    public void didTapRejectButtonOnCell(View sender, FeedObjectsAdaptorRowData rowData) {
        // Rejecting from the popup ends with result code 100 without the delete confirmation.
        Function<Void, Void> onReject = input -> {
            finishWithDeleteResult();
            return null;
        };
        Function<Void, Void> onTapWithBlog = input -> {
            // Passing false takes the item off the blog and redraws the row.
            ItemController.toggleBlog(false, rowData.item, this, item -> {
                refreshItemRow();
                return null;
            });
            return null;
        };

        // Without the reject popup, rejecting is the same as deleting.
        boolean didShowOverflow = ItemController.showRejectItemPopup(rowData.item, sender, this, onReject, onTapWithBlog);
        if (!didShowOverflow) {
            confirmDeleteItem();
        }
    }

    @Override
    public void didTapSendBackButtonOnCell(FeedObjectsAdaptorRowData rowData) {
        // With a promo available, the item is sent back only when the promo answers 1 or 3 under
        // request 161.
        Intent intent = PlusPromoActivity.getIntentIfPromoAvailable(this,
                PlusPromoActivity.DisplayContentType.SEND_BACK,
                Session.getInstance().getPlusInfo());
        if (intent != null) {
            startActivityForResult(intent, Constants.REQUEST_CODE_SEESAW_PLUS_UPGRADE);
        } else {
            sendBackItem();
        }
    }

    @Override
    public void didTapDraftToEdit(Item item) {
        // Same path as the menu's edit action.
        ItemController.editItem(item.itemId, DraftItem.DraftItemMode.EDIT, this, null);
    }

    // EditFolderItemDialogCallback

    @Override
    public void onEditFolderDialogDidUpdateItem(Item updatedItem) {
        // A null update leaves mItem and the row as they are.
        if (updatedItem != null) {
            ItemController.mergeItemUIElements(mItem, updatedItem);
            refreshItemRow();
        }
    }

    @Override
    public void onEditFolderDialogFailedToUpdateItem(NetworkAdaptor.Error error) {
        // A failed folder change only shows the error; the item is unchanged.
        DialogUtils.showApiError(this, error);
    }
}
