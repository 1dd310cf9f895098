/*
 * Lists the prompt filter choices from PromptsUtils as tappable rows, each with an icon, a label,
 * an optional badge and, when a feature flag is on, a folder button. The adapter holds the
 * selected filter; tapping a different row updates it, rebinds only the old and new rows, and
 * posts the new FilterType on the app event bus. setSelectedFilterType lets outside code change
 * the selection and redraw every row. Each row's folder button opens a folder dialog through the
 * callback, and its icon and tint follow the session's selected folder tag.
 */
package seesaw.shadowpuppet.co.seesaw.activity.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptsUtils.FilterType;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class PromptsFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // region Interfaces
    public interface FilterCallback {
        void didTapCreateFolder();
        void didTapToOpenFolderDialog();
    }
    // endregion

    // region Constructor
    public PromptsFilterAdapter(FilterCallback filterCallback, FilterType currentFilter) {
        mFilterCallback = filterCallback;
        mFilterType = currentFilter;
    }
    // endregion

    // region ViewHolder Class
    private static class ClassPromptsFilterViewHolder extends RecyclerView.ViewHolder {
        // region Constructor
        private ClassPromptsFilterViewHolder(View view) {
            super(view);

            mItemView = view;

            mImageView = view.findViewById(R.id.filter_image_view);
            mSubjectTextView = view.findViewById(R.id.subject_text);
            mBadgeView = view.findViewById(R.id.badge_text_view);

            // This listener only marks the row selected; onBindViewHolder replaces it with the
            // adapter's listener, so it applies only before the first bind.
            mItemView.setOnClickListener((View v) -> {
                setSelected(true);
            });

            // The same button is looked up again in onCreateViewHolder, where its click listener
            // is attached.
            mFolderFilterButton = (ImageButton) view.findViewById(R.id.filter_by_folder);
        }
        // endregion

        // region Member Data
        private View mItemView;
        private ImageView mImageView;
        private TextView mBadgeView;
        private TextView mSubjectTextView;
        private FilterType mFilterType;
        private ImageButton mFolderFilterButton;
        // endregion

        // region Helper Methods
        private void setBadgeCount(int badgeCount) {
            if (badgeCount == 0) {
                setBadgeViewHidden(true);
            } else {
                mBadgeView.setText(String.format(Locale.getDefault(), "%d", badgeCount));
                setBadgeViewHidden(false);
                AppTheme.setThemeToViews(mBadgeView);
            }
        }

        private void setBadgeViewHidden(boolean hidden) {
            // INVISIBLE keeps the badge's space in the layout, so the label does not shift when a
            // count appears.
            mBadgeView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }

        /**
         * Each case sets the label, the icon and the badge, so a recycled row keeps nothing from
         * its previous filter; the default case leaves the row's previous contents in place.
         */
        private void setFilterType(FilterType filterType) {
            mFilterType = filterType;
            Context context = mItemView.getContext();

            switch (filterType) {
                case ALL:
                    mSubjectTextView.setText(R.string.prompt_feed_filter_all);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lightbulb));
                    setBadgeViewHidden(true);
                    break;
                case SHARED_TO_CLASS:
                    mSubjectTextView.setText(R.string.prompt_feed_filter_shared);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_lightbulb));
                    setBadgeViewHidden(true);
                    break;
                case NEEDS_RESPONSE:
                    mSubjectTextView.setText(R.string.prompt_feed_filter_waiting_for_response);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_time));
                    // The only filter with a badge; its count is read on every bind for the
                    // session's current class, so the session must have a class object.
                    String classId = Session.getInstance().getClassObject().classId;
                    int needsResponsePromptsCount = ClassNotificationCountManager.getInstance().badgeCountForAwaitingResponsePrompt(classId);
                    setBadgeCount(needsResponsePromptsCount);
                    break;
                case SCHEDULED_FOR_LATER:
                    mSubjectTextView.setText(R.string.prompt_feed_filter_scheduled);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_time));
                    setBadgeViewHidden(true);
                    break;
                case ARCHIVED:
                    mSubjectTextView.setText(R.string.prompts_archived);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_archived));
                    setBadgeViewHidden(true);
                    break;
                case TO_DO:
                    mSubjectTextView.setText(R.string.prompt_feed_filter_to_do);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.feed_add_item_button));
                    setBadgeViewHidden(true);
                    break;
                case IN_PROGRESS:
                    mSubjectTextView.setText(R.string.prompts_in_progress);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.drafts_orange));
                    setBadgeViewHidden(true);
                    break;
                case DONE:
                    mSubjectTextView.setText(R.string.done);
                    mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.green_check_toolbar));
                    setBadgeViewHidden(true);
                    break;
                default:
                    break;
            }
        }

        private void setOnClickListener(View.OnClickListener onClickListener) {
            mItemView.setOnClickListener(onClickListener);
        }

        /**
         * Selected rows get white label text and unselected rows gray, with the item view's
         * selected state set to match.
         */
        private void setSelected(boolean selected) {
            mItemView.setSelected(selected);

            if (selected) {
                mSubjectTextView.setTextColor(Color.WHITE);
            } else {
                mSubjectTextView.setTextColor(mItemView.getResources().getColor(R.color.text_gray));
            }

            // The flag is evaluated on every selection change, so toggling it takes effect as rows
            // are rebound.
            Boolean isFeatureFiltersFoldersEnabled = FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("filter-activity-feed-in-folders");
            if (isFeatureFiltersFoldersEnabled) {
                if (selected) {
                    // With no folder tag selected the button shows the outline icon tinted in the
                    // theme color; with a tag it shows the filled icon tinted in that tag's color.
                    Tag selectedTag = Session.getInstance().getFeedFilters().getPromptFeedTag();
                    if (selectedTag == null) {
                        mFolderFilterButton.setImageResource(R.drawable.ic_folder2_fill);
                        mFolderFilterButton.setColorFilter(ContextCompat.getColor(mItemView.getContext(), R.color.oceanColorPrimary));
                    } else {
                        mFolderFilterButton.setImageResource(R.drawable.ic_folder_fill);
                        mFolderFilterButton.setColorFilter(selectedTag.getColor());
                    }
                    mFolderFilterButton.setVisibility(View.VISIBLE);
                } else {
                    mFolderFilterButton.setVisibility(View.GONE);
                }
            } else {
                // Always need to make sure this value is set to GONE. Otherwise, old view holders
                // might still be configured to be visible, even if the flag has now been turned off.
                mFolderFilterButton.setVisibility(View.GONE);
            }
        }
        // endregion
    }
    // endregion

    // region Member Data
    private FilterCallback mFilterCallback;
    /**
     * Read once when the adapter is created; list indices are the row positions.
     */
    private List<FilterType> mFilterTypes = PromptsUtils.getFilterTypes();
    private FilterType mFilterType;
    // endregion

    // region Private Helper Methods
    private FilterType getFilterTypeAtPosition(int position) {
        return mFilterTypes.get(position);
    }

    /**
     * Returns -1 when the filter is not in the list.
     */
    private int getPositionForFilterType(FilterType filterType) {
        return mFilterTypes.indexOf(filterType);
    }
    // endregion

    // region Public Helper Methods
    public void setSelectedFilterType(FilterType filterType) {
        // Choosing the filter that is already selected skips the redraw.
        if (mFilterType != filterType) {
            mFilterType = filterType;
            notifyDataSetChanged();
        }
    }
    // endregion

    // region RecyclerView.Adapter Overrides
    @Override
    public int getItemCount() {
        return mFilterTypes.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ClassPromptsFilterViewHolder promptsFilterViewHolder = (ClassPromptsFilterViewHolder) holder;
        FilterType filterType = getFilterTypeAtPosition(position);
        promptsFilterViewHolder.setFilterType(filterType);

        // Captures this bind's filter and is replaced on each bind, so a recycled row acts for its
        // current filter.
        promptsFilterViewHolder.setOnClickListener((View v) -> {
            if (filterType != mFilterType) {
                // The previous filter is kept so its row can be rebound as unselected. If the old
                // filter sits at position 0 and the new one at 3, only rows 0 and 3 rebind.
                FilterType lastFilterType = mFilterType;
                mFilterType = filterType;
                notifyItemChanged(getPositionForFilterType(lastFilterType));
                notifyItemChanged(getPositionForFilterType(mFilterType));
                // Posted after the field and rows are updated, so subscribers see the new
                // selection already applied.
                AppConfig.getInstance().getEventBus().post(mFilterType);
            }
        });

        // Selection is derived from the adapter's field on each bind, not stored in the holder.
        promptsFilterViewHolder.setSelected(mFilterType == filterType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent but not attached, so the row gets layout params from the
        // RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.class_prompts_filter_row_layout, parent, false);
        ClassPromptsFilterViewHolder promptsFilterViewHolder = new ClassPromptsFilterViewHolder(view);

        // Attached once at creation, because opening the folder dialog does not depend on the
        // row's position.
        ImageButton createFolderButton = (ImageButton) view.findViewById(R.id.filter_by_folder);
        createFolderButton.setOnClickListener((View v) -> {
            mFilterCallback.didTapToOpenFolderDialog();
        });

        return promptsFilterViewHolder;
    }
    // endregion
}
