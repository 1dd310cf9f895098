/*
 * Walks the invite-families flow from the teacher menu against a StandInApiServer whose Room 12
 * starts with family access off. Enabling access in ParentAccessInfoActivity must finish that
 * screen and set the server's flag. The same menu button then opens InviteParentsActivity. The
 * email row is checked through the chooser intent that screen starts, and the printable row
 * through its confirmation dialog and the server's record of sent mails.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.openNext;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.openTeacherMenu;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.tapRow;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.tapRowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.StandInApiServer;
import apiserver.StoreSetup;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher turns on family access, writes the invitation mail and asks for the printable handout. */
@RunWith(RobolectricTestRunner.class)
public class TeacherInvitesFamiliesTest {

    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
        // With access off, the first tap on the invite button opens the information screen that
        // holds the enable button.
        StoreSetup.setParentAccess(server, "Room 12", false);
    }

    @After
    public void stopServer() {
        TeacherScreens.closeAll();
        server.stop();
    }

    @Test
    public void teacherTurnsOnFamilyAccessAndInvitesFamilies() {
        Activity menu = openTeacherMenu();
        menu.findViewById(R.id.invite_families_button).performClick();
        Activity info = openNext(menu, ParentAccessInfoActivity.class);
        info.findViewById(R.id.enable_family_access_button).performClick();
        // The info screen finishes once access is saved; the store is read only after that.
        idleUntil(info::isFinishing);
        assertTrue(server.getStore().parentAccessOf("Room 12"));

        // With access now on, the same button opens InviteParentsActivity.
        menu.findViewById(R.id.invite_families_button).performClick();
        InviteParentsActivity invite = openNext(menu, InviteParentsActivity.class);

        // The invitation mail goes to the device's mail app with the server's text and the family invite code.
        tapRow(invite, "Invite families by email");
        // nextStarted gives the intent the screen asked to start; the mail intent itself is
        // wrapped inside the chooser as EXTRA_INTENT.
        Intent chooser = nextStarted(invite);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join our class journal for Room 12", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)),
                String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)).contains("family-qr-room12"));

        // The printable handout is mailed to the teacher by the server.
        tapRowOf(invite.findViewById(R.id.send_parent_invite_email_text));
        List<String> shown = new ArrayList<>();
        idleUntil(() -> {
            shown.clear();
            // The latest dialog is looked up again on each pass, since it only appears after the
            // server answers.
            collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shown);
            return shown.contains("Check Your Email");
        });
        assertTrue(shown.toString(), shown.contains("Check Your Email"));
        // Each sent mail is recorded as its template name and recipient; here there is exactly
        // one.
        assertEquals(List.of("parents_invitation_printable teacher@example.com"), server.getStore().sentMails());
    }
}
