package seesaw.shadowpuppet.co.seesaw.family.journals.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.Screens;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.FeedObjectsAdaptorRowData;
import seesaw.shadowpuppet.co.seesaw.family.feed.view.FamilyFolderSelectorActivity;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * A parent opens the Journals tab, picks Ben, then his class, and reads his posts there, then
 * only those of one folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentBrowsesChildJournalTest {
    /**
     * Started fresh for each test and stopped in tearDown.
     */
    private StandInApiServer server;

    @Before
    public void setUp() {
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        // Screens are closed before the server stops.
        Screens.closeAll();
        server.stop();
    }

    /** The texts of every row of the list, scrolling through it. */
    private static Set<String> texts(AbsListView feed) {
        // Keeps first-seen order and drops repeats, since rows still on screen after a scroll are
        // collected again.
        Set<String> shown = new LinkedHashSet<>();
        for (int position = 0; position < feed.getAdapter().getCount(); position++) {
            // Scrolling to each position makes the list create views for rows that were off
            // screen, since only visible rows have views.
            feed.setSelection(position);
            // Lets the scroll lay out before texts are read.
            ShadowLooper.idleMainLooper();
            collectTexts(feed, shown);
        }
        return shown;
    }

    /** The texts of the posts the list holds (its adapter's rows), read without scrolling. */
    private static List<String> posts(AbsListView feed) {
        List<String> out = new ArrayList<>();
        // Rechecks the adapter each pass, and gives an empty list while there is none, so it can
        // be polled before the feed is set up.
        for (int i = 0; feed.getAdapter() != null && i < feed.getAdapter().getCount(); i++) {
            Object row = feed.getAdapter().getItem(i);
            // Only rows of this type that carry an item count as posts; other rows are skipped.
            if (row instanceof FeedObjectsAdaptorRowData && ((FeedObjectsAdaptorRowData) row).item != null) {
                out.add(((FeedObjectsAdaptorRowData) row).item.text);
            }
        }
        return out;
    }

    @Test
    public void parentReadsOneChildsPostsInOneClass() {
        Activity home = Screens.signInToHome("parent", "parent@example.com", "parentpass");
        // Closes the walkthrough dialog that opens over home after this sign-in.
        ShadowDialog.getLatestDialog().findViewById(R.id.walkthrough_fragment_dialog_btn_exit).performClick();
        ((TabLayout) home.findViewById(R.id.view_tablayout)).getTabAt(1).select();
        RecyclerView children = home.findViewById(R.id.fragment_journals_children_rv);
        // Waits until both children's rows are laid out; the first row is the one the checks treat
        // as Ben.
        idleUntil(() -> children.getChildCount() == 2);
        children.getChildAt(0).performClick();

        View journals = home.findViewById(R.id.fragment_journals_root_container);
        // The classes list is looked up again on each pass, because its view may not exist until
        // the child's journal has loaded.
        idleUntil(() -> {
            RecyclerView classes = journals.findViewById(R.id.fragment_classes_journals);
            return classes != null && classes.getChildCount() == 1;
        });
        RecyclerView classes = journals.findViewById(R.id.fragment_classes_journals);
        Set<String> classRow = new LinkedHashSet<>();
        collectTexts(classes, classRow);
        assertTrue(classRow.toString(), classRow.contains("Room 12"));
        classes.getChildAt(0).performClick();

        // Waits until the class feed has more than three rows.
        idleUntil(() -> {
            AbsListView feed = journals.findViewById(R.id.items_list_view);
            return feed != null && feed.getAdapter() != null && feed.getAdapter().getCount() > 3;
        });
        Set<String> posts = texts(journals.findViewById(R.id.items_list_view));
        assertTrue(posts.toString(), posts.contains("Ben explained to the whole class how he solved the fraction puzzle."));
        assertTrue(posts.contains("Reading journal 1"));
        // Neither post may appear in this feed, which shows it is narrowed by child and class.
        assertFalse(posts.contains("Cleo and Ava built a paper bridge that held 20 coins."));
        assertFalse(posts.contains("Ben's poem about autumn leaves."));

        // The filter bar opens the folder picker; Math leaves only Ben's Math posts of the class.
        journals.findViewById(R.id.filter_class_bar).performClick();
        // Screens.start builds the activity the filter bar started.
        Activity picker = Screens.start(Screens.nextStarted(home));
        assertEquals(FamilyFolderSelectorActivity.class, picker.getClass());
        RecyclerView folders = picker.findViewById(R.id.basic_toolbar_recyclerview_rv);
        // Waits until all three folder rows are laid out.
        idleUntil(() -> folders.getChildCount() == 3);
        Set<String> names = new LinkedHashSet<>();
        collectTexts(folders, names);
        assertTrue(names.toString(), names.containsAll(List.of("Math", "Reading", "Science")));
        // The first folder row is Math, as the expected posts below show.
        folders.getChildAt(0).performClick();
        // Choosing a folder closes the picker.
        assertTrue(picker.isFinishing());
        AbsListView feed = journals.findViewById(R.id.items_list_view);
        // Polls the adapter rows until the Math posts are in and the Reading post is gone, meaning
        // the feed has reloaded with the filter.
        idleUntil(() -> posts(feed).contains("Math practice 3") && !posts(feed).contains("Reading journal 1"));
        Set<String> math = texts(feed);
        assertTrue(math.toString(), math.containsAll(List.of("Math practice 3", "Math practice 12")));
        // Set lookup is by exact string, so "Math practice 12" being present does not count as
        // "Math practice 1".
        assertFalse(math.contains("Math practice 1"));
        assertFalse(math.contains("Ben explained to the whole class how he solved the fraction puzzle."));
    }
}
