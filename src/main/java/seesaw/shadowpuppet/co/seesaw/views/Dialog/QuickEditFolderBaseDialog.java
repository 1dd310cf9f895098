/*
 * Shared base for dialogs that show a class's folder (tag) list for picking. The constructor
 * builds the header, footer and buttons, then fetches the class's tags. A successful response
 * becomes mTagListSectionRowDataManager and triggers the subclass's didLoadTags(). Save calls the
 * subclass's updateTags() and then dismisses, and dismissal cancels any pending tag request.
 * Subclasses read the checked rows back as Tag objects through getTaggedTags().
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ManageFoldersActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.TagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.model.TagListSectionRowDataManager;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public abstract class QuickEditFolderBaseDialog extends BaseDialog {

    protected ListView mListView;
    protected View mProgressView;
    protected TextView mEmptyView;
    protected TagListSectionRowDataManager mTagListSectionRowDataManager;
    /**
     * Holds the in-flight tag request so that a newer request or a dismissal can cancel it.
     */
    private NetworkAdaptor.APICallback mApiCallback;

    public QuickEditFolderBaseDialog(Context context) {
        super(context);
        // Must come before setContentView, because Android rejects window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_folder);
        setCanceledOnTouchOutside(true);
        setTitle(R.string.select_folder_dialog_title);

        mProgressView = findViewById(R.id.progress_view);
        mListView = findViewById(R.id.assign_tags_list_view);
        mEmptyView = findViewById(R.id.empty_text_view);
        TextView manageFoldersButton = findViewById(R.id.manage_folders_btn);
        ImageButton saveButton = findViewById(R.id.dialog_header_right_button);
        ImageButton cancelButton = findViewById(R.id.dialog_header_left_button);
        TextView dialogTitle = findViewById(R.id.dialog_header_title);
        // Opening folder management closes this dialog, so its list is never shown stale after the
        // user returns.
        manageFoldersButton.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), ManageFoldersActivity.class);
            getContext().startActivity(intent);
            dismiss();
        });
        saveButton.setOnClickListener(view -> {
            updateTags();
            dismiss();
        });
        cancelButton.setOnClickListener(view -> {
            dismiss();
        });
        dialogTitle.setText(R.string.quick_edit_folders_title);

        Session session = Session.getInstance();
        // The manage-folders footer shows only in teacher sessions.
        findViewById(R.id.assign_tags_footer_view).setVisibility(session.isTeacherSession() ? View.VISIBLE : View.GONE);

        // Inside this constructor the manager has not been set yet, so the fetch resets the lists
        // and shows the progress view, and didLoadTags() waits for the response.
        boolean didLoadTags = mTagListSectionRowDataManager != null;
        reloadTags(session.getClassObject(), !didLoadTags);
        if (didLoadTags) {
            didLoadTags();
        }

    }

    /**
     * Hides the empty text, optionally swaps the content for the progress view, cancels any
     * earlier request, then fetches the class's tag lists in TAG_LIST_MODE.
     */
    private void reloadTags(final MCClass classObject, boolean shouldResetLists) {
        mEmptyView.setVisibility(View.GONE);
        if (shouldResetLists) {
            mProgressView.setVisibility(View.VISIBLE);
            findViewById(R.id.content_view).setVisibility(View.GONE);
        }
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
        mApiCallback = new NetworkAdaptor.APICallback<TagsResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                // On failure only an error is shown; the progress and content views stay as they
                // were.
                DialogUtils.showApiError(getContext(), error);
            }

            @Override
            public void success(TagsResponse tagsResponse) {
                // Replaces the manager with the fresh lists before syncing the session and letting
                // the subclass rebuild its list.
                mTagListSectionRowDataManager = new TagListSectionRowDataManager(tagsResponse.tagLists);
                Session.getInstance().synchronize();
                didLoadTags();
            }
        };
        NetworkAdaptor.getTags(classObject.classId, null, TagsResponse.RequestMode.TAG_LIST_MODE, mApiCallback);
    }

    /**
     * Cancels the pending tag request before the normal dismissal.
     */
    public void dismiss() {
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
        super.dismiss();
    }


    abstract void updateTags();

    abstract void didLoadTags();

    abstract void didChangeTags(Tag selected);

    /**
     * Walks every adapter position, keeps the positions the ListView reports as checked, and
     * collects each row's Tag, skipping rows with a null item. Returns an empty list when no
     * adapter is set yet, as before the first load.
     */
    protected List<Tag> getTaggedTags() {
        List<Tag> taggedTags = new LinkedList<>();
        if (mListView.getAdapter() != null) {
            SparseBooleanArray checkedItems = mListView.getCheckedItemPositions();
            for (int i = 0; i < mListView.getAdapter().getCount(); i++) {
                if (checkedItems.get(i)) {
                    SectionListRowData<Tag> sectionListRowData = (SectionListRowData) mListView.getItemAtPosition(i);
                    Tag tag = sectionListRowData.item;
                    if (tag != null) {
                        taggedTags.add(tag);
                    }
                }
            }
        }
        return taggedTags;
    }
}
