/*
 * Asks whether the student has an email, using the two-sided choice screen from
 * AddStudentsChoiceFragment. The answer reaches the caller through a StudentHasEmailCallback
 * carried in the fragment arguments. A yes first switches the class to GOOGLE_OR_EMAIL sign-in,
 * while a no is reported without changing the mode.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;

/*
    Fragment used in the Add Student NUX; it asks if the student has an email
 */
public class StudentHasEmailFragment extends AddStudentsChoiceFragment {
    private static final String REQUEST_KEY_STUDENT_HAS_EMAIL_CALLBACK = "REQUEST_KEY_STUDENT_HAS_EMAIL_CALLBACK";

    /**
     * Serializable because it travels inside the arguments Bundle, which lets the fragment get it
     * back after being recreated.
     */
    public interface StudentHasEmailCallback extends Serializable {
        void didSelectHasEmail();
        void didSelectHasNoEmail();
    }

    private StudentHasEmailCallback mCallback;

    /**
     * The hand-off to didSelectHasEmail is passed to updateSignInMode as its follow-up action
     * rather than being called here.
     */
    private void handleYesButtonTapped() {
        updateSignInMode(MCClass.SignInMode.GOOGLE_OR_EMAIL,
                () -> mCallback.didSelectHasEmail());
    }

    public static StudentHasEmailFragment newInstance(StudentHasEmailCallback callback) {
        Bundle args = new Bundle();
        args.putSerializable(REQUEST_KEY_STUDENT_HAS_EMAIL_CALLBACK, callback);

        StudentHasEmailFragment fragment = new StudentHasEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        Context context = getActivity();
        Bundle args = getArguments();

        // Read from the arguments on every view creation, so the callback is available again after
        // the fragment is recreated.
        mCallback = (StudentHasEmailCallback) args.getSerializable(REQUEST_KEY_STUDENT_HAS_EMAIL_CALLBACK);

        mHeaderTextView.setText(R.string.add_students_has_email_header);
        setHeaderText(context.getString(R.string.add_students_has_email_header));
        configureLeftSide(ContextCompat.getDrawable(context, R.drawable.nux_email_sign_in), context.getString(R.string.yes), (v) -> handleYesButtonTapped());
        configureRightSide(ContextCompat.getDrawable(context, R.drawable.nux_no_email_sign_in), context.getString(R.string.no), (v) -> mCallback.didSelectHasNoEmail());

        return layout;
    }
}
