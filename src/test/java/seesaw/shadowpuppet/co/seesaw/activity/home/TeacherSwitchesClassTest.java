/*
 * Checks that picking "Room 14" in a teacher's drawer switches both the journal and the title to
 * that class. The test signs in through ClassHomeSteps and waits for a Room 12 post, then clicks
 * the drawer row. It waits until a Room 14 post shows, then asserts that the Room 12 post is gone,
 * that the title reads "Room 14" and that the session's class object is Room 14. Each test gets
 * its own local API server, and NetworkAdaptor points at its port before sign-in.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.activity.home.ClassHomeSteps.drawerRow;

import android.widget.AbsListView;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher picks the second class in the drawer, and the home now shows that class. */
@RunWith(RobolectricTestRunner.class)
public class TeacherSwitchesClassTest {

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
    public void teacherSwitchesToSecondClass() {
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        AbsListView feed = home.findViewById(R.id.items_list_view);
        String room12Note = "Cleo and Ava built a paper bridge that held 20 coins.";
        // The switch starts only once Room 12's post has loaded, so that post's later absence
        // shows the feed was really replaced.
        idleUntil(() -> feedTexts(feed).contains(room12Note));

        drawerRow(home, "Room 14").performClick();
        String room14Note = "Room 14 planted bean seeds today.";
        // The condition calls feedTexts anew on each check, so it always sees the rows as they
        // stand at that moment.
        idleUntil(() -> feedTexts(feed).contains(room14Note));
        Set<String> journal = feedTexts(feed);
        assertTrue(journal.toString(), journal.contains(room14Note));
        // Both messages print every text that was read, to show what the feed held when the
        // assertion failed.
        assertFalse(journal.toString(), journal.contains(room12Note));

        Set<String> screen = new LinkedHashSet<>();
        // Only the title view's texts are collected here, so a "Room 14" that appears elsewhere on
        // screen cannot satisfy the check.
        collectTexts(home.findViewById(R.id.titleViewText), screen);
        assertTrue(screen.toString(), screen.contains("Room 14"));
        assertEquals("Room 14", Session.getInstance().getClassObject().name);
    }

    /**
     * Builds a new ordered set of the texts in the rows the list currently has views for; rows
     * that are out of view have no views to read.
     */
    private static Set<String> feedTexts(AbsListView feed) {
        Set<String> texts = new LinkedHashSet<>();
        collectTexts(feed, texts);
        return texts;
    }
}
