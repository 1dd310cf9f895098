/*
 * Covers co-teacher management from ClassSettingsActivity against a StandInApiServer. The invite
 * dialog first rejects a malformed address with a toast and stays open, then sends a valid one,
 * after which the server lists both teachers. Reopening ManageTeachersActivity shows the invitee,
 * and a second invite attempt shows the free plan's two-teacher limit. Deleting the invitee's row
 * and confirming brings the server back to one teacher. emailField and collectEditTexts find the
 * dialog's input by walking its view tree.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.openClassSettings;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.openNext;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.rowWithText;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.tapDialogButton;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.tapRow;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher invites a co-teacher (the free plan's limit then holds) and removes them again. */
@RunWith(RobolectricTestRunner.class)
public class TeacherManagesCoTeachersTest {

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

    /**
     * Returns the first EditText in the dialog's window in depth-first order; found.get(0) throws
     * IndexOutOfBoundsException if the dialog has none.
     */
    private static EditText emailField(Dialog dialog) {
        List<EditText> found = new ArrayList<>();
        collectEditTexts(dialog.getWindow().getDecorView(), found);
        return found.get(0);
    }

    /**
     * Depth-first in child order, so fields of earlier children come first in out; views that are
     * neither EditText nor ViewGroup add nothing.
     */
    private static void collectEditTexts(android.view.View v, List<EditText> out) {
        if (v instanceof EditText) {
            out.add((EditText) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectEditTexts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void teacherInvitesAndRemovesCoTeacher() {
        ClassSettingsActivity settings = openClassSettings();
        tapRow(settings, "Teachers");
        Activity teachers = openNext(settings, ManageTeachersActivity.class);
        // A check only: the class's existing teacher is listed before anything changes.
        rowWithText(teachers.findViewById(R.id.manage_folders_list_view), "Ms. Rivera");

        tapRow(teachers, "Invite a teacher");
        Dialog invite = ShadowDialog.getLatestDialog();
        emailField(invite).setText("not-an-email");
        tapDialogButton("Send");
        // No wait is needed: the toast is already shown when tapDialogButton returns.
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        // The dialog stays open, so the same field is reused for the valid address.
        assertTrue(invite.isShowing());
        emailField(invite).setText("coteacher@example.com");
        tapDialogButton("Send");
        idleUntil(() -> "Invitation Sent!".equals(ShadowToast.getTextOfLatestToast()));
        // The owner stays first and the invitee is added after it.
        assertEquals(List.of("teacher@example.com", "coteacher@example.com"), server.getStore().teacherEmails("Room 12"));

        // Opened again, the screen lists the invited teacher; the free plan's two teachers are reached.
        teachers.finish();
        tapRow(settings, "Teachers");
        teachers = openNext(settings, ManageTeachersActivity.class);
        ListView list = teachers.findViewById(R.id.manage_folders_list_view);
        // The position is kept for the delete button, used after the limit dialog is dismissed.
        int invited = rowWithText(list, "coteacher@example.com");
        tapRow(teachers, "Invite a teacher");
        List<String> shown = new ArrayList<>();
        collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), shown);
        // With two teachers already in the class, the invite row shows the free plan's limit.
        assertTrue(shown.toString(), shown.contains("The free plan allows 2 teachers in a class."));
        ShadowDialog.getLatestDialog().dismiss();

        list.getAdapter().getView(invited, null, list).findViewById(R.id.delete_button).performClick();
        tapDialogButton(teachers.getString(R.string.activity_manage_teachers_remove_teacher_confirm));
        // Removal is asynchronous; the test waits for a single remaining email before the exact
        // check.
        idleUntil(() -> server.getStore().teacherEmails("Room 12").size() == 1);
        assertEquals(List.of("teacher@example.com"), server.getStore().teacherEmails("Room 12"));
    }
}
