/*
 * Drives a teacher's class journal: paging to older posts, filtering by student and by folder
 * through the filter screen, and pulling to refresh back to the first page. It also covers the
 * tagged students screen, calendar mode with a day's posts, and a check that recreating the home
 * screen leaves a single journal list. The helpers read the journal in two ways. posts reads the
 * adapter's item rows without needing views, while journalTexts and rowShowing scroll row by row
 * so the list builds each card's views. runFrames steps the looper and the clock by hand, because
 * the pull header's animation keeps posting itself.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import in.srain.cube.views.ptr.PtrFrameLayout;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ClassFilterActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.TaggedStudentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.FeedObjectsAdaptorRowData;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher pages, refreshes and filters the class journal, then browses it as a calendar. */
@RunWith(RobolectricTestRunner.class)
public class TeacherBrowsesJournalTest {

    /**
     * A new server per test, so paging and filters always start from the same seeded posts.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        // Points the app at this test's server before any screen is opened.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** From the welcome screen through the email sign-in to the class home, as the teacher. */
    static ClassMainActivity signInAsTeacher() {
        // Goes through the same screens as signInTeacher in the skills test, but builds and
        // returns the class home itself.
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

    /** The texts the journal shows, scrolling through every row of it. */
    static Set<String> journalTexts(AbsListView feed) {
        // A LinkedHashSet, so texts seen at several scroll positions are kept only once, in the
        // order they were first seen.
        Set<String> shown = new LinkedHashSet<>();
        for (int position = 0; position < feed.getAdapter().getCount(); position++) {
            // Each selection is followed by an idle, so the list lays out the rows around that
            // position before their texts are collected.
            feed.setSelection(position);
            ShadowLooper.idleMainLooper();
            collectTexts(feed, shown);
        }
        return shown;
    }

    /** The texts of the posts the journal holds (its adapter's rows), read without scrolling. */
    private static List<String> posts(AbsListView feed) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < itemRows(feed); i++) {
            Object row = feed.getAdapter().getItem(i);
            // Rows that are not item rows, or whose item is null, are skipped, so only post texts
            // are returned.
            if (row instanceof FeedObjectsAdaptorRowData && ((FeedObjectsAdaptorRowData) row).item != null) {
                out.add(((FeedObjectsAdaptorRowData) row).item.text);
            }
        }
        return out;
    }

    private static int itemRows(AbsListView feed) {
        ListAdapter a = feed.getAdapter();
        // A missing adapter counts as 0 rows, so the waits can poll before the list is loaded.
        return a == null ? 0 : a.getCount();
    }

    @Test
    public void teacherPagesFiltersAndOpensCalendar() {
        ClassMainActivity home = signInAsTeacher();
        AbsListView feed = home.findViewById(R.id.items_list_view);
        // The first page is taken to be loaded once the list holds at least 20 rows.
        idleUntil(() -> itemRows(feed) >= 20);
        // Remembered, so that after pull to refresh the list can be checked to be back at this
        // size.
        int firstPage = itemRows(feed);

        // Scrolling to the end loads the next page, down to the oldest post.
        feed.setSelection(firstPage - 1);
        // Selecting the last row makes the journal load its next page; the wait ends when the
        // oldest reading post is there.
        idleUntil(() -> posts(feed).contains("Reading journal 12"));
        assertTrue(journalTexts(feed).contains("Reading journal 12"));

        // Filter by one student: the filter bar opens the filter screen, a tap on Ben.
        home.findViewById(R.id.filter_class_bar).performClick();
        Intent filterIntent = nextStarted(home);
        assertEquals(ClassFilterActivity.class.getName(), filterIntent.getComponent().getClassName());
        ClassFilterActivity filter = Robolectric.buildActivity(ClassFilterActivity.class, filterIntent).setup().get();
        AbsListView students = filter.findViewById(R.id.class_filter_list_view);
        // Four rows: the everyone row plus the three students.
        idleUntil(() -> itemRows(students) == 4);
        Set<String> rows = new LinkedHashSet<>();
        collectTexts(students, rows);
        assertTrue(rows.toString(), rows.containsAll(List.of("Ava L", "Ben C", "Cleo D")));
        // Child 2 is the second student's row; the filter screen closes on the tap.
        students.performItemClick(students.getChildAt(2), 2, 2);
        assertTrue(filter.isFinishing());

        // Waits until the feed holds this student's reading post and no longer holds the first
        // math post.
        idleUntil(() -> posts(feed).contains("Reading journal 1") && !posts(feed).contains("Math practice 1"));
        Set<String> bens = journalTexts(feed);
        assertTrue(bens.toString(), bens.contains("Ben explained to the whole class how he solved the fraction puzzle."));
        assertTrue(bens.contains("Reading journal 1"));
        assertFalse(bens.contains("Math practice 1"));

        // Back to everyone with the bar's clear button; pull to refresh shows the first page again.
        home.findViewById(R.id.listrow_filter_action_button).performClick();
        // The clear button drops the filter; the wait ends when a post from the whole class is
        // back.
        idleUntil(() -> posts(feed).contains("Cleo and Ava built a paper bridge that held 20 coins."));
        // Loads a second page first, so the refresh has more than the first page to drop.
        feed.setSelection(itemRows(feed) - 1);
        idleUntil(() -> itemRows(feed) > firstPage);
        // Back to the top before pulling, with an idle so the list settles.
        feed.setSelection(0);
        ShadowLooper.idleMainLooper();
        PtrFrameLayout pull = home.findViewById(R.id.material_style_ptr_frame);
        pull.autoRefresh();
        // Runs until the refresh is over and the list has returned to the first page's size.
        runFrames(() -> !pull.isRefreshing() && itemRows(feed) == firstPage);
        // A predicate that never holds, so all 250 frames run and the header's scroller can finish
        // before the cards are read.
        runFrames(() -> false);
        assertEquals(firstPage, itemRows(feed));

        // Tagged names on a card open the tagged students.
        View card = rowShowing(feed, "Cleo and Ava built a paper bridge that held 20 coins.");
        card.findViewById(R.id.profile_layout).performClick();
        Intent taggedIntent = nextStarted(home);
        assertEquals(TaggedStudentsActivity.class.getName(), taggedIntent.getComponent().getClassName());
        Activity tagged = Robolectric.buildActivity(TaggedStudentsActivity.class, taggedIntent).setup().get();
        // The screen's title counts the students tagged on that card, two here.
        assertEquals("2 tagged students", tagged.getTitle().toString());

        // Filter by a folder: the folder button of the checked "everyone" row, then Math.
        home.findViewById(R.id.filter_class_bar).performClick();
        filter = Robolectric.buildActivity(ClassFilterActivity.class, nextStarted(home)).setup().get();
        AbsListView everyone = filter.findViewById(R.id.class_filter_list_view);
        idleUntil(() -> itemRows(everyone) == 4);
        // Child 0 is the everyone row, the checked one; its folder button opens the folder dialog.
        everyone.getChildAt(0).findViewById(R.id.folder_select_button).performClick();
        Dialog folders = ShadowDialog.getLatestDialog();
        AbsListView folderList = folders.findViewById(R.id.folder_list_view);
        Set<String> folderNames = new LinkedHashSet<>();
        // The set is not cleared between passes, so folder names collected on earlier passes still
        // count.
        idleUntil(() -> {
            collectTexts(folderList, folderNames);
            return folderNames.containsAll(List.of("Math", "Reading"));
        });
        assertTrue(folderNames.toString(), folderNames.containsAll(List.of("Math", "Reading")));
        // The first folder row is tapped; the filter screen then closes.
        folderList.performItemClick(folderList.getChildAt(0), 0, 0);
        assertTrue(filter.isFinishing());
        // Waits until the feed holds math posts and no reading post.
        idleUntil(() -> posts(feed).contains("Math practice 1") && !posts(feed).contains("Reading journal 1"));
        Set<String> math = journalTexts(feed);
        assertTrue(math.toString(), math.containsAll(List.of("Math practice 1", "Math practice 12")));
        assertFalse(math.contains("Ben explained to the whole class how he solved the fraction puzzle."));

        // The mode switcher shows the calendar: two Math posts a day on six days.
        home.findViewById(R.id.switcher_calendar_button).performClick();
        // Calendar mode should show six days labelled 2 items; the wait counts the shown labels
        // that contain that text.
        idleUntil(() -> textsContaining(home.getWindow().getDecorView(), "2 items").size() == 6);
        // No day has a single post, so no shown label contains 1 item.
        assertTrue(textsContaining(home.getWindow().getDecorView(), "1 item").isEmpty());

        // A day opens its posts; one of them opens full screen.
        ((View) textsContaining(home.getWindow().getDecorView(), "2 items").get(0).getParent()).performClick();
        // The day's dialog is a new one, so the wait ends once the latest dialog is no longer the
        // folder dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != folders);
        View dayDialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        idleUntil(() -> {
            AbsListView grid = dayDialog.findViewById(R.id.grid_view);
            // The day's grid may not exist yet, so it is looked up again on every pass until it
            // holds the day's two posts.
            return grid != null && itemRows(grid) == 2;
        });
        AbsListView grid = dayDialog.findViewById(R.id.grid_view);
        // The first post in the day's grid opens ItemActivity; the test checks which screen was
        // started.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent itemIntent = nextStarted(home);
        assertEquals(ItemActivity.class.getName(), itemIntent.getComponent().getClassName());
        Activity item = Robolectric.buildActivity(ItemActivity.class, itemIntent).setup().get();
        Set<String> shown = new LinkedHashSet<>();
        idleUntil(() -> {
            collectTexts(item.getWindow().getDecorView(), shown);
            return shown.stream().anyMatch(t -> t.startsWith("Math practice"));
        });
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("Math practice")));
    }

    @Test
    public void journalShowsOnceAfterTheScreenTurns() {
        // Only the home screen's intent is kept; a separately controlled home is built from it, so
        // it can be recreated.
        Intent homeIntent = signInAsTeacher().getIntent();
        ActivityController<ClassMainActivity> controller =
                Robolectric.buildActivity(ClassMainActivity.class, homeIntent).setup();
        // Waits for exactly one journal list with more than one row before the recreate.
        idleUntil(() -> journals(controller.get().getWindow().getDecorView()).size() == 1
                && itemRows(journals(controller.get().getWindow().getDecorView()).get(0)) > 1);

        // Turning the device makes the screen again, with the fragments it had.
        controller.recreate();
        // Two seconds of real time are allowed after the recreate, so fragment work that runs late
        // can still add a second list.
        long end = System.currentTimeMillis() + 2000;
        idleUntil(() -> System.currentTimeMillis() > end);
        List<AbsListView> journals = journals(controller.get().getWindow().getDecorView());
        assertEquals(1, journals.size());
    }

    /** The journal lists (feeds) under v. */
    private static List<AbsListView> journals(View v) {
        List<AbsListView> out = new ArrayList<>();
        // A view counts as a journal when its id matches; the search also goes on into its
        // children.
        if (v.getId() == R.id.items_list_view) {
            out.add((AbsListView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(journals(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Runs the main looper a frame at a time, moving the clock on 16 ms after each, for up to 4 s
     * of the clock: the pull header's scroller posts itself until its time is up.
     */
    private static void runFrames(BooleanSupplier until) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 250 frames of 16 ms, so the clock moves on by at most 4000 ms; the loop ends
        // early once the predicate holds.
        for (int frame = 0; frame < 250 && !until.getAsBoolean(); frame++) {
            // Runs at most 50 tasks per frame, so a task that posts itself again cannot keep the
            // loop from moving the clock.
            for (int task = 0; task < 50 && !looper.isIdle(); task++) {
                looper.runOneTask();
            }
            // Moving the clock on makes the delayed posts of the next frame due.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The journal row (card) that shows the given text. */
    private static View rowShowing(AbsListView feed, String text) {
        for (int position = 0; position < feed.getAdapter().getCount(); position++) {
            // Scrolls one position at a time and idles, so the card at each position gets its
            // views before its children are searched.
            feed.setSelection(position);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < feed.getChildCount(); i++) {
                if (!textsContaining(feed.getChildAt(i), text).isEmpty()) {
                    return feed.getChildAt(i);
                }
            }
        }
        // Fails the test with the missing text, once every position has been tried.
        throw new AssertionError("no row shows " + text);
    }

    /** The shown TextViews under v whose text contains the given text. */
    private static List<TextView> textsContaining(View v, String text) {
        List<TextView> out = new ArrayList<>();
        // Matches only views that are shown, on a substring of their text, so a label such as 2
        // items matches whatever text surrounds it.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(textsContaining(((ViewGroup) v).getChildAt(i), text));
            }
        }
        return out;
    }
}
