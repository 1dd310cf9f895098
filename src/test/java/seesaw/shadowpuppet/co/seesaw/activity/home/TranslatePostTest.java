/*
 * Drives the home feed and the comments screen through Robolectric against a local API server, and
 * checks that Spanish text is translated in place. Before each test a new server starts and the
 * app's network singleton is pointed at it. After each test every screen is closed and the server
 * is stopped. The parent test translates a post on its card, opens that card's comments and
 * translates the third comment. The teacher test opens the pending-approval feed and translates
 * one row. Both poll with idleUntil until the asynchronous responses show, and read what is
 * visible through the text helper.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seesaw.shadowpuppet.co.seesaw.Screens.card;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.Screens.signInToHome;
import static seesaw.shadowpuppet.co.seesaw.Screens.start;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A parent translates a Spanish post on its card, then its comments in the comments list; a teacher a pending comment. */
@RunWith(RobolectricTestRunner.class)
public class TranslatePostTest {
    /**
     * The card is found by this exact text; after translation the same card is found by this text
     * with the "[es>en] " prefix.
     */
    private static final String POST = "Hoy Ben leyo un cuento a la clase.";

    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        // The endpoint is built from getPort rather than from the argument given to start, so it
        // follows whatever port the server reports.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        // Screens opened through the Screens helpers are closed before the server stops.
        seesaw.shadowpuppet.co.seesaw.Screens.closeAll();
        server.stop();
    }

    @Test
    public void parentTranslatesPostAndComments() {
        Activity home = signInToHome("parent", "parent@example.com", "parentpass");
        AbsListView feed = home.findViewById(R.id.items_list_view);
        // The card is looked up by its original text. Once it is translated, it has to be found
        // again by its new text.
        View card = card(feed, POST);
        findButton(card, "See Translation").performClick();
        // Translation arrives asynchronously, so the whole feed is polled until the prefixed text
        // appears anywhere in it.
        idleUntil(() -> text(feed).contains("[es>en] " + POST));
        String shown = text(card(feed, "[es>en] " + POST));
        // The card's text is the assertion message, so a failure prints what the card held. The
        // Show Original label marks the translated state.
        assertTrue(shown, shown.contains("Show Original"));

        card(feed, "[es>en] " + POST).findViewById(R.id.comment_button).performClick();
        // The comment button starts the comments screen by intent; nextStarted takes that intent
        // from home and start builds the activity.
        Activity comments = start(nextStarted(home));
        idleUntil(() -> comments.findViewById(R.id.comments_list_view) != null);
        ListView list = comments.findViewById(R.id.comments_list_view);
        // A count of 3 means the comments have loaded; the comment checked below sits at position
        // 2.
        idleUntil(() -> list.getAdapter() != null && list.getCount() == 3);
        // Selecting position 2 brings that row into the list, and idling the looper lets the list
        // lay it out before its text is read.
        list.setSelection(2);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(text(list).contains("Muy bien, Ben!"));
        findButton(comments.getWindow().getDecorView(), "See Translation").performClick();
        idleUntil(() -> {
            // Selection is applied again on every poll, so the third row stays laid out while the
            // list updates.
            list.setSelection(2);
            return text(list).contains("[es>en] Muy bien, Ben!");
        });
        assertTrue(text(list).contains("[es>en] Muy bien, Ben!"));
        assertEquals("Show Original", ((android.widget.Button) comments.findViewById(R.id.translate_button)).getText().toString());
    }

    @Test
    public void teacherTranslatesPendingComment() {
        Activity home = signInToHome("teacher", "teacher@example.com", "teacherpass");
        AbsListView feed = home.findViewById(R.id.items_list_view);
        idleUntil(() -> home.findViewById(R.id.approval_posts_description).isShown());
        home.findViewById(R.id.approval_posts_layout).performClick();
        // The pending feed replaces the journal once it has loaded.
        View[] rows = new View[1];
        // The row goes into a one-element array because the lambda can only capture effectively
        // final locals. The poll both finds and keeps the row, and it also requires the row's
        // translate button.
        idleUntil(() -> (rows[0] = card(feed, "Gracias, maestra!")) != null && findButton(rows[0], "See Translation") != null);
        View row = rows[0];
        // The kept row view is used from here on, because its text changes once it is translated
        // and a lookup by the old text would fail.
        findButton(row, "See Translation").performClick();
        idleUntil(() -> text(row).contains("[es>en] Gracias, maestra!"));
        assertTrue(text(row), text(row).contains("[es>en] Gracias, maestra!"));
        assertEquals("Show Original", ((android.widget.Button) row.findViewById(R.id.translate_button)).getText().toString());
    }

    /**
     * Joins every text collectTexts gathers under v with newlines, so a contains check matches
     * text anywhere in that subtree.
     */
    private static String text(View v) {
        List<String> out = new ArrayList<>();
        collectTexts(v, out);
        return String.join("\n", out);
    }
}
