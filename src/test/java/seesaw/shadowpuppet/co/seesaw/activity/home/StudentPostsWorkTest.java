/*
 * Checks that a note posted by a student reaches the server either waiting for the teacher's
 * approval or kept as a draft, across three sign-in routes. composeNote drives the home screen's
 * add button through AddItemsActivity and NoteEditActivity to the compose screen, and passResult,
 * shared from the teacher journal test, carries the note editor's result forward. signInAsStudent
 * walks the email sign-in, startApp relaunches from the welcome screen, and the shared-device test
 * signs in with a class text code and must then pick who is posting. Each test reads the class's
 * pending count before posting and compares the newest stored item with it afterwards. The
 * assertions therefore test how the count changes, not its absolute value.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.Screens.start;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.dialogTexts;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.passResult;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.tapRightButton;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.tapStudent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowDialog;

import apiserver.StandInApiServer;
import apiserver.StoreSetup;
import seesaw.shadowpuppet.co.seesaw.Screens;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.NoteEditActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TagStudentActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.StudentLoginQRCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.StudentLoginTempCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.utils.DraftUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A student posts a note to their own journal (or a shared class device's picked student does); it waits for the teacher's approval, or is kept as a draft. */
@RunWith(RobolectricTestRunner.class)
public class StudentPostsWorkTest {

