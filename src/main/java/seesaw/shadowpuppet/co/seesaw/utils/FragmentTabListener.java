package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.ActionBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Action bar tab listener that shows one fragment per tab in a shared container. The fragment is
 * created and added the first time its tab is selected, detached when the tab is unselected and
 * attached again on the next selection.
 *
 * @param <T> the fragment class shown by the tab
 */
public class FragmentTabListener<T extends Fragment> implements ActionBar.TabListener {

    private final int mFragmentContainerId;
    private final FragmentActivity mActivity;
    private final String mTag;
    private final Class<T> mClass;
    private Fragment mFragment;

    /**
     * A fragment already registered under tag, e.g. after the activity was recreated, is reused.
     */
    public FragmentTabListener(int fragmentContainerId, FragmentActivity activity, String tag, Class<T> clz) {
        mFragmentContainerId = fragmentContainerId;
        mActivity = activity;
        mTag = tag;
        mClass = clz;
        mFragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The framework passes an android.app transaction, but these are androidx fragments, so each
     * change goes through the support fragment manager instead.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
        FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (mFragment == null) {
            mFragment = fragmentManager.getFragmentFactory().instantiate(mActivity.getClassLoader(), mClass.getName());
            transaction.add(mFragmentContainerId, mFragment, mTag);
        } else {
            transaction.attach(mFragment);
        }
        transaction.commit();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
        if (mFragment != null) {
            androidx.fragment.app.FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            transaction.detach(mFragment);
            transaction.commit();
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
    }
}
