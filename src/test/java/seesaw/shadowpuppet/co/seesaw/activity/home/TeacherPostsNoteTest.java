package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.TagStudentAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.AssignFolderAndSkillsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.NoteEditActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TagStudentActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** T7 (note): a teacher posts a note to two students' journals from the class home's add button. */
@RunWith(RobolectricTestRunner.class)
public class TeacherPostsNoteTest {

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
    public void teacherPostsNoteToTwoStudents() throws Exception {
        ClassMainActivity home = signInAsTeacher();

        // The add (+) button is the last toolbar button on the right.
        ViewGroup right = home.findViewById(R.id.right_container);
        right.getChildAt(right.getChildCount() - 1).performClick();
        Intent addIntent = nextStarted(home);
        assertEquals(AddItemsActivity.class.getName(), addIntent.getComponent().getClassName());
        AddItemsActivity add = Robolectric.buildActivity(AddItemsActivity.class, addIntent).setup().get();

        findButton(add.getWindow().getDecorView(), "Note").performClick();
        Intent noteIntent = nextStarted(add);
        NoteEditActivity note = Robolectric.buildActivity(NoteEditActivity.class, noteIntent).setup().get();
        tapRightButton(note);
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Your note is empty. Please type something before saving."));
        ShadowDialog.getLatestDialog().dismiss();

        String text = "Our class garden grew three new sunflowers this week.";
        ((EditText) note.findViewById(R.id.edit_text)).setText(text);
        tapRightButton(note);
        Intent composeIntent = passResult(add, noteIntent, note);
        assertEquals(ComposeItemActivity.class.getName(), composeIntent.getComponent().getClassName());
        ComposeItemActivity compose = Robolectric.buildActivity(ComposeItemActivity.class, composeIntent).setup().get();
        tapRightButton(compose);

        Intent tagIntent = nextStarted(compose);
        assertEquals(TagStudentActivity.class.getName(), tagIntent.getComponent().getClassName());
        TagStudentActivity tag = Robolectric.buildActivity(TagStudentActivity.class, tagIntent).setup().get();
        ListView students = tag.findViewById(R.id.class_filter_list_view);
        idleUntil(() -> students.getAdapter() != null && students.getAdapter().getCount() > 3);
        tapStudent(students, "Ben");
        tapStudent(students, "Cleo");
        tapRightButton(tag);

        Intent folderIntent = nextStarted(tag);
        assertEquals(AssignFolderAndSkillsActivity.class.getName(), folderIntent.getComponent().getClassName());
        AssignFolderAndSkillsActivity folder = Robolectric.buildActivity(AssignFolderAndSkillsActivity.class, folderIntent).setup().get();
        tapRightButton(folder);

        // The upload dialog turns into the success dialog, which closes itself after a moment.
        idleUntil(() -> dialogTexts().contains("Item Uploaded"));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Item Uploaded"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(folder.isFinishing());

        Map<String, Object> item = server.getStore().newestItem("Room 12");
        assertEquals("text", item.get("type"));
        assertEquals(text, item.get("text"));
        assertEquals(1, item.get("approval_status"));
        assertEquals(Set.of("Ben", "Cleo"), new LinkedHashSet<>((List<?>) item.get("tagged")));
        try (InputStream in = new URL((String) item.get("rear_image_url")).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        // The journal now shows the first tagged student's posts, the new note among them.
        assertEquals(((List<?>) item.get("tagged")).get(0), ((Person) Session.getInstance().getFeedFilters().getStudentFilter()).firstName);
        AbsListView feed = home.findViewById(R.id.items_list_view);
        Set<String> shown = new LinkedHashSet<>();
        idleUntil(() -> {
            collectTexts(feed, shown);
            return shown.contains(text);
        });
        assertTrue(shown.toString(), shown.contains(text));
    }

    static ClassMainActivity signInAsTeacher() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.teacher_button).performClick();
        Activity options = Robolectric.buildActivity(TeacherLoginOptionsActivity.class, nextStarted(welcome)).setup().get();
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        AccountSignInActivity signIn = Robolectric.buildActivity(AccountSignInActivity.class, nextStarted(options)).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("teacher@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("teacherpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(signIn)).setup().get();
        return Robolectric.buildActivity(ClassMainActivity.class, nextStarted(again)).setup().get();
    }

    /** Taps the last (rightmost) toolbar button: the green check on the compose screens. */
    static void tapRightButton(Activity activity) {
        ViewGroup right = activity.findViewById(R.id.right_container);
        right.getChildAt(right.getChildCount() - 1).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Hands the finished screen's result back to the screen that started it; returns what that one starts next. */
    static Intent passResult(Activity caller, Intent started, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return nextStarted(caller);
    }

    static void tapStudent(ListView list, String firstName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TagStudentAdapterRowData row = (TagStudentAdapterRowData) list.getItemAtPosition(i);
            if (row.person != null && firstName.equals(row.person.firstName)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no row for " + firstName);
    }

    static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }
}
