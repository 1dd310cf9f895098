package seesaw.shadowpuppet.co.seesaw.family.journals.view.fragment;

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

import java.util.LinkedHashSet;
import java.util.Set;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.Screens;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** F4: a parent opens the Journals tab, picks Ben, then his class, and reads his posts there. */
@RunWith(RobolectricTestRunner.class)
public class ParentBrowsesChildJournalTest {
    private StandInApiServer server;

    @Before
    public void setUp() {
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        server.stop();
    }

    /** The texts of every row of the list, scrolling through it. */
    private static Set<String> texts(AbsListView feed) {
        Set<String> shown = new LinkedHashSet<>();
        for (int position = 0; position < feed.getAdapter().getCount(); position++) {
            feed.setSelection(position);
            ShadowLooper.idleMainLooper();
            collectTexts(feed, shown);
        }
        return shown;
    }

    @Test
    public void parentReadsOneChildsPostsInOneClass() {
        Activity home = Screens.signInToHome("parent", "parent@example.com", "parentpass");
        ShadowDialog.getLatestDialog().findViewById(R.id.walkthrough_fragment_dialog_btn_exit).performClick();
        ((TabLayout) home.findViewById(R.id.view_tablayout)).getTabAt(1).select();
        RecyclerView children = home.findViewById(R.id.fragment_journals_children_rv);
        idleUntil(() -> children.getChildCount() == 1);
        children.getChildAt(0).performClick();

        View journals = home.findViewById(R.id.fragment_journals_root_container);
        idleUntil(() -> {
            RecyclerView classes = journals.findViewById(R.id.fragment_classes_journals);
            return classes != null && classes.getChildCount() == 1;
        });
        RecyclerView classes = journals.findViewById(R.id.fragment_classes_journals);
        Set<String> classRow = new LinkedHashSet<>();
        collectTexts(classes, classRow);
        assertTrue(classRow.toString(), classRow.contains("Room 12"));
        classes.getChildAt(0).performClick();

        idleUntil(() -> {
            AbsListView feed = journals.findViewById(R.id.items_list_view);
            return feed != null && feed.getAdapter() != null && feed.getAdapter().getCount() > 3;
        });
        Set<String> posts = texts(journals.findViewById(R.id.items_list_view));
        assertTrue(posts.toString(), posts.contains("Ben explained to the whole class how he solved the fraction puzzle."));
        assertTrue(posts.contains("Reading journal 1"));
        assertFalse(posts.contains("Cleo and Ava built a paper bridge that held 20 coins."));
        assertFalse(posts.contains("Ben's poem about autumn leaves."));
    }
}
