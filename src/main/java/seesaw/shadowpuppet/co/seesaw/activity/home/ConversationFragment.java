/*
 * Shows one conversation's messages in a list stacked from the bottom, lets the user type and send
 * a message with at most one draft attachment, and pages in older messages as the user scrolls
 * back toward the top. Data work goes to a ConversationPresenterImpl built in onCreate, which
 * reports back through the ConversationActivityView methods such as
 * updateUiOnFetchMessagesSuccess. A conversation is opened through
 * loadConversationMessagesFromPreview, called directly or from an InboxFilterDidChangeEvent on the
 * event bus. Server notifications for the open conversation arrive by local broadcast, but only
 * between onResume and onPause. Attachment compose and edit results come back through
 * onActivityResult, where mEditingMessageIndex decides whether the item becomes the draft or
 * updates an existing message.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.eventbus.Subscribe;

import com.google.android.material.snackbar.Snackbar;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.CreateAnnouncementActivity;
import seesaw.shadowpuppet.co.seesaw.family.inbox.presenter.ConversationPresenter;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.ConversationActivityView;
import seesaw.shadowpuppet.co.seesaw.family.model.EmptyState;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenter;
import seesaw.shadowpuppet.co.seesaw.family.presenter.EmptyStatePresenterImpl;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ConversationAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.presenter.ConversationPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.navigation.view.fragment.BaseFragment;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.InboxFilter;
import seesaw.shadowpuppet.co.seesaw.utils.ItemController;
import seesaw.shadowpuppet.co.seesaw.utils.ItemUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMNotification;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.AttachmentThumbnailView;

/*
 * Class to fetch and show the messages of a conversation
 */
public class ConversationFragment extends BaseFragment implements ConversationActivityView {
    public static final String FRAGMENT_TAG = "mClassConversationFragment";

    private static final String LOG_TAG = ConversationFragment.class.getSimpleName();
    /**
     * Sentinel for mEditingMessageIndex meaning no existing message is having its attachment
     * edited, so compose or edit results are treated as the new message's draft attachment.
     */
    private static final int EDITING_MESSAGE_INDEX_NOT_SET = -1;

    private RecyclerView mRecyclerView;

    private EditText mSendMessageEditText;
    private Button mSendButton;

    private View mEnabledRepliesView;
    private TextView mDisabledRepliesView;
    private View mCreateAnnouncementFooter;
    private Button mCreateAnnouncementButton;
    private ConstraintLayout mRootView;
    private boolean mIsStudentAnnouncement;

    /**
     * Scroll bookkeeping, refreshed on every onScrolled call and read by the older-message paging
     * check in the same callback.
     */
    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    private int mTotalItemCount;
    /**
     * Holds the presenter's getNewLastTimestamp value captured at the moment an older page is
     * requested.
     */
    private double mLastLoadedTimestamp;
    /**
     * Guards against overlapping older-message fetches: set true just before
     * fetchOlderConversationMessages and cleared by the older-success, no-more-messages and
     * older-failure callbacks.
     */
    private boolean mLoading = false;

    /**
     * The single attachment for the next outgoing message; while non-null the add-attachment
     * button stays disabled and the send button can be enabled even with empty text.
     */
    private Item mDraftAttachment;

    private BroadcastReceiver mServerNotificationReceiver;
    private AttachmentThumbnailView mAttachmentThumbnailView;
    private ImageView mAddAttachmentButton;
    /**
     * Position of the message whose attachment is being edited, set and cleared by
     * handleEditMessageEvent and reset by cleanUp.
     */
    private int mEditingMessageIndex = EDITING_MESSAGE_INDEX_NOT_SET;

    /**
     * An older page is requested once the first visible position is at or below this value, e.g.
     * position 6 triggers a fetch but position 7 does not.
     */
    private int mVisibleThreshold = 6;

    private ConversationPresenter mConversationPresenter;
    private View mProgressSpinner;
    private EmptyStatePresenter mEmptyStatePresenter;

    private ConversationCallback mConversationCallback;
    /**
     * Class id of the open thread, set only for parent sessions and only when the thread carries
     * class info; it is added to the attachment intent.
     */
    private String mParentConversationClassId;

