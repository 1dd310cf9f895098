/*
 * Runs a three-page swipeable tutorial for a teacher and then hands off to class creation. The
 * teacher and auth token arrive as intent extras and are passed on unchanged to the create-class
 * screen. A ViewPager backed by TutorialPageAdapter builds one TutorialFragment per TutorialStep.
 * A page-change listener and a touch listener share mCurrentStep, mNextItem and mIsMoving so the
 * page indicator and the two buttons follow the visible page. Feature flags are fetched in
 * onResume when missing and no request is pending, and again on the Create Class tap before moving
 * on; onDestroy cancels any pending request and dismisses the loading dialog.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.legacy.app.FragmentPagerAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.google.common.base.Strings;
import com.suiyiyi.pagecontrol.PageControl;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.Map;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.CreateClassActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class TeacherTutorialActivity extends Activity {

    /**
     * Intent extra keys read in onCreate: the caller puts a serializable Person under the teacher
     * key and the token string under the auth-token key.
     */
    public static final String REQUEST_KEY_TEACHER = "REQUEST_KEY_TEACHER";
    public static final String REQUEST_KEY_AUTH_TOKEN = "REQUEST_KEY_AUTH_TOKEN";
    // view pager
    private ViewPager mViewPager;
    // page indicator
    private PageControl mPageControl;

    /**
     * The control button shows on every page except the last, and the create-class button shows
     * only on the last; updateButtonVisibilitiesForCurrentStep swaps them.
     */
    private Button mControlButton;
    private Button mCreateClassButton;
    private Person mTeacher;
    private String mToken;

    private TutorialPageAdapter mPageAdapter;
    /**
     * Holds the one outstanding feature-flag request so a newer request or onDestroy can cancel
     * it; onResume treats non-null as a request already in flight and skips fetching.
     */
    private NetworkAdaptor.APICallback<Map<String, Object>> mFeatureFlagsCallback;
    private MaterialDialog mLoadingDialog;

    /**
     * Index of the page the indicator and buttons reflect. It changes only when scrolling settles
     * or goes idle, so during a drag it still names the page being left.
     */
    private int mCurrentStep = 0;
    /**
     * mNextItem is the page a drag is heading toward, set by the touch listener. mIsMoving is set
     * on ACTION_DOWN and cleared when scrolling settles, so only finger-driven scrolls forward
     * offsets to the indicator.
     */
    private int mNextItem = 0;
    private boolean mIsMoving = false;

    /**
     * Constant order sets page order, and values().length sets the page count and the last-page
     * check. A new constant also needs a matching case in getItem.
     */
    private enum TutorialStep {
        FIRST(R.string.teacher_tutorial_activity_text_1, R.drawable.boy_w_ipad),
        SECOND(R.string.teacher_tutorial_activity_text_2, R.drawable.teacher_and_kid_looking_at_ipad),
        THIRD(R.string.teacher_tutorial_activity_text_3, R.drawable.teacher_browsing_activities);

        /**
         * A footer id of 0 yields null text in getItem, which makes the fragment hide its footer.
         */
        private int mFooterId;
        private int mImageId;

        TutorialStep(int footerId, int imageId) {
            mFooterId = footerId;
            mImageId = imageId;
        }

        public int getFooterId() {
            return mFooterId;
        }

        public int getImageId() {
            return mImageId;
        }
    }

    private class TutorialPageAdapter extends FragmentPagerAdapter {

        public TutorialPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            TutorialStep step;

            // Maps pager position to step. getCount keeps positions in 0..2, so the default branch
            // only fires if the two disagree.
            switch (position) {
                case 0:
                    step = TutorialStep.FIRST;
                    break;
                case 1:
                    step = TutorialStep.SECOND;
                    break;
                case 2:
                    step = TutorialStep.THIRD;
                    break;
                default:
                    throw new AssertionError("Position out of step index.");
            }

            int imageId = step.getImageId();
            int msgId = step.getFooterId();
            String msg = (msgId == 0) ? null : getString(msgId);
            return TutorialFragment.newInstance(imageId, msg);
        }

        @Override
        public int getCount() {
            return TutorialStep.values().length;
        }

    }

    /**
     * Static so the framework can recreate it from its arguments alone, with no reference to the
     * enclosing activity.
     */
    public static class TutorialFragment extends Fragment {

        private int mImageId;
        private String mFooterText;

        /**
         * Values travel in the arguments Bundle rather than fields so they survive recreation;
         * onCreate reads them back under the same "imageId" and "footerText" keys.
         */
        static TutorialFragment newInstance(int resId, String footerText) {
            TutorialFragment f = new TutorialFragment();

            // Supply the image and footer text as arguments.
            Bundle args = new Bundle();
            args.putInt("imageId", resId);
            args.putString("footerText", footerText);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mImageId = getArguments().getInt("imageId");
            mFooterText = getArguments().getString("footerText");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the page layout containing an image and footer text.
            View v = inflater.inflate(R.layout.teacher_tutorial_page_layout, container, false);

            TextView footer = (TextView) v.findViewById(R.id.tutorial_footer_text);
            ImageView imageView = (ImageView) v.findViewById(R.id.tutorial_image_view);

            // Set the footer text view.
            if (Strings.isNullOrEmpty(mFooterText)) {
                footer.setVisibility(View.GONE);
            } else {
                footer.setVisibility(View.VISIBLE);
                footer.setText(mFooterText);
            }

            // Load and show the image.
            ImageLoader.getInstance().displayImage("drawable://" + mImageId, imageView);

            return v;
        }

    }

    /**
     * The tutorial is not finished here, so it stays on the back stack beneath the create-class
     * screen.
     */
    private void handleCreateClassNextStep() {
        Intent intent = new Intent(this, CreateClassActivity.class);
        NewClassBaseActivity.configureIntent(intent, mTeacher, mToken);

        startActivity(intent);
    }

    /**
     * Shows a loading dialog and fetches flags. On success it stores them and runs
     * successRunnable; on failure it shows the API error and leaves the user on this page. Any
     * earlier request is cancelled first so only one callback reports.
     */
    private void sendFeatureFlagsCreateClassButtonRequest(final Runnable successRunnable) {
        // We should cancel previous feature flags callback.
        if (mFeatureFlagsCallback != null) {
            mFeatureFlagsCallback.cancel();
        }
        final FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this);
        // Kept in a field so onDestroy can dismiss it if the activity goes away while the request
        // is pending.
        mLoadingDialog = loadingDialog;
        // Keeps the dialog up until one of the callbacks dismisses it.
        loadingDialog.setCancellable(false);
        mFeatureFlagsCallback = new NetworkAdaptor.APICallback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> response) {

                loadingDialog.dismiss();
                featureFlagManager.updateFeatureFlags(response);
                if (successRunnable != null) {
                    successRunnable.run();
                }
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(TeacherTutorialActivity.this, error);
                loadingDialog.dismiss();
                // Clearing the field lets the next onResume start a fresh background request.
                mFeatureFlagsCallback = null;
            }
        };
        NetworkAdaptor.getFeatureFlags(mFeatureFlagsCallback);
    }

    private void updateButtonVisibilitiesForCurrentStep() {
        // The last index is 3 - 1 = 2. On step 2 Create Class replaces the control button; on
        // steps 0 and 1 the control button shows.
        if (mCurrentStep == TutorialStep.values().length - 1) {
            mControlButton.setVisibility(View.GONE);
            mCreateClassButton.setVisibility(View.VISIBLE);
        } else {
            mControlButton.setVisibility(View.VISIBLE);
            mCreateClassButton.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a View so it can serve as a click handler. If flags are already loaded it goes
     * straight on; otherwise it fetches them first and continues only on success.
     */
    public void didTapCreateClass(View v) {

        if (FeatureFlagManager.getInstance().hasFeatureFlags()) {
            handleCreateClassNextStep();
        } else {
            sendFeatureFlagsCreateClassButtonRequest(() -> handleCreateClassNextStep());
        }

    }

    public void didTapNext(View v) {
        // Moves forward one page in code, with no touch event involved. The indicator and buttons
        // update through the SETTLING and IDLE states of the page-change listener.
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_tutorial);

        Intent intent = getIntent();
        mTeacher = (Person) intent.getSerializableExtra(REQUEST_KEY_TEACHER);
        mToken = intent.getStringExtra(REQUEST_KEY_AUTH_TOKEN);

        mPageControl = (PageControl) findViewById(R.id.page_control);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mControlButton = (Button) findViewById(R.id.tutorial_control_button);
        mCreateClassButton = (Button) findViewById(R.id.tutorial_button_create_class);

        mPageAdapter = new TutorialPageAdapter(getFragmentManager());
        mViewPager.setAdapter(mPageAdapter);

        // Measures the display to choose the pager height.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) mViewPager.getLayoutParams();
        // For example, 1920 by 1080 gives 1.78, so the pager takes the large-aspect-ratio height;
        // 1080 by 1920 gives 0.56 and keeps the layout's height.
        float aspectRation = (float) width / (float) height;
        if (aspectRation >= 1.5) {
            lp.height = (int) getResources().getDimension(R.dimen.teacher_tutorial_view_pager_height_large_aspect_ratio);
        }


        mPageControl.setPointCount(TutorialStep.values().length);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // We need to check mIsMoving so as to verify whether the it's from touchListener
                if (mIsMoving)
                    mPageControl.a(mCurrentStep, mNextItem, positionOffset, true);
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Idle means the pager has come to rest, for instance after a drag released with
                // no fling, so the step and buttons are resynced to the shown page.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    mCurrentStep = mViewPager.getCurrentItem();
                    updateButtonVisibilitiesForCurrentStep();

                } else if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    // While settling, getCurrentItem already returns the target page. Drag
                    // tracking ends, the indicator is given the old step and the target, and the
                    // target becomes current.
                    mIsMoving = false;
                    mPageControl.a(mCurrentStep, mViewPager.getCurrentItem());
                    mCurrentStep = mViewPager.getCurrentItem();
                    updateButtonVisibilitiesForCurrentStep();

                }
            }

        });
        // Track the swipe direction so the page indicator can follow the drag.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {

            // X position at ACTION_DOWN, compared against each move to tell the swipe direction.
            float XDown;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        XDown = event.getX();
                        mIsMoving = true;
                        break;

                    // A rightward move on a page after the first means going back; anything else
                    // means forward. For example, step 1 dragged left gives 2, and step 0 dragged
                    // right still gives 1.
                    case MotionEvent.ACTION_MOVE:
                        //user slide backward
                        if (event.getX() > XDown && mCurrentStep > 0) {
                            mNextItem = mCurrentStep - 1;
                        } else {
                            mNextItem = mCurrentStep + 1;
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the ViewPager still performs the
                // swipe.
                return false;
            }

        });
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending feature-flag request and closes any loading dialog before the
        // activity is torn down.
        if (mFeatureFlagsCallback != null) {
            mFeatureFlagsCallback.cancel();
            mFeatureFlagsCallback = null;
        }
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The pager restores its page here, so bring the indicator and buttons in line with it.
        mPageControl.a(mCurrentStep, mViewPager.getCurrentItem());
        // A recreated activity starts with mCurrentStep at 0. It is read before being overwritten,
        // so the indicator moves from 0 to the restored page.
        mCurrentStep = mViewPager.getCurrentItem();
        updateButtonVisibilitiesForCurrentStep();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the user to the home screen. Because super is not called, the default back
        // handling that would finish this activity does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            startActivity(homeIntent);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();

        // If FeatureFlagManager doesn't have feature flags now, we should request it here
        if (!featureFlagManager.hasFeatureFlags() && mFeatureFlagsCallback == null) {
            mFeatureFlagsCallback = new NetworkAdaptor.APICallback<Map<String, Object>>() {
                @Override
                public void success(Map<String, Object> response) {
                    featureFlagManager.updateFeatureFlags(response);
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    mFeatureFlagsCallback = null;
                }
            };
            NetworkAdaptor.getFeatureFlags(mFeatureFlagsCallback);
        }
    }
}
