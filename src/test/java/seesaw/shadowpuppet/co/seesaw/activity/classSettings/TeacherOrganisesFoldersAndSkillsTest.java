/*
 * Checks folder and skill management in class settings, building each Robolectric activity by hand
 * from the intent its parent started. The helpers find a view by its text and tap it or its
 * nearest clickable ancestor, and open the next screen from nextStarted. returnResult passes a
 * finished child's result back to its parent, and tapCheck presses the first button in the right
 * toolbar container. The test first shows that, without the paid plan, the new-skill button and
 * the private lock both lead to PlusPromoActivity. It then sets the plan to paid in the server's
 * store and reloads the Session before editing folders, the filing mode and skills. Each change is
 * checked both on screen and in the store.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherAssessesSkillsTest.rowWith;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherAssessesSkillsTest.signInTeacher;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherAssessesSkillsTest.texts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.SeesawApplication;
import seesaw.shadowpuppet.co.seesaw.activity.TeacherMenuMobileSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.AssignFolderAndSkillsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher organises the class folders and the skills list from the class settings. */
@RunWith(RobolectricTestRunner.class)
public class TeacherOrganisesFoldersAndSkillsTest {
    /**
     * The text of the journal card that fileItem looks for in the home list.
     */
    private static final String ITEM = "Welcome to Room 12! This journal is where we share our work with families.";
    private StandInApiServer server;

    @Before
    public void startServer() {
        // Spinners select as on a device (position -1 keeps the selection) rather than as Robolectric's default shadow.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        // System properties are global to the JVM, so the spinner setting is cleared and does not
        // reach later test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        server.stop();
    }

    /** Taps the row of the screen that shows the given text. */
    static void tapText(Activity screen, String text) {
        // The match is on exact text. From the matching view the loop climbs parent links to the
        // first clickable view, so a label inside a clickable row taps the row. If no view shows
        // the text, find returns null and the loop throws NullPointerException.
        View v = find(screen.getWindow().getDecorView(), text);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /**
     * Depth-first search for the first TextView whose text equals text character for character
     * (contentEquals ignores spans); a view is checked before its children, and null is returned
     * when nothing matches.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // The ViewGroup test is part of the loop condition, so a plain view runs no iterations.
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            View found = find(((ViewGroup) v).getChildAt(k), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible before it
        // is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The child screen has finished; its result goes back to the screen that started it. */
    static void returnResult(Activity parent, Intent request, Activity child) {
        // The child must have finished before its result code and intent are read. receiveResult
        // then delivers them to the parent's onActivityResult for that request, and idling the
        // main looper runs any work it posted before the next check.
        idleUntil(child::isFinishing);
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    static void tapCheck(Activity screen) {
        ((ViewGroup) screen.findViewById(R.id.right_container)).getChildAt(0).performClick();
    }

    static ClassSettingsActivity openSettings(ClassMainActivity home) {
        tapCheck(home); // the first toolbar button on the right: the teacher's settings (wrench)
        // Each screen is opened from the intent its parent asked to start, so the chain from home
        // to menu to settings carries the app's own extras.
        Activity menu = open(TeacherMenuMobileSettingsActivity.class, nextStarted(home));
        menu.findViewById(R.id.class_settings_button).performClick();
        return open(ClassSettingsActivity.class, nextStarted(menu));
    }

    static void tapRow(ListView list, String text) {
        // A row with its own click listener is clicked directly; otherwise the list's item click
        // fires with the row's position and id 0.
        View row = rowWith(list, text);
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            list.performItemClick(row, list.getPositionForView(row), 0);
        }
    }

    /** The journal card's menu: "edit folders" opens the folder page for the item. */
    static AssignFolderAndSkillsActivity fileItem(ClassMainActivity home) {
        // The home list must already show ITEM; its more button opens the popup, whose edit-folder
        // action is triggered by id.
        View card = rowWith(home.findViewById(R.id.items_list_view), ITEM);
        card.findViewById(R.id.more_button).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_feed_item_edit_folder, 0);
        AssignFolderAndSkillsActivity filing = open(AssignFolderAndSkillsActivity.class, nextStarted(home));
        // The method returns only once the lock icon exists and is shown, so callers can click it
        // at once.
        idleUntil(() -> filing.findViewById(R.id.lock_icon) != null && filing.findViewById(R.id.lock_icon).isShown());
        return filing;
    }

