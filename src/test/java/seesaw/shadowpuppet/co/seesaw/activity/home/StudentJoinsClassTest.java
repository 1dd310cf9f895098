/*
 * Drives the student-side class flows end to end under Robolectric, against a local API server
 * that is started fresh for each test. Each step clicks a view, takes the intent that the shadow
 * records as next started, and builds that activity from it with setup(). Screens are built one at
 * a time, so a screen's result is handed back by hand with receiveResult, using the intent that
 * started it. One test has a join code rejected, then accepted, and checks the new class's feed
 * and the class held by Session. The other signs a shared device in with a class QR code and then
 * switches the signed-in student, checking the toast and the Session's person and feed filter.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.activity.home.ClassHomeSteps.drawerRow;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.JoinClassActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.OneToOneModeStudentSwitcherActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.StudentLoginQRCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.StudentLoginStudentPickerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A signed-in student joins another class with its join code and switches to it; a tablet switches student. */
@RunWith(RobolectricTestRunner.class)
public class StudentJoinsClassTest {

    /**
     * A new server for every test, so store changes made by one test never reach the next.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        // The port is read back with getPort rather than assumed, so the endpoint always matches
        // the running server.
        server = StandInApiServer.start(0);
        // Points the app's network singleton at the local server; this has to happen before any
        // activity makes a request.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void studentJoinsSecondClassAndSwitchesToIt() {
        // signInStudent returns the class home of the signed-in student.
        ClassMainActivity home = ClassHomeSteps.signInStudent();
        drawerRow(home, "Add Class").performClick();
        // Add Class starts the join screen for a result; the recorded intent is kept so the result
        // can later be routed back to the home screen against it.
        ShadowActivity.IntentForResult join = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(JoinClassActivity.class.getName(), join.intent.getComponent().getClassName());
        // setup() takes the join screen through create, start and resume, so its views exist
        // before they are looked up.
        JoinClassActivity joinScreen = Robolectric.buildActivity(JoinClassActivity.class, join.intent).setup().get();
        EditText code = joinScreen.findViewById(R.id.join_code_edit_text);

        // A wrong code: the server's message, and the student stays where they were.
        code.setText("NOPE1234");
        joinScreen.findViewById(R.id.join_code_button).performClick();
        List<String> alert = new ArrayList<>();
        // The error dialog only appears once the request returns, so this polls the latest dialog
        // while it is showing; the list is cleared on each pass so texts from earlier passes never
        // count.
        idleUntil(() -> {
            alert.clear();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                collectTexts(d.getWindow().getDecorView(), alert);
            }
            return alert.contains("That join code is not valid. Check the code with your teacher and try again.");
        });
        // Checked again outside the wait, with the collected dialog texts as the failure message.
        assertTrue(alert.toString(), alert.contains("That join code is not valid. Check the code with your teacher and try again."));
        // Dismissed so that the next submit starts without this alert on screen.
        ShadowDialog.getLatestDialog().dismiss();

        code.setText("rm14join");
        joinScreen.findViewById(R.id.join_code_button).performClick();
        // On an accepted code the join screen finishes itself; finishing is the signal that the
        // join went through.
        idleUntil(joinScreen::isFinishing);
        assertTrue(joinScreen.isFinishing());
        // Checks the server side as well: the student's name is now on the joined class's roster.
        assertTrue(server.getStore().studentNamesOf("Room 14").contains("Ava L"));
        // Hands the join screen's result code to the home screen against the intent that started
        // it, as a real return would; no data intent is passed.
        shadowOf(home).receiveResult(join.intent, shadowOf(joinScreen).getResultCode(), null);

        // The joined class now has its own drawer row, and tapping it switches the home screen to
        // that class.
        drawerRow(home, "Room 14").performClick();
        AbsListView feed = home.findViewById(R.id.items_list_view);
        String room14Note = "Room 14 planted bean seeds today.";
        // A LinkedHashSet keeps the texts in order and drops the repeats that come from reading
        // the same rows again.
        Set<String> journal = new LinkedHashSet<>();
        idleUntil(() -> {
            journal.clear();
            collectTexts(feed, journal);
            return journal.contains(room14Note);
        });
        assertTrue(journal.toString(), journal.contains(room14Note));
        // The switch is also checked in Session, which holds the current class object.
        assertEquals("Room 14", Session.getInstance().getClassObject().name);
    }

    @Test
    public void tabletStudentSwitchesToAnotherStudent() {
        // The class-code sign-in path: the class QR code of Room 16 (one student per device), then Kai W's name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Registers camera 0 so that, together with the camera feature set just above, the QR
        // sign-in screen finds a camera to use.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.student_button).performClick();
        StudentLoginQRCodeActivity scanner = Robolectric.buildActivity(StudentLoginQRCodeActivity.class, nextStarted(welcome)).setup().get();
        // Feeds a decoded QR string straight to the screen, with an empty point array, instead of
        // scanning.
        scanner.onQRCodeRead("class-qr-room16", new PointF[0]);
        Intent pickerIntent = nextStarted(scanner);
        StudentLoginStudentPickerActivity picker = Robolectric.buildActivity(StudentLoginStudentPickerActivity.class, pickerIntent).setup().get();
        pickStudent(picker.findViewById(R.id.class_filter_list_view), "Kai W");
        // The picker was started by the scanner, so its result goes back to the scanner and not to
        // the welcome screen.
        shadowOf(scanner).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), null);
        ClassMainActivity home = ClassHomeSteps.openHome(new Intent(scanner, WelcomeActivity.class));

        // The Switch Student row opens the one-student-per-device switcher; the assertion below
        // checks which screen it started.
        drawerRow(home, "Switch Student").performClick();
        Intent switcherIntent = nextStarted(home);
        assertEquals(OneToOneModeStudentSwitcherActivity.class.getName(), switcherIntent.getComponent().getClassName());
        OneToOneModeStudentSwitcherActivity switcher = Robolectric.buildActivity(OneToOneModeStudentSwitcherActivity.class, switcherIntent).setup().get();
        pickStudent(switcher.findViewById(R.id.class_filter_list_view), "Eli F");
        // The switcher finishes itself once the new student is signed in.
        idleUntil(switcher::isFinishing);
        assertEquals("Signed in as Eli F", ShadowToast.getTextOfLatestToast());
        assertEquals("Eli F", Session.getInstance().getPerson().getDisplayName());
        // The feed's student filter must be the new person, so the journal follows the switch.
        assertEquals(Session.getInstance().getPerson(), Session.getInstance().getFeedFilters().getStudentFilter());
    }

    /** Taps the name in the student list and confirms it in the dialog. */
    private static void pickStudent(ListView names, String name) {
        // Walks the adapter rather than the visible children, and getView builds a row view for
        // each match, so a name can be clicked even when it is off screen; the loop does not stop
        // at a match.
        for (int i = 0; i < names.getAdapter().getCount(); i++) {
            if (name.equals(((Person) names.getAdapter().getItem(i)).getDisplayName())) {
                names.performItemClick(names.getAdapter().getView(i, null, names), i, i);
            }
        }
        // A tap on a name opens a confirmation dialog, and the pick only completes when its OK
        // button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_button).performClick();
    }
}
