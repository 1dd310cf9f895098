/*
 * Builds the filter bar shown above home lists. The constructor inflates one shared layout and
 * caches its child views in package-visible fields that subclasses read and change.
 * configWithParams must then be called to wire the bar and the clear button to a
 * FilterHeaderCallback and to set the view-mode switcher type. getFilterLayoutConfiguration maps
 * the current Session to a FilterLayoutConfiguration, using parent or not, the menu type and the
 * feed filters. Each is... predicate derives its answer afresh from that call rather than from
 * stored state. populateFolderInfo and resetUI move the views between a folder-filtered look and
 * the no-filter look.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

abstract public class FilterHeaderLayout extends LinearLayout {

    /**
     * Tapping anywhere on this bar asks the callback to open filtering.
     */
    private View mBarView;
    TextView mCompoundFilterIndicator;

    LinearLayout mFolderFilterLayout;

    /**
     * Action button at the end of the row; tapping it asks the callback to clear filters, and its
     * icon swaps between collapse (folder set) and the next arrow (no filter).
     */
    ImageView mFilterButtonRow;
    ImageView mFilterIcon;
    ImageView mFolderIcon;
    LinearLayout mIconTitleLayout;
    TextView mFolderName;
    TextView mNoFiltersLabel;
    private FilterHeaderCallback mCallback;

    FeedItemsAndCalendarModeSwitcher mViewModeSwitcher;

    public FilterHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the shared layout into this view itself, so every findViewById below searches
        // that layout's children.
        View.inflate(context, R.layout.filter_header_layout, this);
        mViewModeSwitcher = (FeedItemsAndCalendarModeSwitcher) findViewById(R.id.view_mode_switcher);
        mBarView = findViewById(R.id.filter_class_bar);
        mIconTitleLayout = (LinearLayout) findViewById(R.id.listrow_icon_title_layout);
        mNoFiltersLabel = (TextView) (findViewById(R.id.listrow_filter_no_filters_text));
        mCompoundFilterIndicator = (TextView) findViewById(R.id.listrow_filter_compound_filter_indicator);
        mFolderFilterLayout = (LinearLayout) findViewById(R.id.listrow_filter_by_folder_layout);
        mFolderIcon = (ImageView) findViewById(R.id.listrow_filter_by_folder_folder_icon);
        mFolderName = (TextView) findViewById(R.id.listrow_filter_by_folder_folder_text);
        mFilterButtonRow = (ImageView) findViewById(R.id.listrow_filter_action_button);
        mFilterIcon = (ImageView) findViewById(R.id.listrow_filter_by_folder_filter_icon);

        // Default filter icon is the filled folder tinted with the primary colour, the same look
        // the prompt subclass restores in resetUI.
        mFilterIcon.setImageResource(R.drawable.ic_folder_fill);
        mFilterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.oceanColorPrimary));
    }

    public void configWithParams(final FilterHeaderCallback callback, FeedItemsAndCalendarModeSwitcher.SwitcherType type) {
        mCallback = callback;
        // Both listeners read mCallback when tapped, not when set, so a null callback makes taps
        // no-ops and a later call here swaps the target.
        mBarView.setOnClickListener(view -> {
            if (mCallback != null) {
                mCallback.onFilterButtonClicked();
            }
        });
        mFilterButtonRow.setOnClickListener(v -> {
            if (mCallback != null) {
                mCallback.onClearFiltersButtonClicked();
            }
        });

        mViewModeSwitcher.setSwitcherType(type);
    }

    void configureFolderFilter(
            Tag tag
    ) {
        // A null tag only hides the folder row and leaves the label and action button as they
        // were.
        if (tag == null) {
            mFolderFilterLayout.setVisibility(GONE);
        } else {
            populateFolderInfo(tag);
        }
    }

    public FilterLayoutConfiguration getFilterLayoutConfiguration() {
        Session session = Session.getInstance();
        // Parent sessions get a bar only once both a child class and a child are chosen; for
        // example, a class picked with no child yet gives NO_FILTER.
        if (session.isParentSession()) {
            FeedFilters filters = session.getFeedFilters();
            if (filters.getChildClass() == null || filters.getChild() == null) {
                return FilterLayoutConfiguration.NO_FILTER;
            }
            return FilterLayoutConfiguration.PARENT_JOURNAL_STATIC_BAR;
        } else {
            Session.MenuType menuType = session.getMenuType();

            // Switching on a null menu type would throw NullPointerException; a value not listed
            // below falls out of the switch to the AssertionError.
            switch (menuType) {
                case FEED_CALENDAR:
                case PROMPTS_CALENDAR:
                case SKILLS_GRID:
                    return FilterLayoutConfiguration.NO_FILTER;
                case FEED:
                case PROMPTS:
                    return FilterLayoutConfiguration.CLASS_STATIC_BAR;
                case BLOG_ITEMS:
                    // Blog items get a bar without the switcher only while the blog feature is
                    // visible; otherwise there is no bar.
                    return session.isBlogFeatureVisible() ? FilterLayoutConfiguration.CLASS_STATIC_BAR_NO_SWITCHER : FilterLayoutConfiguration.NO_FILTER;
                case UNAPPROVED_ITEMS:
                    return FilterLayoutConfiguration.CLASS_STATIC_BAR_NO_SWITCHER;
                case UNKNOWN:
                case ACTIVITY_CENTER:
                    return FilterLayoutConfiguration.NO_FILTER;
            }

            throw new AssertionError();
        }
    }

    boolean isClassStaticBar() {
        FilterLayoutConfiguration layoutConfig =
                getFilterLayoutConfiguration();

        // True for both class static kinds but not the parent journal bar, which isStaticBar also
        // counts.
        return layoutConfig == FilterLayoutConfiguration.CLASS_STATIC_BAR ||
                layoutConfig == FilterLayoutConfiguration.CLASS_STATIC_BAR_NO_SWITCHER;
    }

    public boolean isDynamicBar() {
        switch (getFilterLayoutConfiguration()) {
            case CLASS_DYNAMIC_BAR_SWITCHER:
            case CLASS_DYNAMIC_BAR_NO_SWITCHER:
                return true;
            case NO_FILTER:
            case PARENT_JOURNAL_STATIC_BAR:
            case CLASS_STATIC_BAR:
            case CLASS_STATIC_BAR_NO_SWITCHER:
                return false;
        }
        throw new AssertionError();
    }

    /**
     * Only the parent journal bar counts as parent-filterable.
     */
    public boolean isParentFilterable() {
        switch (getFilterLayoutConfiguration()) {
            case PARENT_JOURNAL_STATIC_BAR:
                return true;
            case CLASS_STATIC_BAR_NO_SWITCHER:
            case CLASS_STATIC_BAR:
            case NO_FILTER:
            case CLASS_DYNAMIC_BAR_SWITCHER:
            case CLASS_DYNAMIC_BAR_NO_SWITCHER:
                return false;
        }
        throw new AssertionError();
    }

    public boolean isStaticBar() {
        switch (getFilterLayoutConfiguration()) {
            case NO_FILTER:
            case CLASS_DYNAMIC_BAR_SWITCHER:
            case CLASS_DYNAMIC_BAR_NO_SWITCHER:
                return false;
            case CLASS_STATIC_BAR:
            case CLASS_STATIC_BAR_NO_SWITCHER:
            case PARENT_JOURNAL_STATIC_BAR:
                return true;
        }
        throw new AssertionError();
    }

    boolean isSwitchable() {
        FilterLayoutConfiguration layoutConfig =
                getFilterLayoutConfiguration();
        // Every configuration except the two NO_SWITCHER ones counts as switchable, NO_FILTER
        // included; for example, UNAPPROVED_ITEMS gives CLASS_STATIC_BAR_NO_SWITCHER and so false,
        // while FEED gives CLASS_STATIC_BAR and so true.
        return layoutConfig != FilterLayoutConfiguration.CLASS_STATIC_BAR_NO_SWITCHER &&
                layoutConfig != FilterLayoutConfiguration.CLASS_DYNAMIC_BAR_NO_SWITCHER;
    }

    /**
     * Switches the header to its folder-filtered look; tag must be non-null, since its colour
     * tints the folder icon and its name fills the label.
     */
    public void populateFolderInfo(Tag tag) {
        mNoFiltersLabel.setVisibility(GONE);
        final Context context = this.getContext();
        mFilterButtonRow.setVisibility(VISIBLE);
        // The collapse icon marks that a filter is set; resetUI puts the next arrow back.
        mFilterButtonRow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_collapse));

        mFolderFilterLayout.setVisibility(VISIBLE);
        Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_folder2_fill);
        DrawableCompat.setTint(d, tag.getColor());
        mFolderIcon.setImageDrawable(d);
        mFolderName.setText(tag.tagName);
    }

    /**
     * Restores the no-filter look: folder row hidden with its label reset to the all-folders text,
     * no-filters label and icon row shown, compound indicator hidden.
     */
    void resetUI() {
        mFilterButtonRow.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_arrow_next));
        mFolderFilterLayout.setVisibility(GONE);
        mFolderName.setText(R.string.all_folders);
        mNoFiltersLabel.setVisibility(VISIBLE);
        mIconTitleLayout.setVisibility(VISIBLE);
        mCompoundFilterIndicator.setVisibility(GONE);
        mFilterButtonRow.setVisibility(VISIBLE);
    }

    /**
     * Header shapes; each predicate above sorts these into its group and reaches its
     * AssertionError only for a value its switch does not list.
     */
    public enum FilterLayoutConfiguration {
        NO_FILTER,
        PARENT_JOURNAL_STATIC_BAR,
        CLASS_STATIC_BAR,
        CLASS_STATIC_BAR_NO_SWITCHER,
        CLASS_DYNAMIC_BAR_SWITCHER,
        CLASS_DYNAMIC_BAR_NO_SWITCHER,
    }

    /**
     * Receiver for the two taps wired in configWithParams.
     */
    public interface FilterHeaderCallback {
        void onFilterButtonClicked();
        void onClearFiltersButtonClicked();
    }
}
