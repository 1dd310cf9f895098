/*
 * Supplies walkthrough pages to a pager in the order they were added, keeping page fragments and
 * titles in two parallel lists.
 */
package seesaw.shadowpuppet.co.seesaw.walkthroughs.adapter;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class WalkthroughAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mPageList = new ArrayList<>();
    private final List<String> mTitleList = new ArrayList<>();

    public WalkthroughAdapter(final FragmentManager fm) {
        super(fm);
    }

    public void addPage(final Fragment fragment, final String title) {
        // Both lists grow together, so one position indexes both a page and its title. Positions
        // outside zero to count minus one throw.
        mPageList.add(fragment);
        mTitleList.add(title);
    }

    @Override
    public int getCount() {
        return mPageList.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mPageList.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitleList.get(position);
    }

}
