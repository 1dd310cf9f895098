/*
 * Swaps one container between an inbox conversation fragment and an activity-center fragment
 * chosen by session role. onCreateView reuses children found by tag and creates them otherwise,
 * but only the conversation fragment is added there. The activity-center one is first attached
 * when toggleToNotificationsFragment runs. Both toggles use replace, so the container holds one
 * child at a time, and they serve as the InboxContainerCallback hooks for
 * ClassInboxFilterFragment.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.AbstractActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.StudentActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter.TeacherActivityCenterFragment;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;

public class InboxAndNotificationsContainerFragment extends BaseFragment implements ClassInboxFilterFragment.InboxContainerCallback
{


	/**
	 * These tags let onCreateView find the children again after the view or the fragment is
	 * rebuilt.
	 */
	private static final String FRAGMENT_TAG_NOTIFICATIONS = "mNotificationsFragment";
	private static final String FRAGMENT_TAG_INBOX = "mClassConversationFragment";

	private ConversationFragment mClassConversationFragment;
	private AbstractActivityCenterFragment      mNotificationsFragment;

	public InboxAndNotificationsContainerFragment()
	{
	}

	private void loadInboxFragment()
	{
		mClassConversationFragment.toggleProgressSpinnerWithRoot(false);
		toggleToInboxFragment();
	}

	public static InboxAndNotificationsContainerFragment newInstance()
	{
		return new InboxAndNotificationsContainerFragment();
	}

    /**
     * Hides the keyboard if a view exists, stops the inbox spinner and returns the container to
     * the inbox; this needs onCreateView to have run so that mClassConversationFragment is set.
     */
    @Override
    public void cleanUp() {
        super.cleanUp();
        if (getView() != null) {
            ViewUtils.dismissSoftKeyboard(getView());
        }
        mClassConversationFragment.toggleProgressSpinnerWithRoot(false);
        toggleToInboxFragment();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_inbox_and_notifications_container, container, false);

		final FragmentManager fm = getChildFragmentManager();
		FragmentTransaction  ft  = fm.beginTransaction();

		mClassConversationFragment = (ConversationFragment) fm.findFragmentByTag(FRAGMENT_TAG_INBOX);
		if (mClassConversationFragment == null)
		{
			mClassConversationFragment = ConversationFragment.newInstance();
			ft.add(R.id.inbox_and_notifications_container, mClassConversationFragment, FRAGMENT_TAG_INBOX);
		}

		// Teacher sessions get the teacher activity center, and every other session gets the
		// student one.
		if (Session.getInstance().isTeacherSession())
		{
			mNotificationsFragment = (TeacherActivityCenterFragment) fm.findFragmentByTag(FRAGMENT_TAG_NOTIFICATIONS);
			if (mNotificationsFragment == null)
			{
				mNotificationsFragment = new TeacherActivityCenterFragment();
			}
		}
		else
		{
			mNotificationsFragment = (StudentActivityCenterFragment) fm.findFragmentByTag(FRAGMENT_TAG_NOTIFICATIONS);
			if (mNotificationsFragment == null)
			{
				mNotificationsFragment = new StudentActivityCenterFragment();
			}
		}

		// Commits the inbox add, if any; the transaction is empty when the inbox was found by tag.
		ft.commit();

		return view;
	}

	@Override
	public void toggleToInboxFragment()
	{
		final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Replace removes whichever child is shown and puts the inbox back under its own tag.
		ft.replace(R.id.inbox_and_notifications_container, mClassConversationFragment, FRAGMENT_TAG_INBOX);
		ft.commit();
	}

	@Override
	public void toggleToNotificationsFragment()
	{
		final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// Same pattern as the inbox toggle, here attaching the role-specific activity center under
		// its tag.
		ft.replace(R.id.inbox_and_notifications_container, mNotificationsFragment, FRAGMENT_TAG_NOTIFICATIONS);
		ft.commit();
	}
}