    /**
     * A new server is started for each test, so feature flags and plan changes never carry over
     * from one test to the next.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        // Points the app's network singleton at this test's server before any screen is opened.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        // The screens the test opened are closed first, and only then is the server stopped.
        Screens.closeAll();
        server.stop();
    }

    @Test
    public void studentPostsNoteThatWaitsForApproval() {
        // Taken before posting, so the check at the end is relative to whatever the seeded store
        // already holds.
        int pendingBefore = server.getStore().pendingCount("Room 12");
        String text = "I measured the classroom: it is 9 meters long.";
        ComposeItemActivity compose = composeNote(signInAsStudent(), text);
        // Drafts are off here (no enable-explicit-drafts flag, no draft access on the free plan), so
        // only done shows. A student goes straight from the compose screen to the upload.
        assertEquals(1, ((ViewGroup) compose.findViewById(R.id.right_container)).getChildCount());
        // With only one child in the container, the right button is done.
        tapRightButton(compose);
        idleUntil(() -> dialogTexts().contains("Item Uploaded"));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Item Uploaded"));
        // The compose screen does not finish as soon as the upload message shows, so the main
        // looper is moved on three seconds before checking that it is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(compose.isFinishing());

        // newestItem returns the stored fields of the class's latest item, keyed by the server's
        // field names.
        Map<String, Object> item = server.getStore().newestItem("Room 12");
        assertEquals(text, item.get("text"));
        assertEquals("Ava", item.get("author"));
        assertEquals(List.of("Ava"), item.get("tagged"));
        // Status 0 goes together with the pending count rising by one, so 0 is the state the store
        // counts as waiting for approval.
        assertEquals(0, item.get("approval_status"));
        assertEquals(pendingBefore + 1, server.getStore().pendingCount("Room 12"));
    }

    @Test
    public void sharedDeviceAsksWhoIsPosting() {
        // Read before the shared device signs in, so the change can be checked later.
        int pendingBefore = server.getStore().pendingCount("Room 12");
        // Room 12's shared tablet signs in with the class's text code.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.student_button).performClick();
        // The QR screen is the first student sign-in screen, and the text-code route is reached
        // through a button on it.
        Activity qr = Robolectric.buildActivity(StudentLoginQRCodeActivity.class, nextStarted(welcome)).setup().get();
        findButton(qr.getWindow().getDecorView(), "Use a text code").performClick();
        Activity textCode = Robolectric.buildActivity(StudentLoginTempCodeActivity.class, nextStarted(qr)).setup().get();
        ((EditText) textCode.findViewById(R.id.class_code_edit_text)).setText("RM12TMP");
        // Submits the class's text code; the code screen finishes once the class sign-in succeeds.
        textCode.findViewById(R.id.class_code_button).performClick();
        idleUntil(textCode::isFinishing);
        String text = "Ben's spelling list: river, forest, canyon.";
        // The class home is reached by starting the app again from the welcome screen.
        ComposeItemActivity compose = composeNote(startApp(), text);
        // On a shared device, done does not upload; it first opens the screen for choosing who is
        // posting, built just below.
        tapRightButton(compose);

        // The device asks who is posting; no name picked is not accepted.
        TagStudentActivity who = Robolectric.buildActivity(TagStudentActivity.class, nextStarted(compose)).setup().get();
        // The list's adapter is null until the students load, so the wait guards against null
        // before counting the three rows.
        ListView students = who.findViewById(R.id.class_filter_list_view);
        idleUntil(() -> students.getAdapter() != null && students.getAdapter().getCount() == 3);
        // Done with no student picked must be refused with the no-tagged-students alert; the next
        // step dismisses it.
        tapRightButton(who);
        assertTrue(dialogTexts().toString(), dialogTexts().contains(who.getString(R.string.activity_view_class_create_item_no_tagged_students_alert_body)));
        ShadowDialog.getLatestDialog().dismiss();
        // tapStudent selects the named row, and the second done then uploads the note.
        tapStudent(students, "Ben");
        tapRightButton(who);
        idleUntil(() -> dialogTexts().contains("Item Uploaded"));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Item Uploaded"));

        Map<String, Object> item = server.getStore().newestItem("Room 12");
        assertEquals(text, item.get("text"));
        assertEquals("Ben", item.get("author"));
        // On a shared device the picked student is both the author and the one tagged.
        assertEquals(List.of("Ben"), item.get("tagged"));
        assertEquals(0, item.get("approval_status"));
        assertEquals(pendingBefore + 1, server.getStore().pendingCount("Room 12"));
    }

    @Test
    public void studentSavesDraftWhenTheClassHasPlus() {
        // The drafts flag is set in the store before sign-in, so the app sees it from the start.
        StoreSetup.setFeatureFlag(server, "enable-explicit-drafts", true);
        int pendingBefore = server.getStore().pendingCount("Room 12");
        // On the teacher's free plan the compose screen has no draft button.
        String text = "Volcano model, step 1: the base is made of clay.";
        ComposeItemActivity compose = composeNote(signInAsStudent(), text);
        // Still only one button: the flag on its own does not bring the draft button while the
        // teacher's plan is free.
        assertEquals(1, ((ViewGroup) compose.findViewById(R.id.right_container)).getChildCount());

        // The teacher's plan becomes paid; Ava starts the app again and saves her note as a draft.
        server.getStore().setPlan("teacher@example.com", "paid");
        // The app is started again after the plan change, so that it picks up the paid plan.
        ClassMainActivity home = startApp();
        // Waits until DraftUtils reports that the draft button may show, before building the
        // compose screen.
        idleUntil(() -> DraftUtils.canShowDraftButton(false));
        compose = composeNote(home, text);
        ViewGroup buttons = compose.findViewById(R.id.right_container);
        // Drafts are now on, so the container holds two buttons.
        assertEquals(2, buttons.getChildCount());
        // The first child is the draft button, which the stored status below confirms.
        buttons.getChildAt(0).performClick();
        idleUntil(() -> dialogTexts().contains("Item Uploaded"));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Item Uploaded"));

        Map<String, Object> item = server.getStore().newestItem("Room 12");
        assertEquals(text, item.get("text"));
        assertEquals("Ava", item.get("author"));
        // A status of -2 marks the draft; the pending count staying the same shows that drafts do
        // not wait for approval.
        assertEquals(-2, item.get("approval_status"));
        assertEquals(pendingBefore, server.getStore().pendingCount("Room 12"));
    }

    /** The class home's add button → Note → the typed text → the compose screen. */
    private static ComposeItemActivity composeNote(ClassMainActivity home, String text) {
        // The add button is the last child of the home screen's right container.
        ViewGroup right = home.findViewById(R.id.right_container);
        right.getChildAt(right.getChildCount() - 1).performClick();
        AddItemsActivity add = Robolectric.buildActivity(AddItemsActivity.class, nextStarted(home)).setup().get();
        findButton(add.getWindow().getDecorView(), "Note").performClick();
        // Kept, because the compose screen's intent is built from the note editor's result for
        // this intent.
        Intent noteIntent = nextStarted(add);
        NoteEditActivity note = Robolectric.buildActivity(NoteEditActivity.class, noteIntent).setup().get();
        ((EditText) note.findViewById(R.id.edit_text)).setText(text);
        // Done on the note editor ends it with the typed text as its result.
        tapRightButton(note);
        // passResult yields the intent that the compose screen is built from, carrying the note.
        return Robolectric.buildActivity(ComposeItemActivity.class, passResult(add, noteIntent, note)).setup().get();
    }

    /** The app started again by a signed-in user: the launcher hands over to the class home. */
    private static ClassMainActivity startApp() {
        // The inner start opens the welcome screen; the screen it hands over to, the class home
        // for a user who is signed in, is started and returned.
        return start(nextStarted(start(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class))));
    }

    /**
     * Package-private and static, so other tests in this package can sign the seeded student in
     * the same way.
     */
    static ClassMainActivity signInAsStudent() {
        // The device has a camera (the QR sign-in screen's reader needs one).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity welcome = start(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
        welcome.findViewById(R.id.student_button).performClick();
        Activity qr = start(nextStarted(welcome));
        // The email or Google option is found by its string resource, so the match follows the
        // app's own wording.
        findButton(qr.getWindow().getDecorView(), qr.getString(R.string.activity_student_sign_in_qr_email_google)).performClick();
        Activity options = start(nextStarted(qr));
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        Activity signIn = start(nextStarted(options));
        ((EditText) signIn.findViewById(R.id.email)).setText("student@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("studentpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        // The sign-in screen starts a further screen that in turn starts the class home; both are
        // started, and the second is returned as the home.
        return start(nextStarted(start(nextStarted(signIn))));
    }
}
