/*
 * Shows one item's comments and, when the item's permissions allow it, its private notes, as
 * action-bar tabs. onCreate reads the intent extras, then either restores the item and both list
 * fragments from saved state or fetches the item through NetworkAdaptor. Once mItem is set,
 * initializeTitleAndTabs builds the tabs. Each tab's listener attaches or detaches one fragment in
 * the shared container. The fragments report new counts through the two update callbacks, which
 * change mItem in place, and onBackPressed returns that item to the caller. A pending load is
 * cancelled in onStop and started again in onRestart if no item has arrived.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.common.base.Function;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.callbackInterfaces.UpdateItemCommentsCallback;
import seesaw.shadowpuppet.co.seesaw.activity.callbackInterfaces.UpdateItemPrivateNotesCallback;
import seesaw.shadowpuppet.co.seesaw.base.PushActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.ItemResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.Comment;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.utils.AppPermissionsUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FragmentTabListener;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * The two callback interfaces let the list fragments write comment and note counts back into
 * mItem, so the item returned on back press reflects edits made on either tab.
 */
public class CommentsAndPrivateNotesActivity extends PushActivity implements UpdateItemCommentsCallback,
        UpdateItemPrivateNotesCallback {

    public static final String HIGHLIGHTED_COMMENT_ID = "HIGHLIGHTED_COMMENT_ID";
    public static final String SHOULD_COMPOSE_KEY = "SHOULD_COMPOSE_KEY";
    public static final String IN_BLOG_MODE = "IN_BLOG_MODE";
    public static final String ITEM_ID_KEY = "ITEM_ID_KEY";
    /**
     * The key string differs from the constant's name. The same key is read from the launching
     * intent and also used to save and restore the selected tab.
     */
    public static final String SELECTED_TAB_POS_KEY = "SELECTED_TAB_NUM";
    public static final String COMMENT_LIST_FRAGMENT_TAG = "CommentListFragment";
    public static final String PRIVATE_NOTE_LIST_FRAGMENT_TAG = "PrivateNoteListFragment";
    /**
     * These are tab positions, taken from the order initializeTitleAndTabs adds the tabs: the
     * comments tab is added first, so it is position 0, and private notes second, so it is
     * position 1.
     */
    public static final int COMMENTS_TAB = 0, PRIVATE_NOTES_TAB = 1;

    /**
     * Stays null until the load succeeds or saved state supplies it. onCreate and onRestart treat
     * null as "fetch the item", and the update callbacks ignore calls while it is null.
     */
    private Item mItem = null;

    /**
     * Kept across calls to initializeTitleAndTabs so that rebuilding the tabs reuses the same
     * instances instead of creating duplicates.
     */
    private CommentListFragment mCommentListFragment;
    private PrivateNoteListFragment mPrivateNoteListFragment;
    private boolean mInBlogMode;

    private ActionBar.Tab mCommentsTab;
    private ActionBar.Tab mPrivateNotesTab;

    private int mSelectedTab;

    /**
     * Held so that onStop and onBackPressed can cancel the outstanding load.
     */
    private NetworkAdaptor.APICallback<ItemResponse> mLoadItemApiRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        mInBlogMode = getIntent().getBooleanExtra(IN_BLOG_MODE, false);

        // Starts from the intent extra, defaulting to the comments tab; a saved position overrides
        // it below.
        mSelectedTab = getIntent().getExtras().getInt(SELECTED_TAB_POS_KEY, COMMENTS_TAB);

        // Restore state if available
        if (savedInstanceState != null) {
            mItem = (Item) savedInstanceState.getSerializable("item");
            // For example, if the intent asked for tab 0 and the user had switched to private
            // notes before rotation, the saved value 1 wins.
            mSelectedTab = savedInstanceState.getInt(SELECTED_TAB_POS_KEY, mSelectedTab);
            // The fragments are looked up by the tags used when they were added, so the manager's
            // recreated instances are reused rather than replaced.
            mPrivateNoteListFragment = (PrivateNoteListFragment) getSupportFragmentManager().findFragmentByTag(PRIVATE_NOTE_LIST_FRAGMENT_TAG);
            mCommentListFragment = (CommentListFragment) getSupportFragmentManager().findFragmentByTag(COMMENT_LIST_FRAGMENT_TAG);
        }

        // The item is null here on a first launch, and also when saved state has no item, since
        // onSaveInstanceState stores it only when it is non-null.
        if (mItem == null) {
            loadItemWithItemId(getIntent().getExtras().getString(ITEM_ID_KEY));
        } else {
            initializeTitleAndTabs();
        }
    }

    private void cancelApiRequests() {
        if (mLoadItemApiRequest != null) {
            mLoadItemApiRequest.cancel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelApiRequests();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A load cancelled in onStop is started again, since onCreate does not run on return.
        if (mItem == null) {
            loadItemWithItemId(getIntent().getExtras().getString(ITEM_ID_KEY));
        }
    }

    /**
     * Private notes are checked first. The result is null when neither fragment is visible, for
     * example before the tabs have been built.
     */
    private String getCurrentActiveFragmentTag() {
        PrivateNoteListFragment privateNoteFragment = (PrivateNoteListFragment) this.getSupportFragmentManager()
                .findFragmentByTag(PRIVATE_NOTE_LIST_FRAGMENT_TAG);
        if (privateNoteFragment != null && privateNoteFragment.isVisible()) {
            return PRIVATE_NOTE_LIST_FRAGMENT_TAG;
        }

        CommentListFragment commentFragment = (CommentListFragment) this.getSupportFragmentManager()
                .findFragmentByTag(COMMENT_LIST_FRAGMENT_TAG);
        if (commentFragment != null && commentFragment.isVisible()) {
            return COMMENT_LIST_FRAGMENT_TAG;
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_reload_action_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        String activeFragmentTag = getCurrentActiveFragmentTag();

        // Reload is routed through the fields set in initializeTitleAndTabs. Without a visible
        // list fragment, the event falls through to the superclass.
        if (id == R.id.header_reload_button && activeFragmentTag != null) {
            if (activeFragmentTag.equals(PRIVATE_NOTE_LIST_FRAGMENT_TAG)) {
                mPrivateNoteListFragment.reload();
                return true;
            } else if (activeFragmentTag.equals(COMMENT_LIST_FRAGMENT_TAG)) {
                mCommentListFragment.reload();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == AppPermissionsUtils.REQUEST_CODE_RECORD_AUDIO_PERMISSION) {
            // The lambda picks the target fragment when it runs, not when the permission was
            // requested, so recording starts in whichever list is visible then.
            AppPermissionsUtils.handleMicrophonePermissionResult(this,
                    grantResults, () -> {

                        // Start the audio recording in the currently visible fragment
                        String activeFragmentTag = getCurrentActiveFragmentTag();
                        if (activeFragmentTag != null) {
                            if (activeFragmentTag.equals(COMMENT_LIST_FRAGMENT_TAG)) {
                                mCommentListFragment.startAudioRecording();
                            } else if (activeFragmentTag.equals(PRIVATE_NOTE_LIST_FRAGMENT_TAG)) {
                                mPrivateNoteListFragment.startAudioRecording();
                            }
                        }
                    }, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mItem != null) {
            outState.putSerializable("item", mItem);
        }
        // The tab position is saved so that onCreate can select the same tab after recreation.
        if (getActionBar() != null && getActionBar().getSelectedTab() != null) {
            outState.putInt(SELECTED_TAB_POS_KEY, getActionBar().getSelectedTab().getPosition());
        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling first stops a late load result from building tabs on an activity that is
        // finishing.
        cancelApiRequests();

        if (mCommentListFragment != null && isFragmentActive(mCommentListFragment)) {
            mCommentListFragment.resignFirstResponder();
        }

        if (mPrivateNoteListFragment != null && isFragmentActive(mPrivateNoteListFragment)) {
            mPrivateNoteListFragment.resignFirstResponder();
        }

        Intent result = new Intent();

        // The item carries any counts updated through the callbacks. If the item never loaded, the
        // result is still RESULT_OK but has no item extra.
        if (mItem != null) {
            result.putExtra(Constants.UPDATED_ITEM_KEY, mItem);
        }

        setResult(RESULT_OK, result);
        super.onBackPressed();
    }

    private void loadItemWithItemId(String itemId) {
        // On success the item is stored before the tabs are built, because initializeTitleAndTabs
        // reads its permissions. On failure the error dialog's action ends the activity with
        // RESULT_CANCELED.
        mLoadItemApiRequest = new NetworkAdaptor.APICallback<ItemResponse>() {
            @Override
            public void success(ItemResponse response) {
                mItem = response.item;
                initializeTitleAndTabs();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                DialogUtils.showApiError(CommentsAndPrivateNotesActivity.this, error, new Function<Void, Void>() {
                    @Override
                    public Void apply(Void input) {
                        Intent result = new Intent();
                        setResult(RESULT_CANCELED, result);
                        finish();
                        return null;
                    }
                });
            }
        };

        // Blog mode fetches through the public blog call, scoped by the current session's class
        // id.
        if (mInBlogMode) {
            NetworkAdaptor.getPublicBlogItem(itemId, Session.getInstance().getClassObject().classId, mLoadItemApiRequest);
        } else {
            NetworkAdaptor.getItem(itemId, mLoadItemApiRequest);
        }
    }

    /**
     * Checks membership in the support fragment manager's current list; a null list counts as not
     * active.
     */
    public boolean isFragmentActive(Fragment fragment){
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        return fragments != null && fragments.contains(fragment);
    }

    /**
     * Runs only once mItem is non-null, from onCreate or from the load's success. All tabs are
     * removed first, so a second call does not duplicate them.
     */
    private void initializeTitleAndTabs() {
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.removeAllTabs();
        actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));

        // Comments tab: always show this tab, even in blog mode
        mCommentListFragment = mCommentListFragment == null ? new CommentListFragment() : mCommentListFragment;
        mCommentsTab = actionBar.newTab().setText(getString(R.string.title_fragment_comments_tab))
                .setTabListener(new CommentsActivityTabListener<>(R.id.fragment_container, mCommentListFragment, this,
                        COMMENT_LIST_FRAGMENT_TAG, CommentListFragment.class));
        // Tabs are added unselected, so no listener fires until the explicit selection at the end
        // of this method.
        actionBar.addTab(mCommentsTab, false);

        // The private notes tab needs both non-blog mode and the item's private-note toggle
        // permission. The title is chosen to match the tabs shown.
        if (!mInBlogMode && mItem.getPermissions().isPrivateNoteToggleVisible) {
            // Private notes tab: only show this tab in non-blog mode
            mPrivateNoteListFragment = mPrivateNoteListFragment == null ? new PrivateNoteListFragment() : mPrivateNoteListFragment;
            mPrivateNotesTab = actionBar.newTab().setText(getString(R.string.private_notes))
                    .setTabListener(new CommentsActivityTabListener<>(R.id.fragment_container, mPrivateNoteListFragment, this,
                        PRIVATE_NOTE_LIST_FRAGMENT_TAG, PrivateNoteListFragment.class));
            actionBar.addTab(mPrivateNotesTab, false);

            setTitle(getString(R.string.title_activity_comments_and_private_notes));
        } else {
            setTitle(getString(R.string.title_activity_comments));
        }

        // Selecting the tab fires that tab's onTabSelected, which is what first puts a fragment
        // into the container.
        getActionBar().setSelectedNavigationItem(mSelectedTab);
    }

    // UpdateItemCommentsCallback interface methods

    @Override
    public void updateItemComments(APIObjectList<Comment> comments, int numComments) {
        if (mItem != null) {
            mItem.comments = comments;
            mItem.numComments = numComments;
        }
    }

    // UpdateItemPrivateNotesCallback interface methods

    @Override
    public void updateItemPrivateNotesCount(int numPrivateNotes) {
        if (mItem != null) {
            mItem.numPrivateNotes = numPrivateNotes;
        }
    }

    /**
     * Bound to one fragment instance. The listener ignores the framework transaction it is given
     * and uses support-library transactions, because the fragments are androidx fragments.
     */
    private class CommentsActivityTabListener<T extends Fragment> extends FragmentTabListener {
        private Fragment fragment;
        private String fragmentTag;
        private FragmentManager supportFragmentManager;
        private CommentsAndPrivateNotesActivity activity;

        public CommentsActivityTabListener(int fragmentContainer,
                                           Fragment fragment,
                                           CommentsAndPrivateNotesActivity activity,
                                           String fragmentTag,
                                           Class<T> clss) {
            super(fragmentContainer, activity, fragmentTag, clss);
            this.activity = activity;
            this.supportFragmentManager = activity.getSupportFragmentManager();
            this.fragment = fragment;
            this.fragmentTag = fragmentTag;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
            // There are three cases: a detached fragment is reattached with its existing
            // arguments; a fragment not in the manager gets fresh arguments and is added; a
            // fragment already active is left alone.
            if (this.fragment.isDetached()) {
                // A fragment detached on unselection is reattached rather than added again
                androidx.fragment.app.FragmentTransaction fTransaction = this.supportFragmentManager.beginTransaction();
                fTransaction.attach(this.fragment);
                fTransaction.commit();
            } else if (!this.activity.isFragmentActive(this.fragment)) {
                Bundle args = new Bundle();
                // The arguments snapshot the item as it is when the fragment is first added.
                args.putSerializable(Constants.SERIALIZED_ITEM_KEY, this.activity.mItem);
                args.putBoolean(IN_BLOG_MODE, mInBlogMode);
                this.fragment.setArguments(args);

                // Add the fragment if it is not already in the fragment manager
                androidx.fragment.app.FragmentTransaction fTransaction = this.supportFragmentManager.beginTransaction();
                fTransaction.add(R.id.fragment_container, this.fragment, this.fragmentTag);
                fTransaction.commit();
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
            // Detaching keeps the instance in the manager, so selecting this tab again takes the
            // reattach branch in onTabSelected instead of adding it anew.
            if (this.fragment != null) {
                // Take the fragment of the unselected tab out of the container
                androidx.fragment.app.FragmentTransaction fTransaction = this.supportFragmentManager.beginTransaction();
                fTransaction.detach(this.fragment);
                fTransaction.commit();
            }
        }
    }
}
