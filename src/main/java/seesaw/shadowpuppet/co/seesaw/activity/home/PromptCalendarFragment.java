/*
 * Shows prompt activity counts one month at a time, with last, next and today buttons for moving
 * between months. mStartDate holds the first moment of the viewed month. Paging moves it, then
 * either redraws from counts already fetched or requests that month's counts, from its start to
 * the start of the next month. didFinishLoading records each fetched month in mMonthsLoaded so a
 * revisit skips the network, and a prompt-tag change clears that record. The current date limits
 * how far ahead the buttons go, and the class creation date limits how far back.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.squareup.timessquare.CalendarCellView;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class PromptCalendarFragment extends CalendarFragment {

    /**
     * First moment (00:00:00.000) of the month being shown; set in onCreate, and reset to the
     * current month by initCalendar and the today button.
     */
    private Calendar mStartDate;

    /**
     * Keys of the months whose counts have arrived, in the form built by
     * getKeyForCurrentStartDate.
     */
    private ArrayList<String> mMonthsLoaded = new ArrayList<>();

    public static PromptCalendarFragment newInstance() {
        return new PromptCalendarFragment();
    }

    /**
     * A button is skipped while its view is null; otherwise it is greyed and disabled, or blue and
     * enabled, according to its limit check.
     */
    private void configureMonthPaginationButtons() {
        if (mNextMonthButton != null) {
            if (shouldDisableNextMonthButton()) {
                mNextMonthButton.setEnabled(false);
                mNextMonthButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.light_grey_color));
            }
            else {
                mNextMonthButton.setEnabled(true);
                mNextMonthButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_button_color));
            }
        }
        if (mLastMonthButton != null) {
            if (shouldDisablePreviousMonthButton()) {
                mLastMonthButton.setEnabled(false);
                mLastMonthButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.light_grey_color));
            }
            else {
                mLastMonthButton.setEnabled(true);
                mLastMonthButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_button_color));
            }
        }
    }

    private Calendar getEndOfMonth(Calendar from) {
        Calendar cal = Calendar.getInstance();
        // Setting the day to 1 together with month and year keeps a current day such as the 31st
        // from rolling the date into a later month; the last day, then 23:59:59.999, then give the
        // end of the viewed month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, from.get(Calendar.MONTH));
        cal.set(Calendar.YEAR, from.get(Calendar.YEAR));
        int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, maxDay);

        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        return cal;
    }

    private Calendar getFirstMomentOfNextMonth(Calendar from) {
        // Months run 0 to 11, so December (11) wraps to January (0) of the following year.
        int nextMonth = from.get(Calendar.MONTH) + 1;
        int nextYear =  from.get(Calendar.YEAR);
        if (nextMonth > 11) {
            nextMonth = 0;
            nextYear++;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, nextMonth);
        calendar.set(Calendar.YEAR, nextYear);
        setCalendarToFirstMomentOfMonth(calendar);

        return calendar;
    }

    private String getKeyForCurrentStartDate() {
        // Month index followed by year, so November 2023 gives "102023".
        return "" + mStartDate.get(Calendar.MONTH) + mStartDate.get(Calendar.YEAR);
    }

    private boolean hasLoadedDataForMonth() {
        return mMonthsLoaded.contains(getKeyForCurrentStartDate());
    }

    private void resetDateRanges() {
        mStartDate = setCalendarToFirstMomentOfMonth(Calendar.getInstance());
    }

    /**
     * increment is -1 or +1 from the paging buttons; a month with cached counts is only redrawn,
     * otherwise its counts are fetched with progress shown.
     */
    private void selectMonth(int increment) {
        updateDateRanges(increment);
        if (hasLoadedDataForMonth()) {
            updateUI();
        }
        else {
            reloadCalendar(true);
        }
    }

    private Calendar setCalendarToFirstMomentOfMonth(Calendar calendarObject) {
        int firstDay = calendarObject.getActualMinimum(Calendar.DAY_OF_MONTH);
        calendarObject.set(Calendar.DAY_OF_MONTH, firstDay);

        calendarObject.set(Calendar.HOUR_OF_DAY, 0);
        calendarObject.set(Calendar.MINUTE, 0);
        calendarObject.set(Calendar.SECOND, 0);
        calendarObject.set(Calendar.MILLISECOND, 0);

        return calendarObject;
    }

    private boolean shouldDisableNextMonthButton() {
        Calendar now = Calendar.getInstance();
        Session session = Session.getInstance();
        // A month in an earlier year than now keeps next enabled. Students stop at the current
        // month: with now June 2024, viewing June 2024 disables next. Other users can page up to a
        // year ahead: next stays enabled through May 2025 and is disabled on reaching June 2025.
        if (mStartDate.get(Calendar.YEAR) < now.get(Calendar.YEAR))
            return false;

        int nextMonth = now.get(Calendar.MONTH);
        int nextYear = now.get(Calendar.YEAR) + 1;

        if (session.isLoggedInAsStudentInAnyMode()) {
            if (mStartDate.get(Calendar.MONTH) < nextMonth)
                return false;
        }
        else {
            if (mStartDate.get(Calendar.MONTH) < nextMonth || mStartDate.get(Calendar.YEAR) < nextYear)
                return false;
        }
        return true;
    }

    private boolean shouldDisablePreviousMonthButton() {
        Calendar now = Calendar.getInstance();

        int currentYear = now.get(Calendar.YEAR);

        // A month in a year after now keeps previous enabled. Otherwise previous is disabled only
        // when the viewed year is not after the class creation year and the viewed month is not
        // after its month; with a class created September 2023, viewing September 2023 disables it
        // and October 2023 enables it. This reads the session's class object, so one must be set.
        if (mStartDate.get(Calendar.YEAR) > currentYear)
            return false;

        Calendar classCreatedCal = Calendar.getInstance();
        Session session = Session.getInstance();
        classCreatedCal.setTime(session.getClassObject().getCreatedDate());
        int classMonth = classCreatedCal.get(Calendar.MONTH);
        int classYear = classCreatedCal.get(Calendar.YEAR);

        int startMonth = mStartDate.get(Calendar.MONTH);
        int startYear = mStartDate.get(Calendar.YEAR);

        if (startYear > classYear || startMonth > classMonth)
            return false;

        return true;
    }

    private void updateDateRanges(int increment) {
        // Stepping below January gives December of the previous year, and stepping above December
        // gives January of the next; for example, January 2024 with -1 gives December 2023.
        int proposedMonth = mStartDate.get(Calendar.MONTH) + increment;
        Calendar calendar = Calendar.getInstance();

        if (proposedMonth < 0) {
            calendar.set(Calendar.MONTH, Calendar.DECEMBER);
            calendar.set(Calendar.YEAR, mStartDate.get(Calendar.YEAR) - 1);
        }
        else if (proposedMonth > 11) {
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.YEAR, mStartDate.get(Calendar.YEAR) + 1);
        }
        else {
            calendar.set(Calendar.MONTH, proposedMonth);
            calendar.set(Calendar.YEAR, mStartDate.get(Calendar.YEAR));
        }
        mStartDate = setCalendarToFirstMomentOfMonth(calendar);
    }

    @Override
    protected void didFinishLoading() {
        super.didFinishLoading();
        // Marks the month under the current mStartDate as loaded and limits the picker to that
        // month.
        mMonthsLoaded.add(getKeyForCurrentStartDate());
        mCalendarPickerView.init(mStartDate.getTime(), getEndOfMonth(mStartDate).getTime());
    }

    @Override
    protected void initCalendar() {
        // Always returns to the current month before initializing the picker and selecting today.
        resetDateRanges();
        mCalendarPickerView.init(mStartDate.getTime(), getEndOfMonth(mStartDate).getTime());
        mCalendarPickerView.selectDate(new Date());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetDateRanges();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mLastMonthButton.setOnClickListener(v -> selectMonth(-1));
        mNextMonthButton.setOnClickListener(v -> selectMonth(1));
        // Jumps to the current month and fetches its counts unless they are already loaded.
        mTodayButton.setOnClickListener(v -> {
            resetDateRanges();
            if (hasLoadedDataForMonth()) {
                updateUI();
            }
            else {
                reloadCalendar(true);
            }
        });

        mTodayButton.setVisibility(View.VISIBLE);
        mLastMonthButton.setVisibility(View.VISIBLE);
        mNextMonthButton.setVisibility(View.VISIBLE);
        mNextMonthButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_button_color));
        mLastMonthButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.blue_button_color));

        if (!FeedItemsAndCalendarModeSwitcher.shouldShowSwitcherForPromptsFeed(getActivity()))
            mModeSwitcher.setVisibility(View.GONE);

        return view;
    }

    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersPromptTagDidChangeEvent event) {
        // The cached months were counted under the previous folder, so the record is cleared and
        // any month revisited is fetched again.
        mMonthsLoaded.clear();
        reloadCalendar();
    }

    @Override
    public void onSelectFolderDialogDidTapFolder(Tag tag) {
        Session.getInstance().getFeedFilters().setPromptFeedTag(tag);
        mSelectFolderDialog.dismiss();
    }

    @Override
    public void reloadCalendar(boolean showProgress) {
        super.reloadCalendar(showProgress);
        FeedFilters filters = Session.getInstance().getFeedFilters();
        // The range is sent as Unix seconds, from the month's first moment to the first moment of
        // the next month; for example, March 2024 runs to April 1 at 00:00 local time.
        NetworkAdaptor.getPromptCalendarCounts(filters.getClassObject().classId,
                filters.getStudentFilter() != null ? filters.getStudentFilter().ap_getId() : null, filters.getPromptFeedTagId(),
                mStartDate.getTimeInMillis()/1000, getFirstMomentOfNextMonth(mStartDate).getTimeInMillis()/1000, mCallback);
    }

    @Override
    protected void updateUI() {
        super.updateUI();
        configureMonthPaginationButtons();
        updateFolderButtonColor(Session.getInstance().getFeedFilters().getPromptFeedTag());
        // Rebuilds the picker for the viewed month, so a page change shows the new month's cells.
        mCalendarPickerView.init(mStartDate.getTime(), getEndOfMonth(mStartDate).getTime());
    }

    @Override
    public void decorate(CalendarCellView calendarCellView, Date date) {
        decorateWithCustomString(calendarCellView, date, "activity", "activities");
    }
}
