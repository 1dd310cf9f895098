package seesaw.shadowpuppet.co.seesaw.navigation.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Base for fragments that forwards toolbar updates to a ToolbarBaseActivity host and cancels its
 * pending network callbacks when destroyed.
 */
public abstract class BaseFragment extends Fragment {

    private Activity mActivity;
    private List<WeakReference<NetworkAdaptor.APICallback>> mCallbacks = new LinkedList<>();
    private boolean mIsRegisteredAsSubscriber;

    /**
     * Only a callback that is not yet cancelled is cancelled and removed. An already-cancelled one
     * keeps its entry in the list.
     */
    protected void cancelRequest(NetworkAdaptor.APICallback callback) {
        if (callback != null && !callback.isCancelled()) {
            callback.cancel();
            // the list holds weak references, so drop the one wrapping this callback
            Iterator<WeakReference<NetworkAdaptor.APICallback>> iterator = mCallbacks.iterator();
            while (iterator.hasNext()) {
                // Compares by identity and removes every entry wrapping this callback, duplicates
                // included. Iterator.remove avoids a ConcurrentModificationException.
                if (iterator.next().get() == callback) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * @return reference to parent activity
     */
    public Activity getParentActivity() {
        return mActivity;
    }

    /**
     * @return Bool to check if the current fragment is a child fragment, i.e. it has a parent fragment
     */
    public boolean isChildFragment() {
        return getParentFragment() != null;
    }

    /**
     * @return Bool to check if the parent activity extends Toolbar Base Activity
     */
    protected boolean isToolbarBaseActivity() {
        // False while mActivity is still null before onCreate, so the toolbar setters below do
        // nothing until then.
        return mActivity instanceof ToolbarBaseActivity;
    }

    /**
     * determine the activity that hosts this fragment, going through the parent fragment if
     * this is a child fragment
     *
     * @param savedInstanceState bundle of saved data after shutting down
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A child fragment takes its activity from the parent fragment.
        if (isChildFragment()) {
            mActivity = (getParentFragment()).getActivity();
        } else {
            mActivity = getActivity();
        }
    }

    /**
     * cleanly exit the fragment by canceling all pending network calls
     */
    @Override
    public void onDestroy() {
        // Entries whose callback has been garbage collected return null and are skipped. The list
        // itself is not cleared.
        for (WeakReference<NetworkAdaptor.APICallback> ref : mCallbacks) {
            NetworkAdaptor.APICallback callback = ref.get();

            if (callback != null && !callback.isCancelled()) {
                callback.cancel();
            }
        }

        super.onDestroy();
    }


    /**
     * add event bus subscription
     */
    protected void safeEventBusRegister() {
        // The flag makes repeated calls no-ops, so the bus holds at most one registration for this
        // fragment at a time.
        if (!mIsRegisteredAsSubscriber) {
            AppConfig.getInstance().getEventBus().register(this);
            mIsRegisteredAsSubscriber = true;
        }
    }

    /**
     * remove event bus subscription
     */
    protected void safeEventBusUnregister() {
        // Only unregisters when registered, so it can be called even if register never ran.
        if (mIsRegisteredAsSubscriber) {
            AppConfig.getInstance().getEventBus().unregister(this);
            mIsRegisteredAsSubscriber = false;
        }
    }

    /**
     * get notified that a click to the middle of the toolbar has occurred. optional
     *
     * @param listener optional listener that needs to be defined if you want an action to occur on
     *                 title click
     */
    protected void setCenterTitleClickListener(View.OnClickListener listener) {
        if (isToolbarBaseActivity()) {
            ((ToolbarBaseActivity) mActivity).setCenterTitleClickListener(listener);
        }
    }

    /**
     * update middle of toolbar to indicate the current fragment
     *
     * @param text title of the current fragment
     */
    protected void setCenterTitleText(String text) {
        if (isToolbarBaseActivity()) {
            ((ToolbarBaseActivity) mActivity).setCenterTitleText(text);
        }
    }

    /**
     * sets the mode of the left toolbar button.
     *
     * @param mode mode of the left toolbar button
     */
    public void setLeftToolbarButtonMode(ToolbarBaseActivity.ToolbarLeftButtonMode mode) {
        if (isToolbarBaseActivity()) {
            ((ToolbarBaseActivity) mActivity).setToolbarLeftButtonMode(mode);
        }
    }

    /**
     * sets the subtitle of the left toolbar button.
     */
    protected void setLeftToolbarButtonSubtitle(String subtitle) {
        if (isToolbarBaseActivity()) {
            ((ToolbarBaseActivity) mActivity).setToolbarLeftButtonSubtitle(subtitle);
        }
    }

    /**
     * sets the title of the left toolbar button.
     */
    protected void setLeftToolbarButtonTitle(String title) {
        if (isToolbarBaseActivity()) {
            ((ToolbarBaseActivity) mActivity).setToolbarLeftButtonTitle(title);
        }
    }

    /**
     * most likely to be called by subclasses that are issuing network calls. holds a weak
     * reference to the callback so that it is cancelled properly during onDestroy.
     *
     * @param callback reference to the request in question
     */
    protected void setNetworkAdapterCallback(NetworkAdaptor.APICallback callback) {
        // Each call adds a new entry, even for a callback already in the list. The weak reference
        // does not keep the callback alive.
        mCallbacks.add(new WeakReference<>(callback));
    }


    /**
     * Empty hooks for subclasses to override. The base class does nothing here.
     */
    public void refreshContent() {

    }

    public void cleanUp() {

    }
}
