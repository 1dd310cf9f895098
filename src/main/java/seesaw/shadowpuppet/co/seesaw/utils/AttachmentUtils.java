/*
 * Builds the Intents that open an attachment's detail view in ItemActivity or start
 * AddItemsActivity to create an attachment. Each creation Intent carries an AttachmentType under
 * ATTACHMENT_TYPE_KEY, so the receiving screen knows whether it is attaching to a message, an
 * announcement or a prompt. The class also maps a draft item's type to the toolbar title shown
 * while adding it, and shows the confirmation dialog before an attachment is deleted. The key
 * constants are the contract between these builders and the activities that read the extras.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.AddItemsActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.announcements.conversation.ConversationMessage;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;

public class AttachmentUtils {

    /**
     * Holds the Prompt itself as an extra. Only getIntentForPromptItemAttachment sets it.
     */
    public static final String ATTACHING_TO_PROMPT_KEY = "ATTACHING_TO_PROMPT_KEY";
    public static final String CONVERSATION_ID_KEY = "conversation_id_key";
    public static final String MESSAGE_CREATE_DATE_KEY = "message_create_date_key";
    public static final String ATTACHMENT_TYPE_KEY = "attachment_type_key";

    /**
     * Puts the item id under a literal key, and the message's conversation id and create date
     * under this class's keys, tying the opened item to its message. Item and message must both be
     * non-null, or the field reads throw.
     */
    public static Intent getIntentForAttachmentDetailView(Context context, Item item, ConversationMessage message){
        Intent intent = new Intent(context, ItemActivity.class);
        intent.putExtra("ITEM_ID_KEY", item.itemId);
        intent.putExtra(CONVERSATION_ID_KEY, message.conversationId);
        intent.putExtra(MESSAGE_CREATE_DATE_KEY, message.createDate);
        return intent;
    }

    public static Intent getIntentForCreatingAnnouncementAttachmentItem(Context context){
        Intent intent = new Intent(context, AddItemsActivity.class);
        // The enum constant travels as a Serializable extra and reads back as the same constant.
        intent.putExtra(ATTACHMENT_TYPE_KEY, AttachmentType.ANNOUNCEMENT);
        return intent;
    }

    public static Intent getIntentForCreatingMessageAttachmentItem(Context context){
        Intent intent = new Intent(context, AddItemsActivity.class);
        intent.putExtra(ATTACHMENT_TYPE_KEY, AttachmentType.MESSAGE);
        return intent;
    }

    /**
     * The new messaging screen attaches items as message attachments, like the classic inbox.
     */
    public static Intent getIntentForCreatingReloadedMessageAttachmentItem(Activity activity){
        return getIntentForCreatingMessageAttachmentItem(activity);
    }

    public static Intent getIntentForPromptItemAttachment(Context context, Prompt prompt){
        Intent intent = new Intent(context, AddItemsActivity.class);
        // Only the prompt path also supplies the Prompt to attach to.
        intent.putExtra(ATTACHMENT_TYPE_KEY, AttachmentType.PROMPT);
        intent.putExtra(ATTACHING_TO_PROMPT_KEY, prompt);
        return intent;
    }

    /**
     * Picks one string resource per draft item type, with Unknown falling back to the generic
     * add-attachment title. A type with no case reaches the default and throws AssertionError. A
     * null draftItemType throws NullPointerException at the switch.
     */
    public static String getToolbarTitleForAttachmentType(Context context, DraftItem attachment){
        switch (attachment.draftItemType){
            case Album:
                return context.getString(R.string.compose_activity_add_album_attachment);
            case Drawing:
                return context.getString(R.string.compose_activity_add_drawing_attachment);
            case Image:
                return context.getString(R.string.compose_activity_add_photo_attachment);
            case Link:
                return context.getString(R.string.compose_activity_add_link_attachment);
            case Note:
                return context.getString(R.string.compose_activity_add_note_attachment);
            case PDF:
                return context.getString(R.string.compose_activity_add_file_attachment);
            case Unknown:
                return context.getString(R.string.title_activity_add_attachment);
            case Video:
                return context.getString(R.string.compose_activity_add_video_attachment);
            default:
                throw new AssertionError("Invalid Item Type");

        }
    }

    /**
     * The dialog is shown at once by builder.show and is also returned, so the caller can dismiss
     * it. Confirming calls the listener with a null View, so the callback must not use its
     * argument. Cancelling only closes the dialog.
     */
    public static AlertDialog showDeleteAttachmentDialog(Context context, final View.OnClickListener callback){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.delete_attachment_dialog_title);
            builder.setMessage(R.string.delete_attachment_dialog_message);
            builder.setPositiveButton(R.string.delete_message_delete, (dialogInterface, i) -> {
                callback.onClick(null);
            });
            builder.setNegativeButton(R.string.delete_message_cancel, (dialogInterface, i) -> {
                dialogInterface.cancel();
            });

            AlertDialog dialog = builder.show();
            return dialog;
    }


    /**************************** Enums *********************************/
    public enum AttachmentType implements Serializable {
        MESSAGE("message"),
        ANNOUNCEMENT("announcement"),
        PROMPT("prompt"),
        /**
         * getValue returns null for this constant.
         */
        NONE(null);

        private String mValue;

        AttachmentType(String value){
            this.mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }
}
