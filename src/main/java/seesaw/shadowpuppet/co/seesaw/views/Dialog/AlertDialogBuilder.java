/*
 * Builds alert dialogs that remember their title and report show and dismiss events to the
 * analytics hook under that title. The constructor installs a default dismiss listener, so a
 * dismissal is logged even when the caller never sets one. Setting a cancel or dismiss listener
 * wraps it: the wrapper logs first and then calls the caller's listener.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import seesaw.shadowpuppet.co.seesaw.analytics.Crashlytics;

public class AlertDialogBuilder extends AlertDialog.Builder {
    protected String mTitle;

    public AlertDialogBuilder(Context context) {
        super(context);

        // This calls super directly rather than the override below, so the logging is not wrapped
        // a second time. A later setOnDismissListener call replaces this default listener.
        super.setOnDismissListener(dialog -> {
            Crashlytics.getInstance().logDialogDismissed(mTitle);
        });
    }

    /**
     * The title is logged as it stands when create runs. If no title was set, null is passed.
     */
    @Override
    public AlertDialog create() {
        Crashlytics.getInstance().logDialogShown(mTitle);

        return super.create();
    }

    @Override
    public AlertDialog.Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        return super.setOnCancelListener(dialog -> {
            Crashlytics.getInstance().logDialogDismissed(mTitle);
            onCancelListener.onCancel(dialog);
        });
    }

    @Override
    public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        return super.setOnDismissListener(dialog -> {
            Crashlytics.getInstance().logDialogDismissed(mTitle);
            onDismissListener.onDismiss(dialog);
        });
    }

    @Override
    public AlertDialog.Builder setTitle(CharSequence title) {
        // A null title leaves the previously recorded title in place.
        if (title != null) {
            mTitle = title.toString();
        }

        return super.setTitle(title);
    }

    @Override
    public AlertDialog show() {
        Crashlytics.getInstance().logDialogShown(mTitle);

        return super.show();
    }

    @Override
    public AlertDialog.Builder setTitle(int titleResId) {
        // The resource is turned into a string now, so the logged title is the text the dialog
        // shows.
        mTitle = getContext().getResources().getString(titleResId);

        return super.setTitle(titleResId);
    }
}
