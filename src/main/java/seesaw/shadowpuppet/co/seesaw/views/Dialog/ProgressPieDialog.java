/*
 * Shows a fixed message with a progress wheel in a dialog that cannot be cancelled. The message is
 * stored at construction and applied in show(), where the wheel starts spinning. setProgress needs
 * show() to have run, because the wheel is bound there.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;

import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseDialog;

import seesaw.shadowpuppet.co.seesaw.R;

public class ProgressPieDialog extends BaseDialog {
    private ProgressWheel mProgressWheel;
    private String mMessageText;
    private TextView mMessageLabel;

    public ProgressPieDialog(Context context, String message) {
        super (context);

        mMessageText = message;
    }

    public void setProgress(float progress) {
        // Negative values mean indeterminate spinning, e.g. -1; zero or more sets determinate
        // progress.
        if (progress < 0) {
            mProgressWheel.spin();
        } else {
            mProgressWheel.setProgress(progress);
        }
    }

    @Override
    public void show() {
        super.show();
        setContentView(R.layout.dialog_progress_pie);
        setCanceledOnTouchOutside(false);
        setCancellable(false);

        mProgressWheel = (ProgressWheel) findViewById(R.id.pie_progress_wheel);
        mMessageLabel = (TextView) findViewById(R.id.pie_progress_message);

        mMessageLabel.setText(mMessageText);
        mProgressWheel.spin();
    }
}
