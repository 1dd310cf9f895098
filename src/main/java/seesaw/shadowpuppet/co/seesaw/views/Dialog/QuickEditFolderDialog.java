/*
 * Shows a dialog where the user checks or unchecks the folder tags of one item in the session's
 * current class. Building the dialog starts a network fetch of the class's tag lists. On success
 * the fetch builds a TagListSectionRowDataManager, fills the list and checks the rows the item
 * already has. Tapping a row adjusts that tag's count at once, and 500 ms later the checked rows
 * are diffed against the item's loaded tags. The item is then updated, the caller is told, the
 * added and removed sets are sent to the server and the dialog closes. Teacher-private tags need a
 * confirmation first.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.AssignTagAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ManageFoldersActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EditItemTagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.TagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.model.TagListSectionRowDataManager;
import seesaw.shadowpuppet.co.seesaw.utils.CollectionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class QuickEditFolderDialog extends BaseDialog {

  /**
   * onEditFolderDialogDidUpdateItem fires before the server replies.
   * onEditFolderDialogFailedToUpdateItem fires only if that later request fails, and the item is
   * not rolled back.
   */
  public interface EditFolderDialogCallback {

    public void onEditFolderDialogDidUpdateItem(Item item);

    public void onEditFolderDialogFailedToUpdateItem(NetworkAdaptor.Error error);
  }

  private View mProgressView;
  private ListView mListView;
  private TextView mEmptyView;
  private TextView mManageFoldersView;

  /**
   * Stays null until the first successful fetch. didChangeTags, showPrivateNoteConfirm and
   * updateTags dereference it, so they must only run once the list has been filled by didLoadTags.
   */
  private TagListSectionRowDataManager mTagListSectionRowDataManager;
  /**
   * Holds only the latest tag-fetch callback, so it can be cancelled when a new fetch starts or
   * the dialog closes. The edit request's callback is not kept here.
   */
  private NetworkAdaptor.APICallback mApiCallback;

  private Item mItem;
  private EditFolderDialogCallback mCallback;

  public QuickEditFolderDialog(Context context, Item item, EditFolderDialogCallback callback) {
    super(context);

    setContentView(R.layout.dialog_edit_folder);
    setCanceledOnTouchOutside(true);
    setTitle(R.string.select_folder_dialog_title);

    mItem = item;
    mCallback = callback;

    mProgressView = findViewById(R.id.progress_view);
    mListView = (ListView) findViewById(R.id.assign_tags_list_view);
    mEmptyView = (TextView) findViewById(R.id.empty_text_view);

    mManageFoldersView = (TextView) findViewById(R.id.manage_folders_btn);
    mManageFoldersView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getContext(), ManageFoldersActivity.class);
        getContext().startActivity(intent);
        dismiss();
      }
    });

    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
        // Blocks further taps while a change is pending. Only the cancel button of the
        // private-folder confirmation enables the list again; the other paths end by dismissing
        // the dialog.
        mListView.setEnabled(false);

        AssignTagAdapter adapter = (AssignTagAdapter) mListView.getAdapter();
        SectionListRowData<Tag> tagSectionRow =
            (SectionListRowData<Tag>) adapter.getItem(position);

        final Tag tag = tagSectionRow.item;

        if (tag.isTeacherPrivateTag()) {
          showPrivateNoteConfirm(tag, position);
        } else {
          didChangeTags(tag);
        }
      }
    });

    // first load data model if there isn't one yet
    boolean showSpinner = mTagListSectionRowDataManager == null;

    // then reload tag data to see if anything has changed
    MCClass moclClass = Session.getInstance().getClassObject();
    // The fetch is asynchronous. The list stays hidden behind the spinner until success calls
    // didLoadTags.
    reloadTags(moclClass, showSpinner);

    if (!showSpinner) {
      didLoadTags();
    }
  }

  /**
   * The count moves against the tag's state at load time. If the item already had the tag, the tap
   * is a removal, so a count of 3 becomes 2; otherwise it becomes 4. A null tag changes nothing
   * and leaves the list disabled.
   */
  private void didChangeTags(final Tag tag) {
    if (tag != null) {
      APIObjectList<Tag> currentTags = mTagListSectionRowDataManager
          .getPredefinedAndUserTagsForItem(mItem);

      if (currentTags != null && CollectionUtils.isNotNullAndNotEmpty(currentTags.objects) &&
          currentTags.objects.contains(tag)) {
        --tag.count;
      } else {
        ++tag.count;
      }

      // update view right away
      AssignTagAdapter adapter = (AssignTagAdapter) mListView.getAdapter();
      adapter.notifyDataSetChanged();

      // delay call
      Handler handler = new Handler();
      // Handler() binds to the constructing thread's looper, here the UI thread. updateTags
      // therefore runs there 500 ms later and reads whatever rows are checked at that moment.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          updateTags();
        }
      }, 500);
    }
  }

  /**
   * The dialog's wording depends on whether the item's loaded tags already contain this private
   * tag. The positive button goes on to didChangeTags, while the negative button unchecks row pos
   * and enables the list again.
   */
  private void showPrivateNoteConfirm(final Tag tag, final int pos) {
    final MaterialDialog materialDialog = new MaterialDialog(getContext());

    int titleResId, msgTextResId, posButtonResId, negButtonResId;
    boolean itemAlreadyPrivate = false;

    APIObjectList<Tag> currentTags = mTagListSectionRowDataManager
        .getPredefinedAndUserTagsForItem(mItem);

    if (currentTags != null && CollectionUtils.isNotNullAndNotEmpty(currentTags.objects) &&
        currentTags.objects.contains(tag)) {
      itemAlreadyPrivate = true;
    }

    if (itemAlreadyPrivate) {
      titleResId = R.string.remove_private_folder_title;
      msgTextResId = R.string.removing_item_from_private_folder;
      posButtonResId = R.string.remove_private_folder_confirm;
    } else {
      titleResId = R.string.Warning;
      msgTextResId = R.string.adding_item_to_private_folder;
      posButtonResId = R.string.add_private_folder_confirm;
    }

    negButtonResId = R.string.cancel;

    materialDialog.setTitle(titleResId);
    materialDialog.setMessage(msgTextResId);
    materialDialog.setPositiveButton(posButtonResId, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        materialDialog.dismiss();
        didChangeTags(tag);
      }
    });
    materialDialog.setNegativeButton(negButtonResId, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        materialDialog.dismiss();
        mListView.setItemChecked(pos, false);
        mListView.setEnabled(true);
      }
    });

    materialDialog.show();
  }

  /**
   * Cancelling here stops a late fetch result from touching the views of a closed dialog. The edit
   * request started by updateTags is not cancelled.
   */
  @Override
  public void dismiss() {
    super.dismiss();
    if (mApiCallback != null) {
      mApiCallback.cancel();
    }
  }

  /**
   * On failure only an error is shown, so with showSpinner true the spinner stays visible and the
   * list stays hidden.
   */
  private void reloadTags(MCClass moclClass, boolean showSpinner) {
    mEmptyView.setVisibility(View.GONE);

    if (showSpinner) {
      mProgressView.setVisibility(View.VISIBLE);
      findViewById(R.id.content_view).setVisibility(View.GONE);
    }

    if (mApiCallback != null) {
      mApiCallback.cancel();
    }

    mApiCallback = new NetworkAdaptor.APICallback<TagsResponse>() {
      @Override
      public void success(TagsResponse tagsResponse) {
        // The manager is replaced, not merged, so later lookups see only the newest server data.
        mTagListSectionRowDataManager = new TagListSectionRowDataManager(tagsResponse.tagLists);
        Session.getInstance().synchronize();
        didLoadTags();
      }

      @Override
      public void failure(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(getContext(), error);
      }
    };

    // The second argument is passed as null, and TAG_LIST_MODE asks for tag lists rather than
    // items.
    NetworkAdaptor.getTags(moclClass.classId, null, TagsResponse.RequestMode.TAG_LIST_MODE,
        mApiCallback);
  }

  /**
   * With no class tags, an adapter is still set over the empty list, so getTaggedTags and later
   * taps see a valid zero-row adapter.
   */
  private void didLoadTags() {
    mProgressView.setVisibility(View.GONE);
    findViewById(R.id.content_view).setVisibility(View.VISIBLE);

    List<SectionListRowData<Tag>> userTags =
        mTagListSectionRowDataManager.getSectionListRowDataForClassTags();

    // handle empty tags directly
    if (userTags.isEmpty()) {
      mEmptyView.setVisibility(View.VISIBLE);
      mListView.setAdapter(new AssignTagAdapter(getContext(), userTags));
    } else {
      mEmptyView.setVisibility(View.GONE);

      // This is read before the new adapter is set, so rows checked under a previous adapter are
      // carried over. On the first load there is no adapter yet, and the result is empty.
      List<Tag> selectedTags = getTaggedTags();

      mListView.setAdapter(new AssignTagAdapter(getContext(), userTags));

      // mark the item's tags as selected
      if (mItem != null) {
        APIObjectList<Tag> itemTags =
            mTagListSectionRowDataManager.getPredefinedAndUserTagsForItem(mItem);

        if (itemTags != null && CollectionUtils.isNotNullAndNotEmpty(itemTags.objects)) {
          // The item's own tags join the selection. A tag present in both lists is checked twice,
          // which is harmless.
          selectedTags.addAll(mTagListSectionRowDataManager.getPredefinedAndUserTagsForItem(mItem).objects);
        }
      }

      for (Tag tag : selectedTags) {
        int index = mTagListSectionRowDataManager.getIndexInSectionListRowData(tag);
        // A negative index means the tag has no row in this list, for example a tag outside the
        // class lists, so it is skipped.
        if (index >= 0) {
          mListView.setItemChecked(index, true);
        }
      }
    }
  }

  /**
   * Collects the tags of checked rows in position order. Rows whose item is null are skipped. With
   * no adapter the result is empty.
   */
  private List<Tag> getTaggedTags() {
    List<Tag> tags = new LinkedList<>();

    if (mListView.getAdapter() != null) {
      SparseBooleanArray checked = mListView.getCheckedItemPositions();

      for (int i = 0; i < mListView.getAdapter().getCount(); ++i) {
        if (checked.get(i)) {
          SectionListRowData<Tag> tagSectionRow =
              (SectionListRowData<Tag>) mListView.getItemAtPosition(i);
          if (tagSectionRow.item != null) {
            tags.add(tagSectionRow.item);
          }
        }
      }
    }

    return tags;
  }

  private void updateTags() {
    // The old set comes from the data loaded at fetch time, not from the list, so taps made since
    // then count as changes.
    final Set<Tag> oldTags = new HashSet<>(mTagListSectionRowDataManager
        .getPredefinedAndUserTagsForItem(mItem).objects);
    final Set<Tag> newTags = new HashSet<>(getTaggedTags());

    // Sets.difference returns a live view, and copying it fixes the result. With old {A,B} and new
    // {B,C}, added is {C} and removed is {A}. Set membership relies on Tag's equals and hashCode.
    final Set<Tag> addedTags = new HashSet<>(Sets.difference(newTags, oldTags));
    final Set<Tag> removedTags = new HashSet<>(Sets.difference(oldTags, newTags));

    if (addedTags.isEmpty() && removedTags.isEmpty()) {
      dismiss();
    } else {
      Tag teacherPrivateTag = mTagListSectionRowDataManager.getOrCreateTeacherPrivateTag();

      // If the private tag is both added and removed in one pass, which cannot happen with
      // disjoint diffs, adding would win. An item whose private tag is untouched keeps its current
      // flag.
      if (CollectionUtils.isNotNullAndNotEmpty(addedTags) && addedTags.contains(teacherPrivateTag)) {
        mItem.isTeacherPrivate = true;
      } else if (CollectionUtils.isNotNullAndNotEmpty(removedTags) &&
          removedTags.contains(teacherPrivateTag)) {
        mItem.isTeacherPrivate = false;
      }

      // The item is changed locally and reported before the server request, so the caller updates
      // its UI at once.
      mItem.tags.objects = getTaggedTags();
      mCallback.onEditFolderDialogDidUpdateItem(mItem);

      NetworkAdaptor.editItemFolderTags(mItem.itemId, addedTags, removedTags,
          new NetworkAdaptor.APICallback<EditItemTagsResponse>() {
            @Override
            public void success(EditItemTagsResponse editItemTagsResponse) {
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
              mCallback.onEditFolderDialogFailedToUpdateItem(error);
            }
          });
    }

    // The dialog closes right after the request is sent. Its failure still reaches mCallback
    // because that field outlives the dialog.
    dismiss();
  }
}
