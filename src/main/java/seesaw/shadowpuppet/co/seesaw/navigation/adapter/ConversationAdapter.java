/*
 * Binds a list of conversation messages to a RecyclerView. Messages are split into inbound and
 * outbound chat bubbles, plus privacy-notice and new-message-banner rows. getItemViewType picks
 * the row kind by comparing each message author's id with the signed-in person. onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it through shared MessageViewHolder
 * logic for text, timestamp, translation and attachment preview. In a teacher session, outbound
 * bubbles also get an options menu to edit, copy or delete. Edits and deletes go through
 * NetworkAdaptor, and results reach the host through MessageCallback or an EditMessageEvent posted
 * on the app event bus.
 */
package seesaw.shadowpuppet.co.seesaw.navigation.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.List;

import seesaw.shadowpuppet.co.classroom.SeenByActivity;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.adapter.StickyHeaderAdapter;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ConversationMember;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.ThreadPreview;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.ConversationMessage;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.translation.SingleTextTranslationCallback;
import seesaw.shadowpuppet.co.seesaw.translation.presenter.TranslationPresenterImpl;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ClipboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DimensionUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ItemPreviewPresenter;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.TranslationUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.AttachmentThumbnailView;
import seesaw.shadowpuppet.co.seesaw.views.ItemPreviewLayouts.ItemPreviewBaseLayout;

/**
 * Also acts as a sticky-header adapter, but every position reports the same header id, so all rows
 * fall in one header group.
 */
