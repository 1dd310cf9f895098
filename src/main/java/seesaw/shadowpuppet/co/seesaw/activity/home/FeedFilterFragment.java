/*
 * Hosts a class filter list fragment and, above it, a connected-blogs button that appears only
 * when the blog feature is visible, the class blog status is ENABLED and the blog items menu is
 * selected. The fragment registers on the app event bus in onCreate and unregisters in onDestroy.
 * Session refreshes and blog-related class settings changes redraw the button and request a fresh
 * connected-blog count from the network. A successful count is stored on the shared class object,
 * the session is synchronized and the button is redrawn without another request. A successful
 * parent access info result turns on parent access, saves it to the server and then opens the
 * invite parents screen.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.eventbus.Subscribe;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ClassFilterListFragment;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.InviteParentsActivity;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.ConnectedBlogsCountResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.BlogController;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class FeedFilterFragment extends Fragment {

    private View mConnectedBlogWrapperView = null;
    private Button mConnectedBlogButton = null;

    /**
     * Added into R.id.filter_container through the activity's fragment manager in onCreateView,
     * and removed again in onDestroy; null until the first view is created.
     */
    private ClassFilterListFragment mClassFilterListFragment;
    /**
     * Kept so that an inset set before the list fragment exists can still be forwarded to it in
     * onActivityCreated.
     */
    private int mBottomContentInset;

    public FeedFilterFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Pairs with the unregistration at the start of onDestroy; between the two, the @Subscribe
        // handlers below receive bus events.
        AppConfig.getInstance().getEventBus().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops bus events from redrawing the button while the fragment is
        // being torn down.
        AppConfig.getInstance().getEventBus().unregister(this);

        Activity activity = getActivity();

        // The list was added through getFragmentManager rather than as a child, so it is removed
        // explicitly here, but only while the activity is not yet destroyed.
        // commitAllowingStateLoss is used because the activity's state has normally been saved by
        // this point, and a plain commit would throw.
        if(mClassFilterListFragment != null && !activity.isDestroyed()) {
            FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.remove(mClassFilterListFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

        super.onDestroy();
    }

    @Subscribe
    public void handleEvent(Session.SessionDidRefreshEvent event) {
        // A refreshed session may hold different class data, so the button is redrawn from the
        // cached count and a new count is requested.
        refreshConnectedBlogButton(true);
    }

    @Subscribe
    public void handleEvent(ClassSettingsActivity.ClassSettingsDidChangeEvent event) {
        // Only changes to connected blogs or blog settings trigger a redraw and a count request;
        // other settings changes are ignored.
        if(event.connectedBlogsHaveChanged || event.blogSettingsChanged) {
            this.refreshConnectedBlogButton(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed_filter, container, false);

        mConnectedBlogWrapperView = rootView.findViewById(R.id.connected_blog_wrapper_view);
        mConnectedBlogButton = (Button) rootView.findViewById(R.id.connected_blog_button);
        // Reads the session's class when the button is clicked, not when the view is built, so the
        // dialog always reflects the current class.
        mConnectedBlogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlogController.showConnectedBlogDialog(Session.getInstance().getClassObject(), getActivity());
            }
        });

        // The list fragment is added once; a recreated view keeps the one already added.
        if (mClassFilterListFragment == null) {
            FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            mClassFilterListFragment = new ClassFilterListFragment();
            fragmentTransaction.add(R.id.filter_container, mClassFilterListFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

        // Draws from the cached count only; creating the view starts no network request.
        refreshConnectedBlogButton(false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has run before this callback, so the list fragment is non-null here and
        // receives any inset stored earlier.
        mClassFilterListFragment.setBottomContentInset(mBottomContentInset);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for the parent access info request is handled here; every other result
        // goes to the default handling.
        if(requestCode == Constants.REQUEST_CODE_PARENT_ACCESS_INFO_RESULT && resultCode == Activity.RESULT_OK) {
            performParentAccessPromotionChange();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns early, without any fetch, when any of the first three checks fails. Otherwise it
     * shows the button only for a cached count above zero and, if loadConnectedBlogs is true,
     * requests a fresh count; that request's success calls back here with false.
     */
    private void refreshConnectedBlogButton(boolean loadConnectedBlogs) {
        Session session = Session.getInstance();
        MCClass thisClass = session.getClassObject();

        boolean blogsEnabled = thisClass.getClassBlogStatus() == MCClass.ClassBlogStatus.ENABLED;

        boolean blogsMenuItemSelected = (session.getMenuType() == Session.MenuType.BLOG_ITEMS);

        if(!session.isBlogFeatureVisible() || !blogsEnabled || !blogsMenuItemSelected) {
            mConnectedBlogWrapperView.setVisibility(View.GONE);
            return;
        }

        int connectedBlogCount = thisClass.connectedBlogCount;

        if(connectedBlogCount > 0) {
            // For a count of 3 the label reads "Connected Blogs (3)".
            final CharSequence text = String.format("Connected Blogs (%d)", connectedBlogCount);
            mConnectedBlogButton.setText(text);
            mConnectedBlogWrapperView.setVisibility(View.VISIBLE);
        } else {
            // A count of zero or less hides the wrapper instead of showing "(0)".
            mConnectedBlogWrapperView.setVisibility(View.GONE);
        }

        if(loadConnectedBlogs) {
            refreshConnectedBlogCount(thisClass);
        }
    }

    /**
     * Writes the server count onto the passed class object and persists the session. A failed
     * request leaves both the cached count and the button unchanged.
     */
    private void refreshConnectedBlogCount(final MCClass thisClass) {
        NetworkAdaptor.getConnectedBlogsCount(thisClass.classId, new NetworkAdaptor.APICallback<ConnectedBlogsCountResponse>() {
            @Override
            public void success(ConnectedBlogsCountResponse response) {
                thisClass.connectedBlogCount = response.count;
                Session.getInstance().synchronize();
                // Passing false redraws from the new count without starting another request;
                // passing true would fetch again on every success.
                refreshConnectedBlogButton(false);
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {

            }
        });
    }

    /**
     * Parent access is switched on locally and persisted before the server call, so the session
     * reflects it at once. The failure callback turns it back off and persists again.
     */
    private void performParentAccessPromotionChange() {
        MCClass thisClass = Session.getInstance().getClassObject();
        thisClass.enableParentAccess = true;
        Session.getInstance().synchronize();

        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(getActivity(), "Processing...", null);
        // enableParentAccess was set true just above, so this sends "1".
        NetworkAdaptor.updateClassSettings(thisClass.classId, "parent_access", thisClass.enableParentAccess ? "1" : "0",
                new NetworkAdaptor.APICallback<SingleClassResponse>() {
                @Override
                public void success(SingleClassResponse response) {
                    loadingDialog.dismiss();
                    // The fragment can be detached while the request runs; without an activity
                    // there is no context from which to start the next screen.
                    if (getActivity() == null) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), InviteParentsActivity.class);
                    intent.putExtra(BaseActivity.ANIMATION_TYPE, BaseActivity.ANIMATION_TYPE_DEFAULT);
                    startActivity(intent);
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    loadingDialog.dismiss();
                    // Rolls back the local change made before the request, then persists that
                    // rollback.
                    thisClass.enableParentAccess = false;
                    DialogUtils.showApiError(getActivity(), error);
                    Session.getInstance().synchronize();
                }
            });
    }

    /**
     * Forwards the inset at once when the list fragment exists; otherwise onActivityCreated
     * forwards the stored value later.
     */
    public void setBottomContentInset(int bottomContentInset) {
        mBottomContentInset = bottomContentInset;

        if(mClassFilterListFragment != null) {
            mClassFilterListFragment.setBottomContentInset(mBottomContentInset);
        }
    }
}
