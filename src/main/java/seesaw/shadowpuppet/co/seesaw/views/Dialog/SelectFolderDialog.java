/*
 * Lets the user pick a folder (tag) to filter the feed by, or clear the tag filter. When the
 * session feed filter is a blog feed, it fetches that blog's tag filters and turns each into a
 * Tag. Otherwise it fetches the class tag lists through TagListSectionRowDataManager. Both paths
 * fill mSectionListRowData and then call didLoadTags, which shows the empty label or the list. A
 * clear-filters row and, for teachers outside blog mode, a create-folder button report through the
 * same callback interface. Only one request is kept at a time, and dismissing the dialog cancels
 * it.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.SelectTagAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.SectionListRowData;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogTagsFilterResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.TagsResponse;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPerson;
import seesaw.shadowpuppet.co.seesaw.model.BlogTagFilter;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.model.TagListSectionRowDataManager;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class SelectFolderDialog extends BaseDialog
        implements AdapterView.OnItemClickListener {

    private SelectFolderDialogCallbacks mCallbacks;
    private PinnedSectionListView mListView;
    private View mProgressView;
    private AbstractPerson mPersonFilter;
    /**
     * Holds the current request so a new reload or dismiss can cancel it.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    private TextView mTextView;
    private TextView mClearFiltersTextView;
    private View mClearFiltersDivider;
    private TagListSectionRowDataManager mTagListSectionRowDataManager;
    /**
     * Set by whichever success callback ran; it must be assigned before didLoadTags reads it.
     */
    private List<SectionListRowData<Tag>> mSectionListRowData;
    private boolean mShouldHideCounts;

    /**
     * Without a person, no person id is sent and tag counts are hidden in the list.
     */
    public SelectFolderDialog(Context c, SelectFolderDialogCallbacks callbacks) {
        this(null, c, callbacks, true);
    }

    /**
     * With a person, tags are fetched for that person's id and counts are shown.
     */
    public SelectFolderDialog(AbstractPerson person, Context c, SelectFolderDialogCallbacks callbacks) {
        this(person, c, callbacks, false);
    }

    private SelectFolderDialog(AbstractPerson person, Context c,
                               SelectFolderDialogCallbacks callbacks, boolean shouldHideCounts) {
        super(c);

        setContentView(R.layout.dialog_select_folder);
        setCanceledOnTouchOutside(true);
        setTitle(R.string.dialog_select_folder_title);

        mCallbacks = callbacks;
        mPersonFilter = person;
        mShouldHideCounts = shouldHideCounts;

        mClearFiltersTextView = (TextView) findViewById(R.id.clear_filters_textview);
        mClearFiltersTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap does nothing unless a journal or prompt tag filter is set; a null folder
                // tells the callback to clear the filter.
                if (isAnyTagFilterApplied()) {
                    mCallbacks.onSelectFolderDialogDidTapFolder(null);
                }
            }
        });
        mClearFiltersDivider = findViewById(R.id.clear_filters_divider);

        // Creating folders is offered only to teacher sessions, and never while the feed shows a
        // blog.
        if (Session.getInstance().isTeacherSession() && !isInBlogMode()) {
            findViewById(R.id.create_folder_button_wrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.create_folder_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallbacks.onSelectFolderDialogDidTapCreateFolder();
                }
            });
        }

        mProgressView = findViewById(R.id.progress_view);
        mListView = (PinnedSectionListView)findViewById(R.id.folder_list_view);
        mTextView = (TextView)findViewById(R.id.empty_message_label);

        reloadTags();
        mListView.setOnItemClickListener(this);
    }

    @Override
    public void dismiss() {
        super.dismiss();

        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
    }

    public AbstractPerson getPersonFilter() {
        return mPersonFilter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SectionListRowData<Tag> rowData = (SectionListRowData<Tag>) parent.getItemAtPosition(position);
        // Section header rows are ignored; only item rows carry a Tag.
        if (rowData.type == SectionListRowData.Type.ITEM) {
            Tag tag = rowData.item;
            mCallbacks.onSelectFolderDialogDidTapFolder(tag);
        }
    }

    private void didLoadTags() {
        mProgressView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);

        if (mSectionListRowData.isEmpty()) {
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mTextView.setVisibility(View.GONE);
        }
        // The clear-filters row is refreshed from the session filters each time tags load, not
        // just at construction.
        setClearFiltersViews();
        mListView.setAdapter(new SelectTagAdapter(getContext(), mSectionListRowData, mShouldHideCounts));
    }

    private List<SectionListRowData<Tag>> getSectionListRowDataForBlogTags(List<Tag> tags){
        List<SectionListRowData<Tag>> rowDatas = new ArrayList<>();
        for (Tag tag: tags) {
            // Every blog tag is given the "default" tag type and gets one item row with no section
            // headers.
            tag.tagType = "default";
            SectionListRowData<Tag> rowData = new SectionListRowData<Tag>(tag);
            rowDatas.add(rowData);
        }
        return rowDatas;
    }


    private boolean isAnyTagFilterApplied() {
        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        return feedFilters.getJournalFeedTag() != null || feedFilters.getPromptFeedTag() != null;
    }

    private boolean isInBlogMode() {
        return Session.getInstance().getFeedFilters().isBlogFeed();
    }

    private void reloadBlogTags(String classId, String blogId) {
        mProgressView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        if (mApiCallback != null) {
            mApiCallback.cancel();
        }

        mApiCallback = new NetworkAdaptor.APICallback<BlogTagsFilterResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(getContext(), error);
            }

            @Override
            public void success(BlogTagsFilterResponse response) {
                Session.getInstance().getClassObject();
                if (response.tags != null && response.tags.objects != null) {
                    // Blog Tag -> Tag
                    List<Tag> tags = Lists.transform(response.tags.objects, new Function<BlogTagFilter, Tag>() {
                        public Tag apply(BlogTagFilter t) {
                            return Tag.createUserTag(t.id, t.name, t.color, t.count);
                        }
                    });
                    mSectionListRowData = getSectionListRowDataForBlogTags(tags);
                } else {
                    mSectionListRowData = new ArrayList<>();
                }
                didLoadTags();
            }
        };

        NetworkAdaptor.getBlogTagsFilter(
                classId,
                blogId,
                mPersonFilter != null ? mPersonFilter.ap_getId() : null,
                mApiCallback);
    }

    private void reloadClassTags(MCClass classObject) {
        mProgressView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        if (mApiCallback != null) {
            mApiCallback.cancel();
        }

        mApiCallback = new NetworkAdaptor.APICallback<TagsResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(getContext(), error);
            }
            @Override
            public void success(TagsResponse response) {
                mTagListSectionRowDataManager = new TagListSectionRowDataManager(response.tagLists);
                mSectionListRowData = mTagListSectionRowDataManager.getSectionListRowDataForClassTags();
                didLoadTags();
            }
        };
        String personId = mPersonFilter != null ? mPersonFilter.ap_getId() : null;
        // Prompt menus request the tag list mode; every other menu type requests the filter list
        // mode.
        TagsResponse.RequestMode requestMode = Session.getInstance().isPromptsMenuType() ?
                TagsResponse.RequestMode.TAG_LIST_MODE : TagsResponse.RequestMode.FILTER_LIST_MODE;
        NetworkAdaptor.getTags(
                classObject.classId,
                personId,
                requestMode,
                mApiCallback);
    }

    private void reloadTags() {
        MCClass classObject = Session.getInstance().getClassObject();
        FeedFilters filters = Session.getInstance().getFeedFilters();
        // The feed filter decides which request is made: blog tags need the blog id, and class
        // tags need the class object.
        if (filters.isBlogFeed()) {
            reloadBlogTags(classObject.classId, filters.getBlogId());
        } else {
            reloadClassTags(classObject);
        }
    }

    private void setClearFiltersViews() {

        // The clear option and its divider are shown or hidden together, following
        // isAnyTagFilterApplied.
        if (isAnyTagFilterApplied()) {
            mClearFiltersTextView.setVisibility(View.VISIBLE);
            mClearFiltersDivider.setVisibility(View.VISIBLE);
        } else {
            mClearFiltersTextView.setVisibility(View.GONE);
            mClearFiltersDivider.setVisibility(View.GONE);
        }
    }

    public interface SelectFolderDialogCallbacks {
        /**
         * A null tagFilter means the clear-filters row was tapped; otherwise it is the tapped
         * folder.
         */
        void onSelectFolderDialogDidTapFolder(Tag tagFilter);

        void onSelectFolderDialogDidTapCreateFolder();
    }
}