public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaderAdapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; each must stay distinct or rows get the wrong holder class and the casts
     * in onBindViewHolder fail.
     */
    protected static final int INBOUND_MESSAGE = 1;
    protected static final int OUTBOUND_MESSAGE = 2;
    protected static final int HEADER = 3;
    protected static final int PRIVACY_NOTICE = 4;
    protected static final int NEW_MESSAGE_BANNER = 5;
    protected static final String LOG_TAG = ConversationAdapter.class.getSimpleName();
    /**
     * Converted from dp to pixels and used as the border size of the two circular profile pictures
     * on the privacy notice row.
     */
    private static final int PROFILE_PIC_BORDER_RADIUS = 3;

    /**
     * The caller's list is stored by reference, so changes the caller makes to it appear here once
     * the adapter is notified.
     */
    protected List<ConversationMessage> mMessagesList;
    /**
     * Read only by the privacy notice row, for the signed-in participant and the other
     * participant.
     */
    protected ThreadPreview mPreviewData;
    /**
     * One presenter per adapter draws the attachment preview into every bubble's preview
     * container.
     */
    private ItemPreviewPresenter mPreviewPresenter;
    /**
     * Handed to each outbound holder when it is created; the holder calls it for add-attachment,
     * edit-attachment and delete events.
     */
    private MessageCallback mMessageCallback;
    /**
     * Static, so one flag spans every holder and adapter instance. showEditMessage sets it true
     * when a bubble enters edit mode and false when it leaves. While it is true, the options
     * button of every outbound bubble ignores taps, so only one message can be edited at a time.
     */
    private static boolean mMessageInFocus;

    /**
     * Implemented by the hosting screen. didEditMessageAttachment fires only when the holder's
     * context is an Activity. didDeleteMessage fires only after the server confirms the delete.
     */
    public interface MessageCallback {
        void didTapAddAttachment();
        void didEditMessageAttachment(Item item);
        void didDeleteMessage(ConversationMessage message);
    }

    /**
     * The context is used only to build the preview presenter; holders take their own context from
     * their item view.
     */
    public ConversationAdapter(Context context, List<ConversationMessage> messagesList, ThreadPreview previewData, MessageCallback messageCallback){
        this.mMessagesList = messagesList;
        this.mPreviewData = previewData;
        mPreviewPresenter = new ItemPreviewPresenter(context);
        this.mMessageCallback = messageCallback;
    }

    /**
     * Runs the shared bubble setup, then makes the body non-focusable so an inbound message cannot
     * be edited, and fills the sender avatar and name from the message author.
     */
    private void configureInboundMessageViewHolder(final InboundMessageViewHolder holder, final int position) {
        ConversationMessage currentMessage = mMessagesList.get(position);
        configureMessageHolder(holder, currentMessage);
        holder.mMessageBody.setFocusable(false);
        holder.setSendersProfileImage(currentMessage.author.profilePhotoUrl);
        holder.setSendersUserName(currentMessage.author.displayName);
    }

    /**
     * Shared binding for both bubble kinds. The body shows translated or original text according
     * to the message's isShowingTranslatedText flag, so a recycled row keeps the state the user
     * chose. createDate is cast to long for the relative timestamp. The attachment container is
     * either filled or explicitly hidden; the hide matters because a reused holder could still
     * show the previous row's preview.
     */
    private void configureMessageHolder(final MessageViewHolder holder, final ConversationMessage message) {
        if(message.isShowingTranslatedText) {
            holder.setMessageBody(message.getCachedTranslatedText());
        } else {
            holder.setMessageBody(message.getOriginalText());
        }

        holder.setDateTimeStamp(Utils.getPrettyTime((long)message.createDate, holder.mContext));
        holder.setTranslationButtonText(message.isShowingTranslatedText);
        holder.setupTranslationButton(message);

        FrameLayout attachmentPreviewContainer = holder.getAttachmentPreviewContainer();
        if (message.hasAttachment()) {
            final Item attachment = message.getAttachment();
            final Context context = holder.mContext;
            // The listener captures this row's message and attachment, so it is replaced on every
            // bind rather than set once in the constructor.
            holder.setAttachmentOnClickListener(v ->
                    context.startActivity(AttachmentUtils.getIntentForAttachmentDetailView(context, attachment, message)));
            attachmentPreviewContainer.setVisibility(View.VISIBLE);
            mPreviewPresenter.displayConversationPreview(attachmentPreviewContainer, message);
        } else {
            attachmentPreviewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * After the shared setup, setMessage stores the message in the holder, which every
     * constructor-wired listener reads. Edit controls are configured only in a teacher session.
     * isBeingEdited is restored from the message, so a row scrolled away mid-edit comes back still
     * in edit mode. The edited label is hidden explicitly because a reused holder may have shown
     * it.
     */
    private void configureOutboundMessageViewHolder(final OutboundMessageViewHolder holder, final int position) {
        ConversationMessage currentMessage = mMessagesList.get(position);
        configureMessageHolder(holder, currentMessage);
        holder.setMessage(currentMessage);

        if (Session.getInstance().isTeacherSession()) {
            holder.showMessageOptionsButton(true);
            holder.showEditMessageForView(currentMessage.isBeingEdited);
            if (currentMessage.wasEdited) {
                holder.showEditLabel();
            } else {
                holder.mEditedLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only when there is a signed-in person and the author's personId equals that
     * person's id; with no signed-in person, every message is treated as inbound.
     */
    private boolean isSenderTheAuthenticatedUser(final ConversationMessage message){
        Session loggedInSession = Session.getInstance();
        if (loggedInSession.getPerson() == null){
            return false;
        } else if (message.author.personId.equals(loggedInSession.getPerson().id())) {
            return true;
        };
        return false;
    }

    /**
     * Called by showEditMessage in outbound holders; being static, it needs no adapter instance.
     */
    public static void setMessageInFocus(boolean isMessageInFocus) {
        mMessageInFocus = isMessageInFocus;
    }


    @Override
    public int getItemCount() {
        return mMessagesList.size();
    }

    /**
     * Conversation messages are split by author: outbound when the sender is the signed-in user,
     * otherwise inbound. PrivacyNotice and NewMessageBanner elements get their own types, and
     * anything else falls to HEADER.
     */
    @Override
    public int getItemViewType(final int position) {
        Object listItem = mMessagesList.get(position);
        if (listItem instanceof ConversationMessage) {
            if (isSenderTheAuthenticatedUser(mMessagesList.get(position))) {
                return OUTBOUND_MESSAGE;
            } else {
                return INBOUND_MESSAGE;
            }
        } else if (listItem instanceof PrivacyNotice) {
            return PRIVACY_NOTICE;
        } else if (listItem instanceof NewMessageBanner) {
            return NEW_MESSAGE_BANNER;
        } else {
            return HEADER;
        }
    }

    /**
     * Every position maps to header id 0, so no row starts a new sticky header section.
     */
    @Override
    public long getStickyHeaderId(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position){
        // A long press on the whole row offers to copy the raw message.text, not the possibly
        // translated text shown. The lambda captures the position given to this bind and is
        // replaced on each bind. Returning false leaves the long press unconsumed.
        viewHolder.itemView.setOnLongClickListener(v -> {
            if (mMessagesList.get(position) instanceof ConversationMessage) {
                final ConversationMessage message = mMessagesList.get(position);
                DialogUtils.showCopyTextDialog(v.getContext(), message.text);
            }

            return false;
        });

        // HEADER and NEW_MESSAGE_BANNER rows have nothing to bind, so they fall through the switch
        // untouched.
        switch (viewHolder.getItemViewType()) {
            case INBOUND_MESSAGE: {
                configureInboundMessageViewHolder((InboundMessageViewHolder) viewHolder, position);
                break;
            }

            case OUTBOUND_MESSAGE: {
                OutboundMessageViewHolder holder = (OutboundMessageViewHolder) viewHolder;
                // The themed bubble color is applied on every bind, before the content is
                // configured.
                holder.setBubbleColor();
                configureOutboundMessageViewHolder(holder, position);
                break;
            }

            case PRIVACY_NOTICE:
                PrivacyNoticeViewHolder privacyNoticeViewHolder = (PrivacyNoticeViewHolder)viewHolder;
                // The notice text formats a string resource with the other participant's display
                // name; the two icons come from the self and other participant photos in
                // mPreviewData.
                String resultMessage = viewHolder.itemView.getContext().getString(R.string.private_conversation_notice, mPreviewData.getOtherParticipant().displayName);
                privacyNoticeViewHolder.setMessage(resultMessage);
                privacyNoticeViewHolder.setUserIcon(mPreviewData.getSelf().profilePhotoUrl);
                privacyNoticeViewHolder.setRecipientIcon(mPreviewData.getOtherParticipant().profilePhotoUrl);
                break;
        }
    }

    /**
     * Inflates the layout for each view type with attachToRoot false, so RecyclerView attaches the
     * view itself. The HEADER case creates no holder and returns null. An unknown type is logged
     * and then throws a RuntimeException.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        switch (viewType) {
            case INBOUND_MESSAGE:
                View inboundMessageView = inflater.inflate(R.layout.listrow_conversation_inbound, viewGroup, false);
                viewHolder = new InboundMessageViewHolder(inboundMessageView);
                break;
            case OUTBOUND_MESSAGE:
                View outboundMessageView = inflater.inflate(R.layout.listrow_conversation_outbound, viewGroup, false);
                // Only outbound holders receive the callback, since only they offer attachment and
                // delete actions.
                viewHolder = new OutboundMessageViewHolder(outboundMessageView, mMessageCallback);
                break;
            case HEADER:
                break;
            case PRIVACY_NOTICE:
                View privacyNotice = inflater.inflate(R.layout.listrow_private_conversation_notice, viewGroup, false);
                viewHolder = new PrivacyNoticeViewHolder(privacyNotice);
                break;
            case NEW_MESSAGE_BANNER:
                View newMessageBanner = inflater.inflate(R.layout.listrow_new_message_banner, viewGroup,false);
                viewHolder = new NewMessageBannerViewHolder(newMessageBanner);
                break;
            default:
                Log.e(LOG_TAG,"Item view type not found");
                throw new RuntimeException("ConversationAdapter RecyclerView Item ViewType not found.");
        }
        return viewHolder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        // Before a message holder is reused, any ItemPreviewBaseLayout stored as the tag of its
        // attachment container is told to prepare for reuse; a null tag is skipped.
        if (viewHolder instanceof MessageViewHolder) {
            MessageViewHolder holder = (MessageViewHolder)viewHolder;
            FrameLayout attachmentContainer = holder.getAttachmentPreviewContainer();
            ItemPreviewBaseLayout itemPreview = (ItemPreviewBaseLayout)attachmentContainer.getTag();
            if (itemPreview != null) {
                itemPreview.preparePreviewForReuse();
            }
        }
        super.onViewRecycled(viewHolder);
    }

    /**
     * Base holder for both bubble kinds. Subclass constructors must assign mMessageBody,
     * mMessageDateTime, mTranslationButton and mItemPreviewContainer, because every method here
     * uses them unchecked. The holder itself is the translation callback, so a fetched translation
     * lands directly in its own views.
     */
    abstract static class MessageViewHolder extends RecyclerView.ViewHolder implements SingleTextTranslationCallback {

        protected Button mTranslationButton;
        protected EditText mMessageBody;
        protected TextView mMessageDateTime;
        protected FrameLayout mItemPreviewContainer;
        /**
         * Taken from the item view and used for string lookups, dialogs and starting activities.
         */
        protected Context mContext;

        private MessageViewHolder(View itemView) {
            super(itemView);
            mContext = itemView.getContext();
        }

        /**
         * Returns the view the attachment preview is drawn into. Inbound returns
         * mItemPreviewContainer itself; outbound returns a card nested inside it.
         */
        protected abstract FrameLayout getAttachmentPreviewContainer();

        void showTranslateButton() {
            mTranslationButton.setVisibility(View.VISIBLE);
        }

        void hideTranslateButton() {
            mTranslationButton.setVisibility(View.GONE);
        }

        void setTranslationButtonClickListener(View.OnClickListener listener) {
            mTranslationButton.setOnClickListener(listener);
        }

        /**
         * The listener goes on mItemPreviewContainer; in outbound bubbles that is the outer
         * attachment group, not the preview card.
         */
        void setAttachmentOnClickListener(View.OnClickListener listener) {
            mItemPreviewContainer.setOnClickListener(listener);
        }

        /**
         * Null or empty text hides the body, so an attachment-only message shows no empty bubble.
         * The text is also cleared so a reused holder cannot keep stale content.
         */
        void setMessageBody(String message) {
            if (StringUtils.isEmpty(message)) {
                mMessageBody.setText("");
                mMessageBody.setVisibility(View.GONE);
            } else {
                mMessageBody.setVisibility(View.VISIBLE);
                mMessageBody.setText(message);
            }
        }

        void setDateTimeStamp(String dateTimeStamp) {
            mMessageDateTime.setText(dateTimeStamp);
        }

        /**
         * Flips the message's isShowingTranslatedText flag and updates the body and button text
         * together. Because the flag is stored on the message, later rebinds show the same side.
         * It is reached only when a cached translation already exists.
         */
        void swapTranslationText(final ConversationMessage message) {
            // Overwritten in both branches; the initial value is never used.
            String replacementText = "";

            if (message.isShowingTranslatedText) {
                message.isShowingTranslatedText = false;
                replacementText = message.getOriginalText();
                mTranslationButton.setText(mContext.getString(R.string.show_translation));
            } else {
                message.isShowingTranslatedText = true;
                replacementText = message.getCachedTranslatedText();
                mTranslationButton.setText(mContext.getString(R.string.show_original));
            }

            setMessageBody(replacementText);
        }

        /**
         * Copies whatever the body currently shows, which may be the translation, unlike the
         * row-level long press that copies message.text.
         */
        void setupMessageBodyCopyLongClick() {
            mMessageBody.setOnLongClickListener(v -> {
                String messageText = mMessageBody.getText().toString();
                DialogUtils.showCopyTextDialog(v.getContext(), messageText);
                return false;
            });
        }

        /**
         * Turns web URLs in the body into tappable links. LinkMovementMethod makes taps on links
         * open them, and Linkify.addLinks applies the spans to text already set. It is called
         * again after an edit is saved so the new text gets links.
         */
        void setupMessageBodyLinksClickable() {
            mMessageBody.setLinksClickable(true);
            mMessageBody.setAutoLinkMask(Linkify.WEB_URLS);
            mMessageBody.setMovementMethod(LinkMovementMethod.getInstance());
            Linkify.addLinks(mMessageBody, Linkify.WEB_URLS);
        }

        protected void setupTranslationButton(final ConversationMessage message) {
            // The translate button is offered only when TranslationUtils allows it and the message
            // is not being edited, so edit mode never shows it.
            if (TranslationUtils.canShowTranslateOption(message) && !message.isBeingEdited) {
                setTranslationButtonClickListener(createTranslateMessageClickListener(message));
                showTranslateButton();
            } else {
                hideTranslateButton();
            }
        }

        /**
         * The button names the state the user would switch to: "show original" while translated
         * text is shown, "show translation" otherwise.
         */
        void setTranslationButtonText(boolean isShowingTranslatedText) {
            String buttonText = "";
            if (isShowingTranslatedText) {
                buttonText = mContext.getResources().getString(R.string.show_original);
            } else {
                buttonText = mContext.getResources().getString(R.string.show_translation);
            }
            mTranslationButton.setText(buttonText);
        }

        /**
         * The first tap with no cached translation starts a fetch whose result arrives in
         * onTranslated. Once a cached translation exists, taps just swap locally with no network
         * call.
         */
        private View.OnClickListener createTranslateMessageClickListener(final ConversationMessage message) {

            return (v) -> {
                String localTranslation = message.getCachedTranslatedText();
                if (StringUtils.isEmpty(localTranslation)) {
                    TranslationPresenterImpl presenter = new TranslationPresenterImpl();
                    presenter.fetchTranslatedChatMessage(message, this);
                } else {
                    swapTranslationText(message);
                }
            };
        }

        /**
         * Receives the fetched translation, shows it and switches the button to offer the
         * original.
         */
        @Override
        public void onTranslated(String translatedString) {
            setMessageBody(translatedString);
            mTranslationButton.setText(mContext.getString(R.string.show_original));
        }
    }

    /**
     * Inbound bubble adding the sender's avatar and name. Link handling and copy-on-long-press
     * depend only on the view, so they are set up once in the constructor rather than on every
     * bind.
     */
    public static class InboundMessageViewHolder extends MessageViewHolder {

        private ImageView mSendersProfileImage;
        private TextView mSenderTextView;

        private InboundMessageViewHolder (View itemView){
            super(itemView);

            mSendersProfileImage = (ImageView) itemView.findViewById(R.id.listrow_conversation_inbound_profile_image);
            mMessageBody = (EditText) itemView.findViewById(R.id.chat_bubble_inbound_message);
            mMessageDateTime = (TextView) itemView.findViewById(R.id.chat_bubble_inbound_datetimestamp);
            mTranslationButton = (Button) itemView.findViewById(R.id.chat_bubble_inbound_show_translation);
            mSenderTextView = (TextView) itemView.findViewById(R.id.chat_bubble_inbound_username);
            mItemPreviewContainer = (FrameLayout)itemView.findViewById(R.id.attachment_preview_container);
            setupMessageBodyLinksClickable();
            setupMessageBodyCopyLongClick();
        }

        /**
         * The avatar is loaded as a circular image from the author's profile photo URL.
         */
        private void setSendersProfileImage(String imageURL){
            ImageUtils.loadCircleImage(itemView.getContext(), imageURL, mSendersProfileImage);
        }

        private void setSendersUserName(String userName){
            mSenderTextView.setText(userName);
        }

        @Override
        protected FrameLayout getAttachmentPreviewContainer() {
            return mItemPreviewContainer;
        }
    }

    /**
     * Each option holds two string resources: one for announcements and one for plain messages.
     * Declaration order EDIT, COPY, DELETE matches the indices 0, 1 and 2 that the options dialog
     * switches on.
     */
    private enum MessageOptionsType {
        EDIT(R.string.message_options_edit_announcement, R.string.message_options_edit_message),
        COPY(R.string.message_options_copy_announcement, R.string.message_options_copy_message),
        DELETE(R.string.message_options_delete_announcement, R.string.message_options_delete_message);

        private int mAnnouncementTextId;
        private int mMessageTextId;

        MessageOptionsType(int announcementTextId, int messageTextId) {
            mAnnouncementTextId = announcementTextId;
            mMessageTextId = messageTextId;
        }
    }

    /**
     * Outbound bubble with an edit mode. Listeners are wired once in the constructor but read
     * mMessage when they fire, and mMessage is replaced on every bind. As a result, each action
     * applies to the message currently shown in the row.
     */
    static class OutboundMessageViewHolder extends MessageViewHolder {

        /**
         * Read-only attachment preview, shown outside edit mode when the message has an
         * attachment.
         */
        private CardView mAttachmentPreviewView;
         /**
          * Edit-mode thumbnail with a remove control; shown only while editing a message that has
          * an attachment.
          */
         AttachmentThumbnailView mAttachmentThumbnailView;
         /**
          * Shown only while editing a message without an attachment; tapping it asks the host to
          * add one.
          */
         Button mAddAttachmentButton;
         ConversationMessage mMessage;
        private View mMessageBubble;
        protected Button mSaveButton;
        private TextView mSeenByLabel;
        private TextView mEditedLabel;
        /**
         * Opens the options dialog; hidden while the bubble is in edit mode.
         */
        private ImageButton mMessageOptionsContainer;
        private MessageCallback mMessageCallback;

        /**
         * The add button's lambda reads mMessageCallback when tapped, so assigning the field after
         * setupAddAttachmentButton still works. configureMessageOptionsButton is called after the
         * assignment as well.
         */
        private OutboundMessageViewHolder(View itemView, MessageCallback messageCallback){
            super(itemView);

            mMessageBody = (EditText) itemView.findViewById(R.id.chat_bubble_outbound_message);
            mMessageDateTime = (TextView) itemView.findViewById(R.id.chat_bubble_outbound_datetimestamp);
            mTranslationButton = (Button) itemView.findViewById(R.id.chat_bubble_outbound_show_translation);
            mMessageOptionsContainer = (ImageButton) itemView.findViewById(R.id.chat_bubble_outbound_edit_button);
            mSaveButton = (Button) itemView.findViewById(R.id.chat_bubble_outbound_edit_save_button);
            mMessageBubble = itemView.findViewById(R.id.chat_bubble_outbound_container);
            mSeenByLabel = (TextView) itemView.findViewById(R.id.chat_bubble_outbound_seenby);
            mItemPreviewContainer = (FrameLayout)itemView.findViewById(R.id.attachment_container_group);
            mAttachmentPreviewView = (CardView)itemView.findViewById(R.id.attachment_preview_container);
            mAttachmentThumbnailView = (AttachmentThumbnailView)itemView.findViewById(R.id.attachment_thumbnail);
            mAddAttachmentButton = (Button)itemView.findViewById(R.id.message_add_attachment_btn);
            mEditedLabel = (TextView)itemView.findViewById(R.id.chat_bubble_outbound_edited_label);
            setupMessageBodyLinksClickable();
            setupAddAttachmentButton();
            mMessageCallback = messageCallback;
            configureMessageOptionsButton();
            setupMessageBodyCopyLongClick();
        }

        @Override
        protected FrameLayout getAttachmentPreviewContainer() {
            return mAttachmentPreviewView;
        }

        /**
         * Callbacks for the edit-mode thumbnail. Removing asks for confirmation, puts a spinner
         * over the thumbnail and deletes the attachment on the server, keyed by conversation id
         * and createDate. On success it clears the attachment locally and swaps the thumbnail for
         * the add button. On failure it shows an error and leaves edit mode.
         */
        private AttachmentThumbnailView.ThumbnailCallback getThumbnailCallback() {
            return new AttachmentThumbnailView.ThumbnailCallback() {
                @Override
                public void didTapRemoveThumbnail(String attachmentId, AttachmentThumbnailView thumbView) {
                    AttachmentUtils.showDeleteAttachmentDialog(mContext, (v) -> {
                        final View progressView = ViewUtils.displayIndeterminateProgressBar(mAttachmentThumbnailView);

                        NetworkAdaptor.APICallback<EmptyResponse> callback = new NetworkAdaptor.APICallback<EmptyResponse>() {
                            @Override
                            public void success(EmptyResponse object) {
                                ViewUtils.dismissIndeterminateProgressBar(progressView);
                                mMessage.setAttachment(null);
                                mAttachmentThumbnailView.setVisibility(View.GONE);
                                mAddAttachmentButton.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void failure(NetworkAdaptor.Error error) {
                                ViewUtils.dismissIndeterminateProgressBar(progressView);
                                DialogUtils.showErrorMessage(mContext, mContext.getString(R.string.delete_attachment_error));
                                showEditMessage(false);
                            }
                        };

                        NetworkAdaptor.deleteConversationMessageAttachment(mMessage.conversationId, mMessage.createDate, callback);
                    });
                }

                @Override
                public void didTapThumbnail(Item item, AttachmentThumbnailView thumbnailView) {
                    // The edit-attachment event is forwarded only when the holder lives in an
                    // Activity context.
                    if (mContext instanceof Activity) {
                        mMessageCallback.didEditMessageAttachment(item);
                    }
                }
            };
        }

        /**
         * Index 0 is edit, 1 is copy and 2 is delete, matching the switch in
         * configureMessageOptionsButton; the announcement or message wording is chosen per
         * message.
         */
        private String[] getMessageDialogOptions() {
            String[] options = new String[3];

            if (mMessage.isAnnouncement()) {
                options[0] = mContext.getString(MessageOptionsType.EDIT.mAnnouncementTextId);
                options[1] = mContext.getString(MessageOptionsType.COPY.mAnnouncementTextId);
                options[2] = mContext.getString(MessageOptionsType.DELETE.mAnnouncementTextId);
            } else {
                options[0] = mContext.getString(MessageOptionsType.EDIT.mMessageTextId);
                options[1] = mContext.getString(MessageOptionsType.COPY.mMessageTextId);
                options[2] = mContext.getString(MessageOptionsType.DELETE.mMessageTextId);
            }

            return options;
        }

        private void configureMessageOptionsButton() {
            mMessageOptionsContainer.setOnClickListener(view -> {
                // Any bubble in edit mode blocks the options menu on every bubble, through the
                // static flag.
                if (mMessageInFocus) {
                    return;
                }

                Context context = itemView.getContext();
                // Darkens the body as a selection highlight. The copy, delete and cancel paths
                // restore it via showEditMessageForView(false), and entering edit mode replaces it
                // with the edit background.
                mMessageBody.setBackgroundColor(context.getResources().getColor(R.color.black_overlay));

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(getMessageDialogOptions(), (dialogInterface, which) -> {
                    switch(which) {
                        case 0: {
                            showEditMessageConfirmationDialog();
                            break;
                        }
                        case 1: {
                            copyMessageToClipboard();
                            break;
                        }
                        case 2: {
                            showDeleteMessageConfirmationDialog();
                            break;
                        }
                    }
                });

                // Dismissing the list without choosing restores the normal, non-editing look.
                builder.setOnCancelListener((dialogInterface) -> showEditMessageForView(false));
                builder.show();
            });
        }

        /**
         * Applies the app theme to the bubble background on each bind.
         */
        private void setBubbleColor() {
            AppTheme.setThemeToViews(mMessageBubble);
        }

        /**
         * Must run on every bind before any listener fires. It stores the message, then sets the
         * save button, length limit and seen label for it.
         */
        private void setMessage(ConversationMessage message) {
            mMessage = message;
            setupEditSaveButton();
            setMessageCharLimit();
            setSeenText();
        }

        /**
         * Announcements and plain messages use different length caps from the session's creation
         * limits. With a limit of 500, for example, LengthFilter stops the body from growing past
         * 500 characters while editing.
         */
        private void setMessageCharLimit() {
            Session.UserInfo userInfo = Session.getInstance().getUserInfo();
            int charLimit = mMessage.isAnnouncement() ? userInfo.objectCreationLimits.announcementCharLimit : userInfo.objectCreationLimits.messageCharLimit;
            mMessageBody.setFilters(new InputFilter[] { new InputFilter.LengthFilter(charLimit) });
        }

        /**
         * Three cases. A seen announcement shows a name summary that opens SeenByActivity on tap.
         * A seen plain message shows a fixed "seen" label that is not clickable. Anything else
         * hides the label. Clickable and focusable are reset each time because holders are reused.
         */
        private void setSeenText() {
            if (mMessage.isAnnouncement() && mMessage.announcement.hasBeenSeen()) {
                APIObjectList<ConversationMember> seenByList = mMessage.announcement.seenByList;
                mSeenByLabel.setText(getSeenByString(seenByList));
                mSeenByLabel.setVisibility(View.VISIBLE);
                mSeenByLabel.setClickable(true);
                mSeenByLabel.setFocusable(true);
                setupSeenPopup();
            } else if (!mMessage.isAnnouncement() && mMessage.hasBeenSeen()) {
                mSeenByLabel.setText(R.string.chat_bubble_outbound_seen_by);
                mSeenByLabel.setVisibility(View.VISIBLE);
                mSeenByLabel.setClickable(false);
                mSeenByLabel.setFocusable(false);
            } else {
                mSeenByLabel.setVisibility(View.GONE);
            }
        }

        /**
         * Picks a string by viewer count. With one viewer, that name is shown; with two, both
         * names. With more, the first two names plus the rest as a number, so 5 viewers give two
         * names and 3. An empty list returns an empty string.
         */
        private String getSeenByString(APIObjectList<ConversationMember> seenByList) {
            final int count = seenByList.size();
            String seenBy = "";

            if (count == 1) {
                String name = seenByList.get(0).displayName;
                seenBy = mContext.getString(R.string.chat_bubble_outbound_seen_by_one, name);
            } else if (count == 2) {
                String name1 = seenByList.get(0).displayName;
                String name2 = seenByList.get(1).displayName;
                seenBy = mContext.getString(R.string.chat_bubble_outbound_seen_by_two, name1, name2);
            } else if (count > 2) {
                String name1 = seenByList.get(0).displayName;
                String name2 = seenByList.get(1).displayName;
                seenBy = mContext.getString(R.string.chat_bubble_outbound_seen_by_multiple, name1, name2, count - 2);
            }

            return seenBy;
        }

        private void setupAddAttachmentButton() {
            // The add icon is tinted with the text_white color and placed at the start of the
            // button.
            Drawable drawableWithColorFilter = ContextCompat.getDrawable(mContext, R.drawable.ic_add_linear);
            drawableWithColorFilter = ImageUtils.tintDrawable(mContext, drawableWithColorFilter, R.color.text_white);
            mAddAttachmentButton.setCompoundDrawablesWithIntrinsicBounds(drawableWithColorFilter, null, null, null);
            mAddAttachmentButton.setOnClickListener((v) -> mMessageCallback.didTapAddAttachment());
        }

        private void setupEditSaveButton() {
            // Empty text with no attachment is rejected with an alert, because the message would
            // be left with no content. Empty text with an attachment is allowed, and the body is
            // hidden.
            mSaveButton.setOnClickListener(view -> {
                if (StringUtils.isEmpty(mMessageBody.getText().toString()) && !mMessage.hasAttachment()) {
                    DialogUtils.showAlert(mContext, mContext.getString(R.string.message_options_edit_empty_message_title),
                                   mContext.getString(R.string.message_options_edit_empty_message_message));
                    return;
                } else if (StringUtils.isEmpty(mMessageBody.getText().toString())) {
                    mMessageBody.setVisibility(View.GONE);
                }

                MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(itemView.getContext(), mContext.getString(R.string.editing_messaging_loading_dialog_message), null);

                NetworkAdaptor.APICallback<EmptyResponse> callback = new NetworkAdaptor.APICallback<EmptyResponse>() {
                    @Override
                    public void success(EmptyResponse object) {
                        // message.text is updated only after the server confirms, using the body
                        // text as it stands when the response arrives.
                        mMessage.text = mMessageBody.getText().toString();
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        loadingDialog.dismiss();
                        DialogUtils.showErrorMessage(mContext, "Failed to saved edit message. Please try again.");
                    }
                };

                NetworkAdaptor.editConversationMessage(mMessage.conversationId, mMessageBody.getText().toString(), mMessage.createDate, callback);
                // The view leaves edit mode, shows the edited label and relinks the text at once,
                // without waiting for the server; a failure only shows an error dialog.
                showEditMessage(false);
                showEditLabel();
                setupMessageBodyLinksClickable();
            });
        }

        private void setupSeenPopup() {
            // Opens SeenByActivity with the announcement's full seenByList as an extra.
            mSeenByLabel.setOnClickListener(v -> {
                Intent intent = new Intent(itemView.getContext(), SeenByActivity.class);
                intent.putExtra("INTENT_SEEN_BY_MEMBER_LIST", mMessage.announcement.seenByList);
                itemView.getContext().startActivity(intent);
            });
        }

        /**
         * Shows a loading dialog and deletes the message on the server, keyed by conversation id
         * and createDate. The host is told to drop the row only on success. The view leaves edit
         * styling immediately, before the response.
         */
        private void deleteMessage() {
            MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(itemView.getContext(), mContext.getString(R.string.deleting_messaging_loading_dialog_message), null);

            NetworkAdaptor.APICallback<EmptyResponse> callback = new NetworkAdaptor.APICallback<EmptyResponse>() {
                @Override
                public void success(EmptyResponse object) {
                    mMessageCallback.didDeleteMessage(mMessage);
                    loadingDialog.dismiss();
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    DialogUtils.showErrorMessage(itemView.getContext(), mContext.getString(R.string.delete_message_failure_message));
                    loadingDialog.dismiss();
                }
            };

            NetworkAdaptor.deleteConversationMessage(mMessage.conversationId, mMessage.createDate, callback);
            showEditMessageForView(false);
        }

        /**
         * Copies the announcement text when the message carries an announcement, otherwise the
         * message text. The context is cast to Activity, so the holder must sit inside one. The
         * view is then returned to its normal look.
         */
        private void copyMessageToClipboard() {
            if (mMessage.announcement != null) {
                ClipboardUtils.copyTextToClipboard((Activity)mContext, mMessage.announcement.text,
                        mMessage.announcement.text, true);
            } else {
                ClipboardUtils.copyTextToClipboard((Activity)mContext, mMessage.text, mMessage.text, true);
            }
            showEditMessageForView(false);
        }

        /**
         * Title and message wording differ for announcements and plain messages. Confirming calls
         * deleteMessage. The negative button cancels the dialog, which triggers the cancel
         * listener and restores the normal look.
         */
        private void showDeleteMessageConfirmationDialog() {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

            if (mMessage.isAnnouncement()) {
                dialogBuilder.setTitle(R.string.delete_announcement_dialog_title);
                dialogBuilder.setMessage(R.string.delete_announcement_dialog_message);
            } else {
                dialogBuilder.setTitle(R.string.delete_message_dialog_title);
                dialogBuilder.setMessage(R.string.delete_message_dialog_message);
            }

            dialogBuilder.setPositiveButton(R.string.delete_message_delete, (dialog, which) -> deleteMessage());
            dialogBuilder.setNegativeButton(R.string.delete_message_cancel, (dialog, which) -> dialog.cancel());
            dialogBuilder.setOnCancelListener((dialogInterface) -> showEditMessageForView(false));
            dialogBuilder.show();
        }

        private void showEditLabel() {
            mEditedLabel.setVisibility(View.VISIBLE);
        }

        /**
         * Plain messages enter edit mode straight away; announcements need confirmation first, and
         * declining restores the normal look through the cancel listener.
         */
        private void showEditMessageConfirmationDialog() {
            if (!mMessage.isAnnouncement()) {
                showEditMessage(true);
                return;
            }

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setTitle(R.string.edit_message_dialog_title);
            dialogBuilder.setMessage(R.string.edit_message_dialog_message);
            dialogBuilder.setPositiveButton(R.string.edit_message_edit, (dialog, which) -> showEditMessage(true));
            dialogBuilder.setNegativeButton(R.string.edit_message_cancel, (dialog, which) -> dialog.cancel());
            dialogBuilder.setOnCancelListener((dialogInterface) -> showEditMessageForView(false));
            dialogBuilder.show();
        }

        /**
         * Full edit-mode switch. It updates the shared focus flag and the message's isBeingEdited,
         * which onBind reads to restore the mode after recycling. It then posts an
         * EditMessageEvent with the holder's layout position before updating the views.
         */
        final void showEditMessage(boolean isEditing) {
            if (isEditing) {
                setMessageInFocus(true);
                mMessage.isBeingEdited = true;
                AppConfig.getInstance().getEventBus().post(new EditMessageEvent(true, getLayoutPosition()));
            } else {
                setMessageInFocus(false);
                mMessage.isBeingEdited = false;
                AppConfig.getInstance().getEventBus().post(new EditMessageEvent(false, getLayoutPosition()));
            }

            showEditMessageForView(isEditing);
        }

        /**
         * Changes only the views, without touching the flag, the message or the event bus; used
         * for cancels and when rebinding a row.
         */
        private void showEditMessageForView(boolean isEditing) {
            if (isEditing) {
                toggleAttachmentEditMode(true);
                toggleMessageBodyEditable(true);
                showMessageOptionsButton(false);
                showSaveButton(true);
            } else {
                toggleAttachmentEditMode(false);
                toggleMessageBodyEditable(false);
                showMessageOptionsButton(true);
                showSaveButton(false);
            }
        }

        private void showMessageOptionsButton(boolean shouldShow) {
            if (shouldShow) {
                mMessageOptionsContainer.setVisibility(View.VISIBLE);
            } else {
                mMessageOptionsContainer.setVisibility(View.GONE);
            }
        }

        private void showSaveButton(boolean shouldShow) {
            if (shouldShow) {
                mSaveButton.setVisibility(View.VISIBLE);
            } else {
                mSaveButton.setVisibility(View.GONE);
            }
        }

        /**
         * Entering edit mode hides the preview card and shows either the removable thumbnail or
         * the add button, depending on the attachment. Leaving hides both edit widgets and shows
         * the card only if the message still has an attachment, so a removed attachment stays
         * hidden.
         */
        private void toggleAttachmentEditMode(boolean shouldEdit) {
            if (shouldEdit) {
                mAttachmentPreviewView.setVisibility(View.GONE);

                if (mMessage.hasAttachment()) {
                    toggleThumbnailVisibility(true);
                    AttachmentThumbnailView.ThumbnailCallback callback = getThumbnailCallback();
                    mAttachmentThumbnailView.loadFromItem(mMessage.getAttachment(), callback);
                } else {
                    toggleThumbnailVisibility(false);
                }
            } else {
                int visibility = mMessage.hasAttachment() ? View.VISIBLE : View.GONE;
                mAddAttachmentButton.setVisibility(View.GONE);
                mAttachmentThumbnailView.setVisibility(View.GONE);
                mAttachmentPreviewView.setVisibility(visibility);
            }
        }

        /**
         * Enabling hides the translate button and shows the body even when empty, so the user can
         * type. It makes the body focusable, places the caret at the end and lightens the
         * background. Disabling removes focusability, clears the background and re-evaluates the
         * translate button.
         */
        private void toggleMessageBodyEditable(boolean shouldEnable){
            if (shouldEnable) {
                hideTranslateButton();
                mMessageBody.setVisibility(View.VISIBLE);
                mMessageBody.setFocusable(true);
                mMessageBody.setClickable(true);
                mMessageBody.setFocusableInTouchMode(true);
                mMessageBody.setEnabled(true);
                mMessageBody.setActivated(true);
                mMessageBody.setSelection(mMessageBody.getText().length());
                mMessageBody.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent_white_40));
            } else {
                mMessageBody.setFocusable(false);
                mMessageBody.setClickable(false);
                mMessageBody.setFocusableInTouchMode(false);
                mMessageBody.setBackgroundColor(Color.TRANSPARENT);
                setupTranslationButton(mMessage);
            }
        }

        /**
         * The thumbnail and the add button are never visible together.
         */
        private void toggleThumbnailVisibility(boolean shouldShow) {
            if (shouldShow) {
                mAddAttachmentButton.setVisibility(View.GONE);
                mAttachmentThumbnailView.setVisibility(View.VISIBLE);
            } else {
                mAddAttachmentButton.setVisibility(View.VISIBLE);
                mAttachmentThumbnailView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holder for a sticky header view; it looks up no child views.
     */
    public static class StickyHeaderViewHolder extends RecyclerView.ViewHolder {

        public StickyHeaderViewHolder(View itemView)  {
            super(itemView);
        }
    }

    /**
     * Marker element for a new-message banner row; carries no data.
     */
    public static class NewMessageBanner {
    }

    /**
     * The banner layout is static, so the holder keeps no view references.
     */
    public static class NewMessageBannerViewHolder extends RecyclerView.ViewHolder {

        private NewMessageBannerViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Marker element for the privacy notice row; carries no data.
     */
    public static class PrivacyNotice {
    }

    /**
     * Shows the privacy notice text with circular pictures of both participants.
     */
    public static class PrivacyNoticeViewHolder extends RecyclerView.ViewHolder {
        private TextView mMessage;
        private ImageView mUserProfilePhoto, mOtherProfilePhoto;

        public void setMessage(String message) {
            mMessage.setText(message);
        }

        public void setRecipientIcon(String profilePhotoUrl){
            // Converts the 3 dp border to pixels for the screen density; at density 3.0 that is 9
            // px.
            int borderDimen = DimensionUtils.dpToPixels(itemView.getContext(), PROFILE_PIC_BORDER_RADIUS);
            ImageUtils.getCircleImageWithBorder(mOtherProfilePhoto, profilePhotoUrl, borderDimen);
        }

        public void setUserIcon(String profilePhotoUrl){
            int borderDimen = DimensionUtils.dpToPixels(itemView.getContext(), PROFILE_PIC_BORDER_RADIUS);
            ImageUtils.getCircleImageWithBorder(mUserProfilePhoto, profilePhotoUrl, borderDimen);
        }

        private PrivacyNoticeViewHolder(View itemView) {
            super(itemView);
            mMessage = (TextView) itemView.findViewById(R.id.listrow_private_conversation_notice_text);
            mUserProfilePhoto = (ImageView) itemView.findViewById(R.id.view_conversation_participant_icons_user);
            mOtherProfilePhoto = (ImageView) itemView.findViewById(R.id.view_conversation_participant_icons_recipient);
        }

    }

    /**
     * Posted on the app event bus when an outbound bubble enters or leaves edit mode. The position
     * is the holder's layout position at the time of posting.
     */
    public static class EditMessageEvent {

        private boolean mIsEditStart;
        private int mPosition;

        public EditMessageEvent(boolean isEditStart, int position)
        {
            mIsEditStart = isEditStart;
            mPosition = position;
        }

        public boolean isEditStart() {
            return mIsEditStart;
        }

        public int getPosition() {
            return mPosition;
        }
    }
}
