/*
 * Shows one calendar day's items in a grid: feed items for parent sessions or the FEED_CALENDAR
 * menu, and prompts otherwise. newInstance stores the ItemDayCount in the arguments, and onCreate
 * reads it back along with any responses saved by onSaveInstanceState. onStart either renders a
 * stored response or builds a callback typed for the current mode and calls reload, which picks
 * the endpoint from the session's filters and a noon timestamp for the day. On success the
 * response is kept and didFinishLoading builds the matching adapter.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.Calendar;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.CalendarItemAdapter;
import seesaw.shadowpuppet.co.seesaw.model.API.CalendarItemsResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptsFeedResponse;
import seesaw.shadowpuppet.co.seesaw.model.AbstractPerson;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.ItemDayCount;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeedFilters;
import seesaw.shadowpuppet.co.seesaw.utils.PromptViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

public class DayItemsFragment extends Fragment {
    /**
     * DAY_COUNT_KEY lives in the arguments; the two response keys live in the saved instance
     * state.
     */
    private static final String DAY_COUNT_KEY = "dayCount";
    private static final String FEED_RESPONSE_KEY = "mFeedItemsResponse";
    private static final String PROMPT_RESPONSE_KEY = "mPromptItemsResponse";
    private CalendarItemsResponse mFeedItemsResponse;
    private PromptsFeedResponse mPromptsItemsResponse;
    private ItemDayCount mDayCount;
    /**
     * reload hands this field to NetworkAdaptor, so onStart must assign it first; onStart and
     * onStop cancel it.
     */
    private NetworkAdaptor.APICallback mApiCallback;
    private GridView mGridView;
    private View mLoadingView;
    private CalendarItemAdapter mItemsAdapter;

    public static DayItemsFragment newInstance(ItemDayCount dayCount) {
        DayItemsFragment fragment = new DayItemsFragment();
        Bundle args = new Bundle();
        args.putSerializable(DAY_COUNT_KEY, dayCount);
        fragment.setArguments(args);
        return fragment;
    }

    private void didFinishLoading() {
        mLoadingView.setVisibility(View.GONE);
        mGridView.setVisibility(View.VISIBLE);

        Session session = Session.getInstance();
        Session.MenuType menuType = session.getMenuType();
        // The same mode test appears in onStart and the click listener; the response field read
        // here and the item casts on click all depend on it matching.
        if (session.isParentSession() || menuType == Session.MenuType.FEED_CALENDAR) {
            mItemsAdapter = new CalendarItemAdapter.CalendarFeedItemsItemAdapter(getActivity(), mFeedItemsResponse.objects.objects);
        }
        else {
            mItemsAdapter = new CalendarItemAdapter.CalendarPromptsItemAdapter(getActivity(), mPromptsItemsResponse.promptsList.objects);
        }
        mGridView.setAdapter(mItemsAdapter);
    }

    private void reload(boolean initialLoad) {
        if (initialLoad) {
            mLoadingView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        }

        FeedFilters feedFilters = Session.getInstance().getFeedFilters();
        AbstractPerson subject;
        String classId;

        // Parent sessions filter by the selected child and that child's class; otherwise the
        // student filter and selected class are used. A null subject means no person filter.
        if (Session.getInstance().isParentSession()) {
            subject = feedFilters.getChild();
            classId = feedFilters.getChildClass().classId;
        } else {
            subject = feedFilters.getStudentFilter();
            classId = feedFilters.getClassObject().classId;
        }

        String personId = subject != null ? subject.ap_getId(): null;
        String tagId = feedFilters.getJournalFeedTag() != null ? feedFilters.getJournalFeedTag().tagId : null;
        // Any time on the day, such as 00:15 or 23:59, is moved to 12:00:00.000 of that same day
        // in the device time zone. Dividing by 1000 then gives the seconds value the endpoints
        // take.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDayCount.getDate());
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long expectedTimestamp = calendar.getTimeInMillis()/1000;

        if (Session.getInstance().isParentSession()) {
            NetworkAdaptor.getParentCalendarItems(classId, expectedTimestamp, subject == null ? null : subject.ap_getId(), tagId, mApiCallback);
        }
        else {
            switch (Session.getInstance().getMenuType()) {
                case PROMPTS_CALENDAR:
                    NetworkAdaptor.getPromptFeedForDate(classId, personId, tagId, expectedTimestamp, mApiCallback);
                    break;
                case FEED_CALENDAR:
                    NetworkAdaptor.getClassCalendarItems(classId, expectedTimestamp, personId, tagId, mApiCallback);
                    break;
                default:
                    // A non-parent session on any other menu type fails here with an exception
                    // instead of issuing a request.
                    throw new IllegalStateException("Invalid MenuType. Should be one of the calendar types; instead received: " + Session.getInstance().getMenuType());
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The day comes from the arguments set in newInstance; restored responses let a recreated
        // fragment skip the network in onStart.
        mDayCount = (ItemDayCount) getArguments().getSerializable(DAY_COUNT_KEY);
        if (savedInstanceState != null) {
            mFeedItemsResponse = (CalendarItemsResponse) savedInstanceState.getSerializable(FEED_RESPONSE_KEY);
            mPromptsItemsResponse = (PromptsFeedResponse) savedInstanceState.getSerializable(PROMPT_RESPONSE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_day_items, container, false);

        mGridView = (GridView) root.findViewById(R.id.grid_view);
        mLoadingView = root.findViewById(R.id.loading_progress);
        // Casts to Item or Prompt using the same mode test as didFinishLoading, because the
        // adapter's element type follows that test.
        mGridView.setOnItemClickListener((adapterView, view1, index, l) -> {
            Session session = Session.getInstance();
            Session.MenuType menuType = session.getMenuType();

            if (menuType == Session.MenuType.FEED_CALENDAR || session.isParentSession()) {
                Item item = (Item) mItemsAdapter.getItem(index);
                Intent intent = new Intent(getActivity(), ItemActivity.class);
                intent.putExtra("ITEM_ID_KEY", item.itemId);
                startActivity(intent);
            } else {
                final Prompt prompt = (Prompt) mItemsAdapter.getItem(index);
                Intent intent = PromptViewUtils.getPromptDetailsIntentForActivity(getActivity(), prompt, PromptViewLayout.ViewMode.DETAIL_EDIT_RESPOND, true);
                startActivityForResult(intent, Constants.REQUEST_CODE_SHOW_PROMPT_DETAILS);
            }
        });
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both fields are saved even when null, so whichever mode loaded can be restored.
        outState.putSerializable(FEED_RESPONSE_KEY, mFeedItemsResponse);
        outState.putSerializable(PROMPT_RESPONSE_KEY, mPromptsItemsResponse);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A request left over from an earlier start is cancelled before deciding whether a new one
        // is needed.
        if (null != mApiCallback) {
            mApiCallback.cancel();
        }
        // A response restored from saved state, or kept from a load before the fragment stopped,
        // is shown again without a new request.
        if(mFeedItemsResponse != null || mPromptsItemsResponse != null) {
            didFinishLoading();
            return;
        }
        Session session = Session.getInstance();
        Session.MenuType menuType = session.getMenuType();

        if (session.isParentSession() || menuType == Session.MenuType.FEED_CALENDAR) {
            // The callback's type matches the mode, so the response lands in the field
            // didFinishLoading reads. A failure only shows an error, so the spinner stays visible.
            mApiCallback = new NetworkAdaptor.APICallback<CalendarItemsResponse>() {
                public void success(CalendarItemsResponse itemList) {
                    mFeedItemsResponse = itemList;
                    didFinishLoading();
                }

                public void failure(NetworkAdaptor.Error error) {
                    DialogUtils.showApiError(getActivity(), error);
                }
            };
        } else {
            mApiCallback = new NetworkAdaptor.APICallback<PromptsFeedResponse>() {
                public void success(PromptsFeedResponse response) {
                    mPromptsItemsResponse = response;
                    didFinishLoading();
                }

                public void failure(NetworkAdaptor.Error error) {
                    DialogUtils.showApiError(getActivity(), error);
                }
            };
        }

        reload(true);

    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart will later reuse any stored response or start a fresh request.
        if (null != mApiCallback) {
            mApiCallback.cancel();
        }
    }

}
