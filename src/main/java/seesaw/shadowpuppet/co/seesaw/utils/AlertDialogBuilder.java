/*
 * Collects button titles with their click listeners and shows them as a list dialog, where tapping
 * row i runs the i-th listener.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * Custom alert dialog for when we need multiple buttons
 */

public class AlertDialogBuilder {

    private String mTitle;
    private Context mContext;
    /**
     * Kept index-aligned with mClickListeners; addButton appends to both lists in the same call.
     */
    private List<String> mButtonTitles = new LinkedList<String>();
    private List<View.OnClickListener> mClickListeners = new LinkedList<View.OnClickListener>();

    public AlertDialogBuilder(Context context) {
        mContext = context;
    }

    public void addButton(String title, View.OnClickListener clickListener) {
        mButtonTitles.add(title);
        mClickListeners.add(clickListener);
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void show() {

        // With no buttons, nothing is shown.
        if(mButtonTitles.size() == 0) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mTitle);
        builder.setItems(mButtonTitles.toArray(new CharSequence[mButtonTitles.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Listeners receive null instead of a View.
                mClickListeners.get(item).onClick(null);
            }
        });
        AlertDialog alert = builder.create();
        // Touching outside the dialog dismisses it without calling any listener.
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }
}
