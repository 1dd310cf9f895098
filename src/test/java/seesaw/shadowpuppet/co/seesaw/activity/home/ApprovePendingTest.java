/*
 * Drives a signed-in teacher's class home through the approval controls and checks each action
 * both on screen and in the StandInApiServer's store. Each test starts a fresh server in
 * startServer and points NetworkAdaptor's endpoints at it; stopServer closes the screens and then
 * stops that server. The first test approves a pending comment on the welcome post. It then
 * approves one pending post, rejects another after a Delete confirmation and approves the rest
 * through the footer's dialog, while the banner count falls from 3 to 1 and then hides. The second
 * test turns on the revise-and-resubmit-flow flag, deletes the pending comment and sends a post
 * back, first meeting the plus promo and then, on a paid plan, succeeding.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static seesaw.shadowpuppet.co.seesaw.Screens.card;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.Screens.signInToHome;
import static seesaw.shadowpuppet.co.seesaw.Screens.start;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import apiserver.StandInApiServer;
import apiserver.StoreSetup;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.views.ApprovalControlView;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher approves a pending comment, then approves, rejects and approves all pending posts. */
@RunWith(RobolectricTestRunner.class)
public class ApprovePendingTest {
    /**
     * Full texts of the three pending posts the banner counts at the start. The approval helper
     * finds rows through card by these texts, so each must be the whole string the feed shows.
     */
    private static final String SCIENCE = "Science notes: water boils at 100 degrees Celsius.";
    private static final String POEM = "Ben's poem about autumn leaves.";
    private static final String MAP = "Cleo's map of the school garden.";

    /**
     * Replaced in every startServer call, so each test talks to its own server and store.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        // Port 0 is passed, and the port the server is actually bound to is read back with
        // getPort, so the app's requests reach this test's server.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    /**
     * JUnit runs this after every test, pass or fail, so the next test starts with no screens open
     * and a new server.
     */
    @After
    public void stopServer() {
        seesaw.shadowpuppet.co.seesaw.Screens.closeAll();
        server.stop();
    }

    @Test
    public void teacherApprovesAndRejectsPendingPostsAndComments() {
        // This teacher account sees three pending posts and a pending comment on the welcome post,
        // which the counts below rely on.
        Activity home = signInToHome("teacher", "teacher@example.com", "teacherpass");
        AbsListView feed = home.findViewById(R.id.items_list_view);
        TextView pending = home.findViewById(R.id.approval_posts_description);
        // The banner is read only once it is shown; 3 counts SCIENCE, POEM and MAP.
        idleUntil(() -> pending.isShown());
        assertEquals("3 posts are waiting for approval", pending.getText().toString());

        // The pending comment, in the welcome post's comments.
        String welcome = server.getStore().itemIdStartingWith("Welcome to Room 12!");
        card(feed, "Welcome to Room 12! This journal is where we share our work with families.")
                .findViewById(R.id.comment_button).performClick();
        // The comment button asks the home screen to start another activity; that intent is taken
        // with nextStarted and brought up with start.
        Activity comments = start(nextStarted(home));
        idleUntil(() -> comments.findViewById(R.id.comments_list_view) != null);   // built once the item has loaded
        ListView list = comments.findViewById(R.id.comments_list_view);
        // The wait is for at least two rows. The last row is then scrolled into view and the main
        // looper idled, because a ListView only has child views for rows on screen, and the
        // pending comment's row must be a child before approval can reach it.
        idleUntil(() -> list.getAdapter() != null && list.getCount() > 1);
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        approval(list, "Thank you for the welcome!").approveButton.performClick();
        // commentTexts prefixes each text with a sign; the wait ends once the first comment
        // carries '+', and the assertion pins the whole list to that one approved comment.
        idleUntil(() -> server.getStore().commentTexts(welcome, false).get(0).startsWith("+"));
        assertEquals(List.of("+Thank you for the welcome!"), server.getStore().commentTexts(welcome, false));

        // The footer opens the pending posts.
        home.findViewById(R.id.approval_posts_layout).performClick();
        // The footer tap brings the pending cards into the feed; MAP showing is the sign they are
        // listed before SCIENCE is approved.
        idleUntil(() -> card(feed, MAP) != null);
        approval(feed, SCIENCE).approveButton.performClick();
        // Index 2 of the item's state reads 1 once the post is approved. The cast is needed
        // because the entry comes back as an Object, and assertEquals compares it with a boxed
        // Integer 1.
        idleUntil(() -> (int) server.getStore().itemState(server.getStore().itemIdStartingWith("Science")).get(2) == 1);
        assertEquals(1, server.getStore().itemState(server.getStore().itemIdStartingWith("Science")).get(2));
        // The banner changes only after the server answers, so its text is waited on before the
        // exact comparison: 3 pending minus one approved gives 2.
        idleUntil(() -> pending.getText().toString().startsWith("2 "));
        assertEquals("2 posts are waiting for approval", pending.getText().toString());

        // The poem's id is taken while the post still exists, so its removal can be checked
        // afterwards.
        String poem = server.getStore().itemIdStartingWith(POEM);
        // Rejecting opens a confirmation; the latest dialog's Delete button removes the post,
        // after which itemState gives null for its id.
        approval(feed, POEM).rejectButton.performClick();
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete").performClick();
        idleUntil(() -> server.getStore().itemState(poem) == null);
        assertNull(server.getStore().itemState(poem));
        idleUntil(() -> pending.getText().toString().startsWith("1 "));
        // At a count of 1 the banner uses the singular "post is".
        assertEquals("1 post is waiting for approval", pending.getText().toString());

        // With MAP the only one left, this footer tap is answered through the latest dialog's
        // Approve button, which approves MAP.
        home.findViewById(R.id.approval_posts_layout).performClick();
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Approve").performClick();
        String map = server.getStore().itemIdStartingWith(MAP);
        idleUntil(() -> (int) server.getStore().itemState(map).get(2) == 1);
        assertEquals(1, server.getStore().itemState(map).get(2));
        // Once nothing is pending, the banner is hidden rather than showing a count of 0.
        idleUntil(() -> !pending.isShown());
        assertTrue(!pending.isShown());
    }

