/*
 * Shows a dialog for changing which folders (tags) one prompt belongs to. The base class loads the
 * class tags and then calls didLoadTags, which fills the list and checks the rows for tags the
 * prompt already has. Each row tap goes through didChangeTags, which toggles the tag in a working
 * copy and adjusts its count. updateTags writes that copy back onto the prompt and passes the
 * prompt, with a set of its previous tags, to the callback.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.AssignTagAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.Tag;

public class QuickEditFolderPromptDialog extends QuickEditFolderBaseDialog {
    private EditFolderPromptDialogCallback mCallback;
    private Prompt mPrompt;

    /**
     * Working copy of the prompt's tags, edited by taps; the prompt itself is only changed in
     * updateTags.
     */
    private List<Tag> mCurrentTagList;

    public QuickEditFolderPromptDialog(final Context context, Prompt prompt,
                                       EditFolderPromptDialogCallback callback) {
        super(context);

        mPrompt = prompt;

        // Guarantees a non-null tag list so the copy below and the HashSet in updateTags never see
        // null.
        if (mPrompt.tags == null) {
            mPrompt.tags = new APIObjectList<Tag>();
            mPrompt.tags.objects = new ArrayList<Tag>();
        }

        mCurrentTagList = new ArrayList<Tag>(mPrompt.tags.objects);

        mCallback = callback;

        // The adapter row at the tapped position carries the Tag; the row is passed straight to
        // the toggle logic.
        mListView.setOnItemClickListener((AdapterView<?> parent, final View clickedView, int position, long id) -> {
            SectionListRowData<Tag> rowData =
                    (SectionListRowData<Tag>) ((AssignTagAdapter)mListView.getAdapter()).getItem(position);
            Tag tag = rowData.item;
            didChangeTags(tag);
        });
    }

    @Override
    void didChangeTags(Tag tag) {
        // Toggle rule: a tag already in the working list is removed and its count lowered by one,
        // otherwise it is added and its count raised by one, so tapping twice restores both list
        // and count.
        if (tag != null) {
            if (mCurrentTagList != null && mCurrentTagList.contains(tag)) {
                tag.count -= 1;
                mCurrentTagList.remove(tag);
            } else {
                tag.count += 1;
                mCurrentTagList.add(tag);
            }
            AssignTagAdapter adapter = (AssignTagAdapter)mListView.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    void didLoadTags() {
        mProgressView.setVisibility(View.GONE);
        findViewById(R.id.content_view).setVisibility(View.VISIBLE);

        List<SectionListRowData<Tag>> tagList = mTagListSectionRowDataManager.getSectionListRowDataForClassTags();

        if (tagList.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setAdapter(new AssignTagAdapter(getContext(), tagList, true));
        } else {
            mEmptyView.setVisibility(View.GONE);

            // Checked rows are the union of getTaggedTags and the prompt's saved tags; duplicates
            // only re-check the same row.
            List<Tag> selectedTagList = getTaggedTags();
            mListView.setAdapter(new AssignTagAdapter(getContext(), tagList, true));

            if (mPrompt != null) {
                APIObjectList<Tag> tagObjectList = mPrompt.tags;
                if (tagObjectList != null && !tagObjectList.isEmpty()) {
                    selectedTagList.addAll(tagObjectList.objects);
                }
            }

            for (Tag t : selectedTagList) {
                int index = mTagListSectionRowDataManager.getIndexInSectionListRowData(t);
                // A negative index means the tag has no row in the loaded class tag list, so it is
                // skipped.
                if (index >= 0) {
                    mListView.setItemChecked(index, true);
                }
            }
        }
    }

    @Override
    void updateTags() {
        // The old tags are snapshotted before the working list replaces them, so the callback can
        // compare old and new membership.
        HashSet<Tag> oldTagList = new HashSet<Tag>(mPrompt.tags.objects);
        mPrompt.tags.objects = mCurrentTagList;
        mCallback.onEditFolderDialogDidUpdatePrompt(mPrompt, oldTagList);
    }

    public interface EditFolderPromptDialogCallback {
        void onEditFolderDialogDidUpdatePrompt(
                Prompt newPrompt, Set<Tag> oldTagList);
    }
}
