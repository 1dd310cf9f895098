/*
 * Shows email sign-in instructions as four steps: open the app, choose student, use the email join
 * code, and create an account. The join code and its expiration seconds arrive through the
 * EmailCodeLayout callback. The email subject and body are fetched on the first press of the email
 * button and reused after that. Both pairs are saved and restored across recreation. onDestroy
 * cancels the layout's request and any pending instructions request.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import me.drakeet.materialdialog.MaterialDialog;

import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.model.API.EmailResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.ClipboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EmailUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class EmailStudentInstructionsFragment extends AddStudentsInstructionsFragment implements EmailCodeLayout.EmailCodeCallback {
    private static final String SAVED_KEY_JOIN_CODE = "SAVED_KEY_JOIN_CODE";
    private static final String SAVED_KEY_JOIN_CODE_EXPIRATION_SECONDS = "SAVED_KEY_JOIN_CODE_EXPIRATION_SECONDS";
    private static final String SAVED_KEY_EMAIL_SUBJECT = "SAVED_KEY_EMAIL_SUBJECT";
    private static final String SAVED_KEY_EMAIL_BODY = "SAVED_KEY_EMAIL_BODY";

    private String mJoinCode;
    private Long mJoinCodeExpirationSeconds;
    /**
     * Loaded together on demand; both stay null until the first successful fetch.
     */
    String mEmailSubject;
    String mEmailBody;
    private EmailCodeInstructionLayout mEmailCodeInstructionLayout;

    /**
     * Held so onDestroy can cancel a request that is still running.
     */
    private NetworkAdaptor.APICallback<EmailResponse> mJoinInstructionsCallback;

    public static EmailStudentInstructionsFragment newInstance(AddStudentsInstructionsCallback callback) {
        Bundle args = new Bundle();
        args.putSerializable("REQUEST_KEY_STUDENT_INSTRUCTIONS_CALLBACK", callback);

        EmailStudentInstructionsFragment fragment = new EmailStudentInstructionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void configureFooterButtons(Button greenButton, Button textButton) {
        Session session = Session.getInstance();
        // The edit button appears only when the class has at least one real student; with zero it
        // is hidden.
        boolean showEditButton = session.getClassObject().getRealStudentsCount() > 0;

        if (showEditButton) {
            greenButton.setVisibility(View.VISIBLE);
            greenButton.setText(R.string.add_students_edit_students);
            greenButton.setOnClickListener(v -> startManageStudentsActivity());
        } else {
            greenButton.setVisibility(View.GONE);
        }
        textButton.setText(R.string.add_students_email_student_instructions);
        textButton.setOnClickListener(v -> {
            // The runnable reads the subject and body fields when it runs. In the fetch path it
            // therefore sees the values assigned just before it is called.
            Runnable openIntentRunnable = () -> EmailUtils.sendEmail(
                getActivity(),
                getString(R.string.add_students_email_instructions_picker_title),
                null,
                mEmailSubject,
                mEmailBody,
                true
            );

            // Both parts are needed to send; if either is null, the pair is fetched again.
            if (mEmailSubject != null && mEmailBody != null) {
                openIntentRunnable.run();
            } else {
                // Load email information from backend
                MaterialDialog spinner = DialogUtils.showLoadingDialog(getActivity());
                // The spinner cannot be dismissed by the user, so it stays up until the request
                // succeeds or fails.
                spinner.setCancellable(false);

                // Each fetch replaces the stored callback, so onDestroy can cancel only the most
                // recent request.
                mJoinInstructionsCallback = new NetworkAdaptor.APICallback<EmailResponse>() {
                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        spinner.dismiss();
                        DialogUtils.showApiError(getActivity(), error);
                    }

                    @Override
                    public void success(EmailResponse res) {
                        spinner.dismiss();
                        mEmailSubject = res.subject;
                        mEmailBody = res.body;
                        openIntentRunnable.run();
                    }
                };

                NetworkAdaptor.getStudentJoinInstructions(Session.getInstance().getClassObject().classId, mJoinInstructionsCallback);
            }
        });
    }

    @Override
    protected String getChangeSignInDescriptionText() {
        return getString(R.string.add_students_change_class_code_sign_in);
    }

    @Override
    protected String getHeaderText() {
        return getString(R.string.add_students_email_instructions_header);
    }

    @Override
    protected List<View> getInstructionViews() {
        Activity activity = getActivity();
        List<View> instructionViews = new LinkedList<View>();
        instructionViews.add(new AddStudentBasicInstructionLayout(activity, getString(R.string.add_students_instruction_open_app), ContextCompat.getDrawable(activity,R.drawable.devices)));
        instructionViews.add(new AddStudentBasicInstructionLayout(activity, getString(R.string.add_students_instruction_choose_im_student), ContextCompat.getDrawable(activity,R.drawable.im_a_student_button)));
        // Null join code values here make the inner email code layout request them from the API.
        mEmailCodeInstructionLayout = new EmailCodeInstructionLayout(activity, mJoinCode, mJoinCodeExpirationSeconds, this);
        instructionViews.add(mEmailCodeInstructionLayout);
        instructionViews.add(new AddStudentBasicInstructionLayout(activity, getString(R.string.add_students_instruction_email_account_create), ContextCompat.getDrawable(activity,R.drawable.chromebook)));

        return instructionViews;
    }

    @Override
    protected void handleDidChangeSignInMode(MCClass.SignInMode newMode) {
        // Any other mode, including GOOGLE_OR_EMAIL, falls through with no action.
        switch (newMode) {
            case CLASS_CODE:
            case SINGLE_STUDENT:
                mCallback.didChangeInstructionWithSignInMode(newMode);
                break;
        }
    }

    @Override
    public void handleDidLoadEmailJoinCodeInfo(String classCode, Long timestamp) {
        mJoinCode = classCode;
        mJoinCodeExpirationSeconds = timestamp;
    }

    @Override
    public void handleDidSelectCopyEmailJoinCode(String classCode) {
        ClipboardUtils.copyTextToClipboard(getActivity(), classCode, classCode, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restored before super.onCreateView so that the instruction views and the email button
        // see the cached values.
        if (savedInstanceState != null) {
            mJoinCode = (String)savedInstanceState.getSerializable(SAVED_KEY_JOIN_CODE);
            mJoinCodeExpirationSeconds = (Long)savedInstanceState.getSerializable(SAVED_KEY_JOIN_CODE_EXPIRATION_SECONDS);
            mEmailSubject = (String)savedInstanceState.getSerializable(SAVED_KEY_EMAIL_SUBJECT);
            mEmailBody = (String)savedInstanceState.getSerializable(SAVED_KEY_EMAIL_BODY);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // mEmailCodeInstructionLayout is set only in getInstructionViews, which must have run
        // first.
        mEmailCodeInstructionLayout.prepareForDestroy();

        if (mJoinInstructionsCallback != null) {
            mJoinInstructionsCallback.cancel();
            mJoinInstructionsCallback = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The join code pair and the email pair are saved independently, each only when both of
        // its parts are set.
        if (mJoinCode != null && mJoinCodeExpirationSeconds != null) {
            outState.putSerializable(SAVED_KEY_JOIN_CODE, mJoinCode);
            outState.putSerializable(SAVED_KEY_JOIN_CODE_EXPIRATION_SECONDS, mJoinCodeExpirationSeconds);
        }

        if (mEmailSubject != null && mEmailBody != null) {
            outState.putSerializable(SAVED_KEY_EMAIL_SUBJECT, mEmailSubject);
            outState.putSerializable(SAVED_KEY_EMAIL_BODY, mEmailBody);
        }

        super.onSaveInstanceState(outState);
    }

}
