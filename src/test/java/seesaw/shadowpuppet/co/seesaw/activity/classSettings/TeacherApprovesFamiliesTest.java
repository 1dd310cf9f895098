/*
 * Checks how a teacher handles family requests, asserting both on screen text and on the
 * StandInApiServer's store. From ClassSettingsActivity, whose pending badge starts at 2, it
 * approves gail's request and declines lou's in PendingParentApprovalActivity. It then removes Pat
 * Cruz from Ben's family through ManageParentsActivity and EditStudentParentsActivity. Last, the
 * teacher signs out through the drawer's popup menu, all screens close, and gail signs in from
 * WelcomeActivity; the test waits for her family home to show Cleo's journal item and name.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.signInAsTeacher;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.openClassSettings;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.openNext;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.rowWithText;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.tapDialogButton;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.tapListRow;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.tapRow;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher approves one family member (whose family home then shows the child), declines another and removes a connected one. */
@RunWith(RobolectricTestRunner.class)
public class TeacherApprovesFamiliesTest {

    /**
     * One server per test; its store records every change the screens make.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        TeacherScreens.closeAll();
        server.stop();
    }

    @Test
    public void teacherApprovesDeclinesAndRemovesFamilies() {
        // The class home is kept because the sign-out later starts from its drawer.
        ClassMainActivity home = signInAsTeacher();
        ClassSettingsActivity settings = openClassSettings(home);
        TextView badge = settings.findViewById(R.id.pending_parent_approval_badge_view);
        // Two requests are waiting at the start, gail's and lou's.
        assertEquals("2", badge.getText().toString());

        tapRow(settings, "Families waiting for approval");
        Activity pending = openNext(settings, PendingParentApprovalActivity.class);
        assertEquals("Families Waiting for Approval", pending.getTitle().toString());
        ListView requests = pending.findViewById(R.id.manage_folders_list_view);
        // rowWithText gives the adapter position of the row showing that text; a row view is then
        // built from the adapter at that position and its approve button clicked.
        int gail = rowWithText(requests, "Parent Email: gail@example.com");
        requests.getAdapter().getView(gail, null, requests).findViewById(R.id.approve_button).performClick();
        // Approval reaches the server asynchronously, so the test waits for Cleo D under gail
        // before asserting the exact list.
        idleUntil(() -> server.getStore().childNamesOf("gail@example.com").contains("Cleo D"));
        assertEquals(List.of("Cleo D"), server.getStore().childNamesOf("gail@example.com"));
        // Used only as a check that a row now reads Approved; the position it returns is not kept.
        rowWithText(requests, "Approved");

        int lou = rowWithText(requests, "Parent Email: lou@example.com");
        requests.getAdapter().getView(lou, null, requests).findViewById(R.id.decline_button).performClick();
        // Declining asks for confirmation, and the dialog button is matched by the decline string
        // resource.
        tapDialogButton(pending.getString(R.string.decline));
        rowWithText(requests, "Declined");
        // An empty list: a declined request links no child to lou.
        assertEquals(List.of(), server.getStore().childNamesOf("lou@example.com"));

        // Families → Ben → remove Pat Cruz.
        tapRow(settings, "Families");
        Activity families = openNext(settings, ManageParentsActivity.class);
        tapListRow(families.findViewById(R.id.manage_folders_list_view), "Ben C");
        Activity bensFamily = openNext(families, EditStudentParentsActivity.class);
        ListView parents = bensFamily.findViewById(R.id.list_view);
        // The remove control is taken as the last child of Pat Cruz's row, so the row layout must
        // keep it last.
        ViewGroup pat = (ViewGroup) parents.getAdapter().getView(rowWithText(parents, "Pat Cruz"), null, parents);
        pat.getChildAt(pat.getChildCount() - 1).performClick();
        tapDialogButton("Yes");
        idleUntil(() -> !server.getStore().childNamesOf("parent@example.com").contains("Ben C"));
        // This parent had Ben C and Mia C; after the removal only Mia C remains.
        assertEquals(List.of("Mia C"), server.getStore().childNamesOf("parent@example.com"));

        // The teacher signs out; the approved family member signs in and her family home shows Cleo.
        home.findViewById(R.id.drawer_header_settings).performClick();
        // The sign-out item is triggered by its id on the latest popup menu rather than by tapping
        // a menu view.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_sign_out, 0);
        // A null session token shows that sign-out has completed.
        idleUntil(() -> Session.getInstance().getSessionToken() == null);
        // Every screen is closed so the family sign-in starts from a new WelcomeActivity.
        TeacherScreens.closeAll();
        WelcomeActivity welcome = TeacherScreens.open(WelcomeActivity.class, null);
        findButton(welcome.getWindow().getDecorView(), welcome.getString(R.string.sign_in_family)).performClick();
        AccountSignInActivity signIn = openNext(welcome, AccountSignInActivity.class);
        ((EditText) signIn.findViewById(R.id.email)).setText("gail@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("gailpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        // After sign-in the app goes through WelcomeActivity again before FamilyMainActivity, so
        // both starts are followed in that order.
        WelcomeActivity again = openNext(signIn, WelcomeActivity.class);
        FamilyMainActivity family = openNext(again, FamilyMainActivity.class);
        View screen = family.getWindow().getDecorView();
        // A set that is not cleared between passes, so a text seen in any pass counts.
        java.util.Set<String> shown = new java.util.HashSet<>();
        idleUntil(() -> {
            seesaw.shadowpuppet.co.seesaw.Screens.collectTexts(screen, shown);
            return shown.contains("Cleo and Ava built a paper bridge that held 20 coins.");
        });
        assertTrue(shown.toString(), shown.contains("Cleo and Ava built a paper bridge that held 20 coins."));
        // isShown also needs every ancestor to be visible, so Cleo's name must really be on
        // screen, not only in the view tree.
        assertTrue(TeacherScreens.findText(screen, "Cleo D").isShown());
    }
}
