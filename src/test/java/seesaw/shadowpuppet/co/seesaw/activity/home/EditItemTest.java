/*
 * Exercises the card's "..." menu on a signed-in teacher's feed and checks each result against the
 * StandInApiServer's store. menu opens a card's popup and calls its click listener with the chosen
 * entry, and row turns a text into a list position so list items can be clicked by position. The
 * first test edits people, moves the date a week back, copies a post, exports it to PDF and
 * deletes another card; the copy's editor intent is kept from the copy step and started only after
 * the delete, when the copy is tagged. The second test edits the note text in the editor and files
 * the bridge card in Science.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.card;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.Screens.signInToHome;
import static seesaw.shadowpuppet.co.seesaw.Screens.start;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.dialogTexts;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.tapRightButton;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.tapStudent;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TagStudentActivity;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher re-tags, re-dates, copies, exports and deletes cards through the card's "..." menu. */
@RunWith(RobolectricTestRunner.class)
public class EditItemTest {
    /**
     * Full texts of the two cards these tests act on; menu reaches them through card by text.
     */
    private static final String BEN = "Ben explained to the whole class how he solved the fraction puzzle.";
    private static final String BRIDGE = "Cleo and Ava built a paper bridge that held 20 coins.";

    private StandInApiServer server;

    @Before
    public void startServer() {
        // Each test gets its own server, and NetworkAdaptor sends the app's requests to the port
        // that server reports.
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        seesaw.shadowpuppet.co.seesaw.Screens.closeAll();
        server.stop();
    }

    @Test
    public void teacherEditsPeopleDateCopiesAndDeletes() {
        Activity home = signInToHome("teacher", "teacher@example.com", "teacherpass");
        AbsListView feed = home.findViewById(R.id.items_list_view);
        String ben = server.getStore().itemIdStartingWith("Ben explained");
        // Cleo's person id is fetched before tagging so it can be compared with the item's tag
        // list afterwards.
        String cleo = server.getStore().personId("Cleo D");

        // Edit people: tag Cleo too.
        menu(feed, BEN, R.id.action_feed_item_edit_people);
        // The intent is kept because the tagging screen's result is handed back to the home screen
        // for it by hand below.
        Intent tagIntent = nextStarted(home);
        Activity tagging = start(tagIntent);
        ListView students = tagging.findViewById(R.id.class_filter_list_view);
        idleUntil(() -> row(students, "Cleo D") >= 0);
        int position = row(students, "Cleo D");
        // performItemClick needs the child view, which is the list position minus the first
        // visible position. For example, with position 3 first on screen and Cleo at position 5,
        // child 2 is clicked with position 5.
        students.performItemClick(students.getChildAt(position - students.getFirstVisiblePosition()), position, 0);
        ((ViewGroup) tagging.findViewById(R.id.right_container)).getChildAt(0).performClick();
        // After the first button in right_container confirms the picks, the tagging screen
        // finishing shows the save went through.
        idleUntil(tagging::isFinishing);
        // Index 3 of itemState holds person ids; after the edit it must be exactly Ben C then Cleo
        // D, in that order.
        assertEquals(List.of(server.getStore().personId("Ben C"), cleo), server.getStore().itemState(ben).get(3));
        // Activities built separately do not pass results to each other, so receiveResult gives
        // the home screen the result code and intent the tagging screen set.
        shadowOf(home).receiveResult(tagIntent, shadowOf(tagging).getResultCode(), shadowOf(tagging).getResultIntent());

        // Edit date: a week ago.
        menu(feed, BEN, R.id.action_feed_item_edit_date);
        // The date entry shows a DatePickerDialog as the latest dialog; it is set to seven days
        // before now and confirmed with the positive button.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        picker.updateDate(weekAgo.get(Calendar.YEAR), weekAgo.get(Calendar.MONTH), weekAgo.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected time is in seconds as a double, and the stored value may differ from it by
        // under 3600 seconds. For example, an expected 1,000,000,000.5 accepts anything strictly
        // between 999,996,400.5 and 1,000,003,600.5.
        double week = weekAgo.getTimeInMillis() / 1000.0;
        idleUntil(() -> Math.abs((double) server.getStore().itemState(ben).get(1) - week) < 3600);
        assertTrue(Math.abs((double) server.getStore().itemState(ben).get(1) - week) < 3600);

        // Copy & edit: the copy is made and opens in the editor.
        menu(feed, BEN, R.id.action_feed_item_duplicate);
        // The copy already exists at the store when the editor intent is sent: two items now start
        // with "Ben explained".
        Intent editor = nextStarted(home);
        assertEquals(2, server.getStore().itemIdsStartingWith("Ben explained").size());
        assertTrue(editor.getComponent().getClassName(), editor.getComponent().getClassName().endsWith("ComposeItemActivity"));

        // Export to PDF: the stand-in makes a PDF of the text, which the viewer opens.
        menu(feed, BEN, R.id.action_feed_item_export_to_pdf);
        // The export starts a viewer whose pdf_url extra must name a .pdf file.
        Intent pdf = nextStarted(home);
        assertTrue(pdf.getComponent().getClassName().endsWith("PdfViewerActivity"));
        assertTrue(pdf.getStringExtra("pdf_url").endsWith(".pdf"));
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Activity viewer = start(pdf);
        TextView page = viewer.findViewById(R.id.pdf_page_label);
        // The page label stays empty until the PDF is loaded; "1/1" means page one of one.
        idleUntil(() -> page.getText().length() > 0);
        assertEquals("1/1", page.getText().toString());

        // Delete, after confirming: the card leaves.
        String bridge = server.getStore().itemIdStartingWith("Cleo and Ava");
        // Deleting asks for confirmation; the Delete button in the latest dialog confirms it.
        menu(feed, BRIDGE, R.id.action_feed_item_delete_item);
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete").performClick();
        idleUntil(() -> server.getStore().itemState(bridge) == null);
        assertNull(server.getStore().itemState(bridge));
        ShadowLooper.idleMainLooper();
        List<String> shown = new ArrayList<>();
        // Only rows on screen are children of the feed, so each position is selected in turn and
        // the looper idled before texts are collected. This way texts from every card land in
        // shown, whatever the feed's length.
        for (int p = 0; p < feed.getCount(); p++) {
            feed.setSelection(p);
            ShadowLooper.idleMainLooper();
            collectTexts(feed, shown);
        }
        assertTrue(shown.contains(BEN));
        // BRIDGE must be missing at every position, while BEN being found shows the feed still
        // lists its other cards.
        assertTrue(!shown.contains(BRIDGE));

        // Back in the copy's editor she picks Ava: the copy is tagged with the student picked.
        Activity copy = start(editor);
        // The right toolbar button on the copy's editor starts the student picker, which is then
        // started from the intent the editor sent.
        tapRightButton(copy);
        Activity copyTags = start(nextStarted(copy));
        ListView picks = copyTags.findViewById(R.id.class_filter_list_view);
        idleUntil(() -> picks.getAdapter() != null && picks.getAdapter().getCount() > 3);
        tapStudent(picks, "Ava");
        tapRightButton(copyTags);
        // Index 1 of the ids starting with "Ben explained" is taken as the copy.
        String copyId = server.getStore().itemIdsStartingWith("Ben explained").get(1);
        List<String> ava = List.of(server.getStore().personId("Ava L"));
        // The copy's tags must be exactly Ava L's id, with no other person on it.
        idleUntil(() -> ava.equals(server.getStore().itemState(copyId).get(3)));
        assertEquals(ava, server.getStore().itemState(copyId).get(3));
    }

