/*
 * A base fragment for screens that offer two choices side by side, each made of an image, a
 * container and a button that share one click listener. onCreateView looks up the views, and
 * subclasses then call setHeaderText, configureLeftSide and configureRightSide to fill them.
 * updateSignInMode lets a choice first bring the class's sign-in mode to a wanted value through
 * the Session and then run a follow-up action. A loading dialog shows during the network call, and
 * the pending request is kept in a field so that onDestroy can cancel it.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import me.drakeet.materialdialog.MaterialDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * A view that contains two choices for adding students
 */
public class AddStudentsChoiceFragment extends Fragment {

    protected TextView mHeaderTextView;

    private Button mLeftButton;
    private View mLeftContainerView;
    private ImageView mLeftImageView;

    private Button mRightButton;
    private View mRightContainerView;
    private ImageView mRightImageView;

    /**
     * Holds the sign-in mode request that is still in flight so onDestroy can cancel it. It stays
     * null when no request was needed.
     */
    private NetworkAdaptor.APICallback<SingleClassResponse> mSignInModeCallback;

    /**
     * Sets both the title and the listener, so each side's button and container react to the same
     * tap handler.
     */
    private void configureButton(Button button, String title, View.OnClickListener onClickListener) {
        button.setText(title);
        button.setOnClickListener(onClickListener);
    }

    /**
     * Valid only after onCreateView has run, because the view fields are null before that. Tapping
     * either the container or the button fires the same listener.
     */
    protected void configureLeftSide(Drawable image, String buttonTitle, View.OnClickListener onClickListener) {
        mLeftImageView.setImageDrawable(image);
        mLeftContainerView.setOnClickListener(onClickListener);
        configureButton(mLeftButton, buttonTitle, onClickListener);
    }

    protected void configureRightSide(Drawable image, String buttonTitle, View.OnClickListener onClickListener) {
        mRightImageView.setImageDrawable(image);
        mRightContainerView.setOnClickListener(onClickListener);
        configureButton(mRightButton, buttonTitle, onClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_add_student_choice, container, false);

        mHeaderTextView = (TextView) parentView.findViewById(R.id.header_text_view);

        mLeftContainerView = parentView.findViewById(R.id.left_container_view);
        mLeftImageView = (ImageView) parentView.findViewById(R.id.left_image_view);
        mLeftButton = (Button) parentView.findViewById(R.id.left_button);

        mRightContainerView = parentView.findViewById(R.id.right_container_view);
        mRightImageView = (ImageView) parentView.findViewById(R.id.right_image_view);
        mRightButton = (Button) parentView.findViewById(R.id.right_button);

        return parentView;
    }

    @Override
    public void onDestroy() {
        // Cancelling and clearing the pending request keeps its success or failure handler from
        // touching the dialog or the activity after the fragment is gone.
        if (mSignInModeCallback != null) {
            mSignInModeCallback.cancel();
            mSignInModeCallback = null;
        }
        super.onDestroy();
    }

    /**
     * Like the configure methods, this needs onCreateView to have assigned mHeaderTextView first.
     */
    protected void setHeaderText(String headerText) {
        mHeaderTextView.setText(headerText);
    }

    /**
     * When the class already has signInMode, onSuccessRunnable runs at once and no request is
     * made. Otherwise it runs only after the server accepts the change. On failure an API error
     * dialog is shown and the runnable does not run.
     */
    protected void updateSignInMode(final MCClass.SignInMode signInMode, final Runnable onSuccessRunnable) {
        final Session session = Session.getInstance();

        if (session.getClassObject().getSignInMode() == signInMode) {
            onSuccessRunnable.run();

        } else {
            // The loading dialog is dismissed in both callback branches, so it never stays up
            // after the request ends.
            final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(getActivity());

            mSignInModeCallback = new NetworkAdaptor.APICallback<SingleClassResponse>() {
                @Override
                public void success(SingleClassResponse responseData) {
                    loadingDialog.dismiss();
                    onSuccessRunnable.run();
                }

                @Override
                public void failure(NetworkAdaptor.Error error) {
                    loadingDialog.dismiss();
                    DialogUtils.showApiError(AddStudentsChoiceFragment.this.getActivity(), error);
                }

            };

            session.updateSignInMode(signInMode, mSignInModeCallback);

        }
    }

}
