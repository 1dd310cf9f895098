package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.util.SparseArray;

import androidx.legacy.app.FragmentStatePagerAdapter;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassInboxFilterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.FeedItemsAndCalendarContainerFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.HomeItemsFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.InboxAndNotificationsContainerFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.PromptsFeedFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.SkillsGridFragment;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/**
 * Adapter of main/root fragments a user will potentially 
 * see within their session
 */
public class ClassTabPagerAdapter extends FragmentStatePagerAdapter {
    // Potentially unavailable index (Ex: skills for students)
    private static final int TAB_NOT_DISPLAYED_INDEX = -1;
    private Context mContext;
    /**
     * Set by the caller. getItem throws for positions the session's layout does not map, so this
     * must not exceed getTabCount().
     */
    private int mTabsCount;
    private String mTitles[];
    /**
     * Starts as SHARED_JOURNAL, and only updateTabbedPrimaryFragment changes it.
     */
    private AdapterFragment mCurrentTabbedPrimaryFragment;

    /**
     * Enumeration of {@link FragmentStatePagerAdapter} fragments a user may see
     * Ordered by tab position
     */
    public enum AdapterFragment {
        /** Journal position always present and is a journal items feed */
        SHARED_JOURNAL("shared_journal", 0),
        /** Prompt position always present and is a prompts feed */
        CLASSROOM_PROMPTS("class_prompts", 1),
        /** Inbox position always present and is a notifications container */
        SHARED_INBOX("shared_inbox", 2),
        /** Skills position only present for users w/ a teacher session */
        TEACHER_SKILLS("teacher_skills", 3),
        /** blog position only present for users w/ a teacher session or active blog session */
        SHARED_BLOG("shared_blog", 4);

        /** Total number of tabs when every {@link AdapterFragment} is shown */
        private static final int TOTAL_TAB_COUNT = 5;

        /** Sparse array of tab position to corresponding {@link AdapterFragment} enumeration */
        private static SparseArray<AdapterFragment> mSparseArray = new SparseArray<>();
        static {
            // Keys are the enum values, so they must be unique, or a later entry overwrites an
            // earlier one. getFragmentByValue returns null for a key that is not here.
            for (AdapterFragment fragment : AdapterFragment.values()) {
                mSparseArray.put(fragment.getValue(), fragment);
            }
        }

        private String mTag;
        private int mValue;
        AdapterFragment(String tag, int value) {
            mTag = tag;
            mValue = value;
        }

        /**
         * Returns saved AdapterFragment denoting position in default layout
         * Specific to class tab layout tabs
         * @param fragmentPosition position value corresponding to AdapterFragment
         * @return AdapterFragment
         */
        public static AdapterFragment getFragmentByValue(int fragmentPosition) {
            return mSparseArray.get(fragmentPosition);
        }

        /**
         * Returns class tab fragment tag
         * @return String
         */
        public String getTag() {
            return mTag;
        }