    /**
     * The callback given here is invoked from onCreateView when AppUtils.isBottomTabLayout reports
     * true for the hosting activity.
     */
    public static ConversationFragment newInstance(ConversationCallback conversationCallback) {
        ConversationFragment conversationFragment = new ConversationFragment();
        conversationFragment.setCallback(conversationCallback);
        return conversationFragment;
    }

    public static ConversationFragment newInstance() {
        return new ConversationFragment();
    }

    public void setCallback(ConversationCallback conversationCallback) {
        this.mConversationCallback = conversationCallback;
    }

    /**
     * Chooses class or family announcement from mIsStudentAnnouncement, which
     * loadConversationMessagesFromPreview sets true for thread index 0; the result returns to
     * onActivityResult under REQUEST_CODE_CREATE_ANNOUNCEMENT.
     */
    private void startCreateAnnouncementActivity() {
        Intent intent = new Intent(getActivity(), CreateAnnouncementActivity.class);
        intent.putExtra("INTENT_CREATE_ANNOUNCEMENT_TYPE",
                (mIsStudentAnnouncement) ?
                        CreateAnnouncementActivity.AnnouncementData.CLASS_ANNOUNCEMENT
                        : CreateAnnouncementActivity.AnnouncementData.FAMILY_ANNOUNCEMENT);
        startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_ANNOUNCEMENT);
    }

    /**
     * Builds the receiver only; it starts receiving once onResume registers it and stops when
     * onPause unregisters it.
     */
    private void initServerNotificationReceiver() {
        mServerNotificationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                FCMNotification fcmNotification = (FCMNotification) intent.getSerializableExtra("notification");

                // Broadcasts without a notification extra are ignored.
                if (fcmNotification == null) {
                    return;
                }

                String currentConvoId = mConversationPresenter.getConversationId();
                // Only a notification for the currently open conversation bumps its unread count
                // by one and refetches messages; a null current id means no conversation is loaded
                // yet, so nothing happens.
                if (currentConvoId != null && currentConvoId.equals(fcmNotification.getConversationId())) {
                    int updatedCount = mConversationPresenter.getConversationUnreadCount() + 1;
                    mConversationPresenter.setConversationUnreadCount(updatedCount);

                    mConversationPresenter.fetchConversationMessages();
                }
            }
        };
    }

    private void styleCreateAnnouncementFooter(boolean isStudentAnnouncement) {
        if (isStudentAnnouncement) {
            mCreateAnnouncementButton.setText(R.string.class_conversation_fragment_create_student_announcement);
        } else {
            mCreateAnnouncementButton.setText(R.string.class_conversation_fragment_create_family_announcement);
        }
    }

    /**
     * Re-evaluates the send button on every text change, so typing into or clearing the field
     * enables or disables sending through canSendMessage.
     */
    private void setOnSendEditTextChangeListener() {
        mSendMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setSendButtonEnabled(canSendMessage());
            }
        });
    }

    private void registerBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mServerNotificationReceiver,
                new IntentFilter("RECEIVED_SERVER_NOTIFICATION_EVENT"));
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mServerNotificationReceiver);
    }

    /**
     * Parent sessions add the thread's class id so the attachment flow knows which class it
     * belongs to; other sessions get the plain intent.
     */
    private Intent getNewMessageAttachmentIntent() {
        Intent intent = AttachmentUtils.getIntentForCreatingMessageAttachmentItem(getActivity());
        if (Session.getInstance().isParentSession()) {
            intent.putExtra("conversation_id_key", mParentConversationClassId);
        }
        return intent;
    }

    private void setupAddAttachmentButton() {
        setAddAttachmentButtonEnabled(true);
        // Both this button and startNewItemFlowForMessageAttachment use REQUEST_CODE_COMPOSE_ITEM,
        // so onActivityResult handles their results the same way.
        mAddAttachmentButton.setOnClickListener(view -> startActivityForResult(getNewMessageAttachmentIntent(), Constants.REQUEST_CODE_COMPOSE_ITEM));
    }

    /**
     * Does nothing when there is no draft; when there is one it clears the field, re-enables the
     * add button and hides the thumbnail, which is why onDestroy copies the draft out first.
     */
    private void resetDraftAttachmentState() {
        if (mDraftAttachment != null) {
            mDraftAttachment = null;
            setAddAttachmentButtonEnabled(true);
            mAttachmentThumbnailView.resetView();
            mAttachmentThumbnailView.setVisibility(View.GONE);
        }
    }

    private void setAddAttachmentButtonEnabled(boolean enabled) {
        mAddAttachmentButton.setEnabled(enabled);

        Drawable drawable = mAddAttachmentButton.getDrawable();
        // mutate gives this view its own drawable state, so the color filter below does not tint
        // other users of the same drawable resource.
        drawable.mutate();

        int colorRes = (enabled) ? R.color.blue_button_color : R.color.light_grey_color;
        drawable.setColorFilter(ContextCompat.getColor(getActivity(), colorRes), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /*
         * Inflate the layout for this fragment
         */
        View view = inflater.inflate(R.layout.fragment_conversation, container, false);
        mSendButton = (Button) view.findViewById(R.id.activity_conversation_btn_send);
        mSendMessageEditText = (EditText) view.findViewById(R.id.activity_conversation_et_send);
        mEnabledRepliesView = view.findViewById(R.id.fragment_conversation_send_message_footer);
        mDisabledRepliesView = (TextView) view.findViewById(R.id.fragment_conversation_replies_disabled);
        mCreateAnnouncementFooter = view.findViewById(R.id.fragment_conversation_create_announcement_footer);
        mCreateAnnouncementButton = (Button) view.findViewById(R.id.fragment_conversation_create_announcement_btn);
        mRootView = (ConstraintLayout) view.findViewById(R.id.fragment_conversation_root);
        mAttachmentThumbnailView = (AttachmentThumbnailView) view.findViewById(R.id.attachment_thumbnail);
        mAddAttachmentButton = (ImageView) view.findViewById(R.id.add_attachment_button);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_conversation_recyclerview);
        mProgressSpinner = view.findViewById(R.id.progress_view);
        // Keeps the spinner drawn above the list and footers that share its parent.
        mProgressSpinner.bringToFront();
        mEmptyStatePresenter = new EmptyStatePresenterImpl();

        setupAddAttachmentButton();
        initServerNotificationReceiver();
        // Reads the character limit from the presenter, so this depends on onCreate having already
        // built mConversationPresenter.
        setSendMessageEditTextMaxCharLimit();
        setSendButtonListeners();
        setOnSendEditTextChangeListener();
        setAnnouncementButtonDrawable();
        setAnnounceButtonOnClickListener();

        Activity activity = getActivity();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setStackFromEnd(true);  // messages fill the list from the bottom
        mRecyclerView.setLayoutManager(layoutManager);

        setOnScrollListener(layoutManager);

        // In the bottom-tab layout the host is told the view is ready, using the callback passed
        // to newInstance.
        if (AppUtils.isBottomTabLayout(activity)) {
            mConversationCallback.conversationFragmentDidLoad();
        }

        return view;
    }

    private void setAnnounceButtonOnClickListener() {
        mCreateAnnouncementButton.setOnClickListener(v -> startCreateAnnouncementActivity());
    }

    private void setAnnouncementButtonDrawable() {
        Activity activity = getActivity();
        Drawable drawable = ImageUtils.tintDrawable(activity,
                ContextCompat.getDrawable(activity, R.drawable.ic_add_linear),
                R.color.blue_button_color);
        mCreateAnnouncementButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Besides paging, the listener dismisses the keyboard on any vertical scroll while the message
     * field has focus.
     */
    private void setOnScrollListener(LinearLayoutManager layoutManager) {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // getChildCount counts the item views currently laid out, which serves as the
                // visible-item count.
                mVisibleItemCount = recyclerView.getChildCount();
                mTotalItemCount = layoutManager.getItemCount();
                mFirstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // dismiss keyboard on scroll down or up
                if (dy != 0 && mSendMessageEditText.isFocused()) {
                    ViewUtils.dismissSoftKeyboard(mSendMessageEditText);
                }

                // Load more messages by making an api call when we have visited enough old items
                boolean isReverseScroll = dy < 0;
                // True when every item fits on screen, e.g. 4 messages with 4 child views; then no
                // upward scroll is possible, so this lets a fetch start even when dy is not
                // negative.
                boolean isEndOfScrollSnap = (mVisibleItemCount == mTotalItemCount);
                boolean requiresMoreDataToShowScrollSnap = (isReverseScroll ||
                        isEndOfScrollSnap);
                if (requiresMoreDataToShowScrollSnap) {
                    // Example: scrolling up with first visible position 3 and no fetch running
                    // sets mLoading and requests older messages; further scroll events are ignored
                    // until a callback clears mLoading.
                    if (!mLoading && mFirstVisibleItem <= mVisibleThreshold) {
                        mLoading = true;
                        mLastLoadedTimestamp = mConversationPresenter.getNewLastTimestamp();
                        mConversationPresenter.fetchOlderConversationMessages();
                    }
                }
            }
        });
    }

    /**
     * LengthFilter truncates any typed or pasted text beyond the presenter's limit.
     */
    private void setSendMessageEditTextMaxCharLimit() {
        int maxCharLimit = mConversationPresenter.getSendMessageCharLimit();
        mSendMessageEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCharLimit)});
    }

    private void setSendButtonListeners() {
        // The button is disabled before sending so repeated taps cannot send twice; it is
        // re-enabled on failure, and on success from canSendMessage. The draft may be null for
        // text-only messages.
        mSendButton.setOnClickListener(v -> {
            String messageText = mSendMessageEditText.getText().toString();
            setSendButtonEnabled(false);
            mConversationPresenter.sendMessage(messageText, mDraftAttachment);
        });
    }

    /**
     * Enabled state and styling change together: bold green text when sending is possible, plain
     * grey text otherwise.
     */
    private void setSendButtonEnabled(boolean enabled) {
        mSendButton.setEnabled(enabled);

        if (enabled) {
            mSendButton.setTextColor(getResources().getColor(R.color.green_btn_csl));
            mSendButton.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            mSendButton.setTextColor(getResources().getColor(R.color.light_grey_color));
            mSendButton.setTypeface(Typeface.DEFAULT);
        }
    }

    /*
     * Fetch conversation messages from server
     */
    public void fetchConversationMessages() {
        mConversationPresenter.fetchConversationMessages();
    }

    /*
     * Load conversations from listed conversations
     */
    public void loadConversationMessagesFromPreview(ThreadPreview threadPreview, int threadIndex, int unreadCount) {
        // Hides the conversation and shows the spinner until the fetch success or failure callback
        // restores the root view.
        toggleProgressSpinnerWithRoot(false);

        String sendMsgHint = getString(R.string.conversation_send_message_hint, threadPreview.title);
        mSendMessageEditText.setHint(sendMsgHint);

        // The thread is set before its unread count and the fetch, so the fetch targets the newly
        // selected conversation.
        mConversationPresenter.setConversation(threadPreview);
        mConversationPresenter.setConversationUnreadCount(unreadCount);
        mConversationPresenter.fetchConversationMessages();

        // Clears text typed for the previous thread; the text watcher then recomputes the send
        // button state.
        mSendMessageEditText.setText("");

        if (Session.getInstance().isParentSession()) {
            MCClass mcClass = threadPreview.classInfo;

            // When the thread has no class info the previous class id is kept.
            if (mcClass != null) {
                mParentConversationClassId = mcClass.classId;
            }
        }

        // Thread index 0 selects the student announcement wording and type; every other index
        // selects family.
        mIsStudentAnnouncement = (threadIndex == 0);
        styleCreateAnnouncementFooter(mIsStudentAnnouncement);

        // Outside the bottom-tab layout the same fragment is reused across threads, so a draft
        // from the previous thread is dropped here.
        if (!AppUtils.isBottomTabLayout(getActivity())) {
            resetDraftAttachmentState();
        }
    }

    @Override
    public void updateUiOnFetchMessagesSuccess() {
        toggleProgressSpinnerWithRoot(true);
    }

    @Override
    public void updateUiOnFetchMessagesFailure(NetworkAdaptor.Error error) {
        toggleProgressSpinnerWithRoot(true);
        DialogUtils.showApiError(getActivity(), error);
    }

    @Override
    public void updateUiOnFetchNewMessagesSuccess(int indexToAddItemsFrom, int numberOfAddedItems) {
        // New messages are inserted at the index the presenter reports instead of rebinding the
        // whole list, keeping the current scroll position.
        mRecyclerView.getAdapter().notifyItemRangeInserted(indexToAddItemsFrom, numberOfAddedItems);
    }

    @Override
    public void updateUiOnFetchNewMessagesFailure(NetworkAdaptor.Error error) {
    }

    @Override
    public void updateUiOnFetchOlderMessagesSuccess(int numberOfAddedItems) {
        // Older messages are prepended at position 0; the local total is advanced until the next
        // onScrolled recomputes it, and clearing mLoading lets the next page be requested.
        mRecyclerView.getAdapter().notifyItemRangeInserted(0, numberOfAddedItems);
        mTotalItemCount += numberOfAddedItems;
        mLoading = false;
    }

    @Override
    public void updateUiOnNoMoreMessagesToLoad() {
        // Clears the loading guard so a later upward scroll near the top can ask the presenter
        // again.
        mLoading = false;
    }

    @Override
    public void updateUiOnFetchOlderMessagesFailure(NetworkAdaptor.Error error) {
        mLoading = false;
        Snackbar snackbar = Snackbar.make(mSendMessageEditText, getString(R.string.error_failed_to_load_more_messages), Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    /**
     * Exactly one of the conversation root and the spinner is visible after each call.
     */
    public void toggleProgressSpinnerWithRoot(boolean showRoot) {
        if (showRoot) {
            mRootView.setVisibility(View.VISIBLE);
            mProgressSpinner.setVisibility(View.GONE);
        } else {
            mRootView.setVisibility(View.GONE);
            mProgressSpinner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean canSendMessage() {
        String textMsg = mSendMessageEditText.getText().toString();
        // Sending is allowed when there is non-empty text or a draft attachment, so an attachment
        // alone is enough.
        return StringUtils.isNotEmpty(textMsg) || mDraftAttachment != null;
    }

    @Override
    public void updateUiOnSendMessageSuccess(int positionOfSentMessage) {
        // Clearing the composing span first drops any text still being composed by the input
        // method before the field is emptied.
        mSendMessageEditText.clearComposingText();
        mSendMessageEditText.setText("");

        resetDraftAttachmentState();
        // Runs after the draft reset and text clear, so the button reflects the now-empty message
        // state.
        setSendButtonEnabled(canSendMessage());

        // Scrolls to the position the presenter reports for the sent message so it is in view.
        mRecyclerView.scrollToPosition(positionOfSentMessage);
    }

    @Override
    public void updateUiOnSendMessageFailure(NetworkAdaptor.Error error) {
        // Re-enables sending so the user can retry; the snackbar is shown only when an error
        // object is provided.
        setSendButtonEnabled(true);
        if (error != null) {
            Snackbar snackbar = Snackbar.make(mSendMessageEditText, getString(R.string.error_message_send_failed), Snackbar.LENGTH_SHORT);
            snackbar.show();
        }
    }

    @Override
    public void showDebugToast(String message, int duration) {
        Toast.makeText(getActivity(), message, duration).show();
    }

    @Override
    public void setSendMessageHintText(String hintText) {
        mSendMessageEditText.setHint(hintText);
    }

    @Override
    public void bindRecyclerView(RecyclerView.Adapter adapter) {
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.invalidate();
    }

    @Override
    public void showSnackbar(int messageRes, int duration) {
        Snackbar snackbar = Snackbar.make(mRootView, getActivity().getString(messageRes), duration);
        snackbar.show();
    }

    @Override
    public void startNewItemFlowForMessageAttachment() {
        startActivityForResult(getNewMessageAttachmentIntent(), Constants.REQUEST_CODE_COMPOSE_ITEM);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume so the notification receiver is registered only while the fragment
        // is in the foreground.
        unregisterBroadcastReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerBroadcastReceiver();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment for its @Subscribe handlers; onDestroy unregisters it.
        safeEventBusRegister();
    }

    @Override
    public void onDestroy() {
        // Keep a reference, the reset below clears the draft attachment
        Item draftAttachment = mDraftAttachment;
        resetDraftAttachmentState();

        if (draftAttachment != null) {
            // A draft that was never sent is deleted when the fragment is destroyed.
            ItemUtils.deleteItem(draftAttachment.itemId);
        }

        safeEventBusUnregister();
        super.onDestroy();
        // The presenter is torn down after the fragment's own destroy and after the event bus
        // unregister.
        mConversationPresenter.onDestroy();
    }

    @Override
    public void setCenterTitleTextForConversation(String centerTitleText) {
        setCenterTitleText(centerTitleText);
    }

    @Override
    public void showEmptyState(EmptyState.Type type) {
        mEmptyStatePresenter.displayEmptyState(type, mRecyclerView);
        mEnabledRepliesView.bringToFront();
        mDisabledRepliesView.bringToFront();
        mCreateAnnouncementFooter.bringToFront();
    }

    @Override
    public void hideEmptyState() {
        mEmptyStatePresenter.removeEmptyState();
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView because onCreateView already calls into the
        // presenter.
        mConversationPresenter = new ConversationPresenterImpl(getActivity(), this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        final Activity activity = getActivity();

        // The announcement result is handled whatever the result code: the bottom-tab host is
        // closed and an AnnouncementCreatedEvent is posted.
        if (requestCode == Constants.REQUEST_CODE_CREATE_ANNOUNCEMENT) {
            if (AppUtils.isBottomTabLayout(activity)) {
                activity.finish(); // Close the hosting activity in the bottom tab layout
            }
            AppConfig.getInstance().getEventBus().post(new CreateAnnouncementActivity.AnnouncementCreatedEvent());
        } else if ((requestCode == Constants.REQUEST_CODE_COMPOSE_ITEM ||
                requestCode == Constants.REQUEST_CODE_EDIT_ITEM) && resultCode == Activity.RESULT_OK) {
            // With no message under edit, the returned item becomes the single draft: the add
            // button is disabled and the thumbnail shown until the draft is sent or removed.
            if (mEditingMessageIndex == EDITING_MESSAGE_INDEX_NOT_SET) {
                mDraftAttachment = (Item) intent.getSerializableExtra(Constants.UPDATED_ITEM_KEY);

                setAddAttachmentButtonEnabled(false);
                setSendButtonEnabled(canSendMessage());

                mAttachmentThumbnailView.setVisibility(View.VISIBLE);
                mAttachmentThumbnailView.loadFromItem(mDraftAttachment, new AttachmentThumbnailView.ThumbnailCallback() {
                    @Override
                    public void didTapRemoveThumbnail(String attachmentPath, AttachmentThumbnailView thumbnail) {
                        // Removal asks for confirmation first; on confirm the draft item is
                        // deleted before resetDraftAttachmentState nulls mDraftAttachment, and the
                        // send state is recomputed since only text may remain.
                        AttachmentUtils.showDeleteAttachmentDialog(activity, view -> {
                            mAttachmentThumbnailView.setVisibility(View.GONE);
                            ItemUtils.deleteItem(mDraftAttachment.itemId); // Clean up
                            resetDraftAttachmentState();
                            setSendButtonEnabled(canSendMessage());
                        });
                    }

                    @Override
                    public void didTapThumbnail(Item item, AttachmentThumbnailView thumbnailView) {
                        // Tapping the draft thumbnail reopens it for editing through
                        // ItemController with this fragment as the target.
                        ItemController.editItem(item.itemId, DraftItem.DraftItemMode.EDIT, getActivity(), ConversationFragment.this);
                    }
                });
            } else {
                // With a message under edit, a compose result adds the item to that message and an
                // edit result reloads its existing attachment.
                Item updatedItem = (Item) intent.getSerializableExtra(Constants.UPDATED_ITEM_KEY);

                if (requestCode == Constants.REQUEST_CODE_COMPOSE_ITEM) {
                    mConversationPresenter.addAttachmentToMessage(mEditingMessageIndex, updatedItem);
                } else if (requestCode == Constants.REQUEST_CODE_EDIT_ITEM) {
                    mConversationPresenter.reloadMessageAttachment(mEditingMessageIndex, updatedItem);
                }
            }
        }
    }

    @Subscribe
    public void handleEditMessageEvent(ConversationAdapter.EditMessageEvent event) {
        // The adapter posts these events; the position is kept so the next compose or edit result
        // goes to that message instead of the draft.
        if (event.isEditStart()) {
            mEditingMessageIndex = event.getPosition();
        } else {
            mEditingMessageIndex = EDITING_MESSAGE_INDEX_NOT_SET;
        }
    }

    @Subscribe
    public void handleFilterDidChangeEvent(InboxFilter.InboxFilterDidChangeEvent event) {
        InboxFilter filter = event.getFilter();
        // A change event without a filter is ignored; otherwise the filter's thread, index and
        // unread count open that conversation.
        if (filter != null) {
            loadConversationMessagesFromPreview(filter.getThreadPreview(),
                    filter.getThreadIndex(),
                    filter.getUnreadCount());
        }
    }

    @Override
    public void didTapEditMessageAttachment(Item messageAttachment) {
        ItemController.editItem(messageAttachment.itemId, DraftItem.DraftItemMode.EDIT, getActivity(), this);
    }

    @Override
    public void cleanUp() {
        // Drops any pending message-edit position before the base cleanup runs.
        mEditingMessageIndex = EDITING_MESSAGE_INDEX_NOT_SET;
        super.cleanUp();
    }

    /**
     * When replies are disabled, the current constraints are cloned and the list's bottom is
     * anchored to the disabled-replies text, with the reply box gone. Threads with organization
     * info get the generic text. The announcement footer is hidden in both branches.
     */
    @Override
    public void displayRepliesView(ThreadPreview threadPreview, boolean repliesDisabled) {
        if (repliesDisabled) {
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(mRootView);
            mEnabledRepliesView.setVisibility(View.GONE);
            constraintSet.connect(mRecyclerView.getId(), ConstraintSet.BOTTOM, mDisabledRepliesView.getId(), ConstraintSet.TOP);
            constraintSet.setVisibility(mEnabledRepliesView.getId(), ConstraintSet.GONE);
            constraintSet.setVisibility(mDisabledRepliesView.getId(), ConstraintSet.VISIBLE);
            constraintSet.applyTo(mRootView);

            if (threadPreview.orgInfo != null) {
                mDisabledRepliesView.setText(R.string.conversation_replies_disabled_generic);
            } else {
                mDisabledRepliesView.setText(R.string.conversation_replies_disabled);
            }
        } else {
            mEnabledRepliesView.setVisibility(View.VISIBLE);
            mDisabledRepliesView.setVisibility(View.GONE);
        }
        mCreateAnnouncementFooter.setVisibility(View.GONE);
    }

    @Override
    public void displayFooterView(boolean showCreateAnnouncementFooter) {
        // Only teacher sessions rebuild the footer constraints, anchoring the list to the
        // announcement footer or to the reply box; every other session hides both footers.
        if (Session.getInstance().isTeacherSession()) {
            mDisabledRepliesView.setVisibility(View.GONE);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(mRootView);

            if (showCreateAnnouncementFooter) {
                constraintSet.connect(mRecyclerView.getId(), ConstraintSet.BOTTOM, mCreateAnnouncementFooter.getId(), ConstraintSet.TOP);
                constraintSet.setVisibility(mEnabledRepliesView.getId(), ConstraintSet.GONE);
                constraintSet.setVisibility(mCreateAnnouncementFooter.getId(), ConstraintSet.VISIBLE);
            } else {
                constraintSet.connect(mRecyclerView.getId(), ConstraintSet.BOTTOM, mEnabledRepliesView.getId(), ConstraintSet.TOP);
                constraintSet.setVisibility(mEnabledRepliesView.getId(), ConstraintSet.VISIBLE);
                constraintSet.setVisibility(mCreateAnnouncementFooter.getId(), ConstraintSet.GONE);
            }

            constraintSet.applyTo(mRootView);
        } else {
            mCreateAnnouncementFooter.setVisibility(View.GONE);
            mEnabledRepliesView.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the host learn when the fragment's view has been created in the bottom-tab layout.
     */
    public interface ConversationCallback {
        void conversationFragmentDidLoad();
    }
}
