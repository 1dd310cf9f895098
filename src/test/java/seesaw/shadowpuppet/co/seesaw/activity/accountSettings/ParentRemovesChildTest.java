package seesaw.shadowpuppet.co.seesaw.activity.accountSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.Screens;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A parent opens Account settings from the drawer, then Manage children, and removes Ben. */
@RunWith(RobolectricTestRunner.class)
public class ParentRemovesChildTest {
    /**
     * Created in setUp and stopped in tearDown, so no stored data carries over between tests.
     */
    private StandInApiServer server;

    @Before
    public void setUp() {
        server = StandInApiServer.start(0);
        // The port is read back from the running server rather than fixed, so every request the
        // app makes in this test goes to this server.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        Screens.closeAll();
        server.stop();
    }

    /** The clickable view that holds the text under v (shown or not), or null. */
    private static View tappable(View v, String text) {
        // Text must match exactly, and visibility is never checked, so hidden views can match too;
        // the climb then stops at the first ancestor with a click listener, or at the topmost View
        // if none has one.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            View row = v;
            while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
                row = (View) row.getParent();
            }
            return row;
        }
        // Depth-first in child index order, so the first match in layout order wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = tappable(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void parentRemovesTheirChild() {
        Activity home = Screens.signInToHome("parent", "parent@example.com", "parentpass");
        // The walkthrough dialog that the parent sign-in leaves showing is closed with its exit
        // button before the drawer is used.
        ShadowDialog.getLatestDialog().findViewById(R.id.walkthrough_fragment_dialog_btn_exit).performClick();
        // The drawer row is found by the localized account-settings label and not by an id, then
        // tapped through its clickable ancestor.
        tappable(home.getWindow().getDecorView(), home.getString(R.string.account_settings)).performClick();
        Activity settings = Screens.start(Screens.nextStarted(home));
        settings.findViewById(R.id.manage_children_row).performClick();
        Activity manage = Screens.start(Screens.nextStarted(settings));
        assertEquals(RemoveChildrenActivity.class, manage.getClass());

        RecyclerView children = manage.findViewById(R.id.activity_remove_children_rv);
        // Rows are filled in asynchronously, so the test polls until exactly two child rows exist
        // before reading them.
        idleUntil(() -> children.getChildCount() == 2);
        Set<String> rows = new LinkedHashSet<>();
        collectTexts(children, rows);
        // The set keeps first-seen order and drops repeated texts; printing it as the failure
        // message shows what the rows really held.
        assertTrue(rows.toString(), rows.contains("Ben C"));
        // Row 0 is the one removed; the server check at the end expects only the other child to
        // remain.
        children.getChildAt(0).findViewById(R.id.listrow_remove_child_button).performClick();
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Screens.findButton(confirm, manage.getString(R.string.ok)).performClick();

        // The test waits for the list to shrink, then checks both the adapter count and the
        // server's store, so the screen, the data and the backend must all agree.
        idleUntil(() -> children.getChildCount() == 1);
        assertEquals(1, children.getAdapter().getItemCount());
        assertEquals(List.of("Mia C"), server.getStore().childNamesOf("parent@example.com"));
    }
}
