package seesaw.shadowpuppet.co.seesaw.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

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

/** A teacher signs in with Google (accepting the privacy promises), and with Clever. */
@RunWith(RobolectricTestRunner.class)
public class TeacherGoogleOrCleverSignInTest {
    private StandInApiServer server;

    @Before
    public void startServer() {
        // Started on port 0; the port it actually listens on is read back with getPort.
        server = StandInApiServer.start(0);
        // NetworkAdaptor is a singleton, so it must point at this server before any activity is
        // built, or the app's requests would go elsewhere.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        // Stopped after each test so the next test's start does not meet a server still running.
        server.stop();
    }

    @Test
    public void teacherSignsInWithGoogleThenWithClever() throws Exception {
        // setup() runs the activity through create, start and resume, so the role buttons exist
        // and can be clicked.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.teacher_button).performClick();
        // nextStarted hands over the intent the click started; the options screen is then built
        // from it by hand.
        Intent optionsIntent = nextStarted(welcome);
        Activity options = Robolectric.buildActivity(TeacherLoginOptionsActivity.class, optionsIntent).setup().get();

        // Google's sign-in page is the host: it hands back the account with its id token.
        findButton(options.getWindow().getDecorView(), "Sign in with Google").performClick();
        Intent google = nextStarted(options);
        String claims = "{\"sub\":\"google-rivera\",\"email\":\"teacher@example.com\"}";
        // A three-part token whose middle part is the claims JSON, base64url-encoded without
        // padding, so the email and subject can be read from it.
        String idToken = "e30." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
        GoogleSignInAccount account = GoogleSignInAccount.zab("1", idToken, "teacher@example.com",
                "Dana Rivera", "Dana", "Rivera", null, 4_000_000_000L, "teacher@example.com", new java.util.HashSet<>());
        // Stands in for Google's screen returning RESULT_OK, with the account under the
        // "googleSignInAccount" extra.
        shadowOf(options).receiveResult(google, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        // The server asks for the privacy promises first.
        Intent promisesIntent = nextStarted(options);
        // The server's reply makes the options screen ask for the privacy promises before it signs
        // in.
        assertEquals(PrivacyPromisesDialogActivity.class.getName(), promisesIntent.getComponent().getClassName());
        PrivacyPromisesDialogActivity promises = Robolectric.buildActivity(PrivacyPromisesDialogActivity.class, promisesIntent).setup().get();
        // Continue stays disabled until the terms checkbox is ticked.
        assertFalse(promises.findViewById(R.id.continue_button).isEnabled());
        assertTrue(((TextView) promises.findViewById(R.id.tos_privacy_policy_text_view)).getText().toString().contains("Terms of Service"));
        ((CheckBox) promises.findViewById(R.id.tos_privacy_policy_check_box)).setChecked(true);
        promises.findViewById(R.id.continue_button).performClick();
        // Robolectric does not route the promises screen's result back to the options screen, so
        // its result code and intent are delivered here by hand.
        shadowOf(options).receiveResult(promisesIntent, shadowOf(promises).getResultCode(), shadowOf(promises).getResultIntent());

        // Once the promises are accepted the teacher is signed in, and the options screen sends
        // them back to the welcome screen.
        Intent backToWelcome = nextStarted(options);
        assertEquals(WelcomeActivity.class.getName(), backToWelcome.getComponent().getClassName());
        assertTrue(Session.getInstance().isTeacherSession());
        // The server recorded the acceptance under the teacher's email.
        assertTrue(server.getStore().protectionsAcceptedBy("teacher@example.com").contains("tos_and_privacy_policy"));
        // A welcome screen that opens with a valid session goes straight on to the class home.
        WelcomeActivity welcomeAgain = Robolectric.buildActivity(WelcomeActivity.class, backToWelcome).setup().get();
        Intent home = nextStarted(welcomeAgain);
        assertEquals(ClassMainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("Room 12", Session.getInstance().getClassObject().name);

        // Clever: its page hands the WebView the redirect with the access token. An unknown
        // account is refused with the server's message; the teacher's own account signs in.
        Session.getInstance().logout();
        findButton(options.getWindow().getDecorView(), "Sign in with Clever").performClick();
        Intent cleverIntent = nextStarted(options);
        CleverLoginActivity clever = Robolectric.buildActivity(CleverLoginActivity.class, cleverIntent).setup().get();
        WebView web = clever.findViewById(R.id.web_view);
        // Calling the client directly stands in for the Clever page redirecting to the app's
        // scheme, with the access token in the URL fragment.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "clever-CLEVER_CLIENT_ID://oauth#access_token=clever-nobody");
        // The refusal arrives asynchronously, so the main looper is idled until its dialog shows.
        idleUntil(() -> dialogTexts().contains("No account uses this Clever account."));
        // The dialog texts are the failure message, so a failing run shows what the dialog said
        // instead.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("No account uses this Clever account."));
        assertFalse(Session.getInstance().hasValidSession());

        // The error dialog is dismissed before the second try on the same CleverLoginActivity.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "clever-CLEVER_CLIENT_ID://oauth#access_token=clever-rivera");
        // The known token signs in, and the Clever screen hands over to the welcome screen.
        Intent afterClever = nextStarted(clever);
        assertEquals(WelcomeActivity.class.getName(), afterClever.getComponent().getClassName());
        assertTrue(Session.getInstance().isTeacherSession());
        assertEquals("teacher@example.com", Session.getInstance().getPerson().email);
    }

    /**
     * Texts of the latest dialog while it is showing, and an empty list otherwise, so polling
     * conditions stay false until the dialog appears.
     */
    static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }
}
