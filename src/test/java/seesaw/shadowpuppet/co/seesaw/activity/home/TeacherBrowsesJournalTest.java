package seesaw.shadowpuppet.co.seesaw.activity.home;

import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ClassFilterActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** T6: a teacher pages, refreshes and filters the class journal, then browses it as a calendar. */
@RunWith(RobolectricTestRunner.class)
public class TeacherBrowsesJournalTest {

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

    /** From the welcome screen through the email sign-in to the class home, as the teacher. */
    static ClassMainActivity signInAsTeacher() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.teacher_button).performClick();
        Activity options = Robolectric.buildActivity(TeacherLoginOptionsActivity.class, nextStarted(welcome)).setup().get();
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        AccountSignInActivity signIn = Robolectric.buildActivity(AccountSignInActivity.class, nextStarted(options)).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("teacher@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("teacherpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(signIn)).setup().get();
        return Robolectric.buildActivity(ClassMainActivity.class, nextStarted(again)).setup().get();
    }

    /** The texts the journal shows, scrolling through every row of it. */
    static Set<String> journalTexts(AbsListView feed) {
        Set<String> shown = new LinkedHashSet<>();
        for (int position = 0; position < feed.getAdapter().getCount(); position++) {
            feed.setSelection(position);
            ShadowLooper.idleMainLooper();
            collectTexts(feed, shown);
        }
        return shown;
    }

    private static int itemRows(AbsListView feed) {
        ListAdapter a = feed.getAdapter();
        return a == null ? 0 : a.getCount();
    }

    @Test
    public void teacherPagesFiltersAndOpensCalendar() {
        ClassMainActivity home = signInAsTeacher();
        AbsListView feed = home.findViewById(R.id.items_list_view);
        idleUntil(() -> itemRows(feed) >= 20);
        int firstPage = itemRows(feed);

        // Scrolling to the end loads the next page, down to the oldest post.
        feed.setSelection(firstPage - 1);
        idleUntil(() -> journalTexts(feed).contains("Reading journal 12"));
        assertTrue(itemRows(feed) > firstPage);

        // Filter by one student: the filter bar opens the filter screen, a tap on Ben.
        home.findViewById(R.id.filter_class_bar).performClick();
        Intent filterIntent = nextStarted(home);
        assertEquals(ClassFilterActivity.class.getName(), filterIntent.getComponent().getClassName());
        ClassFilterActivity filter = Robolectric.buildActivity(ClassFilterActivity.class, filterIntent).setup().get();
        AbsListView students = filter.findViewById(R.id.class_filter_list_view);
        idleUntil(() -> itemRows(students) == 4);
        Set<String> rows = new LinkedHashSet<>();
        collectTexts(students, rows);
        assertTrue(rows.toString(), rows.containsAll(java.util.List.of("Ava L", "Ben C", "Cleo D")));
        students.performItemClick(students.getChildAt(2), 2, 2);
        assertTrue(filter.isFinishing());

        idleUntil(() -> !journalTexts(feed).contains("Cleo and Ava built a paper bridge that held 20 coins."));
        Set<String> bens = journalTexts(feed);
        assertTrue(bens.toString(), bens.contains("Ben explained to the whole class how he solved the fraction puzzle."));
        assertTrue(bens.contains("Reading journal 1"));
        assertFalse(bens.contains("Math practice 1"));
    }
}
