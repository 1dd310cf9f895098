/*
 * Asks the user to confirm a tag removal and then removes it, and maps a tag type to the drawable
 * that shows it. deleteTag opens a confirmation dialog naming the tag. Only the positive button
 * goes on to performDeleteTag, which shows a loading dialog and calls NetworkAdaptor.removeTag
 * with the class and tag ids. On success the loading dialog closes, a toast appears and the
 * caller's TagsControllerCallback is told. On failure the API error is shown instead.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Toast;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Tag;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class TagsController {

    public static void deleteTag(final Context context, final MCClass mcClass, final Tag tag,
                                 final TagsControllerCallback callback) {
        final MaterialDialog dialog = new MaterialDialog(context);
        dialog.setTitle(R.string.dialog_remove_folder_title);

        String removeFolderBody = context.getString(R.string.dialog_remove_folder_body, tag.tagName);
        dialog.setMessage(removeFolderBody);
        // Each button dismisses the dialog itself. The network call starts only after this one is
        // tapped, so cancelling sends no request.
        dialog.setPositiveButton(R.string.dialog_remove_folder_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                performDeleteTag(context, mcClass, tag, callback);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Flag and Blog load fixed resources and ignore color. User builds a rectangle filled with
     * color, with a corner radius of 4 pixels. Any other type yields null, so callers must allow
     * for a null drawable.
     */
    public static Drawable getTagDrawable(Context context, Tag.TagType type, int color) {
        Drawable tagDrawable = null;
        switch (type) {
            case Flag:
                tagDrawable = context.getResources().getDrawable(R.drawable.flag_large);
                break;
            case Blog:
                tagDrawable = context.getResources().getDrawable(R.drawable.blog_icon);
                break;
            case User:
                GradientDrawable cellDrawable = new GradientDrawable();
                cellDrawable.setCornerRadius(4);
                cellDrawable.setColor(color);
                tagDrawable = cellDrawable;
                break;
            default:
                tagDrawable = null;
                break;
        }

        return tagDrawable;
    }

    /**************
     *
     * Helpers
     *
     **************/
    private static void performDeleteTag(final Context context, final MCClass mcClass, final Tag tag,
                                         final TagsControllerCallback callback) {
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(context, "Removing Folder...", null);
        // This dialog cannot be cancelled, so it stays up until the request answers. Both success
        // and failure dismiss it.
        loadingDialog.setCancellable(false);
        NetworkAdaptor.removeTag(mcClass.classId, tag.tagId,
                new NetworkAdaptor.APICallback<EmptyResponse>() {
                    @Override
                    public void success(EmptyResponse object) {
                        loadingDialog.dismiss();
                        Toast.makeText(context, tag.tagName + " has been removed from the class.",
                                Toast.LENGTH_SHORT).show();
                        // Reached only after the server confirms removal. On failure the callback
                        // is never called, so the caller keeps its tag.
                        callback.onTagsControllerDidDeleteTag(tag);
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        loadingDialog.dismiss();
                        DialogUtils.showApiError(context, error);
                    }
                });
    }

    /**************
     *
     * Interfaces
     *
     **************/
    public interface TagsControllerCallback {
        /**
         * Receives the same Tag object that was passed to deleteTag.
         */
        void onTagsControllerDidDeleteTag(Tag tag);
    }
}
