/*
 * Checks that a student can finish her own draft, or a post sent back for revision, and send it
 * for approval again, reading the outcome from the server's store. editAndSend signs the student
 * in and taps the card's edit-draft button. It waits for the compose screen, opens the note editor
 * from it, appends text and hands the editor's result back to compose by hand. It then submits and
 * waits for the "Item Updated!" dialog and for compose to close. Each test then checks the stored
 * text, approval_status 0, version 2 and a Room 12 pending count one higher.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.card;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.dialogTexts;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.tapRightButton;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import apiserver.StandInApiServer;
import apiserver.StoreSetup;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.NoteEditActivity;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A student finishes her draft note, or revises a post sent back to her, and sends it for approval. */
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
        seesaw.shadowpuppet.co.seesaw.Screens.closeAll();
        server.stop();
    }

    @Test
    public void studentFinishesDraftAndSendsIt() {
        // The pending count is read before editing, so the check below measures only this
        // submission.
        int pendingBefore = server.getStore().pendingCount("Room 12");
        String draftText = "Plant diary, day 1: the seed has a tiny root.";
        // The exact text typed is returned and compared with the stored text.
        String finished = editAndSend(draftText, " Day 2: two green leaves.");

        Map<String, Object> item = server.getStore().itemStartingWith("Plant diary");
        assertEquals(finished, item.get("text"));
        assertEquals(0, item.get("approval_status"));
        assertEquals(2, item.get("version"));
        assertEquals(pendingBefore + 1, server.getStore().pendingCount("Room 12"));
    }

    @Test
    public void studentRevisesPostSentBackAndResubmits() {
        // The teacher has sent Ava's waiting post back to her for revision.
        String sentBack = "Science notes: water boils at 100 degrees Celsius.";
        // The post is sent back before the pending count is read, so the baseline already reflects
        // that change.
        StoreSetup.sendBack(server, sentBack);
        int pendingBefore = server.getStore().pendingCount("Room 12");
        String revised = editAndSend(sentBack, " At the top of a mountain it boils sooner.");

        Map<String, Object> item = server.getStore().itemStartingWith("Science notes");
        assertEquals(revised, item.get("text"));
        assertEquals(0, item.get("approval_status"));
        assertEquals(2, item.get("version"));
        assertEquals(pendingBefore + 1, server.getStore().pendingCount("Room 12"));
    }

    /** Ava signs in, taps the draft banner's edit button of her post, adds to its note and sends it. */
    private static String editAndSend(String draftText, String addition) {
        // The device's storage is there (the originals are downloaded to it).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ClassMainActivity home = StudentPostsWorkTest.signInAsStudent();
        View card = card(home.findViewById(R.id.items_list_view), draftText);
        assertNotNull("no card for " + draftText, card);
        View editButton = card.findViewById(R.id.edit_draft_button);
        // The edit button must exist and be shown; a card without the draft banner fails here.
        assertTrue("no draft banner with an edit button", editButton != null && editButton.isShown());
        editButton.performClick();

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
        // The note editor is expected to open with the post's current text already in its field.
        assertEquals(draftText, field.getText().toString());
        String finished = draftText + addition;
        field.setText(finished);
        tapRightButton(note);
        // Activities built separately do not pass results to each other, so the editor's result
        // code and intent are handed to compose by hand.
        shadowOf(compose).receiveResult(noteIntent, shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
        tapRightButton(compose);

        idleUntil(() -> dialogTexts().contains("Item Updated!"));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Item Updated!"));
        // Advances the main looper three seconds so work posted for later can run; after that,
        // compose is expected to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(compose.isFinishing());
        return finished;
    }
}
