package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.dialogTexts;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.passResult;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.tapRightButton;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.NoteEditActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.StudentLoginGoogleOrEmailActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.StudentLoginQRCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** S5: a student posts a note to their own journal; it waits for the teacher's approval. */
@RunWith(RobolectricTestRunner.class)
public class StudentPostsWorkTest {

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
    public void studentPostsNoteThatWaitsForApproval() {
        int pendingBefore = server.getStore().pendingCount("Room 12");
        ClassMainActivity home = signInAsStudent();

        ViewGroup right = home.findViewById(R.id.right_container);
        right.getChildAt(right.getChildCount() - 1).performClick();
        AddItemsActivity add = Robolectric.buildActivity(AddItemsActivity.class, nextStarted(home)).setup().get();
        findButton(add.getWindow().getDecorView(), "Note").performClick();
        Intent noteIntent = nextStarted(add);
        NoteEditActivity note = Robolectric.buildActivity(NoteEditActivity.class, noteIntent).setup().get();
        String text = "I measured the classroom: it is 9 meters long.";
        ((EditText) note.findViewById(R.id.edit_text)).setText(text);
        tapRightButton(note);
        ComposeItemActivity compose = Robolectric.buildActivity(ComposeItemActivity.class, passResult(add, noteIntent, note)).setup().get();
        // Drafts are off here (no enable-explicit-drafts flag, no draft access on the free plan), so
        // only done shows. A student goes straight from the compose screen to the upload.
        assertEquals(1, ((ViewGroup) compose.findViewById(R.id.right_container)).getChildCount());
        tapRightButton(compose);
        idleUntil(() -> dialogTexts().contains("Item Uploaded"));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Item Uploaded"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(compose.isFinishing());

        Map<String, Object> item = server.getStore().newestItem("Room 12");
        assertEquals(text, item.get("text"));
        assertEquals("Ava", item.get("author"));
        assertEquals(List.of("Ava"), item.get("tagged"));
        assertEquals(0, item.get("approval_status"));
        assertEquals(pendingBefore + 1, server.getStore().pendingCount("Room 12"));
    }

    static ClassMainActivity signInAsStudent() {
        // The device has a camera (the QR sign-in screen's reader needs one).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.student_button).performClick();
        Activity qr = Robolectric.buildActivity(StudentLoginQRCodeActivity.class, nextStarted(welcome)).setup().get();
        findButton(qr.getWindow().getDecorView(), qr.getString(R.string.activity_student_sign_in_qr_email_google)).performClick();
        Activity options = Robolectric.buildActivity(StudentLoginGoogleOrEmailActivity.class, nextStarted(qr)).setup().get();
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        AccountSignInActivity signIn = Robolectric.buildActivity(AccountSignInActivity.class, nextStarted(options)).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("student@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("studentpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(signIn)).setup().get();
        return Robolectric.buildActivity(ClassMainActivity.class, nextStarted(again)).setup().get();
    }
}
