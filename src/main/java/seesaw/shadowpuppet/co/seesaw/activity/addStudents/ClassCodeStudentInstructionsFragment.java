/*
 * Shows the class-code sign-in instructions for adding students as a list of step views, and sets
 * footer buttons that manage students or open a printable class code poster. The class code layout
 * reports join code info and QR code URLs through callbacks. Those callbacks fill or clear four
 * fields, which are saved to the instance state bundle and restored in onCreateView, so a
 * recreated fragment hands the cached values to its new layout. A sign-in mode change to
 * CLASS_CODE or SINGLE_STUDENT only toggles the pick-name step; a change to GOOGLE_OR_EMAIL is
 * passed to mCallback, which switches screens.
 */
package seesaw.shadowpuppet.co.seesaw.activity.addStudents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.PdfViewerActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.ClipboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class ClassCodeStudentInstructionsFragment extends AddStudentsInstructionsFragment implements ClassCodeLayout.ClassCodeCallback, QRCodeLayout.QRCodeCallback {
    /**
     * Built once per instance from the API endpoint; loadStudentInstructionsPdf fills the two %s
     * slots with the class id first and the session token second.
     */
    private final String DOWNLOAD_CLASS_CODE_POSTER_URL_TEMPLATE = NetworkAdaptor.getInstance().getApiEndPoint() + "/api/class/download_classroom_printable?view=1&class_id=%s&auth_token=%s";
    private static final String SAVED_KEY_CLASS_CODE = "SAVED_KEY_CLASS_CODE";
    private static final String SAVED_KEY_CLASS_CODE_TIMESTAMP = "SAVED_KEY_CLASS_CODE_TIMESTAMP";
    private static final String SAVED_KEY_CLASS_CODE_VALID_DURATION = "SAVED_KEY_CLASS_CODE_VALID_DURATION";
    private static final String SAVED_KEY_QR_CODE_URL = "SAVED_KEY_QR_CODE_URL";

    /**
     * Join code info from the class code layout callbacks. The three fields are set together,
     * cleared together on expiry, and saved only when all three are non-null.
     */
    private String mClassCode;
    private Long mClassCodeTimestamp;
    private Double mClassCodeValidDuration;
    /**
     * Saved only alongside a complete set of code info, so on its own it does not survive
     * recreation.
     */
    private String mQRCodeUrl;

    private ClassCodeInstructionsLayout mClassCodeLayout;
    private AddStudentBasicInstructionLayout mPickNameLayout;

    /**
     * Opens the poster in PdfViewerActivity for the session's current class, passing use_pdf_cache
     * false and a localized title; the URL holds the session token as a query parameter.
     */
    private void loadStudentInstructionsPdf() {
        Session session = Session.getInstance();
        String pdfUrl = String.format(
            DOWNLOAD_CLASS_CODE_POSTER_URL_TEMPLATE,
            session.getClassObject().id(),
            session.getSessionToken()
        );

        Intent intent = new Intent(getActivity(), PdfViewerActivity.class);
        intent.putExtra("pdf_url", pdfUrl);
        intent.putExtra("use_pdf_cache", false);
        intent.putExtra("title", getString(R.string.your_class_code_poster));
        startActivity(intent);
    }

    /**
     * The callback goes into the arguments bundle with putSerializable, so any implementation
     * passed here must be Serializable.
     */
    public static ClassCodeStudentInstructionsFragment newInstance(AddStudentsInstructionsCallback callback) {
        Bundle args = new Bundle();
        args.putSerializable("REQUEST_KEY_STUDENT_INSTRUCTIONS_CALLBACK", callback);

        ClassCodeStudentInstructionsFragment fragment = new ClassCodeStudentInstructionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the pick-name step only when the class's sign-in mode is CLASS_CODE; any other mode
     * shows it. mPickNameLayout must already be set by getInstructionViews.
     */
    private void updatePickNameVisibility() {
        Session session = Session.getInstance();
        int visibility;

        if (session.getClassObject().getSignInMode() == MCClass.SignInMode.CLASS_CODE) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        mPickNameLayout.setVisibility(visibility);
    }

    @Override
    protected void configureFooterButtons(Button greenButton, Button textButton) {
        greenButton.setText(R.string.add_students_add_students);
        // Both labels and handlers are set unconditionally, so both footer buttons act the same in
        // every sign-in mode.
        greenButton.setOnClickListener(v -> startManageStudentsActivity());
        textButton.setText(R.string.add_students_print_student_poster);
        textButton.setOnClickListener(v -> loadStudentInstructionsPdf());
    }

    @Override
    public void didLoadNewQRCode(String qrCodeUrl) {
        mQRCodeUrl = qrCodeUrl;
    }

    @Override
    protected String getChangeSignInDescriptionText() {
        return getString(R.string.add_students_change_email_sign_in);
    }

    @Override
    protected String getHeaderText() {
        return getString(R.string.add_students_student_instructions_header);
    }

    @Override
    protected List<View> getInstructionViews() {
        List<View> instructionViews = new LinkedList<View>();
        Activity activity = getActivity();

        instructionViews.add(new AddStudentBasicInstructionLayout(activity, getString(R.string.add_students_instruction_open_app), ContextCompat.getDrawable(activity,R.drawable.devices)));
        instructionViews.add(new AddStudentBasicInstructionLayout(activity, getString(R.string.add_students_instruction_choose_im_student), ContextCompat.getDrawable(activity,R.drawable.im_a_student_button)));
        // The cached fields may be null here, for example on first creation or after expiry; they
        // are passed to the layout as they stand.
        mClassCodeLayout = new ClassCodeInstructionsLayout(activity, mClassCode, mClassCodeTimestamp, mClassCodeValidDuration, mQRCodeUrl, this);
        instructionViews.add(mClassCodeLayout);
        mPickNameLayout = new AddStudentBasicInstructionLayout(activity, getString(R.string.add_students_instruction_pick_name), ContextCompat.getDrawable(activity,R.drawable.tablet_sign_in_choose_name));
        instructionViews.add(mPickNameLayout);

        // update visibility here because updatePickNameVisibility needs a reference to the view.
        updatePickNameVisibility();

        return instructionViews;
    }

    /**
     * Clears only the code info and leaves mQRCodeUrl. With these fields null, onSaveInstanceState
     * writes nothing, so a recreated layout gets nulls.
     */
    @Override
    public void handleClassJoinCodeInfoDidExpire() {
        mClassCode = null;
        mClassCodeTimestamp = null;
        mClassCodeValidDuration = null;
    }

    @Override
    protected void handleDidChangeSignInMode(MCClass.SignInMode newMode) {
        // The switch has no default, so any other mode value is ignored.
        switch (newMode) {
            case CLASS_CODE:
            case SINGLE_STUDENT:
                updatePickNameVisibility();
                break;
            case GOOGLE_OR_EMAIL:
                // need to transition to another screen
                mCallback.didChangeInstructionWithSignInMode(newMode);
                break;
        }
    }

    @Override
    public void handleDidLoadClassJoinCodeInfo(String classCode, Long timestamp, Double validDuration) {
        mClassCode = classCode;
        mClassCodeTimestamp = timestamp;
        mClassCodeValidDuration = validDuration;
    }

    @Override
    public void handleDidSelectCopyClassJoinCode(String classCode) {
        ClipboardUtils.copyTextToClipboard(getActivity(), classCode, classCode, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached values are restored before super.onCreateView, so any view building done
        // during that call sees them.
        if (savedInstanceState != null) {
            mClassCode = (String)savedInstanceState.getSerializable(SAVED_KEY_CLASS_CODE);
            mClassCodeTimestamp = (Long)savedInstanceState.getSerializable(SAVED_KEY_CLASS_CODE_TIMESTAMP);
            mClassCodeValidDuration = (Double)savedInstanceState.getSerializable(SAVED_KEY_CLASS_CODE_VALID_DURATION);
            mQRCodeUrl = (String)savedInstanceState.getSerializable(SAVED_KEY_QR_CODE_URL);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // mClassCodeLayout is assigned only in getInstructionViews, so that method must have run
        // before destruction.
        mClassCodeLayout.prepareForDestroy();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // All-or-nothing save: a partial code set is dropped. The QR URL goes with it and may
        // itself be null, which casts back to a null String on restore.
        if (mClassCode != null && mClassCodeTimestamp != null && mClassCodeValidDuration != null) {
            outState.putSerializable(SAVED_KEY_CLASS_CODE, mClassCode);
            outState.putSerializable(SAVED_KEY_CLASS_CODE_TIMESTAMP, mClassCodeTimestamp);
            outState.putSerializable(SAVED_KEY_CLASS_CODE_VALID_DURATION, mClassCodeValidDuration);
            outState.putSerializable(SAVED_KEY_QR_CODE_URL, mQRCodeUrl);
        }

        super.onSaveInstanceState(outState);
    }
}
