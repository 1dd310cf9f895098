package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassHomeSteps;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** E10: a teacher opens Settings from the drawer's gear, renames herself and changes her password. */
@RunWith(RobolectricTestRunner.class)
public class TeacherChangesAccountSettingsTest {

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
    public void teacherRenamesHerselfAndChangesPassword() {
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        ClassHomeSteps.drawerRow(home, "Room 12");
        home.findViewById(R.id.drawer_header_settings).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_settings, 0);
        // Settings covers the home, which pauses until the teacher comes back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class, nextStarted(home)).setup().get();
        EditText displayName = settings.findViewById(R.id.display_name_edit_text);
        idleUntil(() -> "Ms. Rivera".equals(displayName.getText().toString()));

        // A wrong current password is refused by the server.
        settings.findViewById(R.id.change_password_button).performClick();
        changePassword("wrongpass", "newteacherpass");
        idleUntil(() -> dialogTexts().contains("The current password is incorrect."));
        assertTrue(server.getStore().passwordMatches("teacher@example.com", "teacherpass"));
        ShadowDialog.getLatestDialog().dismiss();

        settings.findViewById(R.id.change_password_button).performClick();
        changePassword("teacherpass", "newteacherpass");
        idleUntil(() -> dialogTexts().contains("Password changed"));
        assertTrue(server.getStore().passwordMatches("teacher@example.com", "newteacherpass"));
        assertFalse(server.getStore().passwordMatches("teacher@example.com", "teacherpass"));
        ShadowDialog.getLatestDialog().dismiss();

        // The new display name is saved as the field loses focus, and the home shows it.
        displayName.requestFocus();
        displayName.setText("Mrs. Dana R");
        settings.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        idleUntil(() -> "Mrs. Dana R".equals(server.getStore().displayNameOf("teacher@example.com")));
        assertEquals("Mrs. Dana R", server.getStore().displayNameOf("teacher@example.com"));
        List<String> homeTexts = new ArrayList<>();
        collectTexts(home.getWindow().getDecorView(), homeTexts);
        assertTrue(homeTexts.toString(), homeTexts.contains("Mrs. Dana R"));
    }

    /** Types into the change-password dialog's three fields and taps "Change". */
    private static void changePassword(String current, String newPassword) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        editTexts(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText(current);
        fields.get(1).setText(newPassword);
        fields.get(2).setText(newPassword);
        findButton(dialog.getWindow().getDecorView(), "Change").performClick();
    }

    private static void editTexts(View v, List<EditText> out) {
        if (v instanceof EditText) {
            out.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                editTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            collectTexts(d.getWindow().getDecorView(), texts);
        }
        return texts;
    }
}
