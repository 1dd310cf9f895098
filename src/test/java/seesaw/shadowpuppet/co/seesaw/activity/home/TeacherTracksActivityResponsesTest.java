/*
 * Robolectric tests of the class home's Activities tab, each run against a local API server whose
 * store the assertions read back through getStore(). Each test signs in as a teacher or a student
 * and selects the tab at ClassTabPagerAdapter.getPromptsTabIndex(). Prompt cards are found as
 * PromptViewLayout views, and every started intent is followed by building the next screen from
 * it. Between them, the tests cover each student's response status, a lost connection, a student
 * response with a deep link and later approval, and folders, printing, archiving, unarchiving and
 * deleting. They also cover the calendar view. Private tree walks do all view lookups by exact
 * text or view type.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static seesaw.shadowpuppet.co.seesaw.Screens.clickPopupMenuItem;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.StandInApiServer;
import apiserver.StoreSetup;
import seesaw.shadowpuppet.co.seesaw.Screens;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.NoteEditActivity;
import seesaw.shadowpuppet.co.seesaw.activity.deepLinking.DeepLinkingActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PdfViewerActivity;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.AppUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.PromptAssigneeResponseLayout;
import seesaw.shadowpuppet.co.seesaw.views.PromptDetailsActivity;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/** A teacher opens an activity from the Activities tab, sees who has responded, then archives it; a student responds. */
@RunWith(RobolectricTestRunner.class)
public class TeacherTracksActivityResponsesTest {

    private StandInApiServer server;

    @Before
    public void startServer() {
        // The endpoint is built from the port the server reports, and it must be set before
        // sign-in builds any screen.
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        // closeAll runs before server.stop, so whatever it closes still has a server while it does
        // so.
        Screens.closeAll();
        server.stop();
    }

