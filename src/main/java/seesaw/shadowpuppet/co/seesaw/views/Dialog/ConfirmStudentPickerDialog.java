/*
 * Asks the user to confirm one student, showing a title, the student's display name and a rounded
 * profile photo. All views are bound and filled in show(), after super.show(), so view fields stay
 * null until the dialog is shown. Cancel and OK each notify the callback and then dismiss. dismiss
 * also cancels any pending photo load for the image view.
 */
package seesaw.shadowpuppet.co.seesaw.views.Dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import seesaw.shadowpuppet.co.seesaw.views.Dialog.BaseDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ImageUtils;

public class ConfirmStudentPickerDialog extends BaseDialog {
    private Person mStudent;
    private DisplayImageOptions mDisplayImageOptions;

    private ImageButton mCancelButton;
    private ImageButton mOkButton;
    private ImageView mImageView;
    private TextView mNameLabel;
    private TextView mTitleLabel;
    private String mTitle;

    private ConfirmStudentPickerDialogCallback mCallback;

    public interface ConfirmStudentPickerDialogCallback {
        void onConfirmStudentPickerDialogDidTagCancel(ConfirmStudentPickerDialog dialog);
        void onConfirmStudentPickerDialogDidTagConfirm(ConfirmStudentPickerDialog dialog);
    }

    public ConfirmStudentPickerDialog(Context context, Person student, String title, ConfirmStudentPickerDialogCallback callback) {
        super(context);

        mStudent = student;
        mCallback = callback;
        mTitle = title;
    }

    @Override
    public void dismiss() {
        // Cancels the ImageLoader task still loading into the profile image view, so a late photo
        // load does not write to a dismissed dialog's view.
        super.dismiss();
        ImageLoader.getInstance().cancelDisplayTask(mImageView);
    }

    public Person getStudent() {
        return mStudent;
    }

    @Override
    public void show() {
        super.show();
        setContentView(R.layout.dialog_confirm_student_picker);
        // With both settings false the dialog cannot be dismissed by an outside touch or through
        // BaseDialog's cancel path, so the user must use one of the two buttons.
        setCanceledOnTouchOutside(false);
        setCancellable(false);

        mDisplayImageOptions = ImageUtils.loadRoundedBitmapForProfileOptions();

        mCancelButton = (ImageButton) findViewById(R.id.dialog_cancel_button);
        mOkButton = (ImageButton) findViewById(R.id.dialog_ok_button);
        mImageView = (ImageView) findViewById(R.id.profile_image_view);
        mNameLabel = (TextView) findViewById(R.id.profile_name_label);
        mTitleLabel = (TextView) findViewById(R.id.dialog_title_label);

        mTitleLabel.setText(mTitle);
        mNameLabel.setText(mStudent.getDisplayName());
        // Loads the photo URL asynchronously using the rounded profile display options.
        ImageLoader.getInstance().displayImage(mStudent.profilePhotoUrl, mImageView, mDisplayImageOptions);

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismiss, so it can still read getStudent() while the
                // dialog is showing.
                mCallback.onConfirmStudentPickerDialogDidTagCancel(ConfirmStudentPickerDialog.this);
                dismiss();
            }
        });

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.onConfirmStudentPickerDialogDidTagConfirm(ConfirmStudentPickerDialog.this);
                dismiss();
            }
        });
    }
}
