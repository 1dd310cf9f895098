/*
 * Walks a student through creating an email account with a join code, against a local API server
 * that is started before the test and stopped after it. The student options screen is built
 * directly and leads to the new-account screen and then to the join-code check. That check refuses
 * one code with the server's message and accepts Room 12's code. Its result, with data, is handed
 * back to the new-account screen, which then opens the details form. Submitting the form returns
 * to the welcome screen, which starts the class home, and both the session and the server's roster
 * are checked.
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
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A student creates an account with Room 12's join code and lands in that class. */
@RunWith(RobolectricTestRunner.class)
public class StudentCreatesAccountWithJoinCodeTest {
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
    public void studentCreatesAccountWithJoinCode() {
        // The student email/Google screen's "New student account" (the student email sign-in test shows the way there).
        Activity options = Robolectric.buildActivity(StudentLoginGoogleOrEmailActivity.class).setup().get();
        findButton(options.getWindow().getDecorView(), "New student account").performClick();
        CreateStudentAccountActivity newAccount = Robolectric.buildActivity(CreateStudentAccountActivity.class,
                nextStarted(options)).setup().get();
        findButton(newAccount.getWindow().getDecorView(), "Sign up with email").performClick();
        // The verify intent is kept because receiveResult later matches the result to the intent
        // that started the screen.
        Intent verifyIntent = nextStarted(newAccount);
        CreateStudentAccountVerifyJoinCodeActivity verify = Robolectric.buildActivity(
                CreateStudentAccountVerifyJoinCodeActivity.class, verifyIntent).setup().get();

        // A wrong code shows the server's message; the class's code goes on.
        EditText code = verify.findViewById(R.id.join_code_edit_text);
        code.setText("NOPE99");
        verify.findViewById(R.id.join_code_button).performClick();
        String wrong = "That join code is not valid. Check the code and try again.";
        // The server's refusal arrives as a dialog after the request completes, so the test waits
        // for its text.
        idleUntil(() -> dialogTexts().contains(wrong));
        assertTrue(dialogTexts().toString(), dialogTexts().contains(wrong));
        // The refusal dialog is closed before the code is retyped.
        ShadowDialog.getLatestDialog().dismiss();
        code.setText("JOIN12");
        verify.findViewById(R.id.join_code_button).performClick();
        // Once the server accepts the code, the screen finishes; the test waits for that.
        idleUntil(verify::isFinishing);
        // The result intent is passed along too, unlike the join-screen and picker handoffs that
        // send null; the new-account screen then starts the details form.
        shadowOf(newAccount).receiveResult(verifyIntent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());

        DeprecatedCreateStudentAccountInfoActivity info = Robolectric.buildActivity(
                DeprecatedCreateStudentAccountInfoActivity.class, nextStarted(newAccount)).setup().get();
        ((EditText) info.findViewById(R.id.first_name)).setText("Gia");
        ((EditText) info.findViewById(R.id.last_name)).setText("Park");
        ((EditText) info.findViewById(R.id.user_email)).setText("gia.park@example.com");
        ((EditText) info.findViewById(R.id.user_password)).setText("giapass123");
        info.findViewById(R.id.create_account_button).performClick();

        // Account creation returns to the welcome screen instead of opening the home directly.
        Intent backToWelcome = nextStarted(info);
        assertEquals(WelcomeActivity.class.getName(), backToWelcome.getComponent().getClassName());
        Intent home = nextStarted(Robolectric.buildActivity(WelcomeActivity.class, backToWelcome).setup().get());
        assertEquals(ClassMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(Session.getInstance().isStudentSession());
        assertEquals("gia.park@example.com", Session.getInstance().getPerson().email);
        assertEquals("Room 12", Session.getInstance().getClassObject().name);
        // The server lists the new student by first name and last initial: "Gia" and "Park" become
        // "Gia P".
        assertTrue(server.getStore().studentNamesOf("Room 12").contains("Gia P"));
    }
}
