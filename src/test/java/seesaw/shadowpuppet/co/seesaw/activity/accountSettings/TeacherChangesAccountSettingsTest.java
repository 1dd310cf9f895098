package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Arrays;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.Screens;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassHomeSteps;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.CannotConnectToServerErrorView;

/** A teacher (name, password) and a parent (e-mail, push setting, photo, theme) change their account settings from the drawer's gear. */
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
        Screens.closeAll();
        server.stop();
    }

    @Test
    public void teacherRenamesHerselfAndChangesPassword() {
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        ClassHomeSteps.drawerRow(home, "Room 12");
        home.findViewById(R.id.drawer_header_settings).performClick();
        // Runs the Settings item of the drawer's latest popup menu as if it had been tapped.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_settings, 0);
        // Settings covers the home, which pauses until the teacher comes back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // buildActivity(...).setup() drives the activity through create, start and resume. The
        // pause of home above and the resume of home after the back press are done by hand to
        // match.
        AccountSettingsActivity settings = Robolectric.buildActivity(AccountSettingsActivity.class, nextStarted(home)).setup().get();
        EditText displayName = settings.findViewById(R.id.display_name_edit_text);
        // The field is filled only once the account loads from the server, so the test polls for
        // the stored name.
        idleUntil(() -> "Ms. Rivera".equals(displayName.getText().toString()));

        // A wrong current password is refused by the server.
        settings.findViewById(R.id.change_password_button).performClick();
        // changePassword sends the current password, then the new one twice, to fill the dialog's
        // three fields.
        changePassword("wrongpass", "newteacherpass");
        idleUntil(() -> dialogTexts().contains("The current password is incorrect."));
        // After the refusal, the stored password must still be the old one.
        assertTrue(server.getStore().passwordMatches("teacher@example.com", "teacherpass"));
        // Dismissing matters: dialogTexts returns nothing for a dialog that is not showing, so
        // this message cannot satisfy the next wait.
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
        // Leaving settings with back, after the field took focus and got new text, is what makes
        // the name get saved.
        settings.onBackPressed();
        // Home was paused by hand, so it is resumed by hand; the texts checked below are read
        // after this resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        idleUntil(() -> "Mrs. Dana R".equals(server.getStore().displayNameOf("teacher@example.com")));
        assertEquals("Mrs. Dana R", server.getStore().displayNameOf("teacher@example.com"));
        List<String> homeTexts = new ArrayList<>();
        collectTexts(home.getWindow().getDecorView(), homeTexts);
        assertTrue(homeTexts.toString(), homeTexts.contains("Mrs. Dana R"));
    }

    @Test
    public void parentChangesEmailPushSettingPhotoAndTheme() throws Exception {
        Activity home = Screens.signInToHome("parent", "parent@example.com", "parentpass");
        ShadowDialog.getLatestDialog().findViewById(R.id.walkthrough_fragment_dialog_btn_exit).performClick();
        home.findViewById(R.id.drawer_header_settings).performClick();
        // The Device info item opens its own dialog, which must be dismissed before the popup is
        // opened again for Settings.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_device_info, 0);
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Device Information"));
        ShadowDialog.getLatestDialog().dismiss();
        home.findViewById(R.id.drawer_header_settings).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_settings, 0);
        AccountSettingsActivity settings = Screens.start(nextStarted(home));
        EditText email = settings.findViewById(R.id.email_edit_text);
        idleUntil(() -> "parent@example.com".equals(email.getText().toString()));

        // An address the server does not take: its message; then a good one.
        email.performClick();
        // Fields are filled in order: the new address first, then the current password.
        typeIntoDialog("not-an-email", "parentpass");
        idleUntil(() -> dialogTexts().contains("Please enter a valid email address."));
        ShadowDialog.getLatestDialog().dismiss();
        email.performClick();
        typeIntoDialog("pat.parent@example.com", "parentpass");
        // The field changes only after the server accepts the address, so the test polls it rather
        // than asserting at once.
        idleUntil(() -> "pat.parent@example.com".equals(email.getText().toString()));
        ShadowDialog.getLatestDialog().dismiss();

        TextView push = settings.findViewById(R.id.parent_push_notification_setting);
        View pushRow = push;
        // Climbs from the label to the nearest ancestor with a click listener, since the row, not
        // the text, takes the tap.
        while (!pushRow.hasOnClickListeners()) {
            pushRow = (View) pushRow.getParent();
        }
        pushRow.performClick();
        ShadowAlertDialog pushChoices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The choice is picked by its label's index in the item list, so the order of the items
        // does not matter.
        pushChoices.clickOnItem(Arrays.asList(pushChoices.getItems()).indexOf("Never"));

        // The camera is the host: it writes the photo where the app asked.
        shadowOf(settings.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        settings.findViewById(R.id.profile_pic_image_view).performClick();
        // Instead of opening the context menu, the test inflates the same menu resource into a
        // RoboMenu and passes the take-picture item straight to onContextItemSelected.
        Menu photoMenu = new RoboMenu(settings);
        settings.getMenuInflater().inflate(R.menu.profile_picture_menu, photoMenu);
        settings.onContextItemSelected(photoMenu.findItem(R.id.take_picture_from_camera_menu_item));
        Intent camera = shadowOf(settings).getNextStartedActivityForResult().intent;
        // EXTRA_OUTPUT is the location the app asks the camera to write the photo to.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera may only be handed a content URI, with leave to write it.
        assertEquals("content", photo.getScheme());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // Acting as the camera, the test writes a small 8×8 PNG into that URI, then returns
        // RESULT_OK with an empty intent.
        try (OutputStream out = settings.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(settings).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // From the checks at the end, accountOf's list holds the push setting at index 0 and the
        // theme at index 1; index 2 turns non-null once the photo reaches the server.
        idleUntil(() -> server.getStore().accountOf("pat.parent@example.com").get(2) != null);

        // The themes first load with the connection lost: the error view; retried once it is back, the grid.
        int closedPort;
        // Binding port 0 makes the OS choose a free port; once the socket closes, nothing listens
        // there, so the theme load cannot connect.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + closedPort);
        settings.findViewById(R.id.settings_theme).performClick();
        Activity themes = Screens.start(nextStarted(settings));
        CannotConnectToServerErrorView error = themes.findViewById(R.id.error_view);
        idleUntil(() -> error.getVisibility() == View.VISIBLE);
        // The dialog shown along with the error view is dismissed so the retry button can be used.
        ShadowDialog.getLatestDialog().dismiss();
        // The real endpoint must be restored before retry, or the second load would fail too.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
        error.retryButton.performClick();
        RecyclerView grid = themes.findViewById(R.id.activity_theme_picker_recyclerview);
        // More than two items are required because position 2 is tapped below.
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 2);
        assertEquals(View.GONE, error.getVisibility());
        // A RecyclerView creates view holders only after measure and layout; without the fixed
        // 800×1600 pass, findViewHolderForAdapterPosition would find none to click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 800, 1600);
        // Position 2 is the third theme; the toolbar icon then confirms it, and the store is
        // polled for "theme3".
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        themes.findViewById(R.id.toolbarIconDrawee).performClick();
        idleUntil(() -> "theme3".equals(server.getStore().accountOf("pat.parent@example.com").get(1)));

        assertEquals("Never", push.getText().toString());
        assertEquals(Arrays.asList("NEVER", "theme3"), server.getStore().accountOf("pat.parent@example.com").subList(0, 2));
        // The chosen theme must also be applied to the local session, not only stored on the
        // server.
        assertEquals("theme3", Session.getInstance().getCurrentTheme().themeId);
    }

    /** Types into the shown dialog's fields and taps "Change". */
    private static void typeIntoDialog(String... values) {
        // Fields are taken in depth-first tree order and filled by index; passing more values than
        // there are fields throws, and fields past the last value are left as they are.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        editTexts(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        findButton(dialog.getWindow().getDecorView(), "Change").performClick();
    }

    /** Types into the change-password dialog's three fields and taps "Change". */
    private static void changePassword(String current, String newPassword) {
        typeIntoDialog(current, newPassword, newPassword);
    }

    private static void editTexts(View v, List<EditText> out) {
        // An EditText is not searched further; other groups are walked in child order, which sets
        // the field order typeIntoDialog relies on.
        if (v instanceof EditText) {
            out.add((EditText) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                editTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Returns an empty list when no dialog exists or the latest one was dismissed, so polling
     * waits never match on a closed dialog.
     */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            collectTexts(d.getWindow().getDecorView(), texts);
        }
        return texts;
    }
}
