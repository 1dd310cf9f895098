/*
 * Folder picker for a single Item, where tapping a folder changes the item's membership in it; the
 * teacher-private folder first asks for confirmation. A tap changes the tapped folder's count on
 * screen at once. About 500 ms later, updateTags() compares the checked rows with the item's
 * current folders and sends only the added and removed ones. The item is updated locally and the
 * caller notified before the network request, and only a failed request is reported back.
 * didLoadTags() rebuilds the list whenever tags arrive, keeping earlier checks and checking the
 * item's current folders.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.google.common.collect.Sets;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.AssignTagAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.model.API.EditItemTagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.CollectionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class QuickEditFolderItemDialog extends QuickEditFolderBaseDialog {
    private Item mItem;
    private EditFolderItemDialogCallback mCallback;

    public QuickEditFolderItemDialog(Context context, Item item, EditFolderItemDialogCallback callback) {
        super(context);
        mItem = item;
        mCallback = callback;

        // Ordinary folders apply and close at once; the teacher-private folder goes through
        // showPrivateNoteConfirm, which keeps this dialog open.
        mListView.setOnItemClickListener((adapterView, view, i, l) -> {
            AssignTagAdapter tagAdapter = (AssignTagAdapter) mListView.getAdapter();
            SectionListRowData<Tag> sectionListRowData = (SectionListRowData<Tag>) tagAdapter.getItem(i);
            Tag selected = sectionListRowData.item;
            if (selected.isTeacherPrivateTag()) {
                showPrivateNoteConfirm(selected, i);
            } else {
                // dismiss() cancels only the tag fetch, so the updateTags() posted by
                // didChangeTags still runs after the dialog closes.
                didChangeTags(selected);
                // Automatically dismiss dialog after selecting a folder.
                dismiss();
            }
        });
    }

    /**
     * Uses the remove texts when the item is already in the selected private folder and the add
     * texts otherwise, then waits for the user's choice.
     */
    private void showPrivateNoteConfirm(Tag selectedTag, int selectedIndex) {
        MaterialDialog alert = new MaterialDialog(getContext());
        int title, subtitle, confirm;
        APIObjectList<Tag> privateTag = mTagListSectionRowDataManager.getPredefinedAndUserTagsForItem(mItem);
        boolean isRemovingPrivateTag = privateTag != null && !privateTag.isEmpty() && privateTag.objects.contains(selectedTag);
        if (isRemovingPrivateTag) {
            title = R.string.remove_private_folder_title;
            subtitle = R.string.removing_item_from_private_folder;
            confirm = R.string.remove_private_folder_confirm;
        } else {
            title = R.string.Warning;
            subtitle = R.string.adding_item_to_private_folder;
            confirm = R.string.add_private_folder_confirm;
        }

        alert.setTitle(title);
        alert.setMessage(subtitle);
        alert.setPositiveButton(confirm,
                (View v) -> {
                    // Confirming applies the change but leaves this folder dialog open.
                    alert.dismiss();
                    didChangeTags(selectedTag);
                });
        alert.setNegativeButton(R.string.cancel,
                (View v) -> {
                    alert.dismiss();
                    // Cancelling clears the check at the tapped row, and no count change or update
                    // is scheduled.
                    mListView.setItemChecked(selectedIndex, false);
                });

        alert.show();
    }

    void didChangeTags(Tag selected) {
        // Initial change to tag view. We force an update here instead of waiting for the API
        // to resolve and generate a new set of tag lists.
        if (selected != null) {
            // The count goes up when the item is not yet in the folder and down when it is: a
            // folder showing 3 becomes 4 on add and 2 on remove.
            APIObjectList<Tag> currentItemTags = mTagListSectionRowDataManager.getPredefinedAndUserTagsForItem(mItem);
            if (currentItemTags == null || currentItemTags.isEmpty() || !currentItemTags.objects.contains(selected)) {
                selected.count++;
            } else {
                selected.count--;
            }
            // Redraws the rows so the new count shows before the server replies.
            AssignTagAdapter tagAdapter = (AssignTagAdapter) mListView.getAdapter();
            tagAdapter.notifyDataSetChanged();
            // Add delay to view dot count change then update after.
            Handler handler = new Handler();
            // The Handler is bound to the calling thread's looper, the UI thread for a list click,
            // and updateTags() runs there after the delay.
            handler.postDelayed(() -> updateTags(), 500);
        }
    }

    /**
     * Runs after each successful fetch. An empty result still gets an adapter, so the list behind
     * the empty text holds no rows.
     */
    void didLoadTags() {
        mProgressView.setVisibility(View.GONE);
        findViewById(R.id.content_view).setVisibility(View.VISIBLE);

        List<SectionListRowData<Tag>> sectionListRowData = mTagListSectionRowDataManager.getSectionListRowDataForClassTags();
        if (sectionListRowData.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setAdapter(new AssignTagAdapter(getContext(), sectionListRowData));
        } else {
            mEmptyView.setVisibility(View.GONE);


            // Read before setAdapter replaces the old adapter, so checks made before a reload are
            // carried over.
            List<Tag> selectedTags = getTaggedTags();
            AssignTagAdapter adapter = new AssignTagAdapter(getContext(), sectionListRowData);
            mListView.setAdapter(adapter);

            // Select current tag
            if (mItem != null) {
                // This merges the set of user and predefined tags.
                APIObjectList<Tag> currentItemTags = mTagListSectionRowDataManager.getPredefinedAndUserTagsForItem(mItem);
                if (currentItemTags != null && !currentItemTags.isEmpty()) {
                    selectedTags.addAll(mTagListSectionRowDataManager.getPredefinedAndUserTagsForItem(mItem).objects);
                }
            }
            for (Tag tag : selectedTags) {
                // Folders not found in the current rows give a negative index and stay unchecked.
                int index = mTagListSectionRowDataManager.getIndexInSectionListRowData(tag);
                if (index >= 0) {
                    mListView.setItemChecked(index, true);
                }
            }
        }
    }

    /**
     * Diffs the checked rows against the item's folders from the last sync: current {A, B} with
     * checked {B, C} gives add {C} and delete {A}. Nothing is sent when both sets are empty.
     */
    void updateTags() {
        // Store current tags from most recent list synchronization.
        Set<Tag> tempCurrentTags = new HashSet<>(mTagListSectionRowDataManager.getPredefinedAndUserTagsForItem(mItem).objects);
        // Store the tags currently checked in the list.
        Set<Tag> tempSelectedTags = new HashSet<>(getTaggedTags());
        // Retrieve tags to add by comparing the selected tags to the current tags.
        Set<Tag> tagsToAdd = new HashSet<>(Sets.difference(tempSelectedTags, tempCurrentTags));
        // Retrieve tags to delete by comparing the current tags to the selected tags.
        Set<Tag> tagsToDelete = new HashSet<>(Sets.difference(tempCurrentTags, tempSelectedTags));

        // No changes to folders. Return from here to avoid making the API request.
        if (tagsToAdd.isEmpty() && tagsToDelete.isEmpty()) {
            return;
        }

        // Special checks for updating teacherPrivateTags.
        Tag teacherPrivateTag = mTagListSectionRowDataManager.getOrCreateTeacherPrivateTag();
        // The item's private flag follows the teacher-private folder: it is set when that folder
        // is added, cleared when it is removed, and otherwise left unchanged.
        if (CollectionUtils.isNotNullAndNotEmpty(tagsToAdd) && tagsToAdd.contains(teacherPrivateTag)) {
            mItem.isTeacherPrivate = true;
        } else if (CollectionUtils.isNotNullAndNotEmpty(tagsToDelete) && tagsToDelete.contains(teacherPrivateTag)) {
            mItem.isTeacherPrivate = false;
        }

        // The item and the caller are updated before the request so the screen shows the change at
        // once; a success needs no further work, and a failure goes to
        // onEditFolderDialogFailedToUpdateItem.
        mItem.tags.objects = getTaggedTags();
        mCallback.onEditFolderDialogDidUpdateItem(mItem);
        NetworkAdaptor.editItemFolderTags(mItem.itemId, tagsToAdd, tagsToDelete, new NetworkAdaptor.APICallback<EditItemTagsResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                mCallback.onEditFolderDialogFailedToUpdateItem(error);
            }

            @Override
            public void success(EditItemTagsResponse editItemTagsResponse) {
            }
        });
    }

    /**
     * Implemented by the owner to show the edited item and to learn when the server rejects the
     * change.
     */
    public interface EditFolderItemDialogCallback {
        void onEditFolderDialogDidUpdateItem(Item updatedItem);

        void onEditFolderDialogFailedToUpdateItem(NetworkAdaptor.Error error);
    }
}
