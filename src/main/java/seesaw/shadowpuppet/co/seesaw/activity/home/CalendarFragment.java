package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.eventbus.Subscribe;

import com.squareup.timessquare.CalendarCellView;
import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.CalendarCellDecorator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import seesaw.shadowpuppet.co.seesaw.R;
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

/**
 * Shows per-day item counts for the current feed filters. It acts as its own day decorator,
 * selectable-date filter and cell click interceptor, so only days with at least one item can be
 * picked.
 */
public class CalendarFragment extends Fragment implements CalendarCellDecorator, CalendarPickerView.DateSelectableFilter, CalendarPickerView.CellClickInterceptor  {

    private NetworkAdaptor.APICallback mCallback;
    private CalendarCountResponse mCalendarCountResponse;
    private CalendarPickerView mCalendarPickerView;
    private CannotConnectToServerErrorView mErrorView;
    private View mProgressView;
    private View mContentView;
    private View mEmptyView;

    public static CalendarFragment newInstance() {
        return new CalendarFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Cancels any pending count request when the fragment stops. Nothing here restarts it, so the
     * calendar keeps whatever had loaded before.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mCallback != null) {
            mCallback.cancel();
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
        View todayBtn = view.findViewById(R.id.today_button);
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
        // The picker needs a valid range before data arrives: today to one year ahead.
        // didFinishLoading replaces it with the loaded range.
        Date today = new Date();
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        mCalendarPickerView.init(today, nextYear.getTime());
        // A null response means nothing has loaded yet, since reloadCalendar clears it before each
        // request.
        if (mCalendarCountResponse == null) {
            reloadCalendar();
        } else {
            didFinishLoading();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("mCalendarCountResponse", mCalendarCountResponse);
    }

    /**
     * Cancels the previous request so only the newest response is applied. The response is cleared
     * first, so decorate and isDateSelectable treat every day as zero while loading.
     */
    public void reloadCalendar() {

        if (mCallback != null) {
            mCallback.cancel();
        }

        mCalendarCountResponse = null;
        mProgressView.setVisibility(View.VISIBLE);
        mContentView.setVisibility(View.GONE);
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
     * to today, with today selected.
     */
    private void didFinishLoading() {
        mProgressView.setVisibility(View.GONE);

        if (mCalendarCountResponse.counts.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mContentView.setVisibility(View.VISIBLE);
            Date today = new Date();
            mCalendarPickerView.init(mCalendarCountResponse.getMinDate(), today);
            mCalendarPickerView.selectDate(today);
        }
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
        // Cells without items get a null count text, which clears any label left from an earlier
        // bind. The singular and plural formats are chosen by count, e.g. 3 gives "3 items".
        int count = 0;
        if (mCalendarCountResponse != null)
            count = mCalendarCountResponse.getCount(date);

        if (count > 0) {
            String text = StringUtils.getString(count, "%d item", "%d items");
            cellview.setCountText(text);
        } else {
            cellview.setCountText(null);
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
