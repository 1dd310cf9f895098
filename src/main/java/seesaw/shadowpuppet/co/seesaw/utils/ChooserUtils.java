/*
 * Opens links and file pickers through system choosers. openLinkAtUri first tries an ACTION_VIEW
 * intent typed with the Uri's MIME type, then falls back to an untyped one, and shows an alert
 * when no app can handle either. startFilePicker builds one package-targeted GET_CONTENT intent
 * for each app that handles images and offers them all in a single chooser.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.google.common.net.MediaType;

import java.util.ArrayList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;

public class ChooserUtils {

    /**
     * Same as the three-argument form, with the unsaved-changes flag set to false.
     */
    public static void openLinkAtUri(Context context, Uri uri) {
        ChooserUtils.openLinkAtUri(context, uri, false);
    }

    public static void startFilePicker(Activity activity, String[] mimeTypes, int fileIntentRequestCode, boolean isMultipleFileSelectionAllowed) {
        Intent photoGalleryIntent = new Intent();
        photoGalleryIntent.setType(MediaType.ANY_IMAGE_TYPE.toString());
        photoGalleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        PackageManager packageManager = activity.getPackageManager();
        // The app list comes from apps that answer an image GET_CONTENT request, whatever
        // mimeTypes holds.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(photoGalleryIntent, 0);
        List<Intent> intentList = new ArrayList<>();

        for (ResolveInfo resolveInfo : resolveInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            Intent intent = new Intent();
            intent.setPackage(packageName);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", isMultipleFileSelectionAllowed);

            if(packageName.contains("com.android.documentsui")
                    || packageName.contains("com.google.android.apps.photos")
                    || packageName.contains("com.google.android.apps.docs")
                    || packageName.contains("com.sec.android.gallery3d")){

                intent.setType(MediaType.ANY_IMAGE_TYPE.toString());
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

            }else {
                intent.setType(MediaType.ANY_TYPE.toString());
            }

            intentList.add(intent);
        }

        // The arrays are compared by reference, so only the Constants.SUPPORTED_IMAGE_TYPES array
        // itself selects the photos title. An equal copy gets the all-types title.
        String chooserTitle = mimeTypes == Constants.SUPPORTED_IMAGE_TYPES ?
                activity.getString(R.string.add_item_asset_picker_title_photos) :
                activity.getString(R.string.add_item_asset_picker_title_all_types);

        // The first intent becomes the chooser's target and the rest are offered as initial
        // intents, so each app appears once.
        Intent chooserIntent = Intent.createChooser(intentList.remove(0), chooserTitle);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        activity.startActivityForResult(chooserIntent, fileIntentRequestCode);
    }

    public static void openLinkAtUri(Context context, Uri uri, Boolean shouldShowUnsavedChangesAlert) {
        Intent openLinkIntent = new Intent(Intent.ACTION_VIEW);

        String mimeType = FileUtils.getMimeTypeFromUri(uri);
        if(mimeType == null){
            openLinkIntent.setData(uri);
        }
        else{
            // If this typed intent finds no app, setData below clears the type, leaving a plain
            // view intent for the Uri.
            openLinkIntent.setDataAndType(uri, mimeType);

            // try to find any app that supports the specific mime type, otherwise try a plain view intent
            if(!intentHasSupportedExternalApps(context, openLinkIntent)){
                openLinkIntent.setData(uri);
            }
        }

        // Passed along to whichever app opens the link.
        openLinkIntent.putExtra("HAS_UNSAVED_CHANGES", shouldShowUnsavedChangesAlert);

        if(intentHasSupportedExternalApps(context, openLinkIntent)) {
            context.startActivity(Intent.createChooser(openLinkIntent, context.getString(R.string.open_link_picker_title)));
        } else {
            DialogUtils.showAlert(context, context.getString(R.string.dialog_cannot_open_link_title),
                    context.getString(R.string.dialog_cannot_open_link_message));
        }
    }



    /************************************************ priv *****************************************/
    private static boolean intentHasSupportedExternalApps(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