        /**
         * Returns saved value associated w/ {@link AdapterFragment}
         * @return integer
         */
        public int getValue() {
            return mValue;
        }
    }
    /**
     * Updates the menu type in {@link Session} for the given tab position
     * @param tabPosition position of tab
     */
    public static void dispatchTabMenuChangedNotification( int tabPosition ) {
        Session currentSession = Session.getInstance();
        // Throws AssertionError if the position maps to no tab in the current session.
        Session.MenuType menuType = ClassTabPagerAdapter.menuTypeForPosition( tabPosition );

        // Only writes when the type differs, so repeated calls for the same tab do nothing.
        if( currentSession.getMenuType() != menuType ) {
            currentSession.setMenuType( menuType, true );
        }
    }
    /**
     * Returns the associated {@link AdapterFragment} for a tab position
     * @param tabPosition position of tab
     * @return AdapterFragment
     */
    public static AdapterFragment getAdapterFragment( int tabPosition ) {
        AdapterFragment fragment;

        // Fixed tabs are checked first, then the session-dependent ones. AssertionError is an
        // Error, not an Exception, so catch (Exception) does not stop it.
        if( tabPosition == getJournalTabIndex() )
        {
            fragment = AdapterFragment.getFragmentByValue( AdapterFragment.SHARED_JOURNAL.getValue() );
        }
        else if( tabPosition == getPromptsTabIndex() )
        {
            fragment = AdapterFragment.getFragmentByValue( AdapterFragment.CLASSROOM_PROMPTS.getValue() );
        }
        else if( tabPosition == getInboxTabIndex() )
        {
            fragment = AdapterFragment.getFragmentByValue( AdapterFragment.SHARED_INBOX.getValue() );
        }
        else if( isSkillsTabIndex( tabPosition ) )
        {
            fragment = AdapterFragment.getFragmentByValue( AdapterFragment.TEACHER_SKILLS.getValue() );
        }
        else if( isBlogTabIndex( tabPosition ) )
        {
            fragment = AdapterFragment.getFragmentByValue( AdapterFragment.SHARED_BLOG.getValue() );
        }
        else
        {
            throw new AssertionError();
        }

        return fragment;
    }
    /**
     * Returns the tab position of the blog tab, or -1 if it is not displayed
     * @return int
     */
    public static int getBlogTabIndex() {
        Session session = Session.getInstance();
        // Example: a teacher gets 4; a non-teacher with the blog enabled gets 4 - 1 = 3; a
        // non-teacher without it gets -1. A teacher gets 4 whether or not the blog is enabled.
        int position = -1;

        if ( Session.getInstance().isTeacherSession() )
        {
            position = AdapterFragment.SHARED_BLOG.getValue();
        }
        else if ( session.getClassObject().blogEnabled )
        {
            // Without the skills tab, the blog shifts one position left.
            position = AdapterFragment.SHARED_BLOG.getValue() - 1;
        }

        return position;
    }
    /**
     * Returns the tab position of the inbox tab
     * @return int
     */
    public static int getInboxTabIndex() {
        return AdapterFragment.SHARED_INBOX.getValue();
    }
    /**
     * Returns the tab position of the journal tab
     * @return int
     */
    public static int getJournalTabIndex() {
        return AdapterFragment.SHARED_JOURNAL.getValue();
    }
    /**
     * Returns the tab position of the prompts tab
     * @return int
     */
    public static int getPromptsTabIndex() {
        return AdapterFragment.CLASSROOM_PROMPTS.getValue();
    }
    /**
     * Returns the tab position of the skills tab, or -1 if it is not displayed
     * @return int
     */
    public static int getSkillsTabIndex() {
        int position = TAB_NOT_DISPLAYED_INDEX;

        if ( Session.getInstance().isTeacherSession() ) {
            position = AdapterFragment.TEACHER_SKILLS.getValue();
        }

        return position;
    }
    /**
     * Returns the total tab count depending on user type
     * @return int
     */
    public static int getTabCount() {
        Session session = Session.getInstance();
        // Example: a teacher gets 5; a non-teacher with the blog gets 5 - 1 = 4; without the blog,
        // 3.
        int count = AdapterFragment.TOTAL_TAB_COUNT;

        if ( session.isTeacherSession() ) {
            // Teachers can view all tabs
            count = AdapterFragment.TOTAL_TAB_COUNT;
        } else {
            // Skills tab only present for teachers
            count -= 1;
            // blog tab only potentially present
            if( ! session.getClassObject().blogEnabled ) {
                count -= 1;
            }
        }
        return count;
    }
    /**
     * Returns whether the tab position is the blog tab in the tab adapter
     * @param tabPosition position of tab
     * @return boolean
     */
    public static boolean isBlogTabIndex( int tabPosition ) {
        Session session = Session.getInstance();
        // This check stops a position of -1 from matching when the blog tab is hidden and
        // getBlogTabIndex also returns -1.
        boolean isBlogTab = session.getClassObject().blogEnabled
                || session.isTeacherSession();

        return isBlogTab && tabPosition == getBlogTabIndex();
    }
    /**
     * Returns whether the tab position is the skills tab in the tab adapter
     * @param tabPosition position of tab
     * @return boolean
     */
    public static boolean isSkillsTabIndex( int tabPosition ) {
        // Same guard as the blog check: for non-teachers getSkillsTabIndex is -1, so -1 must not
        // count as the skills tab.
        boolean isSkillsTab = Session.getInstance().isTeacherSession();

        return isSkillsTab && tabPosition == getSkillsTabIndex();
    }
    /**
     * Returns whether the input menu type is for a tabbed menu item
     * @param type menu type of {@link Session}
     * @return boolean
     */
    public static boolean isTabMenuType( Session.MenuType type ) {
        boolean isTabbedMenu = false;

        // No break is needed, because every listed case only sets true and falls through to the
        // end. The list matches the types tabPositionForMenuType handles, so keep the two in sync.
        switch ( type ) {
            case FEED:
            case FEED_CALENDAR:
            case PROMPTS:
            case PROMPTS_CALENDAR:
            case ACTIVITY_CENTER:
            case SKILLS_GRID:
            case BLOG_ITEMS:
                isTabbedMenu = true;
        }

        return isTabbedMenu;
    }
    /**
     * Returns the associated {@link Session.MenuType} for a tab position
     * @param tabPosition position of tab
     * @return Session.MenuType
     */
    public static Session.MenuType menuTypeForPosition( int tabPosition ) {
        Session.MenuType type;

        // Same order and index checks as getAdapterFragment and getItem; keep all three in step.
        if( tabPosition == getJournalTabIndex() )
        {
           type = Session.MenuType.FEED;
        }
        else if( tabPosition == getPromptsTabIndex() )
        {
            type = Session.MenuType.PROMPTS;
        }
        else if( tabPosition == getInboxTabIndex() )
        {
            type = Session.MenuType.ACTIVITY_CENTER;
        }
        else if( isSkillsTabIndex( tabPosition ) )
        {
            type = Session.MenuType.SKILLS_GRID;
        }
        else if( isBlogTabIndex( tabPosition ) )
        {
            type = Session.MenuType.BLOG_ITEMS;
        }
        else
        {
            throw new AssertionError();
        }

        return type;
    }
    /**
     * Returns the associated tab position for a menu type
     * @param type menu type of {@link Session}
     * @return int
     */
    public static int tabPositionForMenuType( Session.MenuType type ) {
        int position;

        // Calendar variants share the tab of their plain type. SKILLS_GRID and BLOG_ITEMS return
        // -1 when that tab is hidden, and any other type throws AssertionError.
        switch ( type ) {
            case FEED:
            case FEED_CALENDAR:
                position = getJournalTabIndex();
                break;
            case PROMPTS:
            case PROMPTS_CALENDAR:
                position = getPromptsTabIndex();
                break;
            case ACTIVITY_CENTER:
                position = getInboxTabIndex();
                break;
            case SKILLS_GRID:
                position = getSkillsTabIndex();
                break;
            case BLOG_ITEMS:
                position = getBlogTabIndex();
                break;
            default:
                throw new AssertionError();
        }

        return position;
    }

