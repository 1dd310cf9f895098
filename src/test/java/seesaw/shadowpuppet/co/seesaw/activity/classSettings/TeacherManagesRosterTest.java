/*
 * Runs one long class-settings session against a StandInApiServer, waiting on the server's store
 * before each assertion. It switches Room 12's sign-in mode to class_code, adds Finn Moss and
 * removes him with a long press, then edits Cleo: a blank name is put back and a new one is saved.
 * The profile picture is set first from the icon picker and then from a camera result, and the
 * camera picture is compared byte for byte with what the server serves. Finally Cleo is merged
 * into Ben, so Ben's items include Cleo's. Each step depends on the state the one before left.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.openClassSettings;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.openNext;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.rowWithText;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.tapDialogButton;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.tapListRow;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.tapRow;
import static seesaw.shadowpuppet.co.seesaw.activity.classSettings.TeacherScreens.tapRowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher changes the sign-in mode, adds, removes, renames, re-pictures and merges students. */
@RunWith(RobolectricTestRunner.class)
public class TeacherManagesRosterTest {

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
    public void teacherManagesRosterAndSignInMode() throws Exception {
        ClassSettingsActivity settings = openClassSettings();

        // Sign-in mode: from email/Google to the shared class code.
        tapRowOf(settings.findViewById(R.id.student_sign_in_mode_label));
        Activity mode = openNext(settings, StudentSignInModeActivity.class);
        mode.findViewById(R.id.classroom_sign_in_container).performClick();
        // Changing the mode asks for confirmation; the store is polled until it reads class_code.
        tapDialogButton("Confirm Change");
        idleUntil(() -> "class_code".equals(server.getStore().signInModeOf("Room 12")));
        assertEquals("class_code", server.getStore().signInModeOf("Room 12"));

        // Students: add one, then remove it again after the confirmation.
        tapRow(settings, "Manage Students");
        ManageStudentsActivity manage = openNext(settings, ManageStudentsActivity.class);
        ListView list = manage.findViewById(R.id.class_filter_list_view);
        // A check only: the list has loaded an existing student before the add.
        rowWithText(list, "Cleo D");
        ((EditText) manage.findViewById(R.id.new_student_name_edit_text)).setText("Finn Moss");
        manage.findViewById(R.id.add_student_button).performClick();
        idleUntil(() -> server.getStore().rosterNames("Room 12").contains("Finn Moss"));
        int finn = rowWithText(list, "Finn Moss");
        // The long-click listener is called directly with a row view built from the adapter,
        // passing the position as both position and id; the confirmation is then answered Yes.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(finn, null, list), finn, finn);
        tapDialogButton("Yes");
        idleUntil(() -> !server.getStore().rosterNames("Room 12").contains("Finn Moss"));
        // Back to the three students the store held before Finn was added.
        assertEquals(List.of("Ava L", "Ben C", "Cleo D"), server.getStore().rosterNames("Room 12"));

        // Edit Cleo: an empty name is not sent, a new name is.
        tapListRow(list, "Cleo D");
        EditStudentActivity edit = openNext(manage, EditStudentActivity.class);
        EditText name = edit.findViewById(R.id.name_edit_text);
        idleUntil(() -> "Cleo D".equals(name.getText().toString()));
        // Each edit sits between requestFocus and clearFocus, so the field sees a focus change
        // after its text is set.
        name.requestFocus();
        name.setText("");
        name.clearFocus();
        // A blank name is refused and the field shows the last name again.
        assertEquals("Cleo D", name.getText().toString());
        name.requestFocus();
        name.setText("Cleo Diaz");
        name.clearFocus();
        idleUntil(() -> server.getStore().rosterNames("Room 12").contains("Cleo Diaz"));
        assertEquals(List.of("Ava L", "Ben C", "Cleo Diaz"), server.getStore().rosterNames("Room 12"));

        // Photo: Profile Icons → the second icon.
        edit.findViewById(R.id.profile_pic_image_view).performClick();
        // Position 0 of the photo-source list leads to ProfilePicturePickerActivity.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Activity picker = openNext(edit, ProfilePicturePickerActivity.class);
        GridView grid = picker.findViewById(R.id.icon_grid_view);
        // The icons load asynchronously; all four must be there before the one at position 1 is
        // tapped.
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        grid.performItemClick(null, 1, 1);
        assertTrue(picker.isFinishing());
        // The picker's result is not handed back on its own here, so its request and result intent
        // are passed to the edit screen by hand.
        shadowOf(edit).receiveResult(picker.getIntent(),
                Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idleUntil(() -> "icon-star".equals(server.getStore().photoIdOf("Cleo Diaz")));
        assertEquals("icon-star", server.getStore().photoIdOf("Cleo Diaz"));
        // Camera: the photo taken becomes Cleo's picture.
        shadowOf(edit.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        edit.findViewById(R.id.profile_pic_image_view).performClick();
        // Position 2 chooses the camera; the CAMERA permission granted just before lets the
        // capture intent start, and nextStarted returns it.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        Bitmap taken = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // An 8 by 8 bitmap filled with one colour is returned in the data extra as the captured
        // image.
        taken.eraseColor(0xff3366cc);
        shadowOf(edit).receiveResult(nextStarted(edit), Activity.RESULT_OK, new Intent().putExtra("data", taken));
        // A camera picture gets a photo id beginning with photo-, unlike the fixed id of the
        // chosen icon.
        idleUntil(() -> server.getStore().photoIdOf("Cleo Diaz").startsWith("photo-"));
        // The stand-in serves that picture (as the app sends it, a JPEG) at the address it answered.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compressing the same bitmap as JPEG at quality 80 gives the bytes expected back, so the
        // match holds only while the app encodes with these settings.
        taken.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        // try-with-resources closes the stream; the path ends in .png even though the bytes
        // compared are JPEG.
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/images/profile/"
                + server.getStore().photoIdOf("Cleo Diaz") + ".png").openStream()) {
            assertArrayEquals(jpeg.toByteArray(), in.readAllBytes());
        }

        // Merge Cleo into Ben: Cleo's items are Ben's now.
        edit.findViewById(R.id.merge_student_button).performClick();
        Activity merge = openNext(edit, MergeStudentActivity.class);
        tapListRow(merge.findViewById(R.id.list_view), "Ben C");
        tapDialogButton(merge.getString(R.string.permanently_combine));
        // The merge takes Cleo off the roster, leaving two names.
        idleUntil(() -> server.getStore().rosterNames("Room 12").size() == 2);
        assertEquals(List.of("Ava L", "Ben C"), server.getStore().rosterNames("Room 12"));
        assertTrue(server.getStore().itemTextsTagging("Ben C").contains("Cleo and Ava built a paper bridge that held 20 coins."));
    }
}
