package seesaw.shadowpuppet.co.seesaw.activity.login;

import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A wrong password is refused with the server's message; "forgot password" asks for a reset. */
@RunWith(RobolectricTestRunner.class)
public class TeacherSignInProblemsTest {

    /**
     * Started fresh for each test, so resetRequestEmails holds only this test's requests.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        // Must run before any screen is built, since NetworkAdaptor is a shared singleton.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStays() {
        AccountSignInActivity signIn = openTeacherSignIn();
        ((EditText) signIn.findViewById(R.id.email)).setText("teacher@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("not-the-password");
        // The click sends the sign-in request; the refusal comes back asynchronously.
        signIn.findViewById(R.id.account_sign_in_button).performClick();

        // Idles the main looper until the error dialog with the server's message is up.
        idleUntil(() -> dialogTexts().contains("The email or password is incorrect."));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("The email or password is incorrect."));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The screen neither finishes nor starts another, so the teacher can try again.
        assertFalse(signIn.isFinishing());
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertFalse(Session.getInstance().hasValidSession());
        // The typed email is kept after the refusal.
        assertEquals("teacher@example.com", ((EditText) signIn.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void forgotPasswordSendsResetRequest() {
        AccountSignInActivity signIn = openTeacherSignIn();
        ((EditText) signIn.findViewById(R.id.email)).setText("teacher@example.com");
        // Only the email is filled in, since the reset request needs nothing else.
        signIn.findViewById(R.id.forgot_password_button).performClick();

        // The title and message are read from resources, so the test follows their wording.
        String title = signIn.getString(R.string.dialog_sign_in_forgot_password_title);
        idleUntil(() -> dialogTexts().contains(title));
        // By the time the dialog shows, the server has recorded exactly one reset request, and it
        // is for this email.
        assertEquals(List.of("teacher@example.com"), server.getStore().resetRequestEmails());
        assertTrue(dialogTexts().toString(), dialogTexts().contains(title));
        assertTrue(dialogTexts().contains(signIn.getString(R.string.dialog_sign_in_forgot_password_message)));
        // Asking for a reset does not sign anyone in.
        assertFalse(Session.getInstance().hasValidSession());
    }

    /** Welcome → "I am a teacher" → "Sign in with email". */
    private static AccountSignInActivity openTeacherSignIn() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.teacher_button).performClick();
        Intent options = nextStarted(welcome);
        Activity optionsScreen = Robolectric.buildActivity(TeacherLoginOptionsActivity.class, options).setup().get();
        // The options screen's button is found by its visible text.
        findButton(optionsScreen.getWindow().getDecorView(), "Sign in with email").performClick();
        Intent signIn = nextStarted(optionsScreen);
        // Fails here if the email button led anywhere but the account sign-in screen.
        assertEquals(AccountSignInActivity.class.getName(), signIn.getComponent().getClassName());
        return Robolectric.buildActivity(AccountSignInActivity.class, signIn).setup().get();
    }

    /**
     * Returns an empty list while no dialog is showing, which keeps idleUntil waiting.
     */
    private static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }
}