    /**
     * Creates a new class tab pager adapter
     * @param fm application fragment manager
     * @param tabCount total number of tabs
     */
    public ClassTabPagerAdapter( FragmentManager fm, int tabCount, Context context ) {
        super(fm);
        mContext = context;
        mTabsCount = tabCount;
        mCurrentTabbedPrimaryFragment = AdapterFragment.SHARED_JOURNAL;

        // Titles are in AdapterFragment value order, and getPageTitle indexes them by the value of
        // the AdapterFragment at the tab position.
        mTitles = new String[] {
                mContext.getString(R.string.tab_title_journals),
                mContext.getString(R.string.tab_title_prompts),
                mContext.getString(R.string.tab_title_inbox),
                mContext.getString(R.string.tab_title_skills),
                mContext.getString(R.string.tab_title_blog)
        };
    }

    /**
     * Returns the corresponding fragment for the tabbed position input
     * @param tabPosition position of tab
     * @return Fragment
     */
    @Override
    public android.app.Fragment getItem(int tabPosition) {
        if( tabPosition == getJournalTabIndex() )
        {
            return FeedItemsAndCalendarContainerFragment.newInstance();
        }
        else if( tabPosition == getPromptsTabIndex() )
        {
            return PromptsFeedFragment.newInstance();
        }
        else if( tabPosition == getInboxTabIndex() )
        {
            // The inbox fragment depends on whether the bottom tab layout is in use.
            if (AppUtils.isBottomTabLayout(mContext)) {
                return ClassInboxFilterFragment.newInstance();
            } else {
                return InboxAndNotificationsContainerFragment.newInstance();
            }
        }
        else if( isSkillsTabIndex( tabPosition ) )
        {
            return new SkillsGridFragment();
        }
        else if( isBlogTabIndex( tabPosition ) )
        {
            return new HomeItemsFragment();
        }
        else
        {
            // Negative positions and positions above mTabsCount get a message. A position in range
            // that maps to no tab throws with an empty message.
            String errorMessage = "";

            if( tabPosition <= mTabsCount ) {
                errorMessage = tabPosition < 0 ? "Tab position must not be negative" : "";
            } else {
                errorMessage = "Tab position is greater than tabs count";
            }

            throw new RuntimeException( errorMessage );
        }
    }
    /**
     * Returns the page title for a tab
     * @param tabPosition position of tab
     * @return String title of {@link Fragment} tab corresponding to passed in index
     */
    @Override
    public CharSequence getPageTitle(int tabPosition) {
        return mTitles[getAdapterFragment( tabPosition ).getValue()];
    }
    /**
     * Returns total number of pages
     * @return int
     */
    @Override
    public int getCount() {
        return mTabsCount;
    }
    /**
     * Returns current primary shown fragment user is looking at
     * @return AdapterFragment
     */
    public AdapterFragment getCurrentTabbedPrimaryFragment() {
        return mCurrentTabbedPrimaryFragment;
    }
    /**
     * Updates current primary shown fragment user is looking at
     * @param position tab position to get associated layout {@link AdapterFragment}
     */
    public void updateTabbedPrimaryFragment( int position ) {
        // Throws AssertionError if the position maps to no tab in the current session.
        mCurrentTabbedPrimaryFragment = ClassTabPagerAdapter.getAdapterFragment( position );
    }
}
