/*
 * Shows a walkthrough as a paged dialog. The walkthrough type name comes in through the arguments,
 * and onCreate reads it and locks the activity to portrait. onCreateView loads the title, text
 * arrays and image array for that type, builds one WalkthroughFamilyFragment page per body text
 * entry, and wires up the pager, page indicator and buttons. mCurrentIndex is shared between the
 * page-change listener, which sets it on swipes, and the next button, which advances it. Exit,
 * next on the last page, and cancel all report back to the host activity, and dismissal hands
 * orientation back to the sensor.
 */
package seesaw.shadowpuppet.co.seesaw.walkthroughs.view;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.suiyiyi.pagecontrol.PageControl;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.adapter.WalkthroughAdapter;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.presenter.Walkthrough;

/**
 * The host activity must implement WalkthroughView; onCreate enforces this, which is what lets the
 * listeners cast getActivity() without a check.
 */
public class WalkthroughDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener,
        DialogInterface.OnDismissListener {

    private static final String LOG_TAG = WalkthroughDialogFragment.class.getSimpleName();

    /**
     * These keys are shared with WalkthroughFamilyFragment, which reads each page's Bundle with
     * them; the type key is used both in this dialog's arguments and in every page's arguments.
     */
    public static final String BUNDLE_KEY_WALKTHROUGH_TYPE = "bundle_walkthrough_type";
    public static final String BUNDLE_KEY_PAGE_TEXT = "bundle_page_text";
    public static final String BUNDLE_KEY_PAGE_SUBTEXT = "bundle_page_subtitle";
    public static final String BUNDLE_KEY_PAGE_TITLE = "bundle_page_title";
    public static final String BUNDLE_KEY_IMAGE_RESOURCE = "bundle_image_resource";
    /**
     * Button icons are built lazily by createButtons and reused on every page change.
     */
    private Drawable mNextArrow;
    private Drawable mFinishedCheck;

    private ViewPager mViewPager;
    /**
     * The page the next button acts on, kept in step with the pager by onPageSelected and advanced
     * by getNextIndex.
     */
    private int mCurrentIndex;
    private PageControl mPageIndicator;
    private TextView mMainTitleTextView;
    private ImageView mExitButton;
    private ImageView mNextButton;
    private WalkthroughAdapter mAdapter;
    private String mType;
    private String[] mBodyText;
    private String[] mBodySubtext;
    private TypedArray mDrawablesArray;
    /**
     * Comes from the body text array length; the subtext and image arrays are read at the same
     * positions, so they need at least this many entries.
     */
    private int mPageCount;
    private String mTitleText;

    /**
     * Builds one page Bundle for each index from the parallel arrays. Subtext is added only when
     * configureValues loaded it (the upgrade type), so new-user pages fall back to the page
     * fragment's empty default. getResourceId yields 0 for an entry that is not a resource. This
     * must run after configureValues and before mDrawablesArray is recycled.
     */
    private void addAdapterPages() {
        for (int i = 0; i < mPageCount; i++) {
            Bundle args = new Bundle();
            if (mBodySubtext != null) {
                args.putString(BUNDLE_KEY_PAGE_SUBTEXT, mBodySubtext[i]);
            }
            args.putString(BUNDLE_KEY_PAGE_TEXT, mBodyText[i]);
            args.putInt(BUNDLE_KEY_IMAGE_RESOURCE, mDrawablesArray.getResourceId(i, 0));
            args.putString(BUNDLE_KEY_WALKTHROUGH_TYPE, mType);
            WalkthroughFamilyFragment frag = WalkthroughFamilyFragment.newInstance(args);
            mAdapter.addPage(frag, mTitleText);
        }
    }

    /**
     * Needs findViews to have run first, because it writes to the page indicator and the title
     * view. The branches compare mType with the enum constant names stored by newInstance.
     */
    private void configureValues() {
        Resources resources = getResources();
        if (mType.equals(Walkthrough.WalkthroughType.FAMILY_NEW_USER.name())) {
            mTitleText = getString(R.string.walkthrough_family_new_main_title);
            mBodyText = resources.getStringArray(R.array.walkthrough_family_new_text);
            mDrawablesArray = resources.obtainTypedArray(R.array.walkthrough_family_new_images);
        } else if (mType.equals(Walkthrough.WalkthroughType.FAMILY_UPGRADE.name())) {
            mTitleText = getString(R.string.walkthrough_family_upgrade_main_title);
            mBodyText = resources.getStringArray(R.array.walkthrough_family_upgrade_body_text);
            mBodySubtext = resources.getStringArray(R.array.walkthrough_family_upgrade_body_subtext);
            mDrawablesArray = resources.obtainTypedArray(R.array.walkthrough_family_upgrade_images);
        }
        // The body text count sets the page count; a five-entry array gives five pages and five
        // indicator points.
        mPageCount = mBodyText.length;
        mPageIndicator.setPointCount(mPageCount);
        mMainTitleTextView.setText(mTitleText);
    }

    /**
     * Both icons get the same tint, and the null checks mean each drawable is loaded once however
     * often updateButtons runs.
     */
    private void createButtons() {
        if (mFinishedCheck == null) {
            mFinishedCheck = ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkmark_fill);
            DrawableCompat.setTint(mFinishedCheck, ContextCompat.getColor(getActivity(), R.color.green_btn_csl));
        }
        if (mNextArrow == null) {
            mNextArrow = ContextCompat.getDrawable(getActivity(), R.drawable.ic_next_fill);
            DrawableCompat.setTint(mNextArrow, ContextCompat.getColor(getActivity(), R.color.green_btn_csl));

        }
    }

    private void findViews(View rootView) {
        mPageIndicator = rootView.findViewById(R.id.walkthrough_fragment_dialog_page_control);
        mMainTitleTextView = rootView.findViewById(R.id.walkthrough_fragment_dialog_title);
        mExitButton = rootView.findViewById(R.id.walkthrough_fragment_dialog_btn_exit);
        mNextButton = rootView.findViewById(R.id.walkthrough_fragment_dialog_btn_next);
    }

    /**
     * Steps forward one page, clamped to the last page: with three pages 0 becomes 1, 1 becomes 2,
     * and 2 stays 2.
     */
    private int getNextIndex() {
        if (mCurrentIndex < mAdapter.getCount() - 1) {
            ++mCurrentIndex;
        } else {
            mCurrentIndex = mAdapter.getCount() - 1;
        }
        return mCurrentIndex;
    }

    /**
     * Steps back one page, stopping at 0.
     */
    private int getPreviousIndex() {
        if (mCurrentIndex == 0) {
            mCurrentIndex = 0;
        } else {
            mCurrentIndex--;
        }
        return mCurrentIndex;
    }

    /**
     * Only the enum name is stored; onCreate reads it back for configureValues to compare against.
     */
    public static WalkthroughDialogFragment newInstance(Walkthrough.WalkthroughType type) {
        WalkthroughDialogFragment frag = new WalkthroughDialogFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_KEY_WALKTHROUGH_TYPE, type.name());
        frag.setArguments(args);
        return frag;
    }

    private void setButtonListeners() {

        // Exit notifies the host before dismissing.
        mExitButton.setOnClickListener(view -> {
            ((WalkthroughView) getActivity()).onDismissWalkthrough();
            dismiss();
        });
        mNextButton.setOnClickListener(view -> {
            // On the last page, next finishes the walkthrough the same way exit does. Otherwise
            // the pager moves one page on, and its onPageSelected callback then resyncs the index
            // and the icon.
            if (mCurrentIndex == mAdapter.getCount() - 1) {
                ((WalkthroughView) getActivity()).onDismissWalkthrough();
                dismiss();
            } else {
                mViewPager.setCurrentItem(getNextIndex(), true);
            }
        });
    }

    private void setPageIndicator() {
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes also change the page, so the index is overwritten here to keep the next
                // button acting on the page actually shown.
                mCurrentIndex = position;
                updateButtons(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Only the last page shows the check icon, and the first and middle pages show the arrow. With
     * a single page, position 0 matches the first test, so the arrow is shown.
     */
    private void updateButtons(int pagePosition) {
        createButtons();
        if (pagePosition == 0) {
            mNextButton.setImageDrawable(mNextArrow);
        } else if (pagePosition== mAdapter.getCount()-1) {
            mNextButton.setImageDrawable(mFinishedCheck);
        } else {
            mNextButton.setImageDrawable(mNextArrow);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel, such as a back press or a touch outside, notifies the host just as the exit
        // button does.
        super.onCancel(dialog);
        Log.d(LOG_TAG, "onCancel called");
        ((WalkthroughView) getActivity()).onDismissWalkthrough();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked up front so every later cast of getActivity() to WalkthroughView holds.
        if (!(getActivity() instanceof WalkthroughView)) {
            throw new ClassCastException("Calling activity must implement WalkthroughView");
        }

        if (getArguments() != null) {
            mType = getArguments().getString(BUNDLE_KEY_WALKTHROUGH_TYPE);
        }

        // Restrict rotation for walkthroughs
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // setStyle only takes effect before the dialog is created, which is why it is called in
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Dialog);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.walkthrough_fragment_dialog, container, false);

        mViewPager = rootView.findViewById(R.id.walkthrough_fragment_dialog_viewpager);
        findViews(rootView);
        // Order matters: findViews fills the views configureValues writes to, and configureValues
        // loads the arrays that addAdapterPages reads.
        configureValues();

        // The child fragment manager makes the page fragments belong to this dialog fragment.
        mAdapter = new WalkthroughAdapter(getChildFragmentManager());
        addAdapterPages();
        // Every resource id has already been copied into the page bundles, so the typed array is
        // released here and must not be read afterwards.
        mDrawablesArray.recycle();

        mViewPager.setAdapter(mAdapter);

        setPageIndicator();
        setButtonListeners();

        // Link the page indicator to the view pager
        mPageIndicator.a(mViewPager, mPageIndicator);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // getActivity() is null once the fragment is detached, so the orientation reset is skipped
        // in that case.
        if (activity == null) return;
        // Let the device sensor decide the orientation again
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        Log.d(LOG_TAG, "onDismiss called");
    }

}
