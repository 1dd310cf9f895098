/*
 * Signs in by email a student who has no class yet and joins Room 12, against a local API server
 * that is started before the test and stopped after it. The route runs from the welcome screen
 * through the QR scanner and the email/Google options to email sign-in, which carries the role
 * extra "student". Because the account has no class, sign-in starts the join screen. A wrong join
 * code shows the server's message, while the right one finishes the join screen. Its result is
 * passed back to sign-in by hand; sign-in then returns to the welcome screen, which starts the
 * class home.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.activity.login.TeacherGoogleOrCleverSignInTest.dialogTexts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.EditText;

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
import seesaw.shadowpuppet.co.seesaw.activity.JoinClassActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A student with no class signs in with email and joins Room 12 with its join code. */
@RunWith(RobolectricTestRunner.class)
public class StudentEmailSignInJoinClassTest {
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
    public void studentSignsInWithEmailAndJoinsClass() {
        // A camera is declared so that the student button opens the QR scanner.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.student_button).performClick();
        Activity scanner = Robolectric.buildActivity(StudentLoginQRCodeActivity.class, nextStarted(welcome)).setup().get();
        // Idled so anything the scanner posts during setup has run before its buttons are
        // searched.
        ShadowLooper.idleMainLooper();
        findButton(scanner.getWindow().getDecorView(), "Sign In with Email or Google").performClick();
        Activity options = Robolectric.buildActivity(StudentLoginGoogleOrEmailActivity.class, nextStarted(scanner)).setup().get();
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        Intent signInIntent = nextStarted(options);
        // The options screen tells the shared sign-in screen who is signing in through the "ROLE"
        // extra.
        assertEquals("student", signInIntent.getStringExtra("ROLE"));

        AccountSignInActivity signIn = Robolectric.buildActivity(AccountSignInActivity.class, signInIntent).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("finn@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("finnpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();

        // No class yet: the join screen. A wrong code shows the server's message.
        Intent joinIntent = nextStarted(signIn);
        assertEquals(JoinClassActivity.class.getName(), joinIntent.getComponent().getClassName());
        JoinClassActivity join = Robolectric.buildActivity(JoinClassActivity.class, joinIntent).setup().get();
        EditText code = join.findViewById(R.id.join_code_edit_text);
        code.setText("NOPE99");
        join.findViewById(R.id.join_code_button).performClick();
        // The join screen's wording differs from the new-account join-code screen's, which lacks
        // "with your teacher".
        String wrong = "That join code is not valid. Check the code with your teacher and try again.";
        // The server's refusal shows up in a dialog only after the request completes, so the test
        // waits for it.
        idleUntil(() -> dialogTexts().contains(wrong));
        assertTrue(dialogTexts().toString(), dialogTexts().contains(wrong));
        // Closed before the right code is typed.
        ShadowDialog.getLatestDialog().dismiss();

        code.setText("JOIN12");
        join.findViewById(R.id.join_code_button).performClick();
        // The join goes through the server, so the test waits until the screen finishes.
        idleUntil(join::isFinishing);
        assertTrue(join.isFinishing());
        // Delivering the join screen's result code to sign-in by hand is what lets sign-in go on
        // to the welcome screen.
        shadowOf(signIn).receiveResult(joinIntent, shadowOf(join).getResultCode(), null);
        Intent backToWelcome = nextStarted(signIn);
        assertEquals(WelcomeActivity.class.getName(), backToWelcome.getComponent().getClassName());

        // A welcome screen built from that intent starts the class home for the student who has
        // now joined.
        Intent home = nextStarted(Robolectric.buildActivity(WelcomeActivity.class, backToWelcome).setup().get());
        assertEquals(ClassMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(Session.getInstance().isStudentSession());
        assertEquals("Room 12", Session.getInstance().getClassObject().name);
        // The join is also recorded on the server: Room 12's names include "Finn M".
        assertTrue(server.getStore().studentNamesOf("Room 12").contains("Finn M"));
    }
}
