/*
 * Drives the whole class-creation flow under Robolectric, against a StandInApiServer the app is
 * pointed at. The flow is: sign in as a teacher, open the create screen from the drawer, name the
 * class, choose class-code sign-in, paste the students' names, confirm, and open the new class
 * home. The framework never launches any screen. Each one is built from the Intent the previous
 * screen asked to start, so the steps must run in the order shown. The closing checks compare
 * three views of the result: the texts on screen, the session's current class, and the server's
 * store.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.activity.home.ClassHomeSteps.drawerRow;
import static seesaw.shadowpuppet.co.seesaw.activity.home.ClassHomeSteps.toolbarRightButton;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.CreateClassActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassBulkAddNamesActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassChooseSignInModeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassCodeClassAddStudentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassCodeClassConfirmationActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher creates a class-code class from the drawer, pasting its students' names. */
@RunWith(RobolectricTestRunner.class)
public class TeacherCreatesClassTest {

    /**
     * Created anew for each test, so the store holds only what the sign-in and this test add.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        // The endpoint below is built from getPort rather than from the number passed here, so the
        // test uses whatever port the server reports.
        server = StandInApiServer.start(0);
        // Must run before the sign-in so that every request this test makes reaches this server.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        // Stopped after each test, because the next test's @Before starts its own server.
        server.stop();
    }

    @Test
    public void teacherCreatesClassCodeClassWithStudents() {
        // signInTeacher returns the class home screen of the teacher who just signed in.
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        drawerRow(home, "Create New Class").performClick();
        // Robolectric records the start request instead of opening the screen. nextStarted hands
        // back that Intent so its target can be checked and the next screen built from it.
        Intent createIntent = nextStarted(home);
        assertEquals(CreateClassActivity.class.getName(), createIntent.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before the test touches them.
        Activity create = Robolectric.buildActivity(CreateClassActivity.class, createIntent).setup().get();
        ((Spinner) create.findViewById(R.id.grade_level_spinner)).setSelection(4);
        // The grade has already been picked, so this shows that a grade alone does not enable the
        // done button; an empty class name keeps it off.
        assertFalse("no name, no done", toolbarRightButton(create).isEnabled());
        ((EditText) create.findViewById(R.id.class_name_edit_text)).setText("Room 20");
        // Typing the class name is what turns the button on. Nothing else has changed since the
        // check above.
        assertTrue(toolbarRightButton(create).isEnabled());
        toolbarRightButton(create).performClick();

        // The screen is built from the Intent the create screen started when done was tapped.
        Activity mode = Robolectric.buildActivity(NewClassChooseSignInModeActivity.class, nextStarted(create)).setup().get();
        findButton(mode.getWindow().getDecorView(), "Use a class code").performClick();
        // Tapping the class-code option leads here, which the chain of started Intents confirms.
        Activity addStudents = Robolectric.buildActivity(NewClassCodeClassAddStudentsActivity.class, nextStarted(mode)).setup().get();

        // Done with no names: the code's alert, and nothing is sent.
        toolbarRightButton(addStudents).performClick();
        // Collects every text in the alert so the required-student message can be looked for among
        // them.
        List<String> alert = new ArrayList<>();
        collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), alert);
        // The expected text is read from the app's resources, so a wording change in the resource
        // does not break this check.
        assertTrue(alert.toString(), alert.contains(addStudents.getString(R.string.activity_class_code_one_student_required)));
        // Dismissed so the add-students screen is in front again before the next button is found
        // and tapped.
        ShadowDialog.getLatestDialog().dismiss();

        findButton(addStudents.getWindow().getDecorView(), "Paste a list of names").performClick();
        // The paste screen is started for a result. Its answer is therefore handed back by hand
        // with receiveResult below, using the same request Intent.
        ShadowActivity.IntentForResult paste = shadowOf(addStudents).getNextStartedActivityForResult();
        assertEquals(NewClassBulkAddNamesActivity.class.getName(), paste.intent.getComponent().getClassName());
        Activity bulk = Robolectric.buildActivity(NewClassBulkAddNamesActivity.class, paste.intent).setup().get();
        ((EditText) bulk.findViewById(R.id.edit_text)).setText("Finn Gray\nGia Holt\n\nHal Ito\n");
        // The pasted text contains an empty line and ends with a newline. The store check at the
        // end expects exactly three names, so neither one becomes a student.
        toolbarRightButton(bulk).performClick();
        // Delivers the paste screen's result code and data to the add-students screen, as the
        // system would when that screen finishes.
        shadowOf(addStudents).receiveResult(paste.intent, shadowOf(bulk).getResultCode(), shadowOf(bulk).getResultIntent());
        // Done is tapped again, now with names. This time the flow moves on to the confirmation
        // screen instead of showing the alert.
        toolbarRightButton(addStudents).performClick();

        Activity confirm = Robolectric.buildActivity(NewClassCodeClassConfirmationActivity.class, nextStarted(addStudents)).setup().get();
        // The confirmation title is built from the class name typed on the create screen.
        assertEquals("Room 20 is set up!", ((android.widget.TextView) confirm.findViewById(R.id.title_label)).getText().toString());
        toolbarRightButton(confirm).performClick();

        // openHome builds the class home from the Intent the confirmation screen started.
        ClassMainActivity newHome = ClassHomeSteps.openHome(nextStarted(confirm));
        List<String> shown = new ArrayList<>();
        collectTexts(newHome.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Room 20"));
        List<String> students = new ArrayList<>();
        // The session's current class must now be the new one, so its students are the pasted
        // ones.
        for (Person p : Session.getInstance().getClassObject().getStudents()) {
            students.add(p.getDisplayName());
        }
        // The names keep the order in which they were pasted.
        assertEquals(List.of("Finn Gray", "Gia Holt", "Hal Ito"), students);
        // Reading from the server's store shows the students were actually sent, not just held in
        // the app.
        assertEquals(List.of("Finn Gray", "Gia Holt", "Hal Ito"), server.getStore().studentNamesOf("Room 20"));
        drawerRow(newHome, "Room 20");
    }
}
