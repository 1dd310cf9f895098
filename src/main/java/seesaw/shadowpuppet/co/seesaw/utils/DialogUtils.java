/*
 * Builds and shows the app's dialogs: most helpers create a MaterialDialog, set title, message and
 * buttons, call show() and return the dialog so the caller can dismiss it later. The overloads
 * fill in defaults and pass down to a fuller version; every showAlert variant ends in the
 * eight-argument one. Guarded helpers return null, showing nothing, for a null context or a
 * finishing Activity. Other helpers use a platform AlertDialog or AlertDialogBuilder, and some
 * resize an Activity window so it appears as a centered, dimmed dialog whose size comes from a
 * dimension resource.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.base.Joiner;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.ServerAlert;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.DialogHeaderLayout;

public class DialogUtils {

  public static final String WEBVIEW_DIALOG_DENIED = "denied";
  public static final String WEBVIEW_DIALOG_CONFIRMED = "confirmed";

  public static MaterialDialog showLoadingDialog(Context context) {
    return showLoadingDialog(context, context.getString(R.string.dialog_loading), null);
  }

  public static MaterialDialog showLoadingDialog(Context context, String message,
                                                 Function<Void, Void> didTapCancelFunction) {
    // Callers must handle a null return: a null context or an Activity that is already finishing
    // gets no dialog.
    if (context == null) { return null; }
    if (context instanceof Activity && ((Activity) context).isFinishing()) { return null; }
    
    final MaterialDialog dialog = new MaterialDialog(context);

    dialog.setTitle(message);
    dialog.setContentView(R.layout.dialog_progress);
    // An outside tap can cancel the dialog only when the caller supplied a cancel callback to run.
    dialog.setCanceledOnTouchOutside(didTapCancelFunction != null);
    // The callback runs only when the user cancels the dialog (back or an outside tap), not when
    // the caller dismisses it; a null callback makes this a no-op.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface di) {
        if (didTapCancelFunction != null) {
          didTapCancelFunction.apply(null);
        }
      }
    });
    dialog.show();
    return dialog;
  }

  /**
   * Same as the loading dialog but with the saving text; the null callback also turns off
   * cancelling by an outside tap.
   */
  public static MaterialDialog showSavingDialog(Context context) {
      return showLoadingDialog(context, context.getString(R.string.generic_msg_saving_with_ellipses),
          null);
  }

  /**
   * Inflates the success layout, puts the text of resId in its label, and shows a single OK button
   * that only dismisses. An outside tap also closes it.
   */
  public static MaterialDialog showSuccess(Context context, int resId) {
    final MaterialDialog dialog = new MaterialDialog(context);
    final View contents = LayoutInflater.from(context).inflate(R.layout.dialog_success, null);
    final TextView textView = ((TextView) contents.findViewById(R.id.success_label));
    textView.setText(context.getString(resId));

    dialog.setCanceledOnTouchOutside(true);
    dialog.setContentView(contents);
    dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();

    return dialog;
  }

  public static MaterialDialog showApiError(Context context,
                                            NetworkAdaptor.Error e) {
    return showApiError(context, e, null);
  }

  /**
   * Title and message both come from the error object. OK dismisses the dialog and then calls
   * didTapOKFunction with null.
   */
  public static MaterialDialog showApiError(final Context context,
                                            NetworkAdaptor.Error e, Function<Void,Void> didTapOKFunction) {
    if (context == null) { return null; }
    if (context instanceof Activity && ((Activity) context).isFinishing()) { return null; }

    final MaterialDialog dialog  = new MaterialDialog(context);
    dialog.setTitle(e.getErrorTitle());
    dialog.setMessage(e.getErrorMessage());
    // OK sits in the negative-button slot, which leaves the positive slot free for the
    // network-error button below.
    dialog.setNegativeButton(R.string.ok, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        if (didTapOKFunction != null) {
          didTapOKFunction.apply(null);
        }
      }
    });
    // Only network errors get the extra learn-more button. Its handler opens a help page through
    // Utils.openURL and does not dismiss the dialog.
    if (e.isNetworkError()) {
      dialog.setPositiveButton(R.string.learn_more, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Utils.openURL(context, "http://help.app.example/hc/en-us/articles/network-blocking-help");
        }
      });
    }
    dialog.show();
    return dialog;
  }

  public static MaterialDialog showAlert(Context context, String title, String message) {
    return DialogUtils.showAlert(context, title, message, null);
  }

  /**
   * The server alert's button title is passed through; a null title falls back to the R.string.ok
   * text in the full overload.
   */
  public static MaterialDialog showAlert(Context context, ServerAlert serverAlert) {
     return DialogUtils.showAlert(context, serverAlert.title, serverAlert.message, serverAlert.buttonTitle,
        null);
  }

  /**
   * Uses the literal "OK" as the button title, so the R.string.ok fallback in the full overload is
   * not reached from here.
   */
  public static MaterialDialog showAlert(final Context context, String title, String message,
                                         final View.OnClickListener listener) {
      return DialogUtils.showAlert(context, title, message, "OK", listener);
  }

  public static MaterialDialog showAlert(final Context context, String title, String message,
                                         String positiveButtonTitle,
                                         final View.OnClickListener listener) {
      return DialogUtils.showAlert(context, title, message, positiveButtonTitle, listener,
          null, null);
  }

  /**
   * Alerts reached through this overload are not cancellable.
   */
  public static MaterialDialog showAlert(final Context context, String title, String message,
                                         String positiveButtonTitle,
                                         final View.OnClickListener listener,
                                         String negativeButtonTitle,
                                         final View.OnClickListener negativeButtonListener) {
      return DialogUtils.showAlert(context, title, message, positiveButtonTitle, listener,
          negativeButtonTitle, negativeButtonListener, false);
  }

  /**
   * The positive button is always present. A negative button appears only when a title or a
   * listener was given. Each handler dismisses the dialog before calling its listener, so the
   * listener runs after the dialog is closed. Example: passing null, null for the positive title
   * and listener and a listener for the negative side gives an OK button and a Dismiss button.
   */
  public static MaterialDialog showAlert(final Context context, String title, String message,
                                         String positiveButtonTitle,
                                         final View.OnClickListener listener,
                                         String negativeButtonTitle,
                                         final View.OnClickListener negativeButtonListener,
                                         boolean cancellable) {
    if (context == null) return null;
    if (context instanceof Activity && ((Activity) context).isFinishing()) return null;

    final MaterialDialog dialog  = new MaterialDialog(context);
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setCancellable(cancellable);
    if (positiveButtonTitle == null) {
        positiveButtonTitle = context.getString(R.string.ok);
    }
    dialog.setPositiveButton(positiveButtonTitle, (View view) -> {
        dialog.dismiss();
        if (listener != null) {
            listener.onClick(view);
        }
    });
    // If only a negative listener is given, the button label falls back to the dismiss string.
    if (negativeButtonTitle != null || negativeButtonListener != null) {
        if (negativeButtonTitle == null) {
            negativeButtonTitle = context.getString(R.string.dismiss);
        }
        dialog.setNegativeButton(negativeButtonTitle, (View v) -> {
            dialog.dismiss();
            if (negativeButtonListener != null) {
                negativeButtonListener.onClick(v);
            }
        });
    }
    dialog.show();
    return dialog;
  }

  /**
   * Delegates with cancelable set to true.
   */
  public static MaterialDialog showDialog(Context context, String title, String message, final View.OnClickListener listener, final View.OnClickListener negativeButtonListener) {
    return showDialog(context, title, message, listener, negativeButtonListener, true);
  }

  /**
   * Unlike showAlert, each button exists only when its listener is non-null, and the listener runs
   * before dismiss. With both listeners null the dialog has no buttons, so it can only be closed
   * by cancelling, which works only when cancelable is true.
   */
  public static MaterialDialog showDialog(Context context, String title, String message, final View.OnClickListener listener, final View.OnClickListener negativeButtonListener, boolean cancelable) {
    final MaterialDialog dialog  = new MaterialDialog(context);
    dialog.setTitle(title);
    dialog.setMessage(message);
    dialog.setCancellable(cancelable);

    if (listener != null) {
        dialog.setPositiveButton(R.string.ok, (View v) -> {
            listener.onClick(v);
            dialog.dismiss();
        });
    }
    if (negativeButtonListener != null) {
        dialog.setNegativeButton(R.string.cancel, (View v) -> {
            negativeButtonListener.onClick(v);
            dialog.dismiss();
        });
    }

    dialog.show();
    return dialog;
  }

  /**
   * Builds a platform list dialog from the adapter. The listener receives the tapped position. The
   * standard title is replaced by a DialogHeaderLayout whose left button dismisses the dialog.
   */
  public static void showListAdapterDialog(Context context, String title, ListAdapter adapter, DialogInterface.OnClickListener listener) {
    AlertDialog dialog = new AlertDialog.Builder(context).setAdapter(adapter, listener).create();
    dialog.getListView().setOverScrollMode(View.OVER_SCROLL_NEVER);
    dialog.getListView().setBackgroundResource(R.drawable.grey_border_background);
    DialogHeaderLayout dialogHeader = new DialogHeaderLayout(context);
    dialogHeader.setRightButtonHidden(true);
    dialogHeader.setLeftButtonClickListener(view -> dialog.dismiss());
    dialogHeader.setTitleText(title);
    dialogHeader.setBorderHidden(true);
    // setPadding takes raw pixels, so the 15-pixel top gap does not scale with screen density.
    dialogHeader.setPadding(0,15,0,0);
    // The title feature is removed before show(), because a window feature cannot be requested
    // once the dialog's content is installed.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCustomTitle(dialogHeader);
    dialog.show();
  }

  /**
   * Each button exists only when its wrapper is non-null. A tap applies wrapper.function to
   * wrapper.input when the function is set. These handlers do not call dismiss themselves.
   */
  public static MaterialDialog showDialog(Context context, int titleResId, int messageResId, FunctionWrapper posFunctionWrapper, FunctionWrapper negFunctionWrapper) {
    final MaterialDialog dialog = new MaterialDialog(context);
    dialog.setTitle(titleResId);
    dialog.setMessage(messageResId);

    if(posFunctionWrapper != null){
      dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if(posFunctionWrapper.function != null) { posFunctionWrapper.function.apply(posFunctionWrapper.input); }
        }
      });
    }

    if(negFunctionWrapper != null){
      dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if(negFunctionWrapper.function != null) { negFunctionWrapper.function.apply(negFunctionWrapper.input); }
        }
      });
    }
    dialog.show();

    return dialog;
  }

  /**
   * OK starts the app's store page for requestCode with intentFlags added; the alert is
   * dismissed first. Dismiss only closes it and runs the listener.
   */
  public static MaterialDialog showUpdateAppAlert(final Activity activity, int messageResId,
                                                  final View.OnClickListener dismissListener,
                                                  final int intentFlags, final int requestCode) {
    // A null positive title makes the full showAlert use the R.string.ok text. The result is null
    // if the activity is finishing.
    return showAlert(activity, activity.getString(R.string.creative_tools_update_alert_title),
        activity.getString(messageResId),
        null,
        view -> {
            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
            storeIntent.addFlags(intentFlags);
            activity.startActivityForResult(storeIntent, requestCode);
        },
        activity.getString(R.string.dismiss),
        dismissListener);
  }

  /**
   * Single-button alert with a hard-coded "Error" title; it goes through the showAlert chain, so
   * it keeps the null and finishing checks.
   */
  public static MaterialDialog showErrorMessage(Context context, String message){
    return showAlert(context, "Error", message);
  }

  /**
   * The learn-more handler runs after showAlert's own dismiss and opens the url with an
   * ACTION_VIEW intent. The dismiss button has no listener, so it only closes the dialog.
   */
  public static MaterialDialog showLearnMoreAlert(Context context, String title, String message, String url) {
    return showAlert(context, title, message,
        context.getString(R.string.learn_more),
        view -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        },
        context.getString(R.string.dismiss),
        null);
  }

  /**
   * Shows the device debug lines joined by newlines. The copy button also dismisses the dialog.
   */
  public static void showVersionDeviceDialog(final Activity activity) {
    final List<String> debugInfos = Utils.getDebugInfo(activity);
    final String debugInfo = Joiner.on("\n").join(debugInfos);

    final MaterialDialog materialDialog = new MaterialDialog(activity);
    materialDialog.setTitle("Device Information");
    materialDialog.setMessage(debugInfo);
    materialDialog.setPositiveButton("Copy to Clipboard", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        materialDialog.dismiss();
        // The header and footer lines are added to the list only on copy, so the clipboard text is
        // framed by them and the shown message is not.
        debugInfos.add(0, "==============Sample Debug Info==============");
        debugInfos.add("=============================================");

        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Sample Debug Info", Joiner.on("\n").join(debugInfos));
        clipboard.setPrimaryClip(clip);

        Toast.makeText(activity, "Your device information has been copied to the clipboard.", Toast.LENGTH_SHORT).show();
      }
    });
    materialDialog.setNegativeButton("Dismiss", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        materialDialog.dismiss();
      }
    });
    materialDialog.show();
  }

  /**
   * Uses the system display metrics rather than the dialog's context, so the window is sized to
   * the whole display in pixels.
   */
  public static void setToFullScreenMode(Dialog dialog) {
    Window window = dialog.getWindow();

    if (window != null) {
      DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
      window.setLayout(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }
  }

  /**
   * The list index matches the order of the titles array: 0 is gallery, 1 is camera. The gallery
   * result comes back to the activity's onActivityResult under
   * REQUEST_CODE_PICK_IMAGE_FROM_GALLERY. The camera starts only after the camera permission
   * callback fires.
   */
  public static void showUploadPhotoDialog(final Activity activity,
                                           final int titleResId,
                                           final String filePath) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
    alertDialogBuilder.setTitle(activity.getString(titleResId));

    CharSequence[] titles = new CharSequence[]{activity.getString(R.string.gallery), activity.getString(R.string.camera)};

    alertDialogBuilder.setItems(titles, (dialog, item) -> {
        switch (item) {
            case 0:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                activity.startActivityForResult(
                        Intent.createChooser(intent, activity.getString(R.string.select_picture)),
                        Constants.REQUEST_CODE_PICK_IMAGE_FROM_GALLERY);
                break;
            case 1:
                AppPermissionsUtils.requestCameraPermission(
                    activity,
                    () -> CameraUtils.startCameraActivityForResult(activity, filePath));
                break;
        }
    });

    AlertDialog dialog = alertDialogBuilder.create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /**
   * Passes a null filePath to the camera path.
   */
  public static void showUploadPhotoDialog(
      Activity activity,
      int titleResId) {
    showUploadPhotoDialog(activity, titleResId, null);
  }

  /**
   * The copy handler casts context to Activity, so the caller must pass an Activity or the tap
   * throws ClassCastException.
   */
  public static void showCopyTextDialog(Context context, String text){
    AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context);
    alertDialogBuilder.setTitle(context.getString(R.string.messages_long_click_dialog_title));

    alertDialogBuilder.addButton(context.getString(R.string.messages_long_click_copy_message), view -> ClipboardUtils.copyTextToClipboard((Activity) context, text, text, true));

    alertDialogBuilder.show();
  }

  /**
   * getMetrics reports the app's usable width. The fraction comes from a float dimension resource.
   * Example: a width of 1080 px and a fraction of 0.9 give (int)(972.0) = 972.
   */
  public static int getFullscreenDialogWidth(Context context) {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    WindowManager windowManager =(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    TypedValue typedValue = new TypedValue();
    context.getResources().getValue(R.dimen.full_screen_dialog_size,typedValue,true);
    float multiplier = typedValue.getFloat();
    return (int)(displayMetrics.widthPixels * multiplier);
  }

  /**
   * Unlike the width, this uses getRealMetrics, so the height is a fraction of the full display,
   * system bars included.
   */
  public static int getFullscreenDialogHeight(Context context) {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    WindowManager windowManager =(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
    TypedValue typedValue = new TypedValue();
    context.getResources().getValue(R.dimen.full_screen_dialog_size,typedValue,true);
    float multiplier = typedValue.getFloat();
    return (int)(displayMetrics.heightPixels * multiplier);
  }

  /**
   * Turns the activity's own window into a centered dialog: the content behind is dimmed to 0.7,
   * the soft keyboard is kept hidden, and the size comes from the fullscreen dialog helpers.
   * requestWindowFeature only works before the activity sets its content view, so call this early
   * in onCreate.
   */
  public static void showActivityAsDialog(Activity activity) {
    Window window = activity.getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);

    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
        WindowManager.LayoutParams.FLAG_DIM_BEHIND);

    WindowManager.LayoutParams layoutParams = window.getAttributes();
    layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
    layoutParams.alpha = 1.0f;
    layoutParams.dimAmount = 0.7f;
    layoutParams.gravity = Gravity.CENTER;
    layoutParams.width = getFullscreenDialogWidth(activity);
    layoutParams.height = getFullscreenDialogHeight(activity);
    window.setAttributes(layoutParams);
  }
}
