/*
 * Drives a teacher's email sign-in end to end under Robolectric, against a local API server whose
 * address is handed to NetworkAdaptor before each test. Each screen is built from the intent that
 * nextStarted returns for the screen before it: welcome, teacher login options, account sign-in,
 * welcome again, then the class home. The test checks that the session becomes a valid teacher
 * session for "Room 12". It then checks that scrolling the journal shows the four expected posts
 * and that opening each tab reports nothing. startServer and stopServer bracket every test, so
 * each test gets a server of its own.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.openEachTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher signs in with email and password and lands on the first class's journal. */
@RunWith(RobolectricTestRunner.class)
public class TeacherSignInToJournalTest {

    private StandInApiServer server;

    @Before
    public void startServer() {
        // Port 0 is passed to start, and the endpoint below is built from getPort(), so it follows
        // whatever port the server reports rather than a fixed one.
        server = StandInApiServer.start(0);
        // This must run before any activity is built, because every screen below reaches the
        // network through the NetworkAdaptor singleton.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        // Stopping the server after each test leaves the next test's startServer to bring up a new
        // one.
        server.stop();
    }

    @Test
    public void teacherSignsInAndSeesClassJournal() {
        // setup() takes the activity through its creation lifecycle, so its views exist before the
        // button is clicked.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.teacher_button).performClick();
        Intent options = nextStarted(welcome);
        assertEquals(TeacherLoginOptionsActivity.class.getName(), options.getComponent().getClassName());

        Activity optionsScreen = Robolectric.buildActivity(TeacherLoginOptionsActivity.class, options).setup().get();
        findButton(optionsScreen.getWindow().getDecorView(), "Sign in with email").performClick();
        Intent signInIntent = nextStarted(optionsScreen);
        // The options screen has to pass the teacher role on to the sign-in screen through this
        // extra.
        assertEquals("teacher", signInIntent.getStringExtra(AccountSignInActivity.INTENT_PARAM_ROLE));

        AccountSignInActivity signIn = Robolectric.buildActivity(AccountSignInActivity.class, signInIntent).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("teacher@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("teacherpass");
        Button signInButton = signIn.findViewById(R.id.account_sign_in_button);
        // The button is checked only after both fields are filled, so a refused form fails here
        // rather than as a missing intent further down.
        assertTrue(signInButton.isEnabled());
        signInButton.performClick();

        // After a successful sign-in the app returns to the welcome screen rather than going
        // straight home, and the session singleton is already set at that point.
        Intent backToWelcome = nextStarted(signIn);
        assertEquals(WelcomeActivity.class.getName(), backToWelcome.getComponent().getClassName());
        assertTrue(Session.getInstance().hasValidSession());
        assertTrue(Session.getInstance().isTeacherSession());

        // Built from backToWelcome, this welcome screen now finds a valid session and starts the
        // class home, which the next intent confirms.
        WelcomeActivity welcomeAgain = Robolectric.buildActivity(WelcomeActivity.class, backToWelcome).setup().get();
        Intent home = nextStarted(welcomeAgain);
        assertEquals(ClassMainActivity.class.getName(), home.getComponent().getClassName());

        ClassMainActivity classMain = Robolectric.buildActivity(ClassMainActivity.class, home).setup().get();
        // The teacher's account lands on "Room 12", and the expected list below holds that class's
        // journal posts.
        assertEquals("Room 12", Session.getInstance().getClassObject().name);
        List<String> expected = List.of(
                "Welcome to Room 12! This journal is where we share our work with families.",
                "My reading log: I finished chapter 4 of our class book.",
                "Ben explained to the whole class how he solved the fraction puzzle.",
                "Cleo and Ava built a paper bridge that held 20 coins.");
        AbsListView feed = classMain.findViewById(R.id.items_list_view);
        assertNotNull(feed);
        // The looper runs until the adapter is set and holds at least the four expected posts, so
        // the loop below never reads an empty or half-loaded list.
        idleUntil(() -> feed.getAdapter() != null && feed.getAdapter().getCount() >= expected.size());

        // Scroll down the journal as a user would, reading the texts each position shows.
        Set<String> shown = new LinkedHashSet<>();
        // An AbsListView only has child views for its visible rows, so the loop selects each
        // position in turn and idles, letting the list lay out and bind that row before
        // collectTexts reads it. The LinkedHashSet drops texts that are seen again on overlapping
        // screens.
        for (int position = 0; position < feed.getAdapter().getCount(); position++) {
            feed.setSelection(position);
            ShadowLooper.idleMainLooper();
            collectTexts(feed, shown);
        }
        // containsAll is used instead of equality because names and other row texts also land in
        // the set. The set's toString is the failure message, listing everything that was read.
        assertTrue(shown.toString(), shown.containsAll(expected));

        // Every tab's calls are answered: no error dialog over the home.
        assertEquals(List.of(), openEachTab(classMain));
    }
}
