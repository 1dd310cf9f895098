package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.activity.home.ClassHomeSteps.drawerRow;

import android.app.Dialog;
import android.widget.AbsListView;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowDialog;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.JoinClassActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** S4: a signed-in student joins another class with its join code and switches to it. */
@RunWith(RobolectricTestRunner.class)
public class StudentJoinsClassTest {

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
    public void studentJoinsSecondClassAndSwitchesToIt() {
        ClassMainActivity home = ClassHomeSteps.signInStudent();
        drawerRow(home, "Add Class").performClick();
        ShadowActivity.IntentForResult join = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(JoinClassActivity.class.getName(), join.intent.getComponent().getClassName());
        JoinClassActivity joinScreen = Robolectric.buildActivity(JoinClassActivity.class, join.intent).setup().get();
        EditText code = joinScreen.findViewById(R.id.join_code_edit_text);

        // A wrong code: the server's message, and the student stays where they were.
        code.setText("NOPE1234");
        joinScreen.findViewById(R.id.join_code_button).performClick();
        List<String> alert = new ArrayList<>();
        idleUntil(() -> {
            alert.clear();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                collectTexts(d.getWindow().getDecorView(), alert);
            }
            return alert.contains("That join code is not valid. Check the code with your teacher and try again.");
        });
        assertTrue(alert.toString(), alert.contains("That join code is not valid. Check the code with your teacher and try again."));
        ShadowDialog.getLatestDialog().dismiss();

        code.setText("rm14join");
        joinScreen.findViewById(R.id.join_code_button).performClick();
        idleUntil(joinScreen::isFinishing);
        assertTrue(joinScreen.isFinishing());
        assertTrue(server.getStore().studentNamesOf("Room 14").contains("Ava L"));
        shadowOf(home).receiveResult(join.intent, shadowOf(joinScreen).getResultCode(), null);

        drawerRow(home, "Room 14").performClick();
        AbsListView feed = home.findViewById(R.id.items_list_view);
        String room14Note = "Room 14 planted bean seeds today.";
        Set<String> journal = new LinkedHashSet<>();
        idleUntil(() -> {
            journal.clear();
            collectTexts(feed, journal);
            return journal.contains(room14Note);
        });
        assertTrue(journal.toString(), journal.contains(room14Note));
        assertEquals("Room 14", Session.getInstance().getClassObject().name);
    }
}