    @Test
    public void teacherSendsBackPendingPostAndDeletesPendingComment() {
        // The flag is set at the server before the teacher signs in.
        StoreSetup.setFeatureFlag(server, "revise-and-resubmit-flow", true);
        Activity home = signInToHome("teacher", "teacher@example.com", "teacherpass");
        AbsListView feed = home.findViewById(R.id.items_list_view);

        // A pending comment deleted, after confirming.
        String welcome = server.getStore().itemIdStartingWith("Welcome to Room 12!");
        card(feed, "Welcome to Room 12! This journal is where we share our work with families.")
                .findViewById(R.id.comment_button).performClick();
        Activity comments = start(nextStarted(home));
        idleUntil(() -> comments.findViewById(R.id.comments_list_view) != null);   // built once the item has loaded
        ListView list = comments.findViewById(R.id.comments_list_view);
        idleUntil(() -> list.getAdapter() != null && list.getCount() > 1);
        list.setSelection(list.getCount() - 1);
        ShadowLooper.idleMainLooper();
        // Here the comment's reject button is used and confirmed with Yes; the store then lists no
        // comments at all for the welcome post, approved or pending.
        approval(list, "Thank you for the welcome!").rejectButton.performClick();
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes").performClick();
        idleUntil(() -> server.getStore().commentTexts(welcome, false).isEmpty());
        assertEquals(List.of(), server.getStore().commentTexts(welcome, false));

        // Send back as draft: without the plan the promo shows first.
        home.findViewById(R.id.approval_posts_layout).performClick();
        idleUntil(() -> card(feed, POEM) != null);
        // Without a paid plan the send-back tap starts PlusPromoActivity. The poem's state at
        // index 2 stays 0, so nothing was sent back.
        approval(feed, POEM).sendBackButton.performClick();
        assertEquals(PlusPromoActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        String poem = server.getStore().itemIdStartingWith(POEM);
        assertEquals(0, server.getStore().itemState(poem).get(2));

        // Test code alone sets the plan to paid; the teacher signs in again and sends the poem back.
        server.getStore().setPlan("teacher@example.com", "paid");
        // After logging out and signing in again there is a new home screen, so the feed and
        // banner views are looked up again instead of reusing those of the previous screen.
        Session.getInstance().logout();
        home = signInToHome("teacher", "teacher@example.com", "teacherpass");
        AbsListView pendingFeed = home.findViewById(R.id.items_list_view);
        TextView pending = home.findViewById(R.id.approval_posts_description);
        idleUntil(() -> pending.isShown());
        home.findViewById(R.id.approval_posts_layout).performClick();
        idleUntil(() -> card(pendingFeed, POEM) != null);
        approval(pendingFeed, POEM).sendBackButton.performClick();
        // With the paid plan the same tap sends the poem back: index 2 reaches -2 and the author
        // is still Ben.
        idleUntil(() -> (int) server.getStore().itemState(poem).get(2) == -2);
        assertEquals(-2, server.getStore().itemState(poem).get(2));
        assertEquals("Ben", server.getStore().itemStartingWith(POEM).get("author"));
        // The poem has left the pending list, so the banner drops from 3 to 2.
        idleUntil(() -> pending.getText().toString().startsWith("2 "));
        assertEquals("2 posts are waiting for approval", pending.getText().toString());
    }

    /** The approve/delete control of the row showing the text. */
    private static ApprovalControlView approval(AbsListView list, String text) {
        // The row is found by card and the control by id inside that row, so the buttons pressed
        // belong to that row and not to another card.
        return card(list, text).findViewById(R.id.approval_control);
    }
}
