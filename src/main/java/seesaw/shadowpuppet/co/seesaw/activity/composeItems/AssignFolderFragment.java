/*
 * Lets a user choose which folders (tags) an item belongs to, including an optional
 * teacher-private folder behind a toggle. onActivityCreated reads the item from the arguments and
 * calls reloadTags, which fetches the class's tag lists through NetworkAdaptor. On success it
 * builds a TagListSectionRowDataManager, and didLoadTags fills the multi-choice list and checks
 * the item's current tags. updateTags compares the checked tags with the item's saved ones, sends
 * only the additions and removals, and finishes the activity with the updated item. The shared
 * mApiCallback is cancelled by onPause and by each new reload, and onResume restarts a load that
 * was interrupted while its spinner was showing.
 */
package seesaw.shadowpuppet.co.seesaw.activity.composeItems;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Sets;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.AssignTagAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.EditFolderActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EditItemTagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.TagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.model.TagListSectionRowDataManager;
import seesaw.shadowpuppet.co.seesaw.utils.CollectionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ListViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class AssignFolderFragment extends Fragment {

    /**
     * Request codes that let onActivityResult tell a Plus promo result apart from a new-folder
     * result.
     */
    private static final int PLUS_PROMO_REQUEST_CODE = 10;
    /**
     * Passed to getIntentIfPromoAvailable in didTapLock to pick the promo content for private
     * folders.
     */
    private static final PlusPromoActivity.DisplayContentType PLUS_PROMO_DISPLAY_CONTENT_TYPE = PlusPromoActivity.DisplayContentType.PRIVATE_FOLDER;

    private static final int NEW_FOLDER_REQUEST_CODE = 124;
    private View mProgressView;
    private View mContentView;
    private ListView mListView;
    private Button mCreateFolderButton;
    private ImageButton mLockButton;
    private View mLockButtonDivider;
    private TextView mEmptyView;

    private Switch mPrivateFolderSwitch;
    private TextView mPrivateFolderSwitchLabel;
    private TextView mPrivateFolderToggleCancel;

    private Item mItem;
    /**
     * The only tag load that counts as current. didLoadTags returns early when it is null or
     * cancelled, so a response arriving after onPause is dropped.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    /**
     * Null until the first successful load. onActivityCreated uses null to decide whether to show
     * the spinner, and updateTags does nothing while it is null.
     */
    private TagListSectionRowDataManager mTagListSectionRowDataManager;

    /**
     * Fills the list from the manager and checks the selected rows. newlyCreatedTagId, when
     * non-empty, is also checked and scrolled to.
     */
    private void didLoadTags(String newlyCreatedTagId) {

        if (mApiCallback == null || mApiCallback.isCancelled()) {
            return;
        }

        mProgressView.setVisibility(View.GONE);
        mContentView.setVisibility(View.VISIBLE);

        List<SectionListRowData<Tag>> sectionListRowDataList = mTagListSectionRowDataManager.getSectionListRowDataForClassTags();

        if (sectionListRowDataList.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);

            mListView.setAdapter(new AssignTagAdapter(getActivity(), sectionListRowDataList));

        } else {
            mEmptyView.setVisibility(View.GONE);

            // Read before the new adapter is set, so the switch tag and the rows checked in the
            // previous list are kept. They are re-checked by tag below after the rows are
            // replaced.
            List<Tag> selectedTags = getTaggedTags();
            mListView.setAdapter(new AssignTagAdapter(getActivity(), sectionListRowDataList));

            if (mItem != null) {
                // The item's saved tags are added so the list opens with its current folders
                // checked. A tag listed twice just gets setItemChecked called twice, which has no
                // further effect.
                APIObjectList<Tag> tagObjectList = mTagListSectionRowDataManager.getPredefinedAndUserTagsForItem(mItem);
                if (tagObjectList != null && CollectionUtils.isNotNullAndNotEmpty(tagObjectList.objects)) {
                    selectedTags.addAll(tagObjectList.objects);
                }
            }

            // Mark selected tags
            for (Tag selectedTag : selectedTags) {
                // The position is an index into the flattened section list. A negative value means
                // the tag has no row, so it is skipped.
                int position = mTagListSectionRowDataManager.getIndexInSectionListRowData(selectedTag);
                if (position >= 0) {
                    mListView.setItemChecked(position, true);
                }
            }

            // Set only after a folder was created through EditFolderActivity, so the user sees it
            // already selected.
            if (StringUtils.isNotEmpty(newlyCreatedTagId)) {

                int position = mTagListSectionRowDataManager.getTagPositionInSectionList(newlyCreatedTagId);
                mListView.setItemChecked(position, true);

                ListViewUtils.smoothScrollToPosition(mListView, position);
            }
        }
    }

    /**
     * The item travels in the arguments under "mItem" and is read back in onActivityCreated. A
     * null item simply means no saved tags are preselected.
     */
    public static AssignFolderFragment getInstance(Item item) {
        AssignFolderFragment fragment = new AssignFolderFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("mItem", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assign_folder, container,
                false);
    }

    /**
     * Binds the views and the create and lock listeners. The cancel listener for the private
     * toggle is attached in onActivityCreated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mContentView = view.findViewById(R.id.content_view);
        mProgressView = view.findViewById(R.id.progress_view);
        mListView = (ListView) view.findViewById(R.id.assign_tags_list_view);
        mEmptyView = (TextView) view.findViewById(R.id.empty_text_view);
        mCreateFolderButton = (Button) view.findViewById(R.id.create_folder_button);
        mCreateFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapNewFolder(v);
            }
        });
        mLockButton = (ImageButton) view.findViewById(R.id.lock_icon);
        mLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapLock(v);
            }
        });
        mLockButtonDivider = view.findViewById(R.id.lock_icon_folder_btn_divider);
        mPrivateFolderSwitch = (Switch) view.findViewById(R.id.private_folder_switch);
        mPrivateFolderSwitchLabel = (TextView) view.findViewById(R.id.private_folder_switch_label);
        mPrivateFolderToggleCancel = (TextView) view.findViewById(R.id.private_folder_toggle_cancel);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPrivateFolderToggleCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didTapClosePrivateToggle(v);
            }
        });
        // The create-folder row and the private toggle row share one place. The screen starts with
        // the create row shown, and didTapLock swaps them.
        updatePrivateItemToggleViewVisibility(View.GONE);
        updateNewFolderViewVisibility(View.VISIBLE);


        mItem = (Item) getArguments().getSerializable("mItem");
        // The switch takes the item's existing private flag even while hidden. getTaggedTags reads
        // it whatever its visibility.
        mPrivateFolderSwitch.setChecked(mItem != null && mItem.isTeacherPrivate == true);

        // When a manager exists from an earlier load, the list is filled at once from it. The
        // fresh load then runs without hiding the content behind the spinner.
        boolean showLoading = (mTagListSectionRowDataManager == null);
        reloadTags(Session.getInstance().getClassObject(), showLoading, null);
        if (!showLoading) {
            didLoadTags(null);
        }

        // create_button belongs to the host activity's layout, not this fragment's, and is shown
        // only in a teacher session.
        if (Session.getInstance().isTeacherSession()) {
            getActivity().findViewById(R.id.create_button).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.create_button).setVisibility(View.GONE);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // EditFolderActivity returns the new folder as the "NEW_TAG" extra. Passing its id to
        // reloadTags makes didLoadTags check and scroll to it once the list reloads.
        if ((requestCode == NEW_FOLDER_REQUEST_CODE) && (resultCode == Activity.RESULT_OK) && (data != null)) {

            Tag tag = (Tag) data.getSerializableExtra("NEW_TAG");

            Activity activity = getActivity();
            Toast.makeText(activity, activity.getString(R.string.fragment_assign_folder_tag_added, tag.tagName), Toast.LENGTH_SHORT).show();

            reloadTags(Session.getInstance().getClassObject(), true, tag.id());
        } else if (requestCode == PLUS_PROMO_REQUEST_CODE && (resultCode == PlusPromoActivity.PLUS_STARTED_RESULT || resultCode == PlusPromoActivity.NUX_SHOWN_FOR_PLUS_USER_RESULT)) {
            didTapLock(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling keeps a late response from touching the views while paused. onResume checks
        // for this cancelled state.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a load that was still showing the spinner when paused is started again.
        if (mApiCallback != null && mApiCallback.isCancelled() && mProgressView.getVisibility() == View.VISIBLE) {
            // The spinner is shown again only if no tag data has been loaded yet.
            reloadTags(Session.getInstance().getClassObject(), mTagListSectionRowDataManager == null, null);
        }
    }

    private void updateNewFolderViewVisibility(int intVisibility) {
        mCreateFolderButton.setVisibility(intVisibility);
        mLockButton.setVisibility(intVisibility);
        mLockButtonDivider.setVisibility(intVisibility);
    }

    private void updatePrivateItemToggleViewVisibility(int intVisibility) {
        mPrivateFolderSwitch.setVisibility(intVisibility);
        mPrivateFolderSwitchLabel.setVisibility(intVisibility);
        mPrivateFolderToggleCancel.setVisibility(intVisibility);
    }

    /**
     * Undoes didTapLock's swap but leaves the switch's checked state as it was.
     */
    public void didTapClosePrivateToggle(View view) {
        updatePrivateItemToggleViewVisibility(View.GONE);
        updateNewFolderViewVisibility(View.VISIBLE);
    }

    /**
     * getIntentIfPromoAvailable returns an intent when the promo should be shown first. Null lets
     * the user use private folders, so the toggle replaces the create row and is switched on.
     */
    public void didTapLock(View view) {
        PlusInfo plusInfo = Session.getInstance().getPlusInfo();
        Intent intent = PlusPromoActivity.getIntentIfPromoAvailable(getActivity(), PLUS_PROMO_DISPLAY_CONTENT_TYPE, plusInfo);

        if (intent != null) {
            startActivityForResult(intent, PLUS_PROMO_REQUEST_CODE);
        } else {
            updateNewFolderViewVisibility(View.GONE);
            updatePrivateItemToggleViewVisibility(View.VISIBLE);
            mPrivateFolderSwitch.setChecked(true);
        }

    }

    /**
     * The result comes back to onActivityResult under NEW_FOLDER_REQUEST_CODE.
     */
    public void didTapNewFolder(View view) {

        Intent intent = new Intent(getActivity(), EditFolderActivity.class);
        startActivityForResult(intent, NEW_FOLDER_REQUEST_CODE);
    }


    /**
     * Builds the current selection: the private tag first when the switch is on, then the tag of
     * every checked row in list order. For example, with the switch on and rows 1 and 3 checked,
     * the result is [private, tag1, tag3].
     */
    public List<Tag> getTaggedTags() {
        List<Tag> selectedTags = new LinkedList<>();
        // do add privacy item.
        if (mPrivateFolderSwitch.isChecked()) {
            // Falls back to a newly built private tag when the manager has none to give.
            Tag tag = mTagListSectionRowDataManager.getOrCreateTeacherPrivateTag();
            if (tag == null) {
                tag = Tag.createTeacherPrivateTag();
            }
            selectedTags.add(tag);
        }

        if (mListView.getAdapter() != null) {
            // Every adapter position is tested against the checked array. Rows whose data has no
            // tag add nothing.
            SparseBooleanArray checked = mListView.getCheckedItemPositions();
            for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
                // Check if the row is checked
                if (checked.get(i)) {
                    SectionListRowData<Tag> itemData = (SectionListRowData<Tag>) mListView.getItemAtPosition(i);
                    Tag tag = null;
                    if ((tag = itemData.item) != null) {
                        selectedTags.add(tag);
                    }
                }
            }
        }

        return selectedTags;
    }

    /**
     * Starts a fetch of the class's tags in ADD_ITEM_TAG_LIST_MODE. On success it replaces the
     * manager, synchronizes the session and refills the list. On failure it shows the API error
     * dialog.
     */
    public void reloadTags(MCClass mcClass, boolean showLoading, final String newlyCreatedTagId) {

        mEmptyView.setVisibility(View.GONE);
        if (showLoading) {
            mProgressView.setVisibility(View.VISIBLE);
            // Looks up content_view through the activity, the same id bound to mContentView in
            // onViewCreated.
            getActivity().findViewById(R.id.content_view).setVisibility(View.GONE);
        }

        // Cancelling the previous callback first means only the latest request stays current.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }

        mApiCallback = new NetworkAdaptor.APICallback<TagsResponse>() {
            @Override
            public void success(TagsResponse response) {
                mTagListSectionRowDataManager = new TagListSectionRowDataManager(response.tagLists);
                Session.getInstance().synchronize();
                didLoadTags(newlyCreatedTagId);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(getActivity(), error);
            }
        };
        NetworkAdaptor.getTags(mcClass.classId, null, TagsResponse.RequestMode.ADD_ITEM_TAG_LIST_MODE, mApiCallback);
    }

    /**
     * Sends only the difference between the saved and the selected tags. For example, saved {A,B}
     * and selected {B,C} give add {C} and remove {A}. When both sets are empty, the activity
     * finishes without setting a result.
     */
    public void updateTags() {
        if (mTagListSectionRowDataManager == null) {
            return;
        }
        Set<Tag> originalSavedTags = new HashSet<Tag>();
        APIObjectList<Tag> objectTags = mTagListSectionRowDataManager.getPredefinedAndUserTagsForItem(mItem);
        if (objectTags != null && CollectionUtils.isNotNullAndNotEmpty(objectTags.objects)) {
            originalSavedTags.addAll(objectTags.objects);
        }

        Set<Tag> seletedTags = new HashSet<Tag>(getTaggedTags());
        // Guava's Sets.difference gives views of the two HashSets. Matching tags therefore relies
        // on Tag's equals and hashCode.
        Set<Tag> tagsToAdd = Sets.difference(seletedTags, originalSavedTags);
        Set<Tag> tagToRemove = Sets.difference(originalSavedTags, seletedTags);

        if (tagsToAdd.isEmpty() && tagToRemove.isEmpty()) {
            getActivity().finish();
            return;
        }

        final MaterialDialog savingDialog = DialogUtils.showSavingDialog(getActivity());
        // Not cancellable, so the user cannot leave the dialog while the edit request is in
        // flight.
        savingDialog.setCancellable(false);

        NetworkAdaptor.editItemFolderTags(mItem.itemId, tagsToAdd, tagToRemove, new NetworkAdaptor.APICallback<EditItemTagsResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error e) {
                savingDialog.dismiss();
                DialogUtils.showApiError(getActivity(), e);
            }

            @Override
            public void success(EditItemTagsResponse response) {
                savingDialog.dismiss();

                // The caller receives the server's updated item under UPDATED_ITEM_KEY with
                // RESULT_OK.
                Intent returnData = new Intent();
                returnData.putExtra(Constants.UPDATED_ITEM_KEY, response.item);

                getActivity().setResult(Activity.RESULT_OK, returnData);
                getActivity().finish();
            }
        });
    }
}
