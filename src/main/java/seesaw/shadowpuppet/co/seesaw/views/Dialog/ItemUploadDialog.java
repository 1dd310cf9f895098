/*
 * Shows upload progress, then a success message, in a dialog that cannot be cancelled. Views are
 * bound in show(), so setProgress and the getters need the dialog to be shown first. showSuccess
 * swaps the uploading layout for the success layout.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.itemUpload.DraftItem;

public class ItemUploadDialog extends BaseDialog {
    private ProgressWheel mProgressWheel;
    private TextView mMessageLabel;
    private Button mCancelButton;
    private Context mContext;

    public ItemUploadDialog(Context context) {
        super(context);
        mContext = context;
    }

    public Button getCancelButton() {
        return mCancelButton;
    }

    public TextView getMessageLabel() {
        return mMessageLabel;
    }

    public void setProgress(float progress) {
        // A negative value switches to indeterminate spinning, e.g. -1 spins; any other value sets
        // determinate progress, e.g. 0.5.
        if (progress < 0) {
            mProgressWheel.spin();
        } else {
            mProgressWheel.setProgress(progress);
        }
    }

    @Override
    public void show() {
        super.show();
        setContentView(R.layout.dialog_item_upload);
        setCanceledOnTouchOutside(false);
        setCancellable(false);

        mProgressWheel = (ProgressWheel) findViewById(R.id.upload_progress);
        mMessageLabel = (TextView) findViewById(R.id.upload_message);
        mCancelButton = (Button) findViewById(R.id.cancel_button);

        // Starts spinning until the first setProgress call with a value of zero or more.
        mProgressWheel.spin();
    }

    public void showSuccess(DraftItem.DraftItemMode mode) {
        TextView label = (TextView) findViewById(R.id.success_label);
        // NEW and DUPLICATION modes count as uploads; every other mode shows the update text.
        if (mode == DraftItem.DraftItemMode.NEW || mode == DraftItem.DraftItemMode.DUPLICATION) {
            label.setText("Item Uploaded");
        } else {
            label.setText("Item Updated!");
        }

        findViewById(R.id.uploading_layout).setVisibility(View.GONE);
        findViewById(R.id.success_layout).setVisibility(View.VISIBLE);
    }
}
