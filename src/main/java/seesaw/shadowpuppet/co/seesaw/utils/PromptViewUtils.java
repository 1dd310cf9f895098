/*
 * Gathers the prompt screens' shared UI steps: the More Options menu, intents for the details and
 * editing screens, confirmation, loading and share dialogs, failure toasts, and the launches that
 * start a response to a prompt. Role decisions read the Session singleton each time, so results
 * follow whoever is signed in at the moment of the call. The menu builder and
 * defaultShouldHideMoreOptionsButtonForPrompt must agree: the button is hidden exactly when the
 * menu would come out empty for non-teachers. Responding goes one of three ways: AddItemsActivity
 * when there is no template, a direct duplicate of the template for a teacher or signed-in
 * student, or a student picker on a shared device that then duplicates the template for the chosen
 * student.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.CreateOrEditPromptActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.AddItemsActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptSharePayload;
import seesaw.shadowpuppet.co.seesaw.views.PromptDetailsActivity;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

public class PromptViewUtils {
    /**
     * Intent extra key; startInResponseToPromptAddItemsActivityForResult stores the whole Prompt
     * object under it, not an id string, so readers must fetch it as a Prompt.
     */
    public static final String PROMPT_ID_KEY = "PROMPT_ID_KEY";
    public static final String SHARED_DEVICE_USER_ID_KEY = "SHARED_DEVICE_USER_ID_KEY";

    /**
     * Must stay in step with getMoreOptionsMenuForPrompt, where Print is the only entry a
     * non-teacher can get, so a non-teacher whose prompt cannot be printed would otherwise see a
     * button that opens an empty menu.
     */
    public static boolean defaultShouldHideMoreOptionsButtonForPrompt(Prompt prompt) {

        if (Session.getInstance().isTeacherSession()) {
            return false; // Show the More Options button to teachers so they can see Share
        }

        return !prompt.permissions.canPrint; // Show More Options button for students only when they can Print
    }

    /**
     * Returns the PopupMenu without showing it; the caller sets the click listener, matching the
     * R.id.action_prompt_* ids, and calls show(). Every item uses group 0 and order 0, so entries
     * appear in the order they are added here: share, edit, edit folders, unarchive, print, then
     * delete or archive.
     */
    public static PopupMenu getMoreOptionsMenuForPrompt(Context context,
                                                        View anchorView,
                                                        Prompt prompt,
                                                        boolean canRemove) {
        PopupMenu popupMenu = new PopupMenu(context, anchorView);
        Menu menu = popupMenu.getMenu();

        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();

        Session session = Session.getInstance();
        if (session.isTeacherSession()) {

            // Share
            if (prompt.canShare) {
                // The flag picks one of two share entries with different ids, so the click handler
                // has to handle both action_prompt_student_link and action_prompt_legacy_share.
                if (featureFlagManager.evaluateFlagForBooleanFeature("student-activity-link")) {
                    menu.add(0, R.id.action_prompt_student_link, 0, context.getString(R.string.prompts_options_student_link));
                } else {
                    menu.add(0, R.id.action_prompt_legacy_share, 0, context.getString(R.string.prompts_options_share));
                }
            }
            
            // Edit
            menu.add(0, R.id.action_prompt_edit, 0, context.getString(R.string.prompts_options_edit));

            // Edit Folders
            menu.add(0, R.id.action_prompt_edit_folders, 0, context.getString(R.string.prompts_options_edit_folders));

            // Unarchive
            if (prompt.getState() == Prompt.State.ARCHIVED) {
                menu.add(0, R.id.action_prompt_unarchive, 0, context.getString(R.string.prompts_options_unarchive));
            }

            if (prompt.permissions.canPrint) {
                // Print
                menu.add(0, R.id.action_prompt_print, 0, context.getString(R.string.prompts_options_print));
            }

            // Archive/delete
            if (canRemove) {
                // canRemove only allows a removal entry; the prompt's removal behavior then
                // chooses delete or archive, never both, and both labels use the same 0xffff0000
                // color value as the positive buttons of the archive and delete dialogs.
                switch (prompt.getRemovalBehavior()) {
                    case DELETE:
                        menu.add(0, R.id.action_prompt_delete, 0, StringUtils.getColoredSpannableString(
                                context.getString(R.string.prompts_options_delete),
                                0xffff0000));
                        break;
                    case ARCHIVE:
                        menu.add(0, R.id.action_prompt_archive, 0, StringUtils.getColoredSpannableString(
                                context.getString(R.string.prompts_options_archive),
                                0xffff0000));
                        break;
                    default:
                        // Unrecognized state, don't add anything
                        break;
                }
            }
        } else {
            // Non-teachers can only ever get Print; when canPrint is false the menu has no items.
            if (prompt.permissions.canPrint) {
                // Print
                menu.add(0, R.id.action_prompt_print, 0, context.getString(R.string.prompts_options_print));
            }
        }

        return popupMenu;
    }

    /**
     * The intent is returned unstarted so the caller chooses how to launch it; the details screen
     * has to read the three extras back with these same string literals.
     */
    public static Intent getPromptDetailsIntentForActivity(Activity activity,
                                                    Prompt prompt,
                                                    PromptViewLayout.ViewMode viewMode,
                                                    boolean shouldScrollToResponses) {
        Intent intent = new Intent(activity, PromptDetailsActivity.class);
        intent.putExtra("RESULT_KEY_PROMPT", prompt);
        intent.putExtra("PROMPT_VIEW_MODE_KEY", viewMode);
        intent.putExtra("PROMPT_SHOW_RESPONSES_KEY", shouldScrollToResponses);
        return intent;
    }

    /**
     * The message comes from StringUtils.getString given the count and two message resources. On
     * Approve the callback runs first and the dialog is dismissed afterwards; a null listener
     * makes Approve just close the dialog.
     */
    public static void showApproveAllPromptResponsesDialog(Activity activity,
                                                    int numUnapprovedItems,
                                                    final View.OnClickListener onApproveAllClickListener) {
        final MaterialDialog dialog = new MaterialDialog(activity);
        dialog.setMessage(StringUtils.getString(
                numUnapprovedItems,
                activity.getString(R.string.dialog_approve_all_prompt_response_message),
                activity.getString(R.string.dialog_approve_all_prompt_responses_message)));

        dialog.setPositiveButton(activity.getString(R.string.feed_notifications_footer_approve_posts_action), ContextCompat.getColor(activity, R.color.default_text_color), v -> {
            if (onApproveAllClickListener != null) {
                onApproveAllClickListener.onClick(v);
            }
            dialog.dismiss();
        });

        dialog.setNegativeButton(activity.getString(R.string.cancel),
                v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Same callback-then-dismiss order as the approve dialog; nothing is returned, so the caller
     * cannot dismiss it except through the two buttons.
     */
    public static void showArchivePromptDialog(Activity activity, final View.OnClickListener onArchiveClickListener) {
        final MaterialDialog dialog = new MaterialDialog(activity);
        dialog.setTitle(activity.getString(R.string.dialog_archive_prompt_title));
        dialog.setMessage(activity.getString(R.string.dialog_archive_prompt_message));
        dialog.setPositiveButton(activity.getString(R.string.archive), 0xffff0000, v -> {
            if (onArchiveClickListener != null) {
                onArchiveClickListener.onClick(v);
            }
            dialog.dismiss();
        });

        dialog.setNegativeButton(activity.getString(R.string.cancel),
                v -> dialog.dismiss());
        dialog.show();
    }

    public static void showArchivePromptFailedToast(Context context) {
        Toast.makeText(context, R.string.toast_archive_activity_failed_text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returned so the caller can dismiss it once the archive request finishes, successfully or
     * not.
     */
    public static MaterialDialog showArchivePromptLoadingDialog(Activity activity) {
        return DialogUtils.showLoadingDialog(
                activity,
                activity.getString(R.string.dialog_archiving_prompt_loading_message),
                null);
    }

    /**
     * Touching outside cancels the dialog without calling the listener. The dialog is returned so
     * the caller can keep a handle on it.
     */
    public static MaterialDialog showDeletePromptDialog(Activity activity,
                                                            final View.OnClickListener onDeleteClickListener) {
        final MaterialDialog dialog = new MaterialDialog(activity);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(activity.getString(R.string.dialog_delete_prompt_title));
        dialog.setMessage(activity.getString(R.string.dialog_delete_prompt_message));
        dialog.setPositiveButton(activity.getString(R.string.delete), 0xffff0000, v -> {
            if (onDeleteClickListener != null) {
                onDeleteClickListener.onClick(v);
            }
            dialog.dismiss();
        });

        dialog.setNegativeButton(activity.getString(R.string.cancel),
                v -> dialog.dismiss());
        dialog.show();
        return dialog;
    }

    public static void showDeletePromptFailedToast(Context context) {
        Toast.makeText(context, R.string.toast_delete_activity_failed_text, Toast.LENGTH_SHORT).show();
    }

    public static MaterialDialog showDeletePromptLoadingDialog(Activity activity) {
        return DialogUtils.showLoadingDialog(
                activity,
                activity.getString(R.string.dialog_deleting_prompt_loading_message),
                null);
    }

    /**
     * Returned so the caller can dismiss it once the response is removed or the request fails.
     */
    public static MaterialDialog showDeletePromptResponseLoadingDialog(Activity activity) {
        return DialogUtils.showLoadingDialog(
                activity,
                activity.getString(R.string.dialog_deleting_prompt_response_loading_message),
                null);
    }

    public static void showRejectPromptResponseFailedToast(Context context) {
        Toast.makeText(context, R.string.toast_delete_activity_response_failed_text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The selected index maps onto the items array: 0 copies the link, 1 copies the embed iframe,
     * so reordering the array means changing the branches too. Tapping a list entry closes the
     * AlertDialog by itself.
     */
    public static void showSharePromptAlertDialog(Context context, PromptSharePayload.PromptShareInfo promptShareInfo) {
        final CharSequence[] items = {
                context.getString(R.string.share_copy_link),
                context.getString(R.string.share_embed_code)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.prompt_share_title);
        builder.setItems(items, (dialog, selectedItemIndex) -> {
            if (selectedItemIndex == 0) {
                PromptsUtils.copyLink(context, promptShareInfo.link);
            } else if (selectedItemIndex == 1) {
                PromptsUtils.copyEmbedCode(context, promptShareInfo.embedIFrame);
            }
        });
        builder.show();
    }

    public static void showUnarchivePromptFailedToast(Context context) {
        Toast.makeText(context, R.string.toast_unarchive_activity_failed_text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Label and icon pair; toString returns the label so anything that shows toString displays the
     * text. The Integer icon is unboxed into an int field, so passing null throws
     * NullPointerException.
     */
    public static class Item {
        public final int icon;
        public final String text;

        public Item(String text, Integer icon) {
            this.text = text;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Builds the same intent as startEditPromptActivityForResult; only the request code differs,
     * which is how onActivityResult tells an edit of a copied prompt from a plain edit.
     */
    public static void startEditCopiedPromptActivityForResult(Activity activity, Prompt item) {
        activity.startActivityForResult(CreateOrEditPromptActivity.getIntentForEditingPrompt(activity, item), Constants.REQUEST_CODE_EDIT_COPIED_PROMPT);
    }

    /**
     * The AssertionError is thrown explicitly, so it fires whether or not JVM assertions are
     * enabled; callers must only offer this when the prompt has a preview item.
     */
    public static void startEditPreviewItemActivity(Activity activity, Prompt prompt) {
        seesaw.shadowpuppet.co.seesaw.model.Item previewItem = prompt.getPreviewItem();

        if (previewItem == null) {
            throw new AssertionError("No preview item for prompt");
        }

        startItemActivity(activity, previewItem);
    }

    public static void startEditPromptActivityForResult(Activity activity, Prompt item) {
        activity.startActivityForResult(CreateOrEditPromptActivity.getIntentForEditingPrompt(activity, item), Constants.REQUEST_CODE_EDIT_PROMPT);
    }

    /**
     * Same rule as the preview path: the prompt must carry a templateItem or an AssertionError is
     * thrown.
     */
    public static void startEditTemplateItemActivity(Activity activity, Prompt item) {
        seesaw.shadowpuppet.co.seesaw.model.Item templateItem = item.templateItem;

        if (templateItem == null) {
            throw new AssertionError("No template item for prompt");
        }

        startItemActivity(activity, templateItem);
    }

    /**
     * A prompt without a template opens AddItemsActivity for a fresh response; with a template the
     * response begins as a copy of the template item instead.
     */
    public static void startInResponseToPromptAddItemsActivityForResult(final Activity activity, final Prompt prompt) {
        if (prompt.templateItem == null) {
            Intent intent = new Intent(activity, AddItemsActivity.class);
            intent.putExtra(PROMPT_ID_KEY, prompt);
            Session session = Session.getInstance();
            // Every session kind starts AddItemsActivity with REQUEST_CODE_RESPOND_TO_PROMPT, so
            // the result comes back to onActivityResult the same way for all of them.
            if (session.isTeacherSession()) {
                activity.startActivityForResult(intent, Constants.REQUEST_CODE_RESPOND_TO_PROMPT);
            } else if (session.isLoggedInAsSpecificStudent()) {
                activity.startActivityForResult(intent, Constants.REQUEST_CODE_RESPOND_TO_PROMPT);
            } else {
                activity.startActivityForResult(intent, Constants.REQUEST_CODE_RESPOND_TO_PROMPT);
            }
        } else {

            Session session = Session.getInstance();
            // Teachers and signed-in students have a known person, so the template is duplicated
            // for them right away; any other session (a shared device) has to pick a student
            // first.
            if (session.isTeacherSession() || session.isLoggedInAsSpecificStudent()) {
                ItemController.duplicateItem(prompt.templateItem, session.getPerson(), activity, null, prompt);
            } else {
                startInResponseToPromptWithTemplateForSharedDevice(activity, prompt);
            }
        }
    }

    /**
     * Builds the list of eligible students, shows it in a list dialog, and on selection duplicates
     * the template for that student with the prompt attached.
     */
    private static void startInResponseToPromptWithTemplateForSharedDevice(Activity activity, Prompt prompt) {

        MCClass classObject = Session.getInstance().getClassObject();

        List<String> assigneeIds = prompt.getAssigneeIds();

        List<Person> students;

        // Example: assignees [a, b, c] where c is not in the class yields the list [a, b]; a null
        // assignee list or a class-wide assignment shows every student in the class.
        if (assigneeIds != null && !prompt.assignedToEntireClass) {
            // Specific assignees: only show the ones that are part of the class.
            students = new ArrayList<>();
            for (String id : assigneeIds) {
                Person person = classObject.students.findObjectById(id);
                if (person != null) {
                    students.add(person);
                }
            }
        } else {
            // No specific assignees or assigned to the entire class. Show the entire class.
            students = classObject.getStudents();
        }

        ListAdapter adapter = ItemUtils.getAdapterForTaggingPersonDialog(activity, students);

        // which is used as an index into students, so this relies on the adapter listing the
        // students in the same order as that list.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            dialog.dismiss();

            Person selectedPerson = students.get(which);
            ItemController.duplicateItem(prompt.templateItem, selectedPerson, activity, null, prompt);
        };

        DialogUtils.showListAdapterDialog(activity, activity.getString(R.string.prompt_tag_student_title), adapter, listener);
    }

    /**
     * Starts ItemActivity with the item and IN_BLOG_MODE false, without expecting a result.
     */
    private static void startItemActivity(Activity activity, seesaw.shadowpuppet.co.seesaw.model.Item item) {
        Intent intent = new Intent(activity, ItemActivity.class);
        intent.putExtra("ITEM_JSON_KEY", item);
        intent.putExtra("IN_BLOG_MODE", false);
        activity.startActivity(intent);
    }
}