    @Test
    public void teacherEditsItemAndRefilesIt() {
        // External storage is marked mounted before anything starts in this test, as the first
        // test does before the PDF viewer.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Activity home = signInToHome("teacher", "teacher@example.com", "teacherpass");
        AbsListView feed = home.findViewById(R.id.items_list_view);
        String ben = server.getStore().itemIdStartingWith("Ben explained");

        // Edit: the note opens in the editor; the upload replaces the item at the stand-in.
        menu(feed, BEN, R.id.action_feed_item_edit_item);
        // The edit entry must start ComposeItemActivity itself, checked against the full class
        // name.
        Intent composeIntent = nextStarted(home);
        assertEquals(ComposeItemActivity.class.getName(), composeIntent.getComponent().getClassName());
        Activity compose = start(composeIntent);
        compose.findViewById(R.id.notebook_button).performClick();
        // The note screen's intent is kept so its result can be given back to the editor by hand.
        Intent noteIntent = nextStarted(compose);
        Activity note = start(noteIntent);
        EditText field = note.findViewById(R.id.edit_text);
        // The note screen opens holding the card's current text.
        assertEquals(BEN, field.getText().toString());
        field.setText(BEN + " Well done!");
        tapRightButton(note);
        // The note's result is delivered to the editor before the editor's right button uploads,
        // so the upload carries the edited text.
        shadowOf(compose).receiveResult(noteIntent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        tapRightButton(compose);
        // The upload ends in an "Item Updated!" dialog; on failure, the message shows every text
        // dialogTexts found.
        idleUntil(() -> dialogTexts().contains("Item Updated!"));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Item Updated!"));
        Map<String, Object> edited = server.getStore().itemStartingWith("Ben explained");
        assertEquals(BEN + " Well done!", edited.get("text"));
        // The item is looked up by text again; after one edit its version reads 2 and its text has
        // the appended words.
        assertEquals(2, edited.get("version"));

        // Edit folders: file the bridge in Science.
        String bridge = server.getStore().itemIdStartingWith("Cleo and Ava");
        menu(feed, BRIDGE, R.id.action_feed_item_edit_folder);
        Activity filing = start(nextStarted(home));
        ListView folders = filing.findViewById(R.id.assign_tags_list_view);
        idleUntil(() -> row(folders, "Science") >= 0);
        int science = row(folders, "Science");
        // Same child-index arithmetic as for Cleo: list position minus first visible position.
        folders.performItemClick(folders.getChildAt(science - folders.getFirstVisiblePosition()), science, 0);
        tapRightButton(filing);
        idleUntil(filing::isFinishing);
        // folderNamesOf must list Science and nothing else for the bridge.
        assertEquals(List.of("Science"), server.getStore().folderNamesOf(bridge));
    }

    /**
     * Taps the card's more button, then calls the latest popup menu's click listener directly with
     * the menu item for the entry id. The main looper is idled afterwards so work the listener
     * posts runs before the test goes on.
     */
    private static void menu(AbsListView feed, String text, int entry) {
        card(feed, text).findViewById(R.id.more_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(entry));
        ShadowLooper.idleMainLooper();
    }

    /** The list position showing the text, or -1. */
    private static int row(ListView list, String text) {
        // Only the list's current children are searched, so a row scrolled off screen gives -1. A
        // match is turned back into a list position: with position 3 first on screen, a match at
        // child 2 returns 5.
        for (int c = 0; c < list.getChildCount(); c++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(c), texts);
            if (texts.contains(text)) {
                return list.getFirstVisiblePosition() + c;
            }
        }
        return -1;
    }
}
