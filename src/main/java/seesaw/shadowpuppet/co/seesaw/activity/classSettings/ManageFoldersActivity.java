/*
 * Lists the current class's folders (tags) in sections, with pull-to-refresh, tap to edit, long
 * press to delete, and a button to create one. Server data is held in a
 * TagListSectionRowDataManager, which builds the rows for a ManageTagsAdapter and is edited in
 * place when a folder is removed or updated. One load runs at a time: mApiCallback holds the
 * pending request and is cancelled before a new one starts or on back. Creating a folder triggers
 * a full reload and remembers the new id so the list can scroll to it, and tells the caller
 * through NEW_TAG_CREATED.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ManageTagsAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.TagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.model.TagListSectionRowDataManager;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ListViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PullToRefreshFragmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.TagsController;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.ListView;

public class ManageFoldersActivity extends ToolbarBaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
  /**
   * Extra key under which the tapped Tag is passed to EditFolderActivity.
   */
  public static String MANAGE_FOLDER_KEY = "mManageFolderKey";

  private TextView mTextView;
  private ListView mListView;
  private TagListSectionRowDataManager mTagListSectionRowDataManager;
  /**
   * Set after a folder is created, then read and cleared by didLoadTags.
   */
  private String mNewlyCreatedTagId;
  /**
   * The most recent getTags callback, replaced on each reload.
   */
  private NetworkAdaptor.APICallback mApiCallback;
  private PtrFrameLayout mPtrFrameLayout;
  private View mProgressView;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_manage_folders);

    mProgressView = findViewById(R.id.progress_view);
    mTextView = findViewById(R.id.empty_message_label);

    mListView = findViewById(R.id.manage_folders_list_view);
    mListView.setOnItemClickListener(this);
    mListView.setOnItemLongClickListener(this);

    mPtrFrameLayout = findViewById(R.id.material_style_ptr_frame);

    final MCClass classObject = Session.getInstance().getClassObject();
    // A pull-to-refresh reload keeps the list visible instead of swapping it for the progress
    // view.
    PullToRefreshFragmentUtils.setup(this, mListView, mPtrFrameLayout, layout -> {
      reloadTags(classObject, false);
      return null;
    });

    // showProgress is true whenever no tag data is held yet; if data were already present,
    // didLoadTags would show it at once while the reload runs.
    boolean showProgress = mTagListSectionRowDataManager == null;
    reloadTags(classObject, showProgress);
    if (!showProgress)
    {
      didLoadTags();
    }
  }

  @Override
  protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
    return ToolbarLeftButtonMode.BACK;
  }

  @Override
  protected String getToolbarCenterTitle() {
    return getString(R.string.title_activity_manage_folders);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The editor may return a deleted id, an updated folder, or both.
    if (requestCode == Constants.REQUEST_CODE_EDIT_FOLDER_RESULT && resultCode == RESULT_OK && data != null)
    {
      // The adapter must already be set, which happens after the first load succeeds.
      ManageTagsAdapter adapter = (ManageTagsAdapter) mListView.getAdapter();
      String deletedFolderId = data.getStringExtra(EditFolderActivity.DELETED_FOLDER_KEY);
      final Tag updatedTag = (Tag) data.getSerializableExtra(EditFolderActivity.UPDATED_FOLDER_KEY);

      if (deletedFolderId != null)
      {
        didRemoveTag(deletedFolderId);
      }

      if (updatedTag != null)
      {
        // A negative index means the updated folder is not in the list. The same index is used on
        // the adapter, so the manager's row order must match the adapter's.
        int folderIndex = mTagListSectionRowDataManager.getIndexInSectionListRowData(updatedTag);
        if (folderIndex >= 0)
        {
          Tag tag = (Tag) ((SectionListRowData) adapter.getItem(folderIndex)).item;
          // The returned values are merged into the Tag already held by the row, so the row keeps
          // its object.
          tag.update(updatedTag);
        }
      }

      // One redraw covers both the deletion and the update.
      adapter.notifyDataSetChanged();
    }
    else if (requestCode == Constants.REQUEST_CODE_ADD_FOLDER_RESULT && resultCode == RESULT_OK && data != null)
    {
      // The new id is kept so didLoadTags can scroll to the folder after the full reload.
      Tag newlyCreatedTag = (Tag) data.getSerializableExtra("NEW_TAG");

      // The editor must return a non-null Tag under "NEW_TAG" here.
      mNewlyCreatedTagId = newlyCreatedTag.tagId;

      Toast.makeText(ManageFoldersActivity.this, String.format("%s has been added to the class.", newlyCreatedTag.tagName), Toast.LENGTH_SHORT).show();
      // The new folder is not inserted locally; the list is rebuilt from the server, and
      // didLoadTags then scrolls to it.
      reloadTags(Session.getInstance().getClassObject(), true);

      Intent intent = new Intent();
      intent.putExtra("NEW_TAG_CREATED", true);
      // setResult only records the result; it is delivered whenever this screen finishes.
      setResult(RESULT_OK, intent);
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
    if (mApiCallback != null)
    {
      // The pending load is cancelled so a late tag response is not applied to a closing screen.
      mApiCallback.cancel();
    }
  }

  public void didTapCreateNewFolder(View view)
  {
    startActivityForResult(new Intent(this, EditFolderActivity.class), Constants.REQUEST_CODE_ADD_FOLDER_RESULT);
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id)
  {
    ManageTagsAdapter adapter = (ManageTagsAdapter) mListView.getAdapter();
    // The cast assumes the row at this position wraps a Tag.
    SectionListRowData<Tag> item = (SectionListRowData<Tag>) adapter.getItem(position);
    Tag tag = item.item;
    Intent intent = new Intent(this, EditFolderActivity.class);
    intent.putExtra(MANAGE_FOLDER_KEY, tag);
    startActivityForResult(intent, Constants.REQUEST_CODE_EDIT_FOLDER_RESULT);
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
  {
    final ManageTagsAdapter adapter = (ManageTagsAdapter) mListView.getAdapter();
    SectionListRowData<Tag> item = (SectionListRowData<Tag>) adapter.getItem(position);
    Tag tag = item.item;
    // The callback runs only once the controller reports the tag deleted; the local rows are then
    // updated and redrawn.
    TagsController.deleteTag(this, Session.getInstance().getClassObject(), tag, new TagsController.TagsControllerCallback() {
      @Override
      public void onTagsControllerDidDeleteTag(Tag tag) {
        didRemoveTag(tag.tagId);
        adapter.notifyDataSetChanged();
      }
    });

    // Returning true consumes the long press, so onItemClick is not also fired for it.
    return true;
  }

  private void reloadTags(MCClass cls, boolean showLoading)
  {
    // When showLoading is false, the list stays visible, as during pull-to-refresh.
    if (showLoading) {
      mProgressView.setVisibility(View.VISIBLE);
      mPtrFrameLayout.setVisibility(View.GONE);
    }

    // Cancelling the earlier request keeps an older, slower response from overwriting a newer one.
    if (mApiCallback != null) {
      mApiCallback.cancel();
    }

    mApiCallback = new NetworkAdaptor.APICallback<TagsResponse>() {
      @Override
      public void failure(NetworkAdaptor.Error error) {
        DialogUtils.showApiError(ManageFoldersActivity.this, error);
        mProgressView.setVisibility(View.GONE);
        mPtrFrameLayout.setVisibility(View.VISIBLE);
        mPtrFrameLayout.refreshComplete();
      }

      @Override
      public void success(TagsResponse response) {
        // The manager is replaced wholesale, and didLoadTags builds a fresh adapter from it.
        mTagListSectionRowDataManager = new TagListSectionRowDataManager(response.tagLists);
        didLoadTags();

        Session.getInstance().synchronize();
      }
    };

    NetworkAdaptor.getTags(cls.classId, null, TagsResponse.RequestMode.CLASS_FOLDER_LIST_MODE, mApiCallback);
  }

  private void didLoadTags()
  {
    mProgressView.setVisibility(View.GONE);

    mPtrFrameLayout.setVisibility(View.VISIBLE);
    mPtrFrameLayout.refreshComplete();
    final List<SectionListRowData<Tag>> sectionListRowNodeTags = mTagListSectionRowDataManager.getSectionListRowDataForClassTags();
    // An empty result still gets a new adapter below, so rows from an earlier load are cleared.
    if (sectionListRowNodeTags.isEmpty())
    {
      mTextView.setVisibility(View.VISIBLE);
    }
    else
    {
      mTextView.setVisibility(View.GONE);
    }
      
    ManageTagsAdapter manageTagsAdapter = new ManageTagsAdapter(this, sectionListRowNodeTags);
    mListView.setAdapter(manageTagsAdapter);

    // Scroll to the newly created tag, if any.
    if (StringUtils.isNotEmpty(mNewlyCreatedTagId))
    {
      // The position comes from the manager's section list, the same list that backs the adapter
      // just set.
      int newlyCreatedTagPositionInMainFeedList = mTagListSectionRowDataManager.getTagPositionInSectionList(mNewlyCreatedTagId);
      ListViewUtils.smoothScrollToPosition(mListView, newlyCreatedTagPositionInMainFeedList);
      // Cleared after use, so later reloads from pull-to-refresh or an edit do not scroll again.
      mNewlyCreatedTagId = null;
    }
  }

  private void didRemoveTag(String tagId)
  {
    // Only the manager and the empty message change here; each caller redraws with
    // notifyDataSetChanged afterward.
    mTagListSectionRowDataManager.removeUserTag(tagId);

    if (mTagListSectionRowDataManager.hasTags())
    {
      mTextView.setVisibility(View.GONE);
    }
    else
    {
      mTextView.setVisibility(View.VISIBLE);
    }
  }
}
