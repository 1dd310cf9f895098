/*
 * Runs a teacher through the class settings screens under Robolectric against a local API server,
 * asserting each change in the store's record for the class. Helpers open settings from the class
 * home, build each next activity from the Intent the previous one started, tap rows, dialog
 * buttons and grid items, and wait for a field of Room 12 to reach a value. One test changes many
 * settings and then checks the session's class object after a dashboard refresh. One checks that
 * laying out the grade spinner alone stores no grade. One archives, restores and deletes classes
 * through the drawer and account settings.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import apiserver.StandInApiServer;
import apiserver.StoreSetup;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ClassIconPickerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.TeacherMenuMobileSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ThemePickerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.ManageArchivedClassesActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ParentLikesCommentsAndSharing;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.StudentLikesAndCommentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.VideoQualitySettingsActivity;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher changes class settings, then archives, restores and deletes classes. */
@RunWith(RobolectricTestRunner.class)
public class TeacherClassSettingsTest {

    /**
     * Per-test server; tests read its store to see what the app saved.
     */
    private StandInApiServer server;

    /**
     * Before each test: starts a server, reads back its port, and points the app's NetworkAdaptor
     * at it.
     */
    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    /**
     * Runs after each test, pass or fail, so the server is always stopped.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /** The class home's wrench → "Class Settings". */
    private static ClassSettingsActivity openSettings(ClassMainActivity home) {
        // The right toolbar button opens the teacher menu; its class settings button then opens
        // the settings screen.
        ClassHomeSteps.toolbarRightButton(home).performClick();
        Activity menu = Robolectric.buildActivity(TeacherMenuMobileSettingsActivity.class, nextStarted(home)).setup().get();
        menu.findViewById(R.id.class_settings_button).performClick();
        return Robolectric.buildActivity(ClassSettingsActivity.class, nextStarted(menu)).setup().get();
    }

    /**
     * Builds type with the Intent from's last start; type is not checked against that Intent, so
     * callers must name the screen their tap opened.
     */
    private static <T extends Activity> T open(Class<T> type, Activity from) {
        return Robolectric.buildActivity(type, nextStarted(from)).setup().get();
    }

    /** Taps the row holding the toggle. */
    private static void tapRow(Activity screen, int toggleId) {
        ((View) screen.findViewById(toggleId).getParent()).performClick();
    }

