/*
 * Family variant of the inbox filter screen. It supplies a FamilyInboxPresenterImpl and, when
 * notifications are opened, shows a parent activity center fragment in the detail container.
 */
package seesaw.shadowpuppet.co.seesaw.family.inbox.view.fragment;

import android.app.FragmentTransaction;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.BaseInboxFilterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.ParentActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.family.inbox.presenter.FamilyInboxPresenterImpl;

public class FamilyInboxFilterFragment extends BaseInboxFilterFragment {

    private static final String LOG_TAG = FamilyInboxFilterFragment.class.getSimpleName();

    public FamilyInboxFilterFragment(){
        // The presenter is built in the constructor, so it exists before any lifecycle callback
        // runs; this fragment is passed for both arguments.
        mPresenter = new FamilyInboxPresenterImpl(this,this);
    }
    public static FamilyInboxFilterFragment newInstance() {
        return new FamilyInboxFilterFragment();
    }

    @Override
    protected void showNotificationsFragment() {
        super.showNotificationsFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Reuses the child fragment already registered under the tag and creates one only when
        // none exists; the replace call registers it under that same tag for the next lookup.
        mNotificationsFragment = (ParentActivityCenterFragment)getChildFragmentManager().findFragmentByTag("notifications_fragment_tag");
        if (mNotificationsFragment == null){
            mNotificationsFragment = new ParentActivityCenterFragment();
        }
        transaction.replace(R.id.fragment_inbox_framelayout_detail_container,mNotificationsFragment,"notifications_fragment_tag");
        transaction.commit();
    }

}
