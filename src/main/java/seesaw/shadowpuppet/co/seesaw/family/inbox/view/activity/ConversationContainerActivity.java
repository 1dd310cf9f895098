/*
 * Hosts a single ConversationFragment for one conversation, taking the thread preview, its list
 * position and its unread count from the launching intent. On first creation it adds a new
 * fragment; after recreation it takes back the instance saved through the fragment manager and
 * sets itself as that fragment's callback again. Messages are loaded only when the fragment
 * reports that it has loaded, at which point the activity hands it the stored preview data.
 */
package seesaw.shadowpuppet.co.seesaw.family.inbox.view.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ConversationFragment;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;

public class ConversationContainerActivity extends ToolbarBaseActivity implements ConversationFragment.ConversationCallback {

    private static final String LOG_TAG = ConversationContainerActivity.class.getSimpleName();
    private static final String SAVED_KEY_CONVERSATION_FRAGMENT_KEY = "SAVED_KEY_CONVERSATION_FRAGMENT_KEY";
    private ThreadPreview mPreview;
    private int mPosition;
    private int mUnreadCount;
    private ConversationFragment mConversationFragment;

    @Override
    public void conversationFragmentDidLoad() {
        // Skips the load when the intent carried no preview, so the fragment is given nothing to
        // show.
        if (mPreview != null){
            mConversationFragment.loadConversationMessagesFromPreview(mPreview, mPosition,mUnreadCount);
        }

    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_container);


        //fix up three items this activity needs to run
        mPreview = (ThreadPreview)getIntent().getSerializableExtra("key_conversation_summary_info");
        // Missing extras default to 0, so a launch without them loads as position 0 with no unread
        // messages.
        mPosition = getIntent().getIntExtra("key_conversation_position",0);
        mUnreadCount = getIntent().getIntExtra("key_conversation_unread_count",0);


        //add viewcontroller if required
        FragmentManager fm = getFragmentManager();
        if (savedInstanceState == null) {
            mConversationFragment = ConversationFragment.newInstance(this);
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.root_container, mConversationFragment);
            fragmentTransaction.commit();
        } else {
            // Setting the callback again points the restored fragment at this new activity
            // instance rather than at the one that was destroyed.
            mConversationFragment = (ConversationFragment) fm.getFragment(savedInstanceState, SAVED_KEY_CONVERSATION_FRAGMENT_KEY);
            mConversationFragment.setCallback(this);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        FragmentManager fm = getFragmentManager();
        // Stores the fragment under the same key that onCreate reads back after recreation.
        fm.putFragment(savedInstanceState, SAVED_KEY_CONVERSATION_FRAGMENT_KEY, mConversationFragment);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected String getToolbarCenterTitle() {
        return "";
    }
}
