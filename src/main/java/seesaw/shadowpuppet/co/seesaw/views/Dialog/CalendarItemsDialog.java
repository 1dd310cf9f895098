/*
 * Shows a dialog that pages through the days in a CalendarCountResponse, with one DayItemsFragment
 * per day, a date title and left/right arrow buttons. newInstance packs the response and starting
 * page into the fragment arguments, and onCreate unpacks them. onCreateView wires the pager and
 * buttons. onStart sizes the window, attaches the adapter once and jumps to mIndex. Every scroll
 * callback stores the position in mIndex and refreshes the title and arrows, so a stop and restart
 * of the dialog returns to the last page shown.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import androidx.legacy.app.FragmentStatePagerAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.CalendarCountResponse;
import seesaw.shadowpuppet.co.seesaw.model.ItemDayCount;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.fragments.DayItemsFragment;

public class CalendarItemsDialog extends DialogFragment implements ViewPager.OnPageChangeListener {
    private static final String INITIAL_INDEX_KEY = "initialIndex";
    private static final String COUNT_RESPONSE_KEY = "countResponse";
    private ViewPager mViewPager;
    private CalendarCountResponse mCalendarCountResponse;
    private DateFormat mDateFormat;

    private ImageButton mLeftButton;
    private ImageButton mRightButton;
    private TextView mTitleView;
    /**
     * Page that onStart jumps to; it starts as the argument value and is then overwritten by every
     * onPageScrolled call.
     */
    private int mIndex;

    /**
     * Arguments go in a Bundle so the framework can rebuild the fragment with them after
     * recreation; the response travels as a Serializable.
     */
    public static CalendarItemsDialog newInstance(CalendarCountResponse countResponse, int initialIndex) {
        CalendarItemsDialog dialog = new CalendarItemsDialog();
        Bundle args = new Bundle();
        args.putSerializable(COUNT_RESPONSE_KEY, countResponse);
        args.putInt(INITIAL_INDEX_KEY, initialIndex);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The left arrow hides on the first page and the right arrow on the last. With three days,
     * page 0 shows only right, page 1 shows both and page 2 shows only left; with one day both
     * hide.
     */
    private void updateButtons() {
        if (mViewPager.getCurrentItem() < 1) {
            mLeftButton.setVisibility(View.INVISIBLE);
        } else {
            mLeftButton.setVisibility(View.VISIBLE);
        }
        if (mViewPager.getCurrentItem() < mCalendarCountResponse.counts.objects.size() - 1) {
            mRightButton.setVisibility(View.VISIBLE);
        } else {
            mRightButton.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTitle() {
        // The pager position indexes straight into counts.objects, so it must stay inside that
        // list.
        ItemDayCount count = mCalendarCountResponse.counts.objects.get(mViewPager.getCurrentItem());
        mTitleView.setText(mDateFormat.format(count.getDate()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCalendarCountResponse = (CalendarCountResponse) getArguments().getSerializable(COUNT_RESPONSE_KEY);
        mIndex = getArguments().getInt(INITIAL_INDEX_KEY);
        // The pattern is formatted with the default locale; EEE is the short day name ("Thu"), which
        // the JVM's formatter knows as well as Android's, where ccc is Android's alone.
        mDateFormat = new SimpleDateFormat("EEE MMM dd, yyyy");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is added, which holds here because the
        // dialog is not yet shown.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Copying the current attributes first means only dimAmount changes; 0.7 darkens what lies
        // behind the dialog by 70%.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.dimAmount = 0.7f;
        dialog.getWindow().setAttributes(lp);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_calendar_items, container, false);
        mTitleView = view.findViewById(R.id.title_label);
        mViewPager = view.findViewById(R.id.view_pager);
        mLeftButton = view.findViewById(R.id.left_button);
        mRightButton = view.findViewById(R.id.right_button);
        // Registers this dialog so page scrolls drive the title and arrow updates.
        mViewPager.setOnPageChangeListener(this);

        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one page with animation; ViewPager clamps the target, and the arrow
                // is already hidden on page 0.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
            }
        });

        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
            }
        });

        return view;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // This fires many times during a drag and after setCurrentItem; position is the leftmost
        // page in view, so dragging back from page 2 updates the title to page 1 before the swipe
        // settles.
        mIndex = position;
        updateTitle();
        updateButtons();
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);

            TypedValue value = new TypedValue();
            // The dimension resource is read as a plain float fraction of the screen.
            getActivity().getResources().getValue(R.dimen.full_screen_dialog_size, value, true);
            float percent = value.getFloat();

            // Casting truncates: a fraction of 0.9 on a 1080x1920 screen gives a 972x1728 window.
            int width = (int) (displayMetrics.widthPixels * percent);
            int height = (int) (displayMetrics.heightPixels * percent);

            dialog.getWindow().setLayout(width, height);
        }

        FragmentManager fm;
        // From API 17 the child manager is used, so the day pages belong to this dialog rather
        // than its host.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //android 4.2 +
            fm = getChildFragmentManager();
        } else {
            fm = getFragmentManager();
        }

        // The adapter is set only on the first start, so a restart keeps the existing pages; the
        // jump to mIndex then runs without animation.
        if (mViewPager.getAdapter() == null) {
            mViewPager.setAdapter(new CalendarItemsAdapter(fm));
        }
        mViewPager.setCurrentItem(mIndex, false);
    }

    private class CalendarItemsAdapter extends FragmentStatePagerAdapter {

        public CalendarItemsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page per day entry.
            return mCalendarCountResponse.counts.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is built fresh from its day entry, and FragmentStatePagerAdapter may
            // destroy and save off-screen pages.
            return DayItemsFragment.newInstance(mCalendarCountResponse.counts.objects.get(position));
        }
    }
}
