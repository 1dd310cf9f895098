/*
 * Collects helpers the prompt library screens call for dialogs, menus, stored promo state, link
 * building and launching library or share screens. The promo methods share one SharedPreferences
 * file and key, so a value written by one is read by the others. Every launcher uses
 * startActivityForResult, so the caller gets the outcome under the request code each passes, and
 * the receiving activity must read the same extra keys written here.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.PromptLibraryActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PromptShareToken;
import seesaw.shadowpuppet.co.seesaw.activity.SharePromptActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollection;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptLibraryInfoResponse;
import seesaw.shadowpuppet.co.seesaw.model.CheckableRowObject;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptCollectionCheckableObject;
import seesaw.shadowpuppet.co.seesaw.model.PromptPermissions;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.CheckableListDialog;
import seesaw.shadowpuppet.co.seesaw.views.Dialog.CollectionsCheckableDialog;
import seesaw.shadowpuppet.co.seesaw.views.DialogHeaderLayout;

public class PromptLibraryUtils {
    public enum PromptDetailsAction {
        PREVIEW, SHARE
    }

    /**
     * Pairs one string parameter with the kind of page it names; being Serializable lets a whole
     * instance go into an Intent extra under WEBVIEW_URL_OVERRIDE_KEY, as the collection and
     * profile launchers below do.
     */
    public static class WebViewOverrideUrl implements Serializable {
        public static final String WEBVIEW_URL_OVERRIDE_KEY = "WEBVIEW_URL_OVERRIDE_KEY";

        public enum UrlType {
            COLLECTION, PUBLIC_COLLECTION, AUTHOR_PROFILE, SHARE_LINK_AUTHOR_PROFILE
        }

        private String mUrlParam;
        private UrlType mUrlType;

        public WebViewOverrideUrl(String urlParam, UrlType urlType) {
            mUrlParam = urlParam;
            mUrlType = urlType;
        }

        public String getUrlParam() {
            return mUrlParam;
        }

        public UrlType getUrlType() {
            return mUrlType;
        }
    }

    private static final String PROMPT_PROMO_VISIBLE_KEY = "PROMPT_PROMO_VISIBLE_KEY";

    // Forcing minimum number of saved prompts to enable collapsing the promo
    private static final int MIN_SAVED_PROMPTS_TO_COLLAPSE_PROMO = 5;

    /**
     * Builds one row per collection, checked when that collection's prompt id list already holds
     * promptId; with collections A holding p1 and B holding p2, promptId p1 checks A only. An
     * empty list gives a dialog with no rows.
     */
    public static CollectionsCheckableDialog showCollectionsCheckableDialogList(List<PromptCollection> collections, final String promptId,
                                                                                Context context, final CheckableListDialog.CheckableDialogCallback checkableDialogCallback) {
        List<CheckableRowObject> checkableObjects = new ArrayList<>();
        for (PromptCollection collection : collections) {
            boolean checked = collection.promptIds.objects.contains(promptId);
            PromptCollectionCheckableObject checkableObject = new PromptCollectionCheckableObject(collection, checked);
            checkableObjects.add(checkableObject);
        }

        CollectionsCheckableDialog dialog = new CollectionsCheckableDialog(context,
                checkableDialogCallback,
                checkableObjects, promptId);

        // Customize header
        dialog.show();
        // The header is fetched only after show(): on an Android Dialog the first show() runs
        // onCreate, so views a dialog builds there exist only from then on.
        DialogHeaderLayout header = dialog.getDialogHeader();
        String modalTitle = context.getString(R.string.prompt_library_save_to_collection);
        header.setTitleText(modalTitle);
        header.setLeftButtonHidden(true); // hide cancel button.
        header.setRightButtonImage(R.drawable.add_button_background, R.color.blue_button_color);

        return dialog;
    }

    public static void showUpdatePublishedSeesawPromptDialog(Context context,
                                                             View.OnClickListener continuePressObservable,
                                                             View.OnClickListener cancelPressObservable) {
        String title = context.getString(R.string.publish_prompt_contribute_org_seesaw_update_warning_title);
        String msg = context.getString(R.string.publish_prompt_contribute_org_seesaw_update_warning_message);
        DialogUtils.showDialog(context, title, msg, continuePressObservable, cancelPressObservable);
    }

    public static void clearPromptPromoValueInPrefs(Context context) {
        final SharedPreferences pref = context.getSharedPreferences("SEESAW-PARENTS",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Removing the key, rather than writing false, lets shouldShowPromptPromo fall back to its
        // count-based default again.
        edit.remove(PROMPT_PROMO_VISIBLE_KEY);
        // apply() writes to disk in the background but updates the in-memory value at once, so an
        // immediate read already sees the change.
        edit.apply();
    }

    public static void persistPromptPromoVisibleStateToPrefs(Context context, boolean isVisible) {
        final SharedPreferences pref = context.getSharedPreferences("SEESAW-PARENTS",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(PROMPT_PROMO_VISIBLE_KEY, isVisible);
        edit.apply();
    }

    public static boolean shouldShowPromptPromo(Context context, int numSavedPrompts) {
        // Example: with nothing stored, 4 saved prompts show the promo and 5 hide it; a stored
        // false hides it even with 0 saved.
        final SharedPreferences savedStatePrefs = context.getSharedPreferences("SEESAW-PARENTS",
                Context.MODE_PRIVATE);

        // A stored user choice overrules the default, which shows the promo while few prompts are saved.
        return savedStatePrefs.getBoolean(PROMPT_PROMO_VISIBLE_KEY, numSavedPrompts < MIN_SAVED_PROMPTS_TO_COLLAPSE_PROMO);
    }

    public static void handleBookmarkChangeError(Activity activity, NetworkAdaptor.Error error) {
        // A non-null apiError supplies its own title and message; every other failure gets the
        // generic bookmark failure text.
        if (error.apiError != null) {
            DialogUtils.showAlert(activity, error.getErrorTitle(), error.getErrorMessage());
        } else {
            DialogUtils.showErrorMessage(activity, activity.getString(R.string.prompt_library_failed_bookmark_request));
        }
    }

    /**
     * printEnabledOnly is unboxed, so it must not be null. In print-only mode the popup holds just
     * a print item, or nothing when printing is not allowed, and returns early.
     */
    public static PopupMenu getMoreOptionsMenuForPrompt(Context context, View anchorView, Prompt prompt, Boolean printEnabledOnly) {
        PopupMenu popup = new PopupMenu(context, anchorView);

        Menu menu = popup.getMenu();

        // Set up based on prompt permissions.
        PromptPermissions permissions = prompt.permissions;
        if (printEnabledOnly) {
            if (permissions.canPrint) {
                menu.add(Menu.NONE, R.id.action_prompt_library_print, Menu.NONE, R.string.prompts_options_print);
            }
            return popup;
        }

        // Add to collection
        menu.add(Menu.NONE, R.id.action_prompt_library_add_to_collection, Menu.NONE, context.getString(R.string.prompt_library_add_to_collection));

        // After add to collection come copy-edit, edit and print as permissions allow, then
        // delete, which is always added last.
        if (permissions.canCopyEdit) {
            menu.add(Menu.NONE, R.id.action_prompt_library_copy_edit, Menu.NONE, R.string.prompt_library_copy_edit);
        }
        if (permissions.canEdit) {
            menu.add(Menu.NONE, R.id.action_prompt_library_edit, Menu.NONE, R.string.prompts_options_edit);
        }
        if (permissions.canPrint) {
            menu.add(Menu.NONE, R.id.action_prompt_library_print, Menu.NONE, R.string.prompts_options_print);
        }

        // Original prompts get the delete-original label and others the remove-from-my-library
        // label; both share one item id, so a click handler tells them apart only through the
        // prompt.
        int deleteLabelId = prompt.isOriginalPrompt() ? R.string.prompt_library_delete_original : R.string.prompt_library_delete_from_my_library;
        menu.add(Menu.NONE, R.id.action_prompt_library_delete, Menu.NONE, deleteLabelId);
        MenuItem deleteItem = menu.findItem(R.id.action_prompt_library_delete);
        // The item is looked up again by id so its title can be replaced with a red spannable copy
        // of the same text.
        deleteItem.setTitle(StringUtils.getColoredSpannableString(deleteItem.getTitle().toString(), Color.RED));

        return popup;
    }

    public static void showPopupOverParentViewLocation(final Activity activity, final PopupWindow popupWindow, View parent, Point overlap_tl) {
        // The parent's window coordinates are read right away on the calling thread; only the show
        // itself is sent to the UI thread.
        int[] pos = new int[2];
        parent.getLocationInWindow(pos);
        // Example: a parent at (100, 300) in its window with an overlap of (10, -20) puts the
        // popup's top-start corner at (110, 280) over the decor view.
        activity.runOnUiThread(
                () -> popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START, pos[0] + overlap_tl.x, pos[1] + overlap_tl.y)
        );
    }

    public static void setupColorThemePicker(final Context context, RecyclerView rv) {
        // Tells the RecyclerView its own size does not depend on adapter changes, so item changes
        // need not relayout the view itself.
        rv.setHasFixedSize(true);

        // The column count comes from an integer resource, so it can vary by device configuration.
        GridLayoutManager layout = new GridLayoutManager(context, context.getResources().getInteger(R.integer.picker_grid_span_count));
        rv.setLayoutManager(layout);

        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public static String getAuthorProfileLinkFromPublicProfileId(String publicProfileId) {
        // The id is appended as given, with no URL encoding, to the current API endpoint.
        return NetworkAdaptor.getInstance().getApiEndPoint() + "/class_app_redirect/activities/library?profile=" + publicProfileId;
    }

    public static void startPromptLibraryActivityShowingMyLibraryTab(Activity activity) {
        Intent intent = new Intent(activity, PromptLibraryActivity.class);
        // The extra key is a literal that PromptLibraryActivity must read under the same name.
        intent.putExtra("REQUEST_KEY_SHOULD_OPEN_MY_LIBRARY_TAB", true);
        activity.startActivityForResult(intent, Constants.REQUEST_CODE_OPEN_PROMPT_LIBRARY);
    }

    public static void startPromptLibraryActivity(Activity activity) {
        Intent intent = new Intent(activity, PromptLibraryActivity.class);
        activity.startActivityForResult(intent, Constants.REQUEST_CODE_OPEN_PROMPT_LIBRARY);
    }

    public static void startPromptLibraryActivityShowingCollection(Activity activity, String collectionId) {
        Intent intent = new Intent(activity, PromptLibraryActivity.class);
        // Collection ids go in as PUBLIC_COLLECTION, not COLLECTION.
        final PromptLibraryUtils.WebViewOverrideUrl overrideUrl = new PromptLibraryUtils.WebViewOverrideUrl(collectionId, WebViewOverrideUrl.UrlType.PUBLIC_COLLECTION);
        intent.putExtra(PromptLibraryUtils.WebViewOverrideUrl.WEBVIEW_URL_OVERRIDE_KEY, overrideUrl);
        activity.startActivityForResult(intent, Constants.REQUEST_CODE_OPEN_PROMPT_LIBRARY);
    }

    public static void startPromptLibraryActivityShowingPublicProfile(Activity activity, String publicProfileId) {
        Intent intent = new Intent(activity, PromptLibraryActivity.class);
        // Profile ids go in as SHARE_LINK_AUTHOR_PROFILE, not AUTHOR_PROFILE.
        final PromptLibraryUtils.WebViewOverrideUrl overrideUrl = new PromptLibraryUtils.WebViewOverrideUrl(publicProfileId, WebViewOverrideUrl.UrlType.SHARE_LINK_AUTHOR_PROFILE);
        intent.putExtra(PromptLibraryUtils.WebViewOverrideUrl.WEBVIEW_URL_OVERRIDE_KEY, overrideUrl);
        activity.startActivityForResult(intent, Constants.REQUEST_CODE_OPEN_PROMPT_LIBRARY);
    }

    public static void startPromptShareFlow(Activity activity, Prompt prompt, PromptLibraryInfoResponse infoResponse) {
        Intent intent = new Intent(activity, SharePromptActivity.class);
        intent.putExtra("REQUEST_KEY_PROMPT_TO_SHARE", prompt);
        intent.putExtra("REQUEST_KEY_PROMPT_LIBRARY_INFO", infoResponse);
        // Unlike the other launchers, this uses the share request code, so its result arrives
        // under a different code.
        activity.startActivityForResult(intent, Constants.REQUEST_CODE_SHARE_PROMPT);
    }

    public static void startPromptLibraryActivityShowingPromptPreview(Activity activity, PromptShareToken shareToken) {
        Intent intent = new Intent(activity, PromptLibraryActivity.class);
        // The share token travels under its own literal key, which PromptLibraryActivity must read
        // by the same name.
        intent.putExtra("REQUEST_KEY_OPEN_PROMPT_PREVIEW_FROM_SHARE_TOKEN", shareToken);
        activity.startActivityForResult(intent, Constants.REQUEST_CODE_OPEN_PROMPT_LIBRARY);
    }
}
