/*
 * Dialog that remembers its last title and reports show and dismiss events under it to the
 * analytics hook before passing each call on to the dialog. If no title was set, null is logged.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.analytics.Crashlytics;

public class BaseMaterialDialog extends MaterialDialog {
    private String mTitle;

    public BaseMaterialDialog(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        Crashlytics.getInstance().logDialogDismissed(mTitle);

        super.dismiss();
    }

    @Override
    public MaterialDialog setTitle(int titleId) {
        // The resource is resolved when the title is set, so the logged text matches the displayed
        // text.
        mTitle = getContext().getResources().getString(titleId);

        return super.setTitle(titleId);
    }

    @Override
    public void show() {
        Crashlytics.getInstance().logDialogShown(mTitle);

        super.show();
    }

    @Override
    public MaterialDialog setTitle(CharSequence title) {
        // A null title keeps the earlier recorded title.
        if (title != null) {
            mTitle = title.toString();
        }

        return super.setTitle(title);
    }
}