    @Test
    public void teacherOrganisesFoldersAndSkills() {
        // Without the paid plan a new skill leads to the promo.
        ClassMainActivity home = open(ClassMainActivity.class, signInTeacher());
        ClassSettingsActivity settings = openSettings(home);
        tapText(settings, settings.getString(R.string.title_activity_manage_skills));
        ManageSkillsActivity freeSkills = open(ManageSkillsActivity.class, nextStarted(settings));
        rowWith(freeSkills.findViewById(R.id.skills_list), "Reads aloud fluently");
        freeSkills.findViewById(R.id.new_label).performClick();
        // The promo is not opened; only the component of the intent the new-skill button started
        // is compared.
        assertEquals(PlusPromoActivity.class.getName(), nextStarted(freeSkills).getComponent().getClassName());
        // ... and so does the lock that makes a journal item private.
        AssignFolderAndSkillsActivity freeFiling = fileItem(home);
        freeFiling.findViewById(R.id.lock_icon).performClick();
        // The lock on the filing page leads to the same promo screen.
        assertEquals(PlusPromoActivity.class.getName(), nextStarted(freeFiling).getComponent().getClassName());

        // The test sets the plan to paid in the stand-in's store; the teacher starts the app again.
        server.getStore().setPlan("teacher@example.com", "paid");
        // The Session is set up again and a new WelcomeActivity is built, as on an app start. The
        // home it starts is then awaited until the Session reports Plus as enabled.
        Session.getInstance().setup((SeesawApplication) RuntimeEnvironment.getApplication());
        WelcomeActivity start = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        home = open(ClassMainActivity.class, nextStarted(start));
        idleUntil(() -> Session.getInstance().getPlusInfo().isPlusEnabled());
        settings = openSettings(home);

        // Folders: create one (an empty name is refused first), rename it, change its colour, delete it.
        tapText(settings, settings.getString(R.string.title_activity_manage_folders));
        ManageFoldersActivity folders = open(ManageFoldersActivity.class, nextStarted(settings));
        ListView folderList = folders.findViewById(R.id.manage_folders_list_view);
        // A check only: the class's existing folder is listed before any change.
        rowWith(folderList, "Science");
        findButton(folders.getWindow().getDecorView(), folders.getString(R.string.title_activity_new_folder)).performClick();
        Intent create = nextStarted(folders);
        EditFolderActivity newFolder = open(EditFolderActivity.class, create);
        // Saving with an empty name comes first; the refusal alert is dismissed before the name is
        // typed.
        tapCheck(newFolder);
        Dialog alert = ShadowDialog.getLatestDialog();
        // The refusal appears as a dialog and is read from the latest one.
        assertTrue(texts(alert.getWindow().getDecorView()).contains("Please enter a valid folder name."));
        alert.dismiss();
        ((EditText) newFolder.findViewById(R.id.name_edit_text)).setText("Poems");
        tapCheck(newFolder);
        // Passing the new folder's result back lets the list show Poems for the next tap.
        returnResult(folders, create, newFolder);
        tapRow(folderList, "Poems");
        Intent edit = nextStarted(folders);
        EditFolderActivity editFolder = open(EditFolderActivity.class, edit);
        EditText name = editFolder.findViewById(R.id.name_edit_text);
        name.requestFocus();
        name.setText("Poetry");
        // The colour buttons sit inside wrappers: the first child of the fifth wrapper is pressed,
        // and the store later records the folder with #3FAAFC.
        ViewGroup colours = editFolder.findViewById(R.id.tags_color_buttons);
        ((ViewGroup) colours.getChildAt(4)).getChildAt(0).performClick();
        tapCheck(editFolder);
        // A valid save finishes the editor at once, before its result is returned.
        assertTrue(editFolder.isFinishing());
        returnResult(folders, edit, editFolder);
        rowWith(folderList, "Poetry");
        idleUntil(() -> server.getStore().folderNames("Room 12").contains("Poetry #3FAAFC"));
        // Store entries read as name then colour; Poetry comes last, after the three folders the
        // class already had.
        assertEquals(List.of("Math #4A90E2", "Reading #7ED321", "Science #58D68D", "Poetry #3FAAFC"), server.getStore().folderNames("Room 12"));
        // Filing a journal item lists the renamed folder, and with the plan the lock makes the item private.
        AssignFolderAndSkillsActivity filing = fileItem(home);
        // The filing page lists the folder under its new name.
        rowWith(filing.findViewById(R.id.assign_tags_list_view), "Poetry");
        filing.findViewById(R.id.lock_icon).performClick();
        Switch makePrivate = filing.findViewById(R.id.private_folder_switch);
        // With the paid plan the lock no longer starts the promo; instead the private switch is
        // shown and already on.
        assertTrue(makePrivate.isShown() && makePrivate.isChecked());
        // folderList still belongs to the open ManageFoldersActivity, so the folder can be deleted
        // after filing.
        tapRow(folderList, "Poetry");
        Intent remove = nextStarted(folders);
        EditFolderActivity removeFolder = open(EditFolderActivity.class, remove);
        removeFolder.findViewById(R.id.name_edit_text).requestFocus(); // the name field still has focus
        // Deleting asks for confirmation, matched by the confirm string resource.
        removeFolder.findViewById(R.id.delete_folder_button).performClick();
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                removeFolder.getString(R.string.dialog_remove_folder_confirm)).performClick();
        returnResult(folders, remove, removeFolder);
        // After the deletion result is delivered, the list no longer shows Poetry.
        assertFalse(texts(folderList).contains("Poetry"));
        assertEquals(List.of("Math #4A90E2", "Reading #7ED321", "Science #58D68D"), server.getStore().folderNames("Room 12"));

