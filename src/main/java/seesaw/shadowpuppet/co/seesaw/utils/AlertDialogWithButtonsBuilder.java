/*
 * Collects button titles and click listeners in two parallel lists, and show() turns them into a
 * separate list-style dialog whose rows are those titles. Tapping row N calls the Nth listener and
 * does not call the others. Buttons must be added before show(); with none added, show() returns
 * null and displays nothing.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.views.Dialog.AlertDialogBuilder;

public class AlertDialogWithButtonsBuilder extends AlertDialogBuilder {
    /**
     * Kept index-aligned with mClickListeners: each addButton appends to both lists, so a title's
     * position equals its listener's position.
     */
    private List<String> mButtonTitles = new LinkedList<>();
    private List<View.OnClickListener> mClickListeners = new LinkedList<>();
    private Context mContext;

    public AlertDialogWithButtonsBuilder(Context context) {
        super(context);
        mContext = context;
    }

    public void addButton(String title, View.OnClickListener onClickListener) {
        mButtonTitles.add(title);
        mClickListeners.add(onClickListener);
    }

    @Override
    public AlertDialog show() {
        if (mButtonTitles.size() == 0) {
            return null;
        }

        // A fresh builder is created, and only the title is copied over from this builder.
        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(mContext);
        alertDialogBuilder.setTitle(mTitle);

        String[] buttonTitles = new String[mButtonTitles.size()];
        buttonTitles = mButtonTitles.toArray(buttonTitles);

        alertDialogBuilder.setItems(buttonTitles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The tapped row index picks the listener added at that same position, for example
                // the second addButton call for row 1. Listeners receive null instead of a View,
                // so they must not use the argument.
                mClickListeners.get(which).onClick(null);
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Touching outside the dialog dismisses it without calling any listener.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        return alertDialog;
    }
}
