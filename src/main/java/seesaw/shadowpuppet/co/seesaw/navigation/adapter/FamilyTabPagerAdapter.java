/*
 * Builds the pages of a tabbed pager and tracks which screen is currently primary. Pages are built
 * by position: home, journals, inbox and favorites. The AdapterFragment enum gives each screen a
 * numeric value, and a SparseArray maps that value back to its constant.
 * updateTabbedPrimaryFragment uses that lookup to turn a numeric code into the current primary
 * screen. The tab count comes from the constructor, and the titles come from a fixed four-entry
 * array.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.SparseArray;

import androidx.legacy.app.FragmentStatePagerAdapter;

import java.util.Deque;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.activity.home.HomeItemsFragment;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.fragment.FamilyInboxFilterFragment;
import seesaw.shadowpuppet.co.seesaw.family.journals.view.fragment.FamilyJournalsFragment;
import seesaw.shadowpuppet.co.seesaw.family.view.fragment.FavoritesFragment;

public class FamilyTabPagerAdapter extends FragmentStatePagerAdapter {

    //  Define current primary fragment
    public enum AdapterFragment {
        /**
         * Values 0 to 3 equal the positions that getItem switches on. Values 200 to 203 name
         * journal sub-screens that getItem never builds, so these constants are reached only
         * through getFragmentByValue.
         */
        HOME("home", 0),
        JOURNALS("journals", 1),
        INBOX("inbox", 2),
        FAVORITES("favorites", 3),
        JOURNALS_CHILDREN("journals_children", 200),
        JOURNALS_CLASSES("journals_child_classes", 201),
        JOURNALS_FEED("journals_feed", 202),
        JOURNALS_FOLDERS("journals_folders", 203)
        ;

        private int value;
        private String tag;

        private static SparseArray<AdapterFragment> sparseArray = new SparseArray<>();

        static {
            // Enum constants are built before this static block runs, so values() is complete
            // here. If two constants shared a value, put would keep only the later one.
            for (AdapterFragment fragment : AdapterFragment.values())
                sparseArray.put(fragment.getValue(), fragment);
        }
        
        AdapterFragment(String tag, int value) {
            this.tag = tag;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public String getTag() {
            return tag;
        }

        /**
         * Returns null for any value not listed above, such as 4 or 199.
         */
        public static AdapterFragment getFragmentByValue(int value) {
            return sparseArray.get(value);
        }
    }
    /**
     * getPageTitle indexes this directly by position, so only positions 0 to 3 have titles.
     */
    private final String[] mTitles = { "Home", "Journals", "Inbox", "Favorites" };
    private int mTabsCount;
    /**
     * Starts at HOME and is replaced only by updateTabbedPrimaryFragment. It becomes null when
     * that method gets an unknown code.
     */
    private AdapterFragment currentTabbedPrimaryFragment;
    private List<Deque<AdapterFragment>> childFragments;

    public FamilyTabPagerAdapter(FragmentManager fm, int tabsCount) {
        super(fm);
        mTabsCount = tabsCount;
        currentTabbedPrimaryFragment = AdapterFragment.HOME;
    }

    /**
     * POSITION_NONE marks every existing page as stale. After notifyDataSetChanged, the pager
     * therefore discards its pages and asks getItem for new ones.
     */
    @Override
    public int getItemPosition(Object object) {
        return FamilyTabPagerAdapter.POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: //Home
                return HomeItemsFragment.newInstance();
            case 1: //Journals
                return FamilyJournalsFragment.newInstance();
            case 2: //Inbox
                return FamilyInboxFilterFragment.newInstance();
            case 3: //Favorites
                return FavoritesFragment.newInstance();
            default:
                String message = "";
                if (position > mTabsCount) {
                    message += "Tab position is greater than tabs count";
                } else if (position < 0) {
                    message += "Tab position must not be negative";
                }
                throw new RuntimeException(message);
        }
    }

    @Override
    public int getCount() {
        return mTabsCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    /**
     * keyCode is an AdapterFragment value: 201 selects JOURNALS_CLASSES, while 7 yields null.
     */
    public void updateTabbedPrimaryFragment(int keyCode) {
        currentTabbedPrimaryFragment = AdapterFragment.getFragmentByValue(keyCode);
    }

    public AdapterFragment getCurrentTabbedPrimaryFragment() {
        return currentTabbedPrimaryFragment;
    }
}
