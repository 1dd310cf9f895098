/*
 * Drives the sign-in screens end to end against a local API server, which is started and wired
 * into the NetworkAdaptor singleton before each test and stopped after it. The first test signs a
 * parent in and then simulates a fresh start: it closes every opened activity and rebuilds the
 * Session from stored preferences. It then signs out from the family home and checks that the next
 * fresh start lands on the welcome screen. The second test walks a student from the QR screen to
 * email sign-in and opens each tab of the class home. Activities are opened through the shared
 * helpers with mOpened, which closeAll drains between phases and again in tearDown.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.activity.login.ParentSignInTest.closeAll;
import static seesaw.shadowpuppet.co.seesaw.activity.login.ParentSignInTest.findButton;
import static seesaw.shadowpuppet.co.seesaw.activity.login.ParentSignInTest.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.activity.login.ParentSignInTest.open;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.Screens;
import seesaw.shadowpuppet.co.seesaw.SeesawApplication;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A remembered sign-in opens the home at the next start; signing out returns to the welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class RememberedSignInTest {
    private StandInApiServer mServer;
    /**
     * Passed to every open call and to closeAll, so one list carries a test's activities across
     * its phases until they are closed.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    @Before
    public void setUp() {
        mServer = StandInApiServer.start(0);
        // From here on the app's requests go to the port this server reports.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + mServer.getPort());
    }

    @After
    public void tearDown() {
        // Activities are closed while the server is still up; the server is stopped only after
        // that.
        closeAll(mOpened);
        mServer.stop();
    }

    @Test
    public void rememberedSignInOpensHomeAndSignOutReturnsToWelcome() {
        WelcomeActivity welcome = open(mOpened, WelcomeActivity.class, null);
        // The tap only records an intent; the sign-in screen is built from it on the next line.
        findButton(welcome.getWindow().getDecorView(), welcome.getString(R.string.sign_in_family)).performClick();
        AccountSignInActivity signIn = open(mOpened, AccountSignInActivity.class, shadowOf(welcome).getNextStartedActivity());
        ((EditText) signIn.findViewById(R.id.email)).setText("parent@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("parentpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        // Sign-in completes asynchronously, so the test waits for the Session to report a parent
        // session before checking which screen was started.
        idleUntil(() -> Session.getInstance().isParentSession());
        // A successful sign-in goes back to the welcome screen rather than straight to the home.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());

        // Next start: the activities are gone and the session is read back from the stored
        // preferences, as the application does when it starts.
        closeAll(mOpened);
        Session.getInstance().setup((SeesawApplication) RuntimeEnvironment.getApplication());
        // This assertion is what shows the stored session survived the simulated restart.
        assertTrue(Session.getInstance().isParentSession());
        WelcomeActivity restarted = open(mOpened, WelcomeActivity.class, null);
        // With a parent session present, the welcome screen starts the family home by itself, with
        // no tap.
        Intent homeIntent = shadowOf(restarted).getNextStartedActivity();
        assertEquals(FamilyMainActivity.class.getName(), homeIntent.getComponent().getClassName());

        // Sign out through the drawer's settings menu.
        FamilyMainActivity home = open(mOpened, FamilyMainActivity.class, homeIntent);
        // The settings button in the drawer header opens a PopupMenu, which ShadowPopupMenu
        // exposes as the latest one shown.
        home.findViewById(R.id.drawer_header_settings).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(home.getString(R.string.menu_action_sign_out),
                popup.getMenu().findItem(R.id.action_sign_out).getTitle().toString());
        // The token is read before sign-out because the session holds no valid one afterwards, as
        // the assertion after the sign-out shows.
        String token = Session.getInstance().getSessionToken();
        // Runs the menu's sign-out item directly, as a tap on it would.
        popup.getMenu().performIdentifierAction(R.id.action_sign_out, 0);
        assertFalse(Session.getInstance().hasValidSession());
        // The sign-out request carried the token, so the server no longer takes it; no "expired" toast.
        idleUntil(() -> !mServer.getStore().acceptsToken(token));
        assertNull(ShadowToast.getLatestToast());
        // The intent is taken from the application's shadow, where a start made through the
        // application context is recorded.
        Intent afterSignOut = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), afterSignOut.getComponent().getClassName());
        // CLEAR_TASK means the welcome screen replaces the whole task, which is why every opened
        // activity is closed next.
        assertTrue((afterSignOut.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        closeAll(mOpened); // the cleared task
        WelcomeActivity welcomeAgain = open(mOpened, WelcomeActivity.class, afterSignOut);
        // Opened with the sign-out intent and no session, the welcome screen starts nothing and
        // stays on display.
        assertNull(shadowOf(welcomeAgain).getNextStartedActivity());

        // The start after that shows the welcome screen again.
        closeAll(mOpened);
        // Rebuilding from preferences again shows that the sign-out reached storage, not only
        // memory.
        Session.getInstance().setup((SeesawApplication) RuntimeEnvironment.getApplication());
        assertFalse(Session.getInstance().hasValidSession());
        WelcomeActivity nextStart = open(mOpened, WelcomeActivity.class, null);
        assertNull(shadowOf(nextStart).getNextStartedActivity());
        // isShown shows that the family sign-in button is actually visible, so the welcome screen
        // is on display.
        assertTrue(findButton(nextStart.getWindow().getDecorView(), nextStart.getString(R.string.sign_in_family)).isShown());
    }

    @Test
    public void studentSignsInAndEveryTabOfTheClassHomeOpens() {
        WelcomeActivity welcome = open(mOpened, WelcomeActivity.class, null);
        // The device has a back camera for the QR reader.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        welcome.findViewById(R.id.student_button).performClick();
        // The QR screen is opened but never given a code; its email/Google button leads on.
        Activity qr = open(mOpened, StudentLoginQRCodeActivity.class, Screens.nextStarted(welcome));
        findButton(qr.getWindow().getDecorView(), qr.getString(R.string.activity_student_sign_in_qr_email_google)).performClick();
        Activity options = open(mOpened, StudentLoginGoogleOrEmailActivity.class, shadowOf(qr).getNextStartedActivity());
        // This button is found by a literal shown text rather than a string resource.
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        AccountSignInActivity signIn = open(mOpened, AccountSignInActivity.class, shadowOf(options).getNextStartedActivity());
        ((EditText) signIn.findViewById(R.id.email)).setText("student@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("studentpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        // After a student signs in, the app returns to the welcome screen, which then routes the
        // student session to the class home.
        WelcomeActivity welcomeAgain = open(mOpened, WelcomeActivity.class, Screens.nextStarted(signIn));
        Intent homeIntent = shadowOf(welcomeAgain).getNextStartedActivity();
        assertEquals(ClassMainActivity.class.getName(), homeIntent.getComponent().getClassName());

        ClassMainActivity home = open(mOpened, ClassMainActivity.class, homeIntent);
        // An empty list is the only passing result, so anything openEachTab returns fails the test
        // and is shown in the failure.
        assertEquals(List.of(), Screens.openEachTab(home));
    }
}
