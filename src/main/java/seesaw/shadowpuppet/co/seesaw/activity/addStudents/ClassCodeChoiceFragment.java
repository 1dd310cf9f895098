/*
 * Offers a choice between shared and one-to-one student devices on the two-sided layout provided
 * by AddStudentsChoiceFragment. Each side's click sets the class sign-in mode through
 * updateSignInMode and hands over the matching method of the callback read from the fragment
 * arguments.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.Serializable;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;

public class ClassCodeChoiceFragment extends AddStudentsChoiceFragment {
    private static final String REQUEST_KEY_CLASS_CODE_CHOICE_CALLBACK = "REQUEST_KEY_CLASS_CODE_CHOICE_CALLBACK";

    /**
     * Serializable so newInstance can put it in the argument Bundle.
     */
    public interface ClassCodeChoiceCallback extends Serializable {
        void didSelectSharedDevices();
        void didSelectOneToOneDevices();
    }

    // Properties
    @Nullable
    private ClassCodeChoiceCallback mCallback;

    /**
     * One-to-one devices map to SINGLE_STUDENT sign-in, with didSelectOneToOneDevices passed to
     * updateSignInMode as the follow-up action.
     */
    private void handleOneToOneButtonTapped() {
        updateSignInMode(MCClass.SignInMode.SINGLE_STUDENT, () -> mCallback.didSelectOneToOneDevices());
    }

    /**
     * Shared devices map to CLASS_CODE sign-in, with didSelectSharedDevices passed the same way.
     */
    private void handleSharedDevicesButtonTapped() {
        updateSignInMode(MCClass.SignInMode.CLASS_CODE, () -> mCallback.didSelectSharedDevices());
    }

    public static ClassCodeChoiceFragment newInstance(final ClassCodeChoiceCallback callback) {
        // Add args
        Bundle args = new Bundle();
        args.putSerializable(REQUEST_KEY_CLASS_CODE_CHOICE_CALLBACK, callback);
        // Create fragment
        ClassCodeChoiceFragment fragment = new ClassCodeChoiceFragment();
        fragment.setArguments(args);
        // Return
        return fragment;
    }

    // Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the view first, so the header and both sides are configured on it
        // afterwards.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Context context = getActivity();
        // Properties
        Bundle args = getArguments();
        // The click lambdas read mCallback when tapped, so it must be set here before the view can
        // receive clicks.
        mCallback = (ClassCodeChoiceCallback) args.getSerializable(REQUEST_KEY_CLASS_CODE_CHOICE_CALLBACK);
        // View
        setHeaderText(context.getString(R.string.add_students_device_type_header));
        // Left side
        configureLeftSide(ContextCompat.getDrawable(context, R.drawable.nux_shared_devices),
                context.getString(R.string.add_students_device_type_shared),
                (View.OnClickListener) v -> handleSharedDevicesButtonTapped());
        // Right side
        configureRightSide(ContextCompat.getDrawable(context, R.drawable.nux_1_1_devices),
                context.getString(R.string.add_students_device_type_1_1),
                (View.OnClickListener) v -> handleOneToOneButtonTapped());
        // Return
        return view;
    }
}
