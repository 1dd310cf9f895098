/*
 * Builds the right-hand overlay panel: a class header (icon, name, role, settings button), a
 * filter area holding one child filter fragment, a footer of action buttons, and an
 * expand/collapse button. Every tap is passed to the RightOverlayPanelCallback given to
 * newInstance. Expanding or collapsing is two-step: the tap updates the button at once, and the
 * host later runs a completion Runnable that stores the new state and re-enables the button.
 * updateViewWithSession reads the Session singleton and, in turn, sets the header, picks the
 * filter fragment, refreshes the blog count, sets the footer, theme and icon. The footer's height
 * is passed to the filter fragments as a bottom inset.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.view.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.tabs.TabLayout;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassInboxFilterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.FeedFilterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.InboxAndNotificationsContainerFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.PromptsFilterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.SkillFilterFragment;
import seesaw.shadowpuppet.co.seesaw.model.API.ConnectedBlogsCountResponse;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.GreyPlusButton;

public class RightOverlayPanelFragment extends Fragment {
  private static final String CLASS_INBOX_FRAGMENT_TAG = "ClassInboxFilterFragment";
  private static final String PROMPTS_FILTER_FRAGMENT_TAG = "PromptsFilterFragment";
  private static final String FEED_FILTER_FRAGMENT_TAG = "FeedFilterFragment";
  private static final String SKILLS_FILTER_FRAGMENT_TAG = "SkillsFilterFragment";
  /**
   * Set only by newInstance; every listener checks it for null before forwarding, so a null
   * callback turns taps into no-ops.
   */
  private RightOverlayPanelCallback mCallback;
  private Button mExpandButton;
  /**
   * Left arrow, shown while the panel is collapsed so the button offers to show it; mHideDrawable
   * is the right arrow shown while expanded.
   */
  private Drawable mShowDrawable;
  private Drawable mHideDrawable;
  /**
   * Starts as Open in onCreate. Code here sets only Open or Peek; Closed can only come through
   * setPanelVisibilityState.
   */
  private PanelVisibilityState mPanelVisibilityState;

  /**
   * Each menu branch in updateFilterView removes the other three, so after a commit at most one of
   * these fields is non-null.
   */
  private FeedFilterFragment mFeedFilterFragment;
  private ClassInboxFilterFragment mClassInboxFilterFragment;
  private PromptsFilterFragment mPromptsFilterFragment;
  private SkillFilterFragment mSkillFilterFragment;

  private ImageView mClassIconButton;

  private TextView mClassNameTextView;
  private TextView mUserRoleTextView;
  private Button mTeacherSettingsButton;
  private TabLayout mTabLayout;
  private ConstraintLayout mRightOverlayPanel;

  /**
   * Starts as UNKNOWN, so the first updateFilterView call with any other menu type goes past the
   * early return.
   */
  private Session.MenuType mPreviousMenuType = Session.MenuType.UNKNOWN;

  // bottom footer
  private FrameLayout mContentFooterLayout;
  private Button mConnectedBlogsButton;
  private GreyPlusButton mInviteFamiliesButton;
  private GreyPlusButton mAddStudentsButton;
  private GreyPlusButton mAddSkillsButton;
  /**
   * The one pending blog-count request; kept so it can be cancelled on replacement and in
   * onDestroy.
   */
  private NetworkAdaptor.APICallback<ConnectedBlogsCountResponse> mRefreshBlogCountCallback;

  /**
   * The completion Runnables passed to onPeekPress and onShowButton must be run by the host; until
   * then the state is unchanged and the expand button stays disabled.
   */
  public interface RightOverlayPanelCallback {
    void onPeekPress(Runnable completion); // the overlay view is touched while the panel peeks
    void onShowButton(boolean shouldExpand, Runnable completion); // the expand button is activated by the user
    void onSelectSettingsButton(); // change to teacher's setting
    void onSelectIconButton(); // the class icon is tapped
    void onCompleteLoad(RightOverlayPanelFragment fragment);
    void onConnectedBlogsButton();
    void onClassCodeButton();
    void onInviteFamiliesButton();
    void onAddSkillsButton();
  }

  /**
   * Peek is the collapsed state in which touching the overlay view expands the panel again.
   */
  public enum PanelVisibilityState {
    Open,
    Peek,
    Closed
  }

  /**
   * Only Open counts as expanded; Peek and Closed both give false. Relies on onCreate having set
   * the state, since the switch reads it.
   */
  private boolean expanded() {
    boolean ret = false;
    switch (mPanelVisibilityState) {
      case Open:
        ret = true;
        break;
    }
    return ret;
  }

  /**
   * The inset is 0 when hiding and the footer's measured height when showing, so filter content
   * can scroll clear of the footer. For example, a 120px footer gives each filter fragment an
   * inset of 120.
   */
  private void hideFooter(boolean hide) {
    int bottomContentInset = 0;
    if (hide) {
      mContentFooterLayout.setVisibility(View.GONE);
    } else {
      mContentFooterLayout.setVisibility(View.VISIBLE);
      // Visibility is set before the height is read. Before the first layout pass getHeight()
      // returns 0; the layout listener set in onCreateView applies the inset once it is known.
      bottomContentInset = mContentFooterLayout.getHeight();
    }
    // Only filter fragments that currently exist receive the inset; one added later gets it on the
    // next hideFooter call.
    if (mFeedFilterFragment != null) {
      mFeedFilterFragment.setBottomContentInset(bottomContentInset);
    }
    if (mClassInboxFilterFragment != null) {
      mClassInboxFilterFragment.setBottomContentInset(bottomContentInset);
    }
    if (mSkillFilterFragment != null) {
      mSkillFilterFragment.setBottomContentInset(bottomContentInset);
    }
  }

  // Factory
  public static RightOverlayPanelFragment newInstance(RightOverlayPanelCallback callback) {
    RightOverlayPanelFragment fragment = new RightOverlayPanelFragment();
    fragment.mCallback = callback;
    return fragment;
  }

  // Lifecycle
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mPanelVisibilityState = PanelVisibilityState.Open;
    mShowDrawable = getResources().getDrawable(R.drawable.ic_nav_arrow_left);
    mHideDrawable = getResources().getDrawable(R.drawable.ic_nav_arrow_right);

    DrawableCompat.setTint(mShowDrawable, Color.WHITE);
    DrawableCompat.setTint(mHideDrawable, Color.WHITE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_right_overlay_panel, container, false);

    mExpandButton = rootView.findViewById(R.id.expand_button);
    // The first icon is the right arrow to match the Open state set in onCreate; the button text
    // is set only once updateExpandButton runs.
    Drawable hideDrawable = getResources().getDrawable(R.drawable.ic_nav_arrow_right);
    DrawableCompat.setTint(hideDrawable, Color.WHITE);
    mExpandButton.setCompoundDrawablesWithIntrinsicBounds(null, hideDrawable, null, null);
    // The target is the opposite of the current state. The icon flips at once, and the button
    // stays disabled until the host runs the completion, so a second tap cannot start another
    // toggle mid-transition.
    mExpandButton.setOnClickListener(v -> {
      Boolean shouldExpand = !expanded();
      updateExpandButton(shouldExpand);
      if (mCallback != null) {
        mExpandButton.setEnabled(false);
        Runnable completion = panelVisibilityUpdateCallback(shouldExpand);
        mCallback.onShowButton(shouldExpand, completion);
      }
    });
    // Starts INVISIBLE, which keeps its layout space; the host shows it through
    // setShowButtonHidden(false).
    setShowButtonHidden(true);

    mTeacherSettingsButton = rootView.findViewById(R.id.settings_button);
    Drawable settingsDrawable = getResources().getDrawable(R.drawable.ic_wrench);
    DrawableCompat.setTint(settingsDrawable, Color.WHITE);
    mTeacherSettingsButton.setCompoundDrawablesWithIntrinsicBounds(null, settingsDrawable, null, null);
    mTeacherSettingsButton.setOnClickListener(v -> {
      if (mCallback != null) {
        mCallback.onSelectSettingsButton();
      }
    });

    mClassIconButton = rootView.findViewById(R.id.class_icon_button);
    mClassIconButton.setOnClickListener(v -> {
      if (mCallback != null) {
        mCallback.onSelectIconButton();
      }
    });

    mClassNameTextView = rootView.findViewById(R.id.class_name_text_view);
    mUserRoleTextView = rootView.findViewById(R.id.user_role_text_view);

    mContentFooterLayout = rootView.findViewById(R.id.content_footer);
    // Runs hideFooter(false) again whenever the visible footer's height changes, such as the first
    // layout taking it from 0 to its real height, so the filters get the true inset.
    mContentFooterLayout.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      if (v.getVisibility() == View.VISIBLE && bottom - top != oldBottom - oldTop) {
        hideFooter(false);
      }
    });
    mConnectedBlogsButton = rootView.findViewById(R.id.connected_blog_button);
    mConnectedBlogsButton.setOnClickListener(v -> {
      if (mCallback != null) {
        mCallback.onConnectedBlogsButton();
      }
    });

    mAddStudentsButton = rootView.findViewById(R.id.class_code_button);
    mAddStudentsButton.setText(getString(R.string.plus_students_button));
    mAddStudentsButton.setOnClickListener(v -> {
      if (mCallback != null) {
        mCallback.onClassCodeButton();
      }
    });

    mInviteFamiliesButton = rootView.findViewById(R.id.invite_families_button);
    mInviteFamiliesButton.setText(getString(R.string.invite_families_button));
    mInviteFamiliesButton.setOnClickListener(v -> {
      if (mCallback != null) {
        mCallback.onInviteFamiliesButton();
      }
    });

    mAddSkillsButton = rootView.findViewById(R.id.add_skills_button);
    mAddSkillsButton.setText(getString(R.string.add_skills_button));
    mAddSkillsButton.setOnClickListener(v -> {
      if (mCallback != null) {
        mCallback.onAddSkillsButton();
      }
    });

    // This runs before mTabLayout and mRightOverlayPanel are found, so its own setThemeToUi call
    // does nothing; the call after the lookups applies the theme.
    updateViewWithSession();
    mTabLayout = rootView.findViewById(R.id.tablayout);
    mRightOverlayPanel = rootView.findViewById(R.id.right_overlay_panel);
    setThemeToUi();

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    FragmentManager fragmentManager = getChildFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    View overlayView = getView().findViewById(R.id.overlay_view);
    // Touches are consumed only in Peek, where they start an expand. In Open or Closed it returns
    // false, so touches reach the views below.
    overlayView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mPanelVisibilityState == PanelVisibilityState.Peek) {
          updateExpandButton(true);
          if (mCallback != null) {
            Runnable completion = panelVisibilityUpdateCallback(true);
            mCallback.onPeekPress(completion);
          }
          return true;
        }

        return false;
      }
    });

    transaction.commit();

    // Called once all views exist, so the host can use the setters and updateViewWithSession from
    // here on.
    if (mCallback != null) {
      mCallback.onCompleteLoad(this);
    }
  }

  @Override
  public void onDestroy() {
    // Cancelling stops a late success from writing to the session and the button after the
    // fragment is gone.
    if (mRefreshBlogCountCallback != null) {
      mRefreshBlogCountCallback.cancel();
    }
    super.onDestroy();
  }

  // Private Helpers
  private Runnable panelVisibilityUpdateCallback(final boolean shouldExpand) {
    return new Runnable() {
      public void run() {
        if (shouldExpand) {
          mPanelVisibilityState = PanelVisibilityState.Open;
        } else {
          mPanelVisibilityState = PanelVisibilityState.Peek;
        }

        mExpandButton.setEnabled(true);
        updateExpandButton(shouldExpand);
      }
    };
  }

  /**
   * Shows the cached count from the session's class at once. If refresh is true it also fetches a
   * new count; the success handler calls back with false, so a response never starts another
   * request.
   */
  private void refreshConnectedBlogButton(boolean refresh) {
    MCClass classObj = Session.getInstance().getClassObject();
    String buttonTitle = getActivity().getString(R.string.right_panel_footer_connected_blogs, classObj.connectedBlogCount);
    mConnectedBlogsButton.setText(buttonTitle);
    if (refresh) {
      refreshConnectedBlogCount(classObj);
    }
  }

  private void refreshConnectedBlogCount(MCClass classObj) {
    // Each call cancels and replaces the stored callback, so at most one request is pending for
    // onDestroy to cancel.
    if (mRefreshBlogCountCallback != null) {
      mRefreshBlogCountCallback.cancel();
    }
    // On success the new count is written into the shared class object, Session.synchronize is
    // called and the label is redrawn. For example, cached 2 then server 5 shows "2" then "5". On
    // failure the cached count stays on the button.
    mRefreshBlogCountCallback = new NetworkAdaptor.APICallback<ConnectedBlogsCountResponse>() {
      @Override
      public void success(ConnectedBlogsCountResponse object) {
        classObj.connectedBlogCount = object.count;
        Session.getInstance().synchronize();
        refreshConnectedBlogButton(false);
      }

      @Override
      public void failure(NetworkAdaptor.Error error) {
        // do nothing
      }
    };

    NetworkAdaptor.getConnectedBlogsCount(
            classObj.classId,
            mRefreshBlogCountCallback
    );
  }

  /**
   * These four helpers queue a removal on the caller's transaction and clear the field, so
   * updateFilterView will create a fresh fragment next time; each does nothing when its field is
   * already null.
   */
  private void removeClassInboxFilterFragment(FragmentTransaction transaction) {
    if (mClassInboxFilterFragment != null) {
      transaction.remove(mClassInboxFilterFragment);
      mClassInboxFilterFragment = null;
    }
  }

  private void removeFeedFilterFragment(FragmentTransaction transaction) {
    if (mFeedFilterFragment != null) {
      transaction.remove(mFeedFilterFragment);
      mFeedFilterFragment = null;
    }
  }

  private void removePromptsFilterFragment(FragmentTransaction transaction) {
    if (mPromptsFilterFragment != null) {
      transaction.remove(mPromptsFilterFragment);
      mPromptsFilterFragment = null;
    }
  }

  private void removeSkillFilterFragment(FragmentTransaction transaction) {
    if (mSkillFilterFragment != null) {
      transaction.remove(mSkillFilterFragment);
      mSkillFilterFragment = null;
    }
  }

  /**
   * true gives the right arrow with the hide text, false gives the left arrow with the show text.
   */
  private void updateExpandButton(boolean shouldExpand) {
    Drawable icon = mHideDrawable;
    int stringRes = R.string.fragment_right_panel_button_hide;

    if (!shouldExpand) {
      icon = mShowDrawable;
      stringRes = R.string.fragment_right_panel_button_show;
    }

    mExpandButton.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    mExpandButton.setText(stringRes);
  };

  /**
   * Does nothing when the menu type is unchanged. Each listed menu type removes the other filters
   * and adds its own into filter_container if missing. A menu type with no case commits an empty
   * transaction but is still recorded, so the current filter stays.
   */
  private void updateFilterView(Session.MenuType menuType) {
    if (mPreviousMenuType == menuType) {
      return;
    }

    // update filter panel based on current class menu item
    FragmentManager fragmentManager = getChildFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();

    switch (menuType) {
      case FEED:
      case FEED_CALENDAR:
      case BLOG_ITEMS:
      case UNAPPROVED_ITEMS:
        // remove other filters
        removePromptsFilterFragment(transaction);
        removeClassInboxFilterFragment(transaction);
        removeSkillFilterFragment(transaction);

        // show feed filter
        if (mFeedFilterFragment == null) {
          mFeedFilterFragment = new FeedFilterFragment();
          transaction.add(R.id.filter_container, mFeedFilterFragment, FEED_FILTER_FRAGMENT_TAG);
        }
        break;
      case PROMPTS_CALENDAR:
      case PROMPTS:
        // remove other filters
        removeFeedFilterFragment(transaction);
        removeClassInboxFilterFragment(transaction);
        removeSkillFilterFragment(transaction);

        // show prompts filter
        if (mPromptsFilterFragment == null) {
          mPromptsFilterFragment = new PromptsFilterFragment();
          transaction.add(R.id.filter_container, mPromptsFilterFragment, PROMPTS_FILTER_FRAGMENT_TAG);
        }
        break;
      case ACTIVITY_CENTER:
        // remove other filters
        removeFeedFilterFragment(transaction);
        removePromptsFilterFragment(transaction);
        removeSkillFilterFragment(transaction);

        // show class inbox filter
        if (mClassInboxFilterFragment == null) {
          // The inbox filter is linked to the shared inbox fragment found by tag in this
          // fragment's own FragmentManager, not the child one; the lookup gives null if no
          // fragment has that tag.
          InboxAndNotificationsContainerFragment sharedInbox = (InboxAndNotificationsContainerFragment) getFragmentManager().findFragmentByTag(ClassTabPagerAdapter.AdapterFragment.SHARED_INBOX.getTag());
          mClassInboxFilterFragment = ClassInboxFilterFragment.newInstance(sharedInbox);
          transaction.add(R.id.filter_container, mClassInboxFilterFragment, CLASS_INBOX_FRAGMENT_TAG);
        }
        break;
      case SKILLS_GRID:
        // remove other filters
        removeFeedFilterFragment(transaction);
        removePromptsFilterFragment(transaction);
        removeClassInboxFilterFragment(transaction);

        // show skill filter
        if (mSkillFilterFragment == null) {
          mSkillFilterFragment = new SkillFilterFragment();
          transaction.add(R.id.filter_container, mSkillFilterFragment, SKILLS_FILTER_FRAGMENT_TAG);
        }
        break;
    }

    // Allowing state loss lets the switch commit even after the activity saved its state; the
    // change may then be lost if the activity is recreated.
    transaction.commitAllowingStateLoss();
    // Recorded only after the commit is queued, so later calls with the same menu type return
    // early.
    mPreviousMenuType = menuType;
  }

  private void updateFooterVisibility(Session session) {
    // Classroom and student sessions never show the footer, whatever the menu type.
    if (session.isClassroomSession() || session.isStudentSession()) {
      mContentFooterLayout.setVisibility(View.GONE);
      hideFooter(true);
      return;
    }

    switch (session.getMenuType()) {
      case FEED_CALENDAR:
      case PROMPTS_CALENDAR:
      case UNAPPROVED_ITEMS:
      case ACTIVITY_CENTER:
      case PROMPTS:
      case FEED: {
        MCClass classObj = session.getClassObject();

        // setup add students/family button
        mAddStudentsButton.setVisibility(View.VISIBLE);
        // Both sign-in branches show the invite button and hide the blogs button. A sign-in mode
        // outside these three skips hideFooter and leaves those two buttons as they were.
        switch (classObj.getSignInMode()) {
          // class code signin
          case CLASS_CODE:
          case SINGLE_STUDENT:
            hideFooter(false);
            mInviteFamiliesButton.setVisibility(View.VISIBLE);
            mConnectedBlogsButton.setVisibility(View.GONE);
            break;
          // email book signin
          case GOOGLE_OR_EMAIL:
            hideFooter(false);
            mInviteFamiliesButton.setVisibility(View.VISIBLE);
            mConnectedBlogsButton.setVisibility(View.GONE);
            break;
        }
        mAddSkillsButton.setVisibility(View.GONE);
        break;
      }

      // The footer shows only if the blog feature is visible, blogs are ENABLED and the cached
      // count is above 0. For example, a count of 0 hides the footer even with blogs enabled.
      case BLOG_ITEMS:
        MCClass classObj = session.getClassObject();
        boolean blogsEnabled = classObj.getClassBlogStatus() == MCClass.ClassBlogStatus.ENABLED;

        if (session.isBlogFeatureVisible() && blogsEnabled && classObj.connectedBlogCount > 0) {
          hideFooter(false);
          mConnectedBlogsButton.setVisibility(View.VISIBLE);
          mAddStudentsButton.setVisibility(View.GONE);
          mInviteFamiliesButton.setVisibility(View.GONE);
          mAddSkillsButton.setVisibility(View.GONE);
          break;
        }

        hideFooter(true);
        break;

      // Only the add-skills button shows here; menu types not listed in this switch leave the
      // footer as it was.
      case SKILLS_GRID:
        mAddStudentsButton.setVisibility(View.GONE);
        mInviteFamiliesButton.setVisibility(View.GONE);
        mConnectedBlogsButton.setVisibility(View.GONE);
        mAddSkillsButton.setVisibility(View.VISIBLE);
        hideFooter(false);
        break;
    }
  }

  // Getter / Setter
  public PanelVisibilityState getPanelVisibilityState() {
    return mPanelVisibilityState;
  }

  /**
   * Gives false before onCreateView has found the button; both INVISIBLE and GONE count as hidden.
   */
  public boolean getShowButtonHidden() {
    if (mExpandButton == null) {
      return false;
    }

    int visibility = mExpandButton.getVisibility();
    return visibility == View.INVISIBLE || visibility == View.GONE;
  }

  public void setPanelVisibilityState(PanelVisibilityState state) {
    mPanelVisibilityState = state;
  }

  /**
   * Does nothing before the view exists; hiding uses INVISIBLE, so the button keeps its space.
   */
  public void setShowButtonHidden(boolean hidden) {
    if (mExpandButton == null) { return; }
    int visibility = hidden ? View.INVISIBLE : View.VISIBLE;
    mExpandButton.setVisibility(visibility);
  }

  /**
   * Does nothing until both the panel and the tab layout have been found in onCreateView.
   */
  public void setThemeToUi() {
    if(mRightOverlayPanel != null && mTabLayout !=null) {
      AppTheme.setThemeToViews(mRightOverlayPanel, mTabLayout);
    }
  }

  /**
   * Needs the views from onCreateView, since the header views are used without null checks. Parent
   * sessions return before anything changes.
   */
  public void updateViewWithSession() {
    Session session = Session.getInstance();

    if (session.getSessionType() == Session.SessionType.PARENT) {
      // nothing to update for parent sessions
      return;
    }

    MCClass classObj = session.getClassObject();

    // class name
    mClassNameTextView.setText(classObj.name);

    // user role
    switch (session.getSessionType()) {
      case TEACHER:
        mUserRoleTextView.setText(R.string.fragment_right_panel_user_role_teacher);
        mTeacherSettingsButton.setVisibility(View.VISIBLE);
        break;
      case STUDENT:
      case CLASSROOM:
        mUserRoleTextView.setText(R.string.fragment_right_panel_user_role_student);
        mTeacherSettingsButton.setVisibility(View.GONE);
        break;
    }

    // Update filter panel
    updateFilterView(session.getMenuType());
    // Only the blog-items menu starts a network refresh of the connected blog count.
    if (session.getMenuType() == Session.MenuType.BLOG_ITEMS) {
      refreshConnectedBlogButton(true);
    }

    // Footer visibility runs after the filter switch; it reads the cached blog count, not the
    // result of the refresh just started.
    if (mContentFooterLayout != null) {
      // Update Footer's visibility
      updateFooterVisibility(session);
    }

    setThemeToUi();
    setClassIcon();
  }

  /**
   * Loads the current session class's icon into the icon button, then applies ImageUtils' white
   * filter to it.
   */
  public void setClassIcon()
  {
    MCClass classObject = Session.getInstance().getClassObject();
    ImageUtils.setClassIconWithClass(mClassIconButton,classObject);
    ImageUtils.addWhiteFilter(mClassIconButton);

  }
}
