package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.google.common.eventbus.Subscribe;

import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.CalendarCellDecorator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.EditFolderActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.CalendarCountResponse;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.CannotConnectToServerErrorView;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.CalendarItemsDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.SelectFolderDialog;

/**
 * Shows per-day item counts for the current feed filters. It acts as its own day decorator,
 * selectable-date filter and cell click interceptor, so only days with at least one item can be
 * picked.
 */
public class CalendarFragment extends Fragment implements CalendarCellDecorator, CalendarPickerView.DateSelectableFilter, CalendarPickerView.CellClickInterceptor, SelectFolderDialog.SelectFolderDialogCallbacks  {

    protected NetworkAdaptor.APICallback mCallback;
    protected CalendarCountResponse mCalendarCountResponse;
    protected CalendarPickerView mCalendarPickerView;
    /**
     * Month paging for subclasses that show one month at a time. They are null when the layout has
     * no left_button or right_button.
     */
    protected ImageButton mLastMonthButton;
    protected ImageButton mNextMonthButton;
    protected View mTodayButton;
    protected FeedItemsAndCalendarModeSwitcher mModeSwitcher;
    /**
     * Set while the folder picker opened from the folder button is shown.
     */
    protected SelectFolderDialog mSelectFolderDialog;
    private ImageButton mFolderButton;
    private CannotConnectToServerErrorView mErrorView;
    private View mProgressView;
    private View mContentView;
    private View mEmptyView;
    private boolean mReloadOnStart;

