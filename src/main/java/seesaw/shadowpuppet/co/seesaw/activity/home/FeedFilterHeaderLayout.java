/*
 * Fills a filter header from the session's feed filters. The folder tag depends on the menu: the
 * journal tag for FEED, the prompt tag for PROMPTS, and none for other menus. Except in parent
 * sessions, the student filter is also read. refreshLayout either resets the header to a
 * no-filters label, or shows the person row, the folder row and a compound indicator when both
 * filters are set. The button row, icon, label and folder fields it touches come from the
 * FilterHeaderLayout base class, whose populateFolderInfo and resetUI are extended here.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPerson;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * Filter header showing the active student and folder filters of the feed.
 */
public class FeedFilterHeaderLayout extends FilterHeaderLayout {

    // Variables
    private LinearLayout mPersonFilterLayout;
    private ImageView mPersonIcon;
    private TextView mPersonNameTextView;

    /**
     * The base class has inflated filter_header_layout into this view; the person filter subviews
     * are looked up in it.
     */
    public FeedFilterHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPersonFilterLayout = (LinearLayout) findViewById(R.id.listrow_filter_by_student_layout);
        mPersonIcon = (ImageView) findViewById(R.id.listrow_filter_by_student_student_icon);
        mPersonNameTextView = (TextView) findViewById(R.id.listrow_filter_by_student_student_text);
    }

    /**
     * The header does not update itself; callers run this after the session's filters or menu type
     * change.
     */
    public void refreshLayout() {

        Session session = Session.getInstance();
        FeedFilters feedFilter = session.getFeedFilters();
        Session.MenuType menuType = session.getMenuType();

        // Both stay null for menu types other than FEED and PROMPTS. That leads to the no-filters
        // state unless a student filter is set.
        Tag tag = null;
        AbstractPerson person = null;

        if (menuType == Session.MenuType.FEED) {
            tag = feedFilter.getJournalFeedTag();
        } else if (menuType == Session.MenuType.PROMPTS) {
            tag = feedFilter.getPromptFeedTag();
        }

        // In parent sessions person stays null, so no student filter is ever shown.
        if(!session.isParentSession()) {
            person = feedFilter.getStudentFilter();
        }

        // The button row is re-enabled on every refresh, before any branch below hides or restyles
        // it.
        mFilterButtonRow.setEnabled(true);
        configureViewModeSwitcher();

        if (person == null && tag == null) {
            resetUI();
        } else {
            mNoFiltersLabel.setVisibility(View.GONE);

            mIconTitleLayout.setVisibility(isDynamicBar() ? View.GONE : View.VISIBLE);

            configurePersonFilter(person);
            configureFolderFilter(tag);
            // Depends only on the two values, not on the visibility the two calls above gave the
            // rows.
            configureCompoundFilter(person, tag);
        }

    }

    private void configureViewModeSwitcher() {
        mViewModeSwitcher.setVisibility(isSwitchable() ? VISIBLE : GONE);
    }

    private void configurePersonFilter(AbstractPerson person) {
        // In refreshLayout, person is already null for parent sessions; this check hides the row
        // for parents whatever is passed in.
        if (Session.getInstance().isParentSession()) {
            mPersonFilterLayout.setVisibility(GONE);
            return;
        }

        if (person == null) {
            mPersonFilterLayout.setVisibility(GONE);
            return;
        }

        populatePersonInfo(person);

    }

    @Override
    void configureFolderFilter(Tag tag) {
        if (tag == null) {
            mFolderFilterLayout.setVisibility(GONE);
            return;
        }

        populateFolderInfo(tag);
    }

    private void configureCompoundFilter(AbstractPerson person, Tag tag) {
        // Shown only when a student filter and a folder filter are both active; a single filter
        // hides it.
        if (person != null && tag != null) {
            mCompoundFilterIndicator.setVisibility(VISIBLE);
            return;
        }

        mCompoundFilterIndicator.setVisibility(GONE);
    }

    private void populatePersonInfo(AbstractPerson person) {

        mPersonFilterLayout.setVisibility(View.VISIBLE);

        Context context = getContext();
        Session session = Session.getInstance();
        // Teachers, and other sessions whose class has approvedItemsVisibleToClass set, get the
        // collapse button. refreshLayout calls configureFolderFilter after this, so an active
        // folder tag makes the row visible again even when this branch hides it.
        if (session.isTeacherSession() || session.getClassObject().approvedItemsVisibleToClass) {
            mFilterButtonRow.setVisibility(VISIBLE);
            mFilterButtonRow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_collapse));
        } else {
            mFilterButtonRow.setVisibility(GONE);
        }

        ImageUtils.loadRoundedCornersImage(context, person.ap_getImageUrl(), mPersonIcon);

        mPersonNameTextView.setText(person.ap_getName());
    }

    @Override
    public void populateFolderInfo(Tag tag) {
        super.populateFolderInfo(tag);

        // Shows the collapse button whenever a folder is displayed, overriding a hide done for the
        // person row, and hides the generic filter icon.
        mFilterButtonRow.setVisibility(VISIBLE);
        mFilterButtonRow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_collapse));
        mFilterIcon.setVisibility(GONE);
    }

    @Override
    void resetUI() {
        super.resetUI();

        mPersonFilterLayout.setVisibility(GONE);
        mFilterIcon.setVisibility(GONE);

        // Parents see the all_folders text; other sessions see class_header_no_filters.
        if (Session.getInstance().isParentSession()) {
            mNoFiltersLabel.setText(R.string.all_folders);
        } else {
            mNoFiltersLabel.setText(R.string.class_header_no_filters);
        }
    }
}