        // Who may file items: teachers and students.
        tapText(settings, "Add to folder step");
        // This settings row is found by its literal label, not by a string resource.
        AddToFolderSettingsActivity whoFiles = open(AddToFolderSettingsActivity.class, nextStarted(settings));
        whoFiles.findViewById(R.id.teacher_and_student_toggle).performClick();
        // After the toggle the store names the mode teacher_student.
        idleUntil(() -> "teacher_student".equals(server.getStore().folderSelectionMode("Room 12")));
        assertEquals("teacher_student", server.getStore().folderSelectionMode("Room 12"));

        // Skills: create one, edit it, archive and unarchive it.
        tapText(settings, settings.getString(R.string.title_activity_manage_skills));
        ManageSkillsActivity skills = open(ManageSkillsActivity.class, nextStarted(settings));
        ListView skillList = skills.findViewById(R.id.skills_list);
        rowWith(skillList, "Reads aloud fluently");
        skills.findViewById(R.id.new_label).performClick();
        Intent createSkill = nextStarted(skills);
        ViewEditCreateSkillDialogActivity newSkill = open(ViewEditCreateSkillDialogActivity.class, createSkill);
        ((EditText) newSkill.findViewById(R.id.name_edit_text)).setText("Writes full sentences");
        ((EditText) newSkill.findViewById(R.id.subject_edit_text)).setText("Writing");
        // Name and subject are both filled before the first save, so this save succeeds.
        tapCheck(newSkill);
        returnResult(skills, createSkill, newSkill);
        tapRow(skillList, "Writes full sentences");
        Intent editSkill = nextStarted(skills);
        ViewEditCreateSkillDialogActivity skillEditor = open(ViewEditCreateSkillDialogActivity.class, editSkill);
        // A skill with neither a name nor a code is refused when it is edited, as when it is created.
        ((EditText) skillEditor.findViewById(R.id.name_edit_text)).setText("");
        // The refusal dialog text is compared with the string resource for the missing-field
        // alert.
        tapCheck(skillEditor);
        Dialog missing = ShadowDialog.getLatestDialog();
        assertTrue(texts(missing.getWindow().getDecorView()).contains(skillEditor.getString(R.string.activity_view_create_edit_skill_missing_field_alert_body)));
        missing.dismiss();
        ((EditText) skillEditor.findViewById(R.id.name_edit_text)).setText("Writes complete sentences");
        tapCheck(skillEditor);
        returnResult(skills, editSkill, skillEditor);
        // Archiving moves the skill under an Archived skills heading, so the row is looked up
        // again afterwards rather than reused.
        rowWith(skillList, "Writes complete sentences").findViewById(R.id.archive_button).performClick();
        // The store marks an archived skill with a suffix, so its plain name only matches again
        // once it is unarchived.
        idleUntil(() -> server.getStore().skillNames().contains("Writes complete sentences (archived)"));
        idleUntil(() -> texts(skillList).containsAll(List.of("Archived skills", "Writes complete sentences")));
        View archived = rowWith(skillList, "Writes complete sentences");
        assertTrue(archived.findViewById(R.id.unarchive_button).isShown());
        archived.findViewById(R.id.unarchive_button).performClick();
        idleUntil(() -> server.getStore().skillNames().contains("Writes complete sentences"));
        // The new skill is last, after the three the store listed first.
        assertEquals(List.of("Reads aloud fluently", "Adds and subtracts fractions", "Works well with others",
                "Writes complete sentences"), server.getStore().skillNames());
        // The heading disappears once no skill is archived.
        idleUntil(() -> texts(skillList).contains("Writes complete sentences") && !texts(skillList).contains("Archived skills"));
        assertTrue(texts(skillList).contains("Writes complete sentences"));
    }
}
