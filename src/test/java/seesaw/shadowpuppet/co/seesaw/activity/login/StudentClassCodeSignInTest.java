/*
 * Checks both student class-code paths against a local API server that is started before the test
 * and stopped after it. A camera is declared so that the welcome screen's student button leads to
 * the QR scanner. The scanner is handed decoded text directly, first a code that is not a class
 * code and then Room 16's code. Room 16's code leads to a student picker, whose result is passed
 * back to the scanner by hand. The session is then logged out, and a second scanner takes the
 * text-code route into Room 12 as a shared device. After each path, a freshly built welcome screen
 * must start the class home.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.activity.login.TeacherGoogleOrCleverSignInTest.dialogTexts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A student signs in with the class QR code (one student per device) or the text code (shared device). */
@RunWith(RobolectricTestRunner.class)
public class StudentClassCodeSignInTest {
    /**
     * Replaced before each test by startServer; NetworkAdaptor sends requests to its port.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void studentScansQrCodeOrTypesTextCode() {
        // The device has a back camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Activities here are built directly with Robolectric and are not kept in any list, so
        // stopServer closes none of them.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.student_button).performClick();
        Intent scannerIntent = nextStarted(welcome);
        assertEquals(StudentLoginQRCodeActivity.class.getName(), scannerIntent.getComponent().getClassName());
        StudentLoginQRCodeActivity scanner = Robolectric.buildActivity(StudentLoginQRCodeActivity.class, scannerIntent).setup().get();
        // Any dialog the scanner shows during setup is cleared, so later dialog checks see only
        // new ones.
        dismissDialogs();

        // The QR reader is the host: it hands the screen the decoded text. A wrong code first.
        scanner.onQRCodeRead("not-a-class-code", new PointF[0]);
        // The rejection appears in a dialog once the looper runs, so the test waits for its text;
        // the assertion then repeats the check with the dialog texts as its failure message.
        idleUntil(() -> dialogTexts().contains("This QR code is not a class sign-in code."));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("This QR code is not a class sign-in code."));
        dismissDialogs();

        // Room 16 has one student per device: pick a name.
        scanner.onQRCodeRead("class-qr-room16", new PointF[0]);
        // Room 16's code opens the student picker instead of signing in right away.
        Intent pickerIntent = nextStarted(scanner);
        StudentLoginStudentPickerActivity picker = Robolectric.buildActivity(StudentLoginStudentPickerActivity.class, pickerIntent).setup().get();
        ListView names = picker.findViewById(R.id.class_filter_list_view);
        // Room 16 offers exactly two names.
        assertEquals(2, names.getAdapter().getCount());
        // Tapping position 0 picks the first name, which the session later reports as "Kai W".
        names.performItemClick(names.getAdapter().getView(0, null, names), 0, 0);
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_ok_button).performClick();
        // OK on the picker's confirmation dialog finishes the picker.
        assertTrue(picker.isFinishing());
        // The two activities were built separately, so the picker's result code is delivered to
        // the scanner by hand, with no data intent.
        shadowOf(scanner).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), null);
        assertTrue(scanner.isFinishing());
        // Picking a name on the scanner's path puts the session in single-student mode.
        assertTrue(Session.getInstance().isClassroomSingleStudentMode());
        assertEquals("Room 16", Session.getInstance().getClassObject().name);
        assertEquals("Kai W", Session.getInstance().getPerson().getDisplayName());
        assertHome();

        // Room 12 on a shared device, by its text code.
        Session.getInstance().logout();
        // Logging out first means this second scanner starts with no session; the first scanner's
        // intent is reused.
        StudentLoginQRCodeActivity scanner2 = Robolectric.buildActivity(StudentLoginQRCodeActivity.class, scannerIntent).setup().get();
        dismissDialogs();
        findButton(scanner2.getWindow().getDecorView(), "Use a text code").performClick();
        StudentLoginTempCodeActivity textCode = Robolectric.buildActivity(StudentLoginTempCodeActivity.class, nextStarted(scanner2)).setup().get();
        ((EditText) textCode.findViewById(R.id.class_code_edit_text)).setText("RM12TMP");
        // "RM12TMP" is Room 12's text code as the server knows it.
        textCode.findViewById(R.id.class_code_button).performClick();
        // The code is checked over the network, so the test waits until the screen finishes.
        idleUntil(textCode::isFinishing);
        assertTrue(textCode.isFinishing());
        assertTrue(Session.getInstance().isClassroomSharedDeviceSession());
        // A shared-device session is not also single-student mode.
        assertFalse(Session.getInstance().isClassroomSingleStudentMode());
        assertEquals("Room 12", Session.getInstance().getClassObject().name);
        assertHome();
    }

    /**
     * With a student session, a newly built welcome screen starts the class home at once; this
     * check applies to whatever session is current.
     */
    private static void assertHome() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent home = nextStarted(welcome);
        assertEquals(ClassMainActivity.class.getName(), home.getComponent().getClassName());
    }

    /** The scanner may say the camera did not start (no camera here); close what is shown. */
    private static void dismissDialogs() {
        // Running the main looper first lets a dialog posted during setup appear before it is
        // looked up; only the latest dialog is closed.
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
    }
}