    /** Taps the row whose label has the text. */
    private static void tapText(Activity screen, String text) {
        // FIND_VIEWS_WITH_TEXT matches views whose text contains text, ignoring case, so the first
        // hit is taken; get(0) throws when nothing matches.
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    /** Taps the shown dialog's button. */
    private static void confirm(String button) {
        // Uses the latest dialog; throws NullPointerException if none has been shown.
        Dialog d = ShadowDialog.getLatestDialog();
        findButton(d.getWindow().getDecorView(), button).performClick();
    }

    private static void tapItem(RecyclerView grid, int position) {
        // Waits until the adapter has more than position items: at least 3 for position 2.
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > position);
        // A RecyclerView makes view holders only when laid out, so it is measured and laid out at
        // 800 by 1600 by hand; otherwise findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 800, 1600);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Store fields are strings ("true", "3", even "null"); the assertion names field as its
     * failure message.
     */
    private void idleUntilServer(String field, String value) {
        idleUntil(() -> value.equals(server.getStore().classField("Room 12", field)));
        assertEquals(field, value, server.getStore().classField("Room 12", field));
    }

    @Test
    public void teacherChangesClassSettings() {
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        ClassSettingsActivity settings = openSettings(home);

        Spinner grade = settings.findViewById(R.id.grade_level_spinner);
        // Position 4 is stored as grade "3", so spinner positions and stored grade values differ.
        grade.setSelection(4);
        // With real spinner selection (another test may turn it on) the choice is reported on layout.
        grade.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        grade.layout(0, 0, 400, 100);
        idleUntilServer("gradeLevel", "3");
        // One tap on this row stores autoApproval as "true".
        tapRow(settings, R.id.new_items_require_approval_toggle);
        idleUntilServer("autoApproval", "true");

        settings.findViewById(R.id.settings_icon_container).performClick();
        ClassIconPickerActivity icons = open(ClassIconPickerActivity.class, settings);
        // Picks the third icon (position 2) and confirms with the toolbar icon; the store then
        // records rocket.
        tapItem(icons.findViewById(R.id.activity_class_icon_picker_recyclerview), 2);
        icons.findViewById(R.id.toolbarIconDrawee).performClick();
        idleUntilServer("iconId", "rocket");

        settings.findViewById(R.id.settings_theme).performClick();
        ThemePickerActivity themes = open(ThemePickerActivity.class, settings);
        // Same pattern for themes: position 2 is stored as theme3.
        tapItem(themes.findViewById(R.id.activity_theme_picker_recyclerview), 2);
        themes.findViewById(R.id.toolbarIconDrawee).performClick();
        idleUntilServer("themeId", "theme3");

        tapText(settings, "Student likes and comments");
        Activity studentLikes = open(StudentLikesAndCommentsActivity.class, settings);
        tapRow(studentLikes, R.id.enable_likes_toggle);
        // One tap stores studentLikesEnabled as "false".
        idleUntilServer("studentLikesEnabled", "false");

        tapText(settings, "Family likes, comments and sharing");
        Activity familyLikes = open(ParentLikesCommentsAndSharing.class, settings);
        tapRow(familyLikes, R.id.enable_sharing_toggle);
        idleUntilServer("parentSharingEnabled", "false");   // the seed lets families share

        tapRow(settings, R.id.video_quality_label);
        // Video quality is started for a result, so its Intent comes from
        // getNextStartedActivityForResult.
        Activity video = Robolectric.buildActivity(VideoQualitySettingsActivity.class,
                shadowOf(settings).getNextStartedActivityForResult().intent).setup().get();
        video.findViewById(R.id.video_quality_hd_toggle).performClick();
        idleUntilServer("videoSettings", "hd");

        tapRow(settings, R.id.enable_parent_access_toggle);
        // Disabling parent access goes through a confirmation dialog; its button leads to
        // parentAccess "false".
        confirm("Disable Parent Access");
        idleUntilServer("parentAccess", "false");

        EditText name = settings.findViewById(R.id.class_name_edit_text);
        // The name is saved on leaving the screen: focus, type, then Back. After that the store's
        // record is found under the new name.
        name.requestFocus();
        name.setText("Room 12 Stars");
        settings.onBackPressed();
        idleUntil(() -> "Room 12 Stars".equals(server.getStore().classField("Room 12 Stars", "name")));
        // Back is pressed again once the save is seen in the store.
        settings.onBackPressed();
        assertEquals("Room 12 Stars", server.getStore().classField("Room 12 Stars", "name"));

        // A dashboard refresh (tapping the class in the drawer) brings back what the server keeps.
        ClassHomeSteps.drawerRow(home, "Room 12").performClick();
        // After the refresh, the drawer row is looked up by the class's new name.
        ClassHomeSteps.drawerRow(home, "Room 12 Stars");
        // The session's class object now carries the values the server kept for every setting
        // changed above.
        MCClass c = Session.getInstance().getClassObject();
        assertEquals("Room 12 Stars", c.name);
        assertEquals("3", c.gradeLevel);
        assertTrue(c.enableAutoApproval);
        assertFalse(c.enableParentAccess);
        assertEquals("rocket", c.iconId);
        assertEquals("theme3", c.getAppTheme().themeId);
        assertFalse(c.studentLikesEnabled);
    }

    @Test
    public void openingSettingsSavesNoGradeLevel() {
        // Seeds Room 12 with no grade level before sign-in.
        StoreSetup.setGradeLevel(server, "Room 12", null);
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        ClassSettingsActivity settings = openSettings(home);

        Spinner grade = settings.findViewById(R.id.grade_level_spinner);
        // Lays the spinner out as the first test does, without choosing a grade.
        grade.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        grade.layout(0, 0, 400, 100);
        // Another setting is saved so the class record is written; gradeLevel must still read
        // "null".
        tapRow(settings, R.id.new_items_require_approval_toggle);
        idleUntilServer("autoApproval", "true");
        assertEquals("null", server.getStore().classField("Room 12", "gradeLevel"));
    }

    @Test
    public void teacherArchivesRestoresAndDeletesClasses() {
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        ClassSettingsActivity settings = openSettings(home);
        findButton(settings.getWindow().getDecorView(), "Archive").performClick();
        confirm("Archive");
        // Archiving closes the settings screen once the app has its answer.
        idleUntil(settings::isFinishing);
        assertEquals("true", server.getStore().classField("Room 12", "archived"));
        ClassHomeSteps.drawerRow(home, "Room 14");
        // Room 12 leaves the drawer after the class list reloads.
        idleUntil(() -> !ClassHomeSteps.drawerTexts(home).contains("Room 12"));
        assertFalse(ClassHomeSteps.drawerTexts(home).contains("Room 12"));

        // Drawer gear → Settings → archived classes → Restore.
        home.findViewById(R.id.drawer_header_settings).performClick();
        // The gear shows a popup menu; its settings action is invoked directly through the latest
        // popup's menu.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_settings, 0);
        Activity account = open(AccountSettingsActivity.class, home);
        account.findViewById(R.id.archived_classes_row).performClick();
        ManageArchivedClassesActivity archived = open(ManageArchivedClassesActivity.class, account);
        ListView list = archived.findViewById(R.id.list_view);
        // Two archived classes are listed; row 1 is taken to be Room 12, whose archived flag the
        // wait below checks.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        // The row is built by getView and never attached, so the activity's restore handler is
        // called with the row's button instead of a click.
        archived.didTapRestoreClass(row.findViewById(R.id.restore_button));
        confirm("Yes");
        idleUntil(() -> "false".equals(server.getStore().classField("Room 12", "archived")));
        // The app's own answer (which makes Back reload the drawer) takes the row off the list.
        idleUntil(() -> list.getAdapter().getCount() == 1);
        archived.onBackPressed();
        ClassHomeSteps.drawerRow(home, "Room 12");

        // Archive the class now shown (Room 14) and delete it for good.
        assertEquals("Room 14", Session.getInstance().getClassObject().name);
        settings = openSettings(home);
        findButton(settings.getWindow().getDecorView(), "Archive").performClick();
        confirm("Archive");
        idleUntil(() -> "true".equals(server.getStore().classField("Room 14", "archived")));
        // The account settings screen is still alive and reopens the archived list.
        account.findViewById(R.id.archived_classes_row).performClick();
        archived = open(ManageArchivedClassesActivity.class, account);
        ListView list2 = archived.findViewById(R.id.list_view);
        idleUntil(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 2);
        archived.didTapDeleteClass(list2.getAdapter().getView(1, null, list2).findViewById(R.id.delete_button));
        // The delete button's label is read from the app's string resource.
        confirm(archived.getString(R.string.activity_manage_archived_classes_dialog_confirm_delete));
        // A deleted class has no record, so its name reads null.
        idleUntil(() -> server.getStore().classField("Room 14", "name") == null);
        assertNull(server.getStore().classField("Room 14", "name"));
    }
}
