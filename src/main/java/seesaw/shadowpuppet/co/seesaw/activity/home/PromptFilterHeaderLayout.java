/*
 * Specialises the filter header for the prompts list. It hides the student and folder-text parts
 * and shows the view-mode switcher only while the activity-calendar flag is on. The folder look is
 * driven by the session's prompt feed tag. refreshLayout is the entry point that rereads both the
 * flag and the tag.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class PromptFilterHeaderLayout extends FilterHeaderLayout {

    public PromptFilterHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mFilterIcon.setImageResource(R.drawable.ic_folder_fill);
        mFilterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.oceanColorPrimary));
        findViewById(R.id.listrow_filter_by_folder_filter_textview).setVisibility(GONE);
        findViewById(R.id.listrow_filter_by_student_layout).setVisibility(GONE);
        if (!FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("activity-calendar")) {
            mViewModeSwitcher.setVisibility(GONE);
        }
    }

    /**
     * Rechecks the flag on every refresh, so a flag change shows or hides the switcher without
     * rebuilding the view.
     */
    private void configureViewModeSwitcher() {
        if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("activity-calendar")) {
            mViewModeSwitcher.setVisibility(VISIBLE);
        } else {
            mViewModeSwitcher.setVisibility(GONE);
        }
    }

    @Override
    void configureFolderFilter(Tag tag) {
        super.configureFolderFilter(tag);

        if (tag != null) {
            // With a folder chosen, the default filter icon gives way to the tinted folder icon;
            // resetUI shows it again.
            mFilterIcon.setVisibility(GONE);
        }
    }

    public void refreshLayout() {
        Session session = Session.getInstance();
        Tag folderTag = session.getFeedFilters().getPromptFeedTag();
        mFilterButtonRow.setEnabled(true);
        configureViewModeSwitcher();

        // No prompt folder tag means the no-filter look; otherwise the folder row is filled from
        // the tag.
        if (folderTag == null) {
            resetUI();
        } else {
            mNoFiltersLabel.setVisibility(GONE);
            mIconTitleLayout.setVisibility(VISIBLE);
            configureFolderFilter(folderTag);

        }
    }

    @Override
    void resetUI() {
        super.resetUI();
        mFilterIcon.setImageResource(R.drawable.ic_folder_fill);
        mFilterIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.oceanColorPrimary));
        mFilterIcon.setVisibility(VISIBLE);
        // Sets the empty-state text to the filter-by-folder prompt.
        mNoFiltersLabel.setText(getContext().getString(R.string.filter_header_filter_by_folder));
    }

}
