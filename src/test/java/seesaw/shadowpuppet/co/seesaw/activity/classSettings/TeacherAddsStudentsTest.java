package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.openNext;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.openTeacherMenu;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.StandInApiServer;
import apiserver.StoreSetup;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.addStudents.AddStudentsActivity;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** T13: a teacher adds two students and gets the class's sign-in code for them. */
@RunWith(RobolectricTestRunner.class)
public class TeacherAddsStudentsTest {

    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
        // A server that has the new add-students flow on, for a class whose students sign in with the class code.
        StoreSetup.setFeatureFlag(server, "new-add-student-flow", true);
        StoreSetup.setSignInMode(server, "Room 12", "class_code");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void teacherAddsTwoStudentsAndSeesTheClassCode() {
        Activity menu = openTeacherMenu();
        menu.findViewById(R.id.student_code_button).performClick();
        AddStudentsActivity addStudents = openNext(menu, AddStudentsActivity.class);

        ViewGroup names = addStudents.findViewById(R.id.name_inputs_layout);
        ((EditText) names.getChildAt(0)).setText("Dev Patel");
        ((EditText) names.getChildAt(1)).setText("Emma Stone");
        ((ViewGroup) addStudents.findViewById(R.id.right_container)).getChildAt(0).performClick();

        String code = server.getStore().classCodeOf("Room 12");
        List<String> shown = new ArrayList<>();
        idleUntil(() -> {
            shown.clear();
            collectTexts(addStudents.getWindow().getDecorView(), shown);
            return shown.contains(code);
        });
        assertTrue(shown.toString(), shown.contains(code));
        assertEquals(List.of("Ava L", "Ben C", "Cleo D", "Dev Patel", "Emma Stone"), server.getStore().rosterNames("Room 12"));
    }
}
