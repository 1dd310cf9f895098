/*
 * An abstract base for instruction screens in the add-students flow. onCreateView inflates a
 * shared layout and reads the flow callback from the fragment arguments. It then fills the header,
 * the sign-in mode description, the two footer buttons and a stack of instruction views from
 * abstract hooks that a subclass supplies. A button opens the sign-in mode screen for a result.
 * When that screen returns successfully, the current mode is read back from the Session and passed
 * to handleDidChangeSignInMode.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ManageStudentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.StudentSignInModeActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public abstract class AddStudentsInstructionsFragment extends Fragment {

    /**
     * The argument key under which the fragment expects a Serializable
     * AddStudentsInstructionsCallback. onCreateView reads it, so callers must put it into the
     * arguments before the fragment is shown.
     */
    protected final static String REQUEST_KEY_STUDENT_INSTRUCTIONS_CALLBACK = "REQUEST_KEY_STUDENT_INSTRUCTIONS_CALLBACK";

    /**
     * The request code that onActivityResult matches to recognise the return from the sign-in mode
     * screen.
     */
    private static final int REQUEST_UPDATE_SIGN_IN_MODE = 105;

    protected AddStudentsInstructionsCallback mCallback;

    private void addInstructionsViews(View parentView) {
        List<View> instructionViews = getInstructionViews();

        // A subclass must return at least one view. An empty list fails fast with an
        // AssertionError instead of showing a blank area.
        if (instructionViews.size() == 0) {
            throw new AssertionError("getInstructionViews is empty. Please supply view/s");
        }

        LinearLayout containerView = (LinearLayout) parentView.findViewById(R.id.instructions_container_view);
        // The first view gets no extra spacing. Each later view gets a top margin of
        // margin_medium, so three views show two gaps.
        containerView.addView(instructionViews.get(0));
        for (int ii = 1; ii < instructionViews.size(); ii++) {
            final View instructionView = instructionViews.get(ii);
            containerView.addView(instructionView);

            // The margin is set after addView because the LinearLayout container gives the child
            // its layout params when the child is added. Those params are MarginLayoutParams,
            // which makes this cast hold.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) instructionView.getLayoutParams();
            layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin_medium), 0, 0);
            instructionView.setLayoutParams(layoutParams);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return for this request counts. The new mode is taken from the
        // Session's class, not from the result intent.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_UPDATE_SIGN_IN_MODE) {
            handleDidChangeSignInMode(Session.getInstance().getClassObject().getSignInMode());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_add_students_instructions, container, false);

        Bundle arguments = getArguments();

        // The callback comes back deserialized from the arguments and is stored so subclasses can
        // report instruction changes driven by the sign-in mode.
        mCallback = (AddStudentsInstructionsCallback) arguments.getSerializable(REQUEST_KEY_STUDENT_INSTRUCTIONS_CALLBACK);

        View changeModeButton = parentView.findViewById(R.id.change_sign_in_mode_button);
        changeModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent studentSignInActivityIntent = new Intent(getActivity(), StudentSignInModeActivity.class);
                startActivityForResult(studentSignInActivityIntent, REQUEST_UPDATE_SIGN_IN_MODE);
            }
        });

        TextView headerTextView = (TextView) parentView.findViewById(R.id.header_text_view);
        headerTextView.setText(getHeaderText());

        TextView signInModeTextView = (TextView) parentView.findViewById(R.id.sign_in_mode_text_view);
        signInModeTextView.setText(getChangeSignInDescriptionText());

        Button leftButton = (Button) parentView.findViewById(R.id.left_button);
        Button rightButton = (Button) parentView.findViewById(R.id.right_button);

        // Subclasses decide the footer buttons' text and actions. This runs before the instruction
        // views are added.
        configureFooterButtons(leftButton, rightButton);

        addInstructionsViews(parentView);

        return parentView;
    }

    /**
     * Opens the student management screen without waiting for a result.
     */
    protected void startManageStudentsActivity() {
        Intent manageStudentsIntent = new Intent(getActivity(), ManageStudentsActivity.class);
        startActivity(manageStudentsIntent);
    }

    protected abstract String getHeaderText();

    protected abstract String getChangeSignInDescriptionText();

    protected abstract List<View> getInstructionViews();

    protected abstract void configureFooterButtons(Button leftButton, Button rightButton);

    protected abstract void handleDidChangeSignInMode(MCClass.SignInMode newSignInMode);

    /**
     * Callback for interactions with instruction views.
     */
    public static interface AddStudentsInstructionsCallback extends Serializable {
        /**
         * The navigation controller implements this and switches between the email and class code
         * instruction steps according to the mode passed in.
         */
        void didChangeInstructionWithSignInMode(MCClass.SignInMode signInMode);
    }
}
