package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.dialogTexts;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.tapRightButton;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.NoteEditActivity;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** S7: a student finishes her draft note from its banner in the journal and sends it for approval. */
@RunWith(RobolectricTestRunner.class)
public class StudentEditsDraftTest {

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
    public void studentFinishesDraftAndSendsIt() {
        // The device's storage is there (the originals are downloaded to it).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int pendingBefore = server.getStore().pendingCount("Room 12");
        ClassMainActivity home = StudentPostsWorkTest.signInAsStudent();
        String draftText = "Plant diary, day 1: the seed has a tiny root.";
        AbsListView feed = home.findViewById(R.id.items_list_view);
        View[] editButton = new View[1];
        idleUntil(() -> (editButton[0] = draftEditButton(feed, draftText)) != null);
        assertNotNull("no draft banner with an edit button", editButton[0]);
        editButton[0].performClick();

        // The item and its picture are fetched from the stand-in, then the compose screen opens.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null || dialogTexts().contains("OK"));
        assertNotNull(dialogTexts().toString(), shadowOf(home).peekNextStartedActivity());
        Intent composeIntent = nextStarted(home);
        assertEquals(ComposeItemActivity.class.getName(), composeIntent.getComponent().getClassName());
        ComposeItemActivity compose = Robolectric.buildActivity(ComposeItemActivity.class, composeIntent).setup().get();
        compose.findViewById(R.id.notebook_button).performClick();
        Intent noteIntent = nextStarted(compose);
        NoteEditActivity note = Robolectric.buildActivity(NoteEditActivity.class, noteIntent).setup().get();
        EditText field = note.findViewById(R.id.edit_text);
        assertEquals(draftText, field.getText().toString());
        String finished = draftText + " Day 2: two green leaves.";
        field.setText(finished);
        tapRightButton(note);
        shadowOf(compose).receiveResult(noteIntent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        tapRightButton(compose);

        idleUntil(() -> dialogTexts().contains("Item Updated!"));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Item Updated!"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(compose.isFinishing());

        Map<String, Object> item = server.getStore().itemStartingWith("Plant diary");
        assertEquals(finished, item.get("text"));
        assertEquals(0, item.get("approval_status"));
        assertEquals(2, item.get("version"));
        assertEquals(pendingBefore + 1, server.getStore().pendingCount("Room 12"));
    }

    /** The edit button of the shown feed row whose texts include the draft's text. */
    private static View draftEditButton(AbsListView feed, String text) {
        for (int i = 0; i < feed.getChildCount(); i++) {
            View row = feed.getChildAt(i);
            List<String> texts = new ArrayList<>();
            collectTexts(row, texts);
            View button = row.findViewById(R.id.edit_draft_button);
            if (texts.contains(text) && button != null && button.isShown()) {
                return button;
            }
        }
        return null;
    }
}
