package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.card;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.Screens.signInToHome;
import static seesaw.shadowpuppet.co.seesaw.Screens.start;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** Private notes need the paid plan; with it a teacher adds text and voice notes, edits and deletes. */
@RunWith(RobolectricTestRunner.class)
public class PrivateNotesTest {
    /**
     * Text of the card whose notes are opened; openNotes finds the card by this exact text.
     */
    private static final String POST = "Ben explained to the whole class how he solved the fraction puzzle.";

    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        // Screens.closeAll runs before the server stops, so no screen is left talking to a stopped
        // server.
        seesaw.shadowpuppet.co.seesaw.Screens.closeAll();
        server.stop();
    }

    @Test
    public void teacherKeepsPrivateNotesOnlyWithThePlan() throws Exception {
        // The item id is looked up once and used with commentTexts(item, true) for every check of
        // the stored notes.
        String item = server.getStore().itemIdStartingWith("Ben explained");
        Activity notes = openNotes();
        EditText field = notes.findViewById(R.id.new_private_note_edit_text);
        field.setText("Ask Ben to show his method.");
        // On the free plan, typing into the note field alone is expected to open PlusPromoActivity
        // and leave the field empty.
        assertEquals(PlusPromoActivity.class.getName(), nextStarted(notes).getComponent().getClassName());
        assertEquals("", field.getText().toString());

        // Test code alone sets the plan to paid; the teacher signs in again.
        server.getStore().setPlan("teacher@example.com", "paid");
        // Logging out makes the next openNotes sign in from scratch after the plan has been
        // changed in the store.
        Session.getInstance().logout();
        notes = openNotes();
        field = notes.findViewById(R.id.new_private_note_edit_text);
        field.setText("Ask Ben to show his method.");
        notes.findViewById(R.id.post_comment_button).performClick();
        // Waits until the store holds exactly one private note for the item before checking its
        // text.
        idleUntil(() -> server.getStore().commentTexts(item, true).size() == 1);
        assertEquals(List.of("+Ask Ben to show his method."), server.getStore().commentTexts(item, true));

        // A voice note: the recording is a file the test writes, as the microphone would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        notes.findViewById(R.id.post_audio_button).performClick();
        Dialog recorder = ShadowDialog.getLatestDialog();
        // The finish button is only clicked once it is enabled, and the upload button only once it
        // is visible, so each recorder step runs in order.
        recorder.findViewById(R.id.start_recording_button).performClick();
        View finish = recorder.findViewById(R.id.finish_recording_button);
        idleUntil(finish::isEnabled);
        finish.performClick();
        View done = recorder.findViewById(R.id.upload_recording_button);
        idleUntil(() -> done.getVisibility() == View.VISIBLE);
        // Every .m4a file in the app's cache directory is overwritten with the same fixed bytes
        // before upload is tapped, so the upload reads these bytes.
        for (File f : RuntimeEnvironment.getApplication().getCacheDir().listFiles((d, name) -> name.endsWith(".m4a"))) {
            Files.write(f.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        ListView list = notes.findViewById(R.id.private_notes_list_view);
        // The list also holds rows that are not notes, so the wait compares against the count
        // taken before the upload rather than a fixed number.
        int rowsBefore = list.getCount();
        done.performClick();
        idleUntil(() -> server.getStore().commentTexts(item, true).size() == 2);
        // The voice note is the second stored note and is stored as "+[audio]".
        assertEquals("+[audio]", server.getStore().commentTexts(item, true).get(1));

        // Once the list shows the voice note: edit the text note, then delete the voice note.
        idleUntil(() -> list.getCount() == rowsBefore + 1);
        tapRow(list, 0);
        // Entry 2 of the row's options dialog opens a second alert dialog whose view is the text
        // editor.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("Ask Ben to show his method on Friday.");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The edit has reached the server once the first note ends with the new word.
        idleUntil(() -> server.getStore().commentTexts(item, true).get(0).endsWith("Friday."));
        tapRow(list, 1);
        // Entry 0 of the voice note's options dialog asks for confirmation, answered with the
        // "Yes" button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes").performClick();
        idleUntil(() -> server.getStore().commentTexts(item, true).size() == 1);
        assertEquals(List.of("+Ask Ben to show his method on Friday."), server.getStore().commentTexts(item, true));
    }

    @Test
    public void teacherGoesBackToThePrivateNotesTab() {
        Activity notes = openNotes();
        ActionBar tabs = notes.getActionBar();
        // Tab 0 shows the comments list and tab 1 the private notes list; each switch waits until
        // that tab's list view exists.
        tabs.selectTab(tabs.getTabAt(0));
        idleUntil(() -> notes.findViewById(R.id.comments_list_view) != null);
        tabs.selectTab(tabs.getTabAt(1));
        idleUntil(() -> notes.findViewById(R.id.private_notes_list_view) != null);
        assertTrue(notes.findViewById(R.id.private_notes_list_view).isShown());
    }

    private Activity openNotes() {
        Activity home = signInToHome("teacher", "teacher@example.com", "teacherpass");
        AbsListView feed = home.findViewById(R.id.items_list_view);
        card(feed, POST).findViewById(R.id.private_notes_button).performClick();
        Activity notes = start(nextStarted(home));
        idleUntil(() -> notes.findViewById(R.id.private_notes_list_view) != null
                && ((ListView) notes.findViewById(R.id.private_notes_list_view)).getAdapter() != null);
        return notes;
    }

    /** Taps the n-th private note row (after the rows that are not notes). */
    private static void tapRow(ListView list, int note) {
        // Treats the notes as the list's last two rows: with five rows, note 0 is position 3 and
        // note 1 is position 4.
        int position = list.getCount() - 2 + note;
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        // Child indexes count from the first visible row, so the scrolled position is offset by
        // getFirstVisiblePosition.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }
}