    @Test
    public void teacherSeesEachStudentsResponseStatus() {
        // Every teacher sign-in in this class goes through Screens.signInToHome with the same
        // email and password.
        ClassMainActivity classMain = signInTeacher();
        TabLayout tabs = classMain.findViewById(R.id.view_tablayout);
        // The tab index is read from ClassTabPagerAdapter instead of being fixed, so a change in
        // tab order does not break the test.
        tabs.getTabAt(ClassTabPagerAdapter.getPromptsTabIndex()).select();

        RecyclerView list = classMain.findViewById(R.id.prompts_recycler_view);
        // Until the recycler binds a child, findCard below would return null.
        idleUntil(() -> list.getChildCount() > 0);
        Set<String> card = new HashSet<>();
        collectTexts(list, card);
        assertTrue(card.toString(), card.contains("Draw your favourite animal"));
        // findCard returns the first PromptViewLayout met in a depth-first walk of the list.
        findCard(list).performClick();

        Intent details = nextStarted(classMain);
        assertEquals(PromptDetailsActivity.class.getName(), details.getComponent().getClassName());
        PromptDetailsActivity detailsScreen = Robolectric.buildActivity(PromptDetailsActivity.class, details).setup().get();
        Set<String> shown = new HashSet<>();
        // The same set is refilled on each check, so texts from earlier passes stay in it. The
        // wait ends once the student name "Ben C" shows, which means the assignee rows have
        // loaded.
        idleUntil(() -> {
            collectTexts(detailsScreen.getWindow().getDecorView(), shown);
            return shown.contains("Ben C");
        });
        // The title and all three student names must be on the details screen.
        assertTrue(shown.toString(), shown.containsAll(Set.of("Draw your favourite animal", "Ava L", "Ben C", "Cleo D")));

        // Back on the tab, the card's menu archives the activity (after confirming) and the card leaves.
        findCard(list).findViewById(R.id.more_options_button).performClick();
        // The menu entry is matched by its label read from resources, so the test does not depend
        // on the device language.
        clickPopupMenuItem(classMain.getString(R.string.prompts_options_archive));
        // Archiving asks for confirmation first, and the archive button of the latest dialog
        // confirms it.
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), classMain.getString(R.string.archive)).performClick();
        // The card leaves the list once the archive goes through, after which findCard returns
        // null.
        idleUntil(() -> findCard(list) == null);
        // The server's store, not only the screen, must record the archived state.
        assertEquals("archived", server.getStore().promptState("Draw your favourite animal"));
    }

    /** When the connection is lost, the activity's details say why instead of staying blank. */
    @Test
    public void activityDetailsReportALostConnection() {
        ClassMainActivity classMain = signInTeacher();
        ((TabLayout) classMain.findViewById(R.id.view_tablayout)).getTabAt(ClassTabPagerAdapter.getPromptsTabIndex()).select();
        RecyclerView list = classMain.findViewById(R.id.prompts_recycler_view);
        idleUntil(() -> findCard(list) != null);
        // The dialog showing before the server stops is remembered, so the wait below can tell a
        // new error dialog from an older one. If no dialog was shown yet, before is null.
        Dialog before = ShadowDialog.getLatestDialog();
        // Stopping the server here leaves the home loaded but makes every later call from the
        // details screen fail.
        server.stop();
        findCard(list).performClick();
        PromptDetailsActivity details = Screens.start(nextStarted(classMain));
        // The wait needs the latest dialog to be a different one from before and to be showing.
        // With before null, any new dialog counts.
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        // The responses list must still be on screen under the dialog.
        assertTrue(details.findViewById(R.id.prompt_responses_recycler_view).isShown());
    }

    /** The student answers the activity from its card; a student link to it opens it. */
    @Test
    public void studentRespondsToAssignedActivity() {
        // The student signs in through ClassHomeSteps instead of the teacher helper below.
        ClassMainActivity home = ClassHomeSteps.signInStudent();
        TabLayout tabs = home.findViewById(R.id.view_tablayout);
        tabs.getTabAt(ClassTabPagerAdapter.getPromptsTabIndex()).select();
        RecyclerView list = home.findViewById(R.id.prompts_recycler_view);
        idleUntil(() -> list.getChildCount() > 0);
        View card = findCard(list);
        Set<String> shown = new HashSet<>();
        collectTexts(card, shown);
        assertTrue(shown.toString(), shown.contains("Draw your favourite animal"));
        // Ava has answered once already, so the card offers another response.
        View respond = card.findViewById(R.id.small_respond_button);
        (respond.isShown() ? respond : card.findViewById(R.id.large_respond_button)).performClick();

        // The respond button starts AddItemsActivity, and that screen repeats the activity's
        // title, which is checked next.
        Intent addIntent = nextStarted(home);
        AddItemsActivity add = Robolectric.buildActivity(AddItemsActivity.class, addIntent).setup().get();
        Set<String> reminder = new HashSet<>();
        collectTexts(add.getWindow().getDecorView(), reminder);
        assertTrue(reminder.toString(), reminder.contains("Draw your favourite animal"));
        // The Note option is matched by its visible label.
        findButton(add.getWindow().getDecorView(), "Note").performClick();
        Intent noteIntent = nextStarted(add);
        NoteEditActivity note = Robolectric.buildActivity(NoteEditActivity.class, noteIntent).setup().get();
        ((EditText) note.findViewById(R.id.edit_text)).setText("A cheetah: it runs at 100 km/h.");
        // TeacherPostsToJournalTest's helper taps the note editor's right button.
        TeacherPostsToJournalTest.tapRightButton(note);
        // The compose screen is built from the intent that passResult returns for the add screen,
        // the note intent and the finished note.
        ComposeItemActivity compose = Robolectric.buildActivity(ComposeItemActivity.class,
                TeacherPostsToJournalTest.passResult(add, noteIntent, note)).setup().get();
        TeacherPostsToJournalTest.tapRightButton(compose);
        // Ava had one response before this one, so the wait ends when the store holds two.
        idleUntil(() -> server.getStore().promptResponses("Draw your favourite animal").size() == 2);
        // The store renders each response as "name: text (n)". The trailing number reads 0 now and
        // 1 once the response is approved further down.
        assertTrue(server.getStore().promptResponses("Draw your favourite animal").contains("Ava: A cheetah: it runs at 100 km/h. (0)"));

        // The student link the teacher hands out (/a/<id>) opens the activity's details.
        String id = server.getStore().promptId("Draw your favourite animal");
        // The link path is /a/ followed by the store's id for this activity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://latest.seesaw.me/a/" + id));
        // ACTION_VIEW with CATEGORY_BROWSABLE is what resolveActivity matches against, as a
        // browser link would be. The class name of the activity that claims the link is then set
        // on the intent.
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        link.setClassName(home, home.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity deepLink = Robolectric.buildActivity(DeepLinkingActivity.class, link).setup().get();
        // The deep link first starts the class home, which in turn starts the details screen.
        Intent main = nextStarted(deepLink);
        ClassMainActivity again = Robolectric.buildActivity(ClassMainActivity.class, main).setup().get();
        Intent details = nextStarted(again);
        assertEquals(PromptDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details intent must carry the same id that was in the link.
        assertEquals(id, details.getStringExtra(PromptDetailsActivity.PROMPT_ID_KEY));
        // The student sees the activity (the responses are the teacher's alone).
        PromptDetailsActivity studentDetails = Screens.start(details);
        Set<String> detailTexts = new HashSet<>();
        // The wait only needs the title, because a student's details screen does not list
        // responses.
        idleUntil(() -> { collectTexts(studentDetails.getWindow().getDecorView(), detailTexts); return detailTexts.contains("Draw your favourite animal"); });
        assertTrue(detailTexts.toString(), detailTexts.contains("Draw your favourite animal"));

        // Ava signs out; on the teacher's details of the activity her answer waits for approval.
        AppUtils.signOut(again);
        // The teacher signs in again on the same server, so the store still holds Ava's new
        // response.
        ClassMainActivity teacherHome = signInTeacher();
        ((TabLayout) teacherHome.findViewById(R.id.view_tablayout)).getTabAt(ClassTabPagerAdapter.getPromptsTabIndex()).select();
        RecyclerView teacherList = teacherHome.findViewById(R.id.prompts_recycler_view);
        idleUntil(() -> findCard(teacherList) != null);
        findCard(teacherList).performClick();
        PromptDetailsActivity teacherDetails = Robolectric.buildActivity(PromptDetailsActivity.class, nextStarted(teacherHome)).setup().get();
        // The awaiting-approval label comes from resources and is looked for only among the texts
        // of Ava's assignee row.
        String waiting = teacherDetails.getString(R.string.prompts_status_awaiting_approval);
        View decor = teacherDetails.getWindow().getDecorView();
        // assigneeRowTexts walks the tree again on each check, so rows that load later are still
        // found.
        idleUntil(() -> assigneeRowTexts(decor, "Ava L").contains(waiting));
        assertTrue(assigneeRowTexts(decor, "Ava L").toString(), assigneeRowTexts(decor, "Ava L").contains(waiting));
        // Her cell opens her newest response, the one that waits; Approve All approves it.
        View cell = findText(decor, "Ava L");
        // The name TextView may not be clickable itself, so the loop climbs its parents up to the
        // first view that has a click listener. It relies on some ancestor having one.
        while (!cell.hasOnClickListeners()) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        // The screen that opens must show the newest response, which is the note written above.
        Activity item = Screens.start(nextStarted(teacherDetails));
        Set<String> itemTexts = new HashSet<>();
        idleUntil(() -> { collectTexts(item.getWindow().getDecorView(), itemTexts); return itemTexts.contains("A cheetah: it runs at 100 km/h."); });
        assertTrue(itemTexts.toString(), itemTexts.contains("A cheetah: it runs at 100 km/h."));
        // The approval footer opens a dialog, and its approve button, matched by its resource
        // label, approves the waiting response.
        teacherDetails.findViewById(R.id.prompt_details_approval_footer).performClick();
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                teacherDetails.getString(R.string.feed_notifications_footer_approve_posts_action)).performClick();
        // Once the response is approved, the trailing number in the store's rendering becomes 1.
        String approved = "Ava: A cheetah: it runs at 100 km/h. (1)";
        idleUntil(() -> server.getStore().promptResponses("Draw your favourite animal").contains(approved));
        assertTrue(server.getStore().promptResponses("Draw your favourite animal").toString(),
                server.getStore().promptResponses("Draw your favourite animal").contains(approved));
    }

    /** Room 14's waiting response is approved and opened; Room 12's activity is filed, printed, archived and back; a scheduled one deleted. */
    @Test
    public void teacherApprovesFilesAndTidiesActivities() {
        ClassMainActivity classMain = signInTeacher();
        // Clicking the drawer row labelled "Room 14" switches the home to that class.
        ClassHomeSteps.drawerRow(classMain, "Room 14").performClick();
        // The wait watches the session's class, because the tab contents below only make sense
        // once the switch has taken effect.
        idleUntil(() -> "Room 14".equals(Session.getInstance().getClassObject().name));
        TabLayout tabs = classMain.findViewById(R.id.view_tablayout);
        tabs.getTabAt(ClassTabPagerAdapter.getPromptsTabIndex()).select();
        RecyclerView list = classMain.findViewById(R.id.prompts_recycler_view);
        // "Plant diary" belongs to Room 14, so finding its text shows the list now holds that
        // class's activities.
        idleUntil(() -> findText(list, "Plant diary") != null);
        findCard(list).performClick();
        PromptDetailsActivity plants = Robolectric.buildActivity(PromptDetailsActivity.class, nextStarted(classMain)).setup().get();
        View footer = plants.findViewById(R.id.prompt_details_approval_footer);
        // The footer is polled through a method reference until it shows, that is, until something
        // awaits approval.
        idleUntil(footer::isShown);
        footer.performClick();
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                plants.getString(R.string.feed_notifications_footer_approve_posts_action)).performClick();
        // equals is used rather than contains, so the store must hold exactly Dev's single
        // response, now marked 1.
        idleUntil(() -> server.getStore().promptResponses("Plant diary").equals(List.of("Dev: My bean has two leaves now. (1)")));
        // The footer hides again once nothing is left waiting.
        idleUntil(() -> !footer.isShown());
        // Dev's response opens full screen.
        View cell = findText(plants.getWindow().getDecorView(), "Dev S");
        // This climbs from the name text to the first ancestor with a click listener, just as for
        // Ava's cell.
        while (!cell.hasOnClickListeners()) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        Intent response = nextStarted(plants);
        // Dev's cell must open ItemActivity, the full-screen view of a response.
        assertEquals(ItemActivity.class.getName(), response.getComponent().getClassName());
        Activity item = Robolectric.buildActivity(ItemActivity.class, response).setup().get();
        Set<String> itemTexts = new HashSet<>();
        idleUntil(() -> {
            collectTexts(item.getWindow().getDecorView(), itemTexts);
            return itemTexts.contains("My bean has two leaves now.");
        });
        assertTrue(itemTexts.toString(), itemTexts.contains("My bean has two leaves now."));

        // Room 12: the activity's menu files it in Math, prints it and archives it.
        ClassHomeSteps.drawerRow(classMain, "Room 12").performClick();
        // Waiting on the session's class again ensures the tab below reloads for Room 12.
        idleUntil(() -> "Room 12".equals(Session.getInstance().getClassObject().name));
        tabs.getTabAt(ClassTabPagerAdapter.getPromptsTabIndex()).select();
        // The list is looked up by id again after the switch instead of reusing the Room 14
        // reference.
        RecyclerView room12 = classMain.findViewById(R.id.prompts_recycler_view);
        idleUntil(() -> findText(room12, "Draw your favourite animal") != null);
        findCard(room12).performClick();
        Intent detailsIntent = nextStarted(classMain);
        PromptDetailsActivity details = Robolectric.buildActivity(PromptDetailsActivity.class, detailsIntent).setup().get();
        // The wait covers the details screen building its menu button before it is clicked.
        idleUntil(() -> details.findViewById(R.id.more_options_button) != null);
        details.findViewById(R.id.more_options_button).performClick();
        // The edit-folders entry opens a dialog that lists folder rows.
        clickPopupMenuItem(details.getString(R.string.prompts_options_edit_folders));
        Dialog folders = ShadowDialog.getLatestDialog();
        ListView rows = folders.findViewById(R.id.assign_tags_list_view);
        // The scan below only starts once the adapter holds more than one row.
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 1);
        // Each row is built through getView without a recycled view. A row is clicked as a tap
        // would be if its own text, or any descendant TextView, is exactly "Math".
        for (int k = 0; k < rows.getAdapter().getCount(); k++) {
            View row = rows.getAdapter().getView(k, null, rows);
            if (findText(row, "Math") != null || (row instanceof TextView && "Math".equals(((TextView) row).getText().toString()))) {
                rows.performItemClick(row, k, rows.getItemIdAtPosition(k));
            }
        }
        // The dialog header's right button submits the chosen folders.
        folders.findViewById(R.id.dialog_header_right_button).performClick();
        // The store must then list exactly one folder, "Math", for the activity.
        idleUntil(() -> server.getStore().promptFolders("Draw your favourite animal").equals(List.of("Math")));
        assertEquals(List.of("Math"), server.getStore().promptFolders("Draw your favourite animal"));
        details.findViewById(R.id.more_options_button).performClick();
        clickPopupMenuItem(details.getString(R.string.prompts_options_print));
        Intent pdf = nextStarted(details);
        assertEquals(PdfViewerActivity.class.getName(), pdf.getComponent().getClassName());
        // The PDF viewer has to receive a URL ending in ".pdf" in its pdf_url extra.
        assertTrue(pdf.getStringExtra("pdf_url").endsWith(".pdf"));
        details.findViewById(R.id.more_options_button).performClick();
        clickPopupMenuItem(details.getString(R.string.prompts_options_archive));
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), details.getString(R.string.archive)).performClick();
        // Archiving from the details screen finishes that screen, and isFinishing marks when the
        // archive is done.
        idleUntil(details::isFinishing);
        assertEquals("archived", server.getStore().promptState("Draw your favourite animal"));
        // Robolectric does not deliver a finished activity's result to its starter by itself.
        // receiveResult hands the details screen's result code and intent to the home, as
        // onActivityResult would.
        shadowOf(classMain).receiveResult(detailsIntent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());

        // The Archived filter lists it; its menu unarchives it.
        findButton(classMain.getWindow().getDecorView(), classMain.getString(R.string.prompts_archived)).performClick();
        // Once the Archived filter, matched by label, is pressed, the archived activity shows
        // again in the list.
        idleUntil(() -> findText(room12, "Draw your favourite animal") != null);
        findCard(room12).findViewById(R.id.more_options_button).performClick();
        clickPopupMenuItem(classMain.getString(R.string.prompts_options_unarchive));
        // Unarchiving sets the store's state back to "published".
        idleUntil(() -> "published".equals(server.getStore().promptState("Draw your favourite animal")));

        // The Scheduled filter lists the unanswered "Spring poem"; its menu deletes it after confirming.
        findButton(classMain.getWindow().getDecorView(), classMain.getString(R.string.prompt_feed_filter_scheduled)).performClick();
        // The Scheduled filter must list "Spring poem".
        idleUntil(() -> findText(room12, "Spring poem") != null);
        findCard(room12).findViewById(R.id.more_options_button).performClick();
        clickPopupMenuItem(classMain.getString(R.string.prompts_options_delete));
        // Deleting asks for confirmation first, and the dialog's delete button, matched by label,
        // confirms it.
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), classMain.getString(R.string.delete)).performClick();
        idleUntil(() -> findText(room12, "Spring poem") == null);
        // promptId returns null once the store no longer holds the activity.
        assertNull(server.getStore().promptId("Spring poem"));
    }

    /** The Activities tab's calendar shows Room 12's activity on its day; the day lists it and opens it. */
    @Test
    public void teacherFindsActivityInCalendar() {
        // Both flags are set in the store before sign-in, ahead of anything the app loads for the
        // home.
        StoreSetup.setFeatureFlag(server, "filter-activity-feed-in-folders", true);
        StoreSetup.setFeatureFlag(server, "activity-calendar", true);
        ClassMainActivity classMain = signInTeacher();
        TabLayout tabs = classMain.findViewById(R.id.view_tablayout);
        tabs.getTabAt(ClassTabPagerAdapter.getPromptsTabIndex()).select();
        RecyclerView list = classMain.findViewById(R.id.prompts_recycler_view);
        idleUntil(() -> list.getChildCount() > 0);
        // The calendar switcher sits inside the Activities tab's filter header.
        classMain.findViewById(R.id.prompts_feed_filter_header_layout).findViewById(R.id.switcher_calendar_button).performClick();
        View decor = classMain.getWindow().getDecorView();
        // The seeded activity was assigned two days ago, which may lie in the month before.
        java.time.LocalDate assigned = java.time.LocalDate.now().minusDays(2);
        // For example, on the 1st of a month, two days earlier falls in the month before, so the
        // left button is pressed once to show that month. From the 3rd on, the current month
        // already holds the date. Comparing only the Month value is enough here, since December
        // and January also differ.
        if (assigned.getMonth() != java.time.LocalDate.now().getMonth()) {
            idleUntil(() -> decor.findViewById(R.id.left_button).isShown());
            decor.findViewById(R.id.left_button).performClick();
        }
        // A day cell reads the day number, a newline and the count, so an assigned date on the
        // 28th gives "28\n1 activity".
        String day = assigned.getDayOfMonth() + "\n1 activity";
        idleUntil(() -> findText(decor, day) != null);
        Set<String> cells = new HashSet<>();
        collectTexts(decor, cells);
        assertTrue(cells.toString(), cells.contains(day));
        ((View) findText(decor, day).getParent()).performClick();
        // Clicking the cell's parent opens a dialog that lists that day's activities, and the wait
        // runs until it shows the title.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Draw your favourite animal") != null);
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.grid_view);
        // Exactly one activity falls on that day.
        assertEquals(1, grid.getAdapter().getCount());
        // The first grid item is clicked with position 0 and id 0.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent details = nextStarted(classMain);
        assertEquals(PromptDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The started intent carries the whole Prompt, serialized under "RESULT_KEY_PROMPT", and
        // its name must match the title.
        assertEquals("Draw your favourite animal", ((Prompt) details.getSerializableExtra("RESULT_KEY_PROMPT")).name);
    }

    /**
     * Walks the tree depth-first, testing each parent before its children and the children in
     * index order. It returns the first TextView whose whole text equals text exactly, or null if
     * none does. For views that are not a ViewGroup, the instanceof test in the loop condition
     * skips the loop.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the details' row of the named student. */
    private static Set<String> assigneeRowTexts(View v, String name) {
        // The walk stops at each PromptAssigneeResponseLayout and collects that row's texts,
        // keeping them only if they include name exactly; otherwise it returns an empty set. The
        // sets from all matching rows are merged, so a name that is not found gives an empty set.
        Set<String> texts = new HashSet<>();
        if (v instanceof PromptAssigneeResponseLayout) {
            collectTexts(v, texts);
            return texts.contains(name) ? texts : new HashSet<>();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts.addAll(assigneeRowTexts(((ViewGroup) v).getChildAt(i), name));
        }
        return texts;
    }

    /**
     * Returns the first PromptViewLayout in depth-first order, or null. A card's inside is never
     * searched, so nested cards are not reached.
     */
    private static View findCard(View v) {
        if (v instanceof PromptViewLayout) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findCard(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * All of this class's teacher sign-ins share these credentials, and the returned screen is
     * cast to the class home.
     */
    private ClassMainActivity signInTeacher() {
        return (ClassMainActivity) Screens.signInToHome("teacher", "teacher@example.com", "teacherpass");
    }
}
