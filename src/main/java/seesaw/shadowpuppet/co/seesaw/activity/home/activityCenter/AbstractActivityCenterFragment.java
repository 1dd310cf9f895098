/*
 * A base fragment for a notifications screen that embeds a SectionedDataFragment as a child, feeds
 * it a NotificationSectionDataAdapter, and acts as its data-list provider, so subclasses decide
 * which list to load in onSectionDataProviderDidProvide. In onActivityCreated it reuses the child
 * found by tag, as after recreation, or creates and adds a new one, wiring the adapter, provider
 * and tap handler in both cases. Tapping a notification shows an alert or opens a URL, as a deep
 * link for universal links and in the browser otherwise. The new-items indicator in the layout
 * calls reload, which refreshes the child and hides the indicator.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home.activityCenter;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.SectionedDataFragment;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.NotificationSectionDataAdapter;
import seesaw.shadowpuppet.co.seesaw.model.Notification;
import seesaw.shadowpuppet.co.seesaw.model.NotificationAction;
import seesaw.shadowpuppet.co.seesaw.utils.DeepLinkingController;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.views.NewItemsIndicator;

public abstract class AbstractActivityCenterFragment<T extends NotificationSectionDataList> extends Fragment implements SectionedDataFragment.SectionDataProvider<T> {

    public static final String ACTIVITY_CENTER_FRAGMENT_TAG = "mActivityCenterFragment";
    public static final String FRAGMENT_TAG = "mNotificationsFragment";
    /**
     * Name of the platform Fragment's private field that onDetach clears by reflection.
     */
    public static final String CHILD_FRAGMENT_MANAGER_TAG = "mChildFragmentManager";
    protected SectionedDataFragment mActivityCenterFragment;
    protected NewItemsIndicator mNewItemsButton = null;
    private NotificationSectionDataAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh adapter is made on every call, so even a reused child is given this new adapter
        // by setupActivityCenterFragment.
        mAdapter = new NotificationSectionDataAdapter(getActivity());

        mActivityCenterFragment = (SectionedDataFragment) getChildFragmentManager().findFragmentByTag(ACTIVITY_CENTER_FRAGMENT_TAG);

        // A child recovered by tag keeps its own state, but its adapter, provider and tap callback
        // are plain references, so they are wired again here.
        if (mActivityCenterFragment != null) {
            setupActivityCenterFragment();
        } else {
            //Add new Fragment
            mActivityCenterFragment = new SectionedDataFragment();
            // Wiring happens before the add is committed, so the child already has its adapter and
            // provider when it starts its own lifecycle.
            setupActivityCenterFragment();

            FragmentTransaction tran = getChildFragmentManager().beginTransaction();
            tran.add(R.id.fragment_container, mActivityCenterFragment, ACTIVITY_CENTER_FRAGMENT_TAG);
            tran.commit();
        }
    }

    /*
    Fragment Lifecycle Methods
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity_center, container, false);
        // The indicator exists only once the view is created; subclasses check it for null before
        // use.
        mNewItemsButton = (NewItemsIndicator) view.findViewById(R.id.new_items_button);
        mNewItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the framework's private child fragment manager field via reflection
        try {
            // Clears the platform Fragment's private child fragment manager field so this instance
            // holds none after detaching; if the platform class has no field of that name,
            // detaching throws a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField(CHILD_FRAGMENT_MANAGER_TAG);
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void setupActivityCenterFragment() {
        mActivityCenterFragment.setAdapter(mAdapter);
        mActivityCenterFragment.setDataListProvider(this);
        mActivityCenterFragment.setDidTapItemCallback(new SectionedDataFragment.SectionedDataFragmentDidTapCallback<Notification>() {
            @Override
            public void onSectionDataFragmentDidTapItem(Notification item) {
                NotificationAction action = item.action;
                // Notifications without an action ignore taps.
                if (action == null) {
                    return;
                }
                switch (action.getActionType()) {
                    case ALERT:
                        DialogUtils.showAlert(AbstractActivityCenterFragment.this.getActivity(), action.alertContent);
                        break;
                    case URL:
                        NotificationAction.UrlContent urlContent = action.urlContent;
                        // Universal links are parsed into a Uri and routed inside the app by
                        // DeepLinkingController; every other URL type is opened outside the app
                        // through Utils.openUrlInChrome.
                        if (urlContent.getURLType() == NotificationAction.UrlContent.URLType.UNIVERSAL_LINK) {
                            Uri uri = Uri.parse(urlContent.urlString);
                            DeepLinkingController.handleDeepLinking(AbstractActivityCenterFragment.this.getActivity(), uri, null);
                        }
                        else {
                            Utils.openUrlInChrome(AbstractActivityCenterFragment.this.getActivity(), urlContent.urlString);
                        }
                        break;

                    // Action types other than ALERT and URL do nothing on tap.
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Both members are null-checked because reload can be called before the view or the child
     * exist.
     */
    public void reload() {
        if (mActivityCenterFragment != null) {
            mActivityCenterFragment.reload(true);
        }
        if (mNewItemsButton != null) {
            mNewItemsButton.hideNewItemsButton();
        }
    }
}
