/*
 * Shows a calendar of per-day journal item counts for the session's current feed filters, spanning
 * from a start date up to today. reloadCalendar asks the network layer for counts and hands it the
 * inherited mCallback, and updateUI rebuilds the picker range through initCalendar each time it
 * runs. A journal-tag change event from the event bus triggers a fresh reload. Month paging is
 * hidden, so the whole range scrolls as one view.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.timessquare.CalendarCellView;

import com.google.common.eventbus.Subscribe;

import java.util.Calendar;
import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.model.API.CalendarCountResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class JournalCalendarFragment extends CalendarFragment {
    public static JournalCalendarFragment newInstance() {
        return new JournalCalendarFragment();
    }

    @Override
    protected void initCalendar() {
        // The range starts at the class creation date when a class is set, otherwise at the last
        // count response's minimum date, otherwise one year before now; it always ends at the
        // current moment.
        Date minDate;
        MCClass klass = Session.getInstance().getClassObject();
        if (klass == null) {
            if (mCalendarCountResponse != null) {
                minDate = mCalendarCountResponse.getMinDate();
            }
            else {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.YEAR, -1);
                minDate = cal.getTime();
            }
        }
        else
            minDate = klass.getCreatedDate();

        Calendar cal = Calendar.getInstance();
        mCalendarPickerView.init(minDate, cal.getTime());
        mCalendarPickerView.selectDate(cal.getTime());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Only selects today's date; it does not refetch counts.
        mTodayButton.setOnClickListener(v -> mCalendarPickerView.selectDate(new Date()));

        mNextMonthButton.setVisibility(View.GONE);
        mLastMonthButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void reloadCalendar() {
        super.reloadCalendar();
        FeedFilters filters = Session.getInstance().getFeedFilters();
        // Parent sessions query by the filter's child class and child and pass the folder's tagId;
        // other sessions query by class with an optional student and pass the folder's id(), null
        // when no folder is set.
        if (Session.getInstance().isParentSession()) {
            Tag tag = filters.getJournalFeedTag();
            String tagId = tag != null ? tag.tagId : null;
            NetworkAdaptor.getParentCalendarCounts(filters.getChildClass().classId, filters.getChild().ap_getId(), tagId, mCallback);
        }
        else {
            NetworkAdaptor.getClassCalendarCounts(filters.getClassObject().classId,
                    filters.getStudentFilter() != null ? filters.getStudentFilter().ap_getId() : null,
                    filters.getJournalFeedTag() != null ? filters.getJournalFeedTag().id() : null, mCallback);
        }
    }

    /**
     * Any journal folder change reloads the counts for the new filter.
     */
    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersTagDidChangeEvent event) {
        reloadCalendar();
    }

    @Override
    public void onSelectFolderDialogDidTapFolder(Tag tag) {
        Session.getInstance().getFeedFilters().setJournalFeedTag(tag);
        mSelectFolderDialog.dismiss();

    }

    @Override
    protected void updateUI() {
        super.updateUI();
        updateFolderButtonColor(Session.getInstance().getFeedFilters().getJournalFeedTag());
        initCalendar();
    }

    @Override
    public void decorate(CalendarCellView calendarCellView, Date date) {
        decorateWithCustomString(calendarCellView, date, "item", "items");
    }
}
