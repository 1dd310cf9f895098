/*
 * Drives the add-students flow end to end against a local StandInApiServer. The student code
 * button on the teacher menu opens AddStudentsActivity, where two names are typed and submitted.
 * The test then waits until the class's text code is on screen and the server roster holds all
 * five names. Next it opens the printable poster in PdfViewerActivity and waits for its page
 * label. Finally it decodes the class QR image with ZXing and hands the text to
 * StudentLoginQRCodeActivity, expecting the Session to become a shared-device session for Room 12.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.openNext;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.openTeacherMenu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import apiserver.StandInApiServer;
import apiserver.StoreSetup;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.Screens;
import seesaw.shadowpuppet.co.seesaw.activity.PdfViewerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.addStudents.AddStudentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.StudentLoginQRCodeActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher adds two students and gets the class's sign-in code and its printable poster. */
@RunWith(RobolectricTestRunner.class)
public class TeacherAddsStudentsTest {

    /**
     * Created for each test in startServer and stopped in stopServer; the test reads its store to
     * check what the app sent.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        // NetworkAdaptor is a singleton, so its endpoint must point at this server before the
        // first screen makes a request; the port is read back from the running server rather than
        // fixed.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
        // A server that has the new add-students flow on, for a class whose students sign in with the class code.
        StoreSetup.setFeatureFlag(server, "new-add-student-flow", true);
        StoreSetup.setSignInMode(server, "Room 12", "class_code");
    }

    @After
    public void stopServer() {
        // Screens close first, while the server still answers.
        TeacherScreens.closeAll();
        server.stop();
    }

    @Test
    public void teacherAddsTwoStudentsAndSeesTheClassCode() throws Exception {
        Activity menu = openTeacherMenu();
        menu.findViewById(R.id.student_code_button).performClick();
        AddStudentsActivity addStudents = openNext(menu, AddStudentsActivity.class);

        // The names are filled by position, so the first two children of name_inputs_layout must
        // be EditTexts or the casts throw ClassCastException.
        ViewGroup names = addStudents.findViewById(R.id.name_inputs_layout);
        ((EditText) names.getChildAt(0)).setText("Dev Patel");
        ((EditText) names.getChildAt(1)).setText("Emma Stone");
        ((ViewGroup) addStudents.findViewById(R.id.right_container)).getChildAt(0).performClick();

        String code = "RM12TMP";   // the text code students sign in with
        List<String> shown = new ArrayList<>();
        // The code arrives from the server asynchronously, so the window's texts are collected
        // again on each check; clearing first keeps an earlier pass from satisfying the test.
        idleUntil(() -> {
            shown.clear();
            collectTexts(addStudents.getWindow().getDecorView(), shown);
            return shown.contains(code);
        });
        // The message lists every text found, so a failure shows what was on screen.
        assertTrue(shown.toString(), shown.contains(code));
        // Five names: the three the store already had, then Dev Patel and Emma Stone in the order
        // they were typed.
        assertEquals(List.of("Ava L", "Ben C", "Cleo D", "Dev Patel", "Emma Stone"), server.getStore().rosterNames("Room 12"));

        // The printable poster: the stand-in makes the PDF, the viewer shows its one page (the
        // device's storage is mounted, as on a phone).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        findButton(addStudents.getWindow().getDecorView(), addStudents.getString(R.string.add_students_print_student_poster)).performClick();
        PdfViewerActivity poster = openNext(addStudents, PdfViewerActivity.class);
        TextView pageLabel = poster.findViewById(R.id.pdf_page_label);
        // 1/1 means page one of one, so the PDF the server produced has a single page.
        idleUntil(() -> "1/1".contentEquals(pageLabel.getText()));
        assertEquals("1/1", pageLabel.getText().toString());

        // The class's QR code image reads as the code that signs a device in to Room 12.
        BufferedImage image = ImageIO.read(new URL(Session.getInstance().getClassObject().qrCodeUrl));
        // Offset 0 and a scansize equal to the width give one int per pixel, row by row, the
        // layout RGBLuminanceSource reads.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        // A camera feature and one camera entry are registered before the scanner screen starts,
        // so the device appears to have a camera.
        shadowOf(addStudents.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        StudentLoginQRCodeActivity scanner = Screens.start(new Intent(addStudents, StudentLoginQRCodeActivity.class));
        // The decoded text goes straight to onQRCodeRead with no corner points, so no camera
        // preview is involved.
        scanner.onQRCodeRead(scanned, new PointF[0]);
        // The Session is checked only after the scanner has finished.
        idleUntil(scanner::isFinishing);
        assertTrue(Session.getInstance().isClassroomSharedDeviceSession());
        assertEquals("Room 12", Session.getInstance().getClassObject().name);
    }
}
