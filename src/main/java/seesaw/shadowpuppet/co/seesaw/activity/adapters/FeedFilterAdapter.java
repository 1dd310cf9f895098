/*
 * Backs a pinned-section list of feed filters: an everyone row, one row per person, a blog row and
 * section headers, each held as an ItemFilterRowData. getView sends section rows to a plain header
 * view and the other types to getViewWithEveryoneOrPersonOrBlogType, which fills a recycled
 * ViewHolder and lets the row's checked state drive the folder button and subtitle through
 * updateFolderButton and updateSubtitleLabel. Both helpers read the current folder from the shared
 * Session feed filters, and they run again on each check-state change of the CheckableLayout row.
 * Taps on the folder and reset buttons go to the ClassFilterAdapterCallback.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPerson;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPersonSummary;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.FeedObjectsController;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.views.CheckableLayout;

public class FeedFilterAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    /**
     * Total item count shown under the EVERYONE row; that label only appears when the count is
     * above zero.
     */
    private int mAllItemCount;
    /**
     * Held as passed to the constructor, not copied, so the caller's list and this adapter share
     * one list; replaceData edits it in place.
     */
    private List<ItemFilterRowData> mRowData;
    private DisplayImageOptions mImageOptions;
    private LayoutInflater mLayoutInflater;
    private Context mContext;


    public interface ClassFilterAdapterCallback {

        /**
         * Called when the reset folder button of a row is tapped.
         */
        void onClassFilterAdapterDidTapResetFolder();

        /**
         * Called when the folder button of a row is tapped.
         * @param position of the tapped row.
         * @param itemRowData The item in this row of the user list view.
         */
        void onClassFilterAdapterDidTapFolderButton(int position, ItemFilterRowData itemRowData);
    }

    /**
     * One list row; which fields are set depends on the constructor used: title for SECTION,
     * personFilter for PERSON, neither for EVERYONE or BLOG.
     */
    public static class ItemFilterRowData {

        /**
         * Ordinals serve as view type ids, so getViewTypeCount must stay greater than the largest
         * one.
         */
        public enum RowDataType {
            EVERYONE, PERSON, SECTION, BLOG
        }

        public String title;
        public RowDataType type;
        public AbstractPerson personFilter;

        public ItemFilterRowData(String titleIn) {
            this.type = RowDataType.SECTION;
            this.title= titleIn;
        }

        public ItemFilterRowData(AbstractPerson personIn) {
            this.type = RowDataType.PERSON;
            this.personFilter = personIn;
        }

        /**
         * Used for EVERYONE and BLOG rows, which carry no title or person.
         */
        public ItemFilterRowData(RowDataType typeIn) {
            this.type = typeIn;
        }
    }

    /**
     * Receives folder and reset-folder taps from rows.
     */
    private ClassFilterAdapterCallback mCallback;
    public FeedFilterAdapter(Context context, List<ItemFilterRowData> data, int allItemsCount, ClassFilterAdapterCallback callback) {

        mLayoutInflater = LayoutInflater.from(context);
        mRowData = data;
        mAllItemCount = allItemsCount;
        mCallback = callback;
        mContext = context;

        // Person photos are cached in memory and on disk, so scrolling back to a row does not
        // fetch them again.
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.cacheInMemory(true);
        options.cacheOnDisk(true);

        mImageOptions = options.build();
    }

    /**
     * Shallow copy: a new list holding the same row objects, so later structural changes to this
     * adapter's list do not reach the copy.
     */
    public List<ItemFilterRowData> getCopyOfListData() {
        return new ArrayList<>(mRowData);
    }

    public int getCount() {
        return mRowData.size();
    }

    public ItemFilterRowData getItem(int position) {
        return mRowData.get(position);
    }

    public long getItemId(int position) {
        // Position doubles as the id, so ids only hold until the data changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Covers the four RowDataType ordinals returned by getItemViewType; ListView requires this
        // count to be greater than every type it is given.
        return 6;
    }


    @Override
    public int getItemViewType(int position) {
        // By enum order EVERYONE is 0, PERSON 1, SECTION 2 and BLOG 3, so ListView only hands back
        // recycled views from rows of the same kind.
        return getItem(position).type.ordinal();
    }

    /**
     * Caches subviews of a filter row in the row's tag so findViewById runs only when the row is
     * inflated.
     */
    static class ViewHolder {

        TextView headlineView;
        ImageView imageView;

        TextView subtitleLabel;
        ImageButton folderButton;

        Button resetFolderButton;

        /**
         * Cancels any pending image load so a late photo cannot land in a row now showing someone
         * else, and hides the folder button and subtitle until the update helpers decide to show
         * them.
         */
        public void prepareForReuse() {
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageBitmap(null);
            folderButton.setVisibility(View.GONE);
            subtitleLabel.setVisibility(View.GONE);
        }
    }

    private View getSectionView(View currentView, String sectionLabelString) {

        if (currentView == null) {
            // Inflated without a parent; ListView reuses it only for other SECTION rows.
            currentView = mLayoutInflater.inflate(R.layout.list_view_section_layout, null);
        }

        TextView textView = (TextView)currentView.findViewById(R.id.section_text_view);
        textView.setText(sectionLabelString);

        return currentView;
    }

    private View getViewWithSignOutType(int position, View currentView) {
        if(null == currentView) {
            currentView = mLayoutInflater.inflate(R.layout.sign_out_row_layout, null);
        }

        currentView.setEnabled(false);
        currentView.setOnClickListener(null);

        return currentView;
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {

        ItemFilterRowData rowData = getItem(position);

        // SECTION rows use the header layout; the other three types share the filter row layout.
        switch (rowData.type) {
            case EVERYONE:
            case PERSON:
            case BLOG:
                return getViewWithEveryoneOrPersonOrBlogType(position, currentView);
            case SECTION:
                return getSectionView(currentView, rowData.title);
        }

        return currentView;
    }


    /**
     * Show the folder button if the row is checked and show the 'remove current folder' button if needed.
     */
    private void updateFolderButton(final ViewHolder viewHolder, final ItemFilterRowData.RowDataType rowType, boolean isChecked) {
        Button resetFolderButton = viewHolder.resetFolderButton;
        ImageButton folderSelectButton = viewHolder.folderButton;

        // When unchecked both buttons are hidden; when checked the folder button always shows, and
        // the reset button only when the session already has a folder chosen.
        if(isChecked) {
            folderSelectButton.setVisibility(View.VISIBLE);

            // Use the folder's color when a folder is selected
            Tag journalFeedTag = Session.getInstance().getFeedFilters().getJournalFeedTag();
            // No folder: a filled default icon tinted with the primary color, and nothing to
            // reset.
            if(null == journalFeedTag) {
                folderSelectButton.setImageResource(R.drawable.ic_folder2_fill);
                folderSelectButton.setColorFilter(ContextCompat.getColor(mContext, R.color.oceanColorPrimary));
                resetFolderButton.setVisibility(View.GONE);
            } else {
                // A folder is chosen: tint with the folder's own color and offer the reset button.
                folderSelectButton.setImageResource(R.drawable.ic_folder_fill);
                folderSelectButton.setColorFilter(journalFeedTag.getColor());
                resetFolderButton.setVisibility(View.VISIBLE);
            }

        } else {
            folderSelectButton.setVisibility(View.GONE);
            resetFolderButton.setVisibility(View.GONE);
        }
    }

    /**
     * There are several situations where the label should be presented
     * 1.) Never in the unapproved items menu
     * 2.) Folder has been selected
     * 3.) Items count of the person is available
     * 4.) Item count for the class feed is available
     */
    private void updateSubtitleLabel(final ViewHolder viewHolder, final ItemFilterRowData rowData, boolean isChecked) {
        TextView subtitleLabel = viewHolder.subtitleLabel;

        // Returns early so none of the later branches can show the label in this menu.
        if (Session.getInstance().getMenuType() == Session.MenuType.UNAPPROVED_ITEMS) {
            subtitleLabel.setVisibility(View.GONE);
            return;
        }
        subtitleLabel.setVisibility(View.VISIBLE);

        // The folder only counts for a checked row, so unchecked rows fall through to their item
        // counts.
        Tag folder = null;
        if(isChecked) {
            folder = Session.getInstance().getFeedFilters().getJournalFeedTag();
        }
        if(null != folder) {

            subtitleLabel.setVisibility(View.VISIBLE);
            subtitleLabel.setText(folder.tagName);

        } else if (rowData.personFilter != null && rowData.personFilter.ap_getCount() >= 0) {
            // Standard item/items label for a person.
            subtitleLabel.setVisibility(View.VISIBLE);
            // A count of zero still gets a label because the test is >= 0; a negative count skips
            // ahead, so a person row with -1 ends in the final branch with the label hidden.
            subtitleLabel.setText(StringUtils.getString(rowData.personFilter.ap_getCount(), "%d item", "%d items"));

        } else if (rowData.type == ItemFilterRowData.RowDataType.EVERYONE && mAllItemCount > 0) {
            subtitleLabel.setVisibility(View.VISIBLE);
            // Here zero hides the label instead, since mAllItemCount must be above zero.
            subtitleLabel.setText(StringUtils.getString(mAllItemCount, "%d item", "%d items"));

        } else {

            subtitleLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Binds an EVERYONE, PERSON or BLOG row: reuses or builds the ViewHolder, fills headline and
     * image by type, then wires check-state and button listeners that refer to this position's row
     * data.
     */
    public View getViewWithEveryoneOrPersonOrBlogType(final int position, View currentView) {
        final ViewHolder holder;
        if (currentView == null) {

            currentView = mLayoutInflater.inflate(R.layout.class_filter_row_layout, null);
            currentView.setBackground(currentView.getResources().getDrawable(R.drawable.list_selector));
            holder = new ViewHolder();
            holder.headlineView = (TextView) currentView.findViewById(R.id.username);
            holder.imageView = (ImageView) currentView.findViewById(R.id.profile_pic_image_view);

            holder.folderButton = (ImageButton) currentView.findViewById(R.id.folder_select_button);
            holder.subtitleLabel = (TextView) currentView.findViewById(R.id.subtitle_label);
            holder.resetFolderButton = (Button) currentView.findViewById(R.id.reset_folder_button);

            currentView.setTag(holder);
        } else {
            holder = (ViewHolder) currentView.getTag();
        }

        // Runs for fresh and recycled rows alike, so state from the previous binding is cleared
        // before new values are set.
        holder.prepareForReuse();

        final ItemFilterRowData rowData = getItem(position);
        MCClass classObject = Session.getInstance().getClassObject();

        switch (rowData.type) {
            case EVERYONE:
                // The same EVERYONE row is labelled as unapproved items when the session filter's
                // approval status is UNAPPROVED.
                if (Session.getInstance().getFeedFilters().getApprovalStatus() == FeedObjectsController.FeedApprovalStatus.UNAPPROVED) {
                    holder.headlineView.setText(R.string.adapter_feed_filter_unapproved_items);

                } else {
                    holder.headlineView.setText(R.string.adapter_feed_filter_class_feed);
                }
                // EVERYONE and BLOG headlines use 20dp text and person rows 16dp; the size is set
                // on every bind because a recycled view keeps its last size.
                holder.headlineView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);

                ImageUtils.setClassIconWithClass(holder.imageView, classObject);
                break;
            case PERSON:


                AbstractPersonSummary personFilter = rowData.personFilter;
                holder.headlineView.setText(personFilter.ap_getName());
                holder.headlineView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                // Loaded asynchronously; prepareForReuse cancels the task if the row is recycled
                // first.
                ImageLoader.getInstance().displayImage(personFilter.ap_getImageUrl(), holder.imageView, mImageOptions);
                break;

            case BLOG:

                holder.headlineView.setText("Blog");
                holder.headlineView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                ImageUtils.setClassIconWithClass(holder.imageView, classObject);
                break;

        }

        // The root of the row layout must be a CheckableLayout, or this cast throws.
        CheckableLayout layout = (CheckableLayout) currentView;
        // Replaced on every bind so the listener refers to this row's holder and data, not those
        // of the row the view showed before.
        layout.setCheckStateDidChangeListener(new CheckableLayout.CheckStateDidChangeListener() {

            @Override
            public void updateCheckState(boolean isChecked) {
                updateFolderButton(holder, rowData.type, isChecked);
                updateSubtitleLabel(holder, rowData, isChecked);
            }
        });

        // Applies the check state the view has at bind time, without waiting for a state-change
        // callback.
        updateFolderButton(holder, rowData.type, layout.isChecked());
        updateSubtitleLabel(holder, rowData, layout.isChecked());

        // Captures this position and row, so a tap reports the row that was bound here.
        holder.folderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.onClassFilterAdapterDidTapFolderButton(position, rowData);
            }
        });

        holder.resetFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.onClassFilterAdapterDidTapResetFolder();
                // Hides the button at once instead of waiting for the next bind or check change.
                holder.resetFolderButton.setVisibility(View.GONE);
            }
        });

        return currentView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Section headers cannot be tapped; every other type can.
        return (getItem(position).type != ItemFilterRowData.RowDataType.SECTION);
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only section headers stay pinned to the top while the list scrolls.
        return (viewType == ItemFilterRowData.RowDataType.SECTION.ordinal());
    }

    /**
     * Clears and refills the same list object rather than swapping it, so a caller holding that
     * list sees the new rows, then redraws.
     */
    public void replaceData(final FeedFilterAdapter filterAdapter) {
        mRowData.clear();
        mRowData.addAll(filterAdapter.getCopyOfListData());
        notifyDataSetChanged();
    }

}