    public static CalendarFragment newInstance() {
        return new CalendarFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Cancels any pending count request when the fragment stops. If the counts had not arrived,
     * onStart loads them again; otherwise the calendar keeps whatever had loaded before.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mCallback != null) {
            mReloadOnStart = mCalendarCountResponse == null;
            mCallback.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mReloadOnStart) {
            mReloadOnStart = false;
            reloadCalendar();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregistration in onDestroy, so the filter-change
        // handlers below run for the whole fragment lifetime.
        AppConfig.getInstance().getEventBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppConfig.getInstance().getEventBus().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        mErrorView = (CannotConnectToServerErrorView) view.findViewById(R.id.error_view);
        mProgressView = view.findViewById(R.id.loading_progress);
        mCalendarPickerView = (CalendarPickerView) view.findViewById(R.id.calendar_view);
        mContentView = view.findViewById(R.id.content_view);
        mEmptyView = view.findViewById(R.id.empty_view);

        FeedItemsAndCalendarModeSwitcher modeSwitcherView = (FeedItemsAndCalendarModeSwitcher) view.findViewById(R.id.view_mode_switcher);
        modeSwitcherView.setSwitcherType(FeedItemsAndCalendarModeSwitcher.SwitcherType.CALENDAR);
        mModeSwitcher = modeSwitcherView;
        View todayBtn = view.findViewById(R.id.today_button);
        mTodayButton = todayBtn;
        mLastMonthButton = (ImageButton) view.findViewById(R.id.left_button);
        mNextMonthButton = (ImageButton) view.findViewById(R.id.right_button);
        mFolderButton = (ImageButton) view.findViewById(R.id.folder_button);
        // The folder picker is offered only where the layout has a folder button.
        if (mFolderButton != null) {
            mFolderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectFolderDialog = new SelectFolderDialog(getActivity(), CalendarFragment.this);
                    mSelectFolderDialog.show();
                }
            });
        }
        todayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendarPickerView.selectDate(new Date());
            }
        });

        mErrorView.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadCalendar();
            }
        });

        // A restored response skips the network call on recreation. This relies on
        // CalendarCountResponse being Serializable under the same key used in onSaveInstanceState.
        if (savedInstanceState != null) {
            mCalendarCountResponse = (CalendarCountResponse) savedInstanceState.getSerializable("mCalendarCountResponse");
        }

        mCalendarPickerView.setDecorators(Arrays.asList((CalendarCellDecorator) this));
        mCalendarPickerView.setDateSelectableFilter(this);
        mCalendarPickerView.setCellClickInterceptor(this);
        initCalendar();
        // A null response means nothing has loaded yet, since reloadCalendar clears it before each
        // request.
        if (mCalendarCountResponse == null) {
            reloadCalendar();
        } else {
            didFinishLoading();
        }

        return view;
    }

    /**
     * The picker needs a valid range before data arrives: today to one year ahead.
     * didFinishLoading replaces it with the loaded range. Subclasses set their own range.
     */
    protected void initCalendar() {
        Date today = new Date();
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        mCalendarPickerView.init(today, nextYear.getTime());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mCalendarCountResponse", mCalendarCountResponse);
    }

    public void reloadCalendar() {
        reloadCalendar(true);
    }

    /**
     * Cancels the previous request so only the newest response is applied. The response is cleared
     * first, so decorate and isDateSelectable treat every day as zero while loading. Without
     * showProgress the calendar stays visible while the counts load.
     */
    public void reloadCalendar(boolean showProgress) {

        if (mCallback != null) {
            mCallback.cancel();
        }

        mCalendarCountResponse = null;
        if (showProgress) {
            mProgressView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        }
        mErrorView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);

        mCallback = new NetworkAdaptor.APICallback<CalendarCountResponse>() {
            @Override
            public void success(CalendarCountResponse calendarCountResponse) {
                mCalendarCountResponse = calendarCountResponse;
                didFinishLoading();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(getActivity(), error);
                mErrorView.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);
            }
        };

        FeedFilters feedFilters = Session.getInstance().getFeedFilters();

        // Parents query by the child's class and child. Teachers and students query by class with
        // an optional student filter. A null tag or prompt id is passed through as "no filter".
        // For any other menu type no request is sent and the progress view stays visible.
        if (Session.getInstance().isParentSession()) {
            Tag tag = feedFilters.getJournalFeedTag();
            String tagId = (tag != null) ? tag.tagId : null;
            NetworkAdaptor.getParentCalendarCounts(feedFilters.getChildClass().classId, feedFilters.getChild().ap_getId(), tagId, mCallback);

        } else {
            String classId = feedFilters.getClassObject().classId;
			String studentId = feedFilters.getStudentFilter() != null ? feedFilters.getStudentFilter().ap_getId() : null;
            Session.MenuType menuType = Session.getInstance().getMenuType();


            if (menuType == Session.MenuType.FEED_CALENDAR) {
                String tagId = feedFilters.getJournalFeedTag() != null ? feedFilters.getJournalFeedTag().tagId : null;
                NetworkAdaptor.getClassCalendarCounts(classId, studentId, tagId, mCallback);
            } else if (menuType == Session.MenuType.PROMPTS_CALENDAR) {
                String promptId = feedFilters.getPromptFeedTag() != null ? feedFilters.getPromptFeedTag().tagId : null;
                NetworkAdaptor.getPromptCalendarCounts(classId, studentId, promptId, mCallback);
            }

        }
    }

    /**
     * Requires mCalendarCountResponse to be non-null. With no counts only the empty view shows and
     * the picker keeps its earlier range. Otherwise the range runs from the earliest counted date
     * to today, with today selected. updateUI runs last in both cases.
     */
    protected void didFinishLoading() {
        mProgressView.setVisibility(View.GONE);

        if (mCalendarCountResponse.counts.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mContentView.setVisibility(View.VISIBLE);
            Date today = new Date();
            // The picker's end date is exclusive, so the range ends a day on to take in today.
            mCalendarPickerView.init(mCalendarCountResponse.getMinDate(), new Date(today.getTime() + 24 * 3600 * 1000L));
            mCalendarPickerView.selectDate(today);
        }
        updateUI();
    }

    /**
     * Shows the counts already loaded, without a request. Subclasses redraw their own controls and
     * picker range after calling this.
     */
    protected void updateUI() {
        mProgressView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
    }

    /**
     * The folder button is tinted while a folder filter is set.
     */
    protected void updateFolderButtonColor(Tag tag) {
        if (mFolderButton != null) {
            int color = (tag != null) ? R.color.blue_button_color : R.color.text_gray;
            mFolderButton.setColorFilter(ContextCompat.getColor(getActivity(), color));
        }
    }

    /**
     * Sets the tapped folder, or clears it for null, on the feed this calendar shows. The filter
     * event that follows reloads the counts.
     */
    @Override
    public void onSelectFolderDialogDidTapFolder(Tag tag) {
        if (Session.getInstance().getMenuType() == Session.MenuType.PROMPTS_CALENDAR) {
            Session.getInstance().getFeedFilters().setPromptFeedTag(tag);
        } else {
            Session.getInstance().getFeedFilters().setJournalFeedTag(tag);
        }
        mSelectFolderDialog.dismiss();
    }

    @Override
    public void onSelectFolderDialogDidTapCreateFolder() {
        // The listener must be set before dismiss, so the folder editor opens only after the
        // dialog has closed.
        mSelectFolderDialog.setOnDismissListener(dialog -> {
            Intent intent = new Intent(getActivity(), EditFolderActivity.class);
            getActivity().startActivity(intent);
        });
        mSelectFolderDialog.dismiss();
    }

    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersPromptTagDidChangeEvent event) {
        reloadCalendar();
    }

    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersStudentDidChangeEvent event) {
        reloadCalendar();
    }

    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersTagDidChangeEvent event) {
        reloadCalendar();
    }

    @Subscribe
    public void handleFilterDidChangeEvent(FeedFilters.FeedFiltersClassDidChangeEvent event) {
        reloadCalendar();
    }

    @Override
    public void decorate(CalendarCellView cellview, Date date) {
        // The month view resets each cell to its day number before decorating, so a cell without
        // items shows only the day. The singular and plural formats are chosen by count, e.g. 3
        // gives "3 items" under the day.
        int count = 0;
        if (mCalendarCountResponse != null)
            count = mCalendarCountResponse.getCount(date);

        if (count > 0) {
            String text = StringUtils.getString(count, "%d item", "%d items");
            cellview.getDayOfMonthTextView().append("\n" + text);
        }
    }

    /**
     * Like decorate, with the caller's words for one and for several, e.g. "activity" and
     * "activities".
     */
    protected void decorateWithCustomString(CalendarCellView cellview, Date date, String singular, String plural) {
        int count = 0;
        if (mCalendarCountResponse != null)
            count = mCalendarCountResponse.getCount(date);

        if (count > 0) {
            String text = StringUtils.getString(count, "%d " + singular, "%d " + plural);
            cellview.getDayOfMonthTextView().append("\n" + text);
        }
    }

    @Override
    public boolean isDateSelectable(Date date) {
        int count = 0;
        if (mCalendarCountResponse != null)
            count = mCalendarCountResponse.getCount(date);
        return count > 0;
    }

    /**
     * Returns false for dates absent from the response so the picker handles the click itself.
     * This assumes the response is loaded, since it is dereferenced without a null check.
     */
    @Override
    public boolean onCellClicked(Date date) {
        int index = mCalendarCountResponse.getIndex(date);
        if (index < 0) {
            return false;
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // An existing dialog under the same tag is removed first, so at most one items dialog is
        // shown. The back stack entry lets Back undo the transaction.
        Fragment prev = getFragmentManager().findFragmentByTag("CalendarItemsDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DialogFragment fragment = CalendarItemsDialog.newInstance(mCalendarCountResponse, index);
        // Retained so the dialog instance survives configuration changes.
        fragment.setRetainInstance(true);
        fragment.show(ft, "CalendarItemsDialog");

        return true;
    }

}
