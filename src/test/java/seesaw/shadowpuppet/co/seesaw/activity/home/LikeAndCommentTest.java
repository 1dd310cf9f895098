/*
 * Checks liking and commenting on one feed card under two sign-ins, reading results both from the
 * screens and from the StandInApiServer's store. The teacher test likes the card and posts a text
 * comment after a blank one. It then records a voice comment whose file the test fills in, and
 * goes back to the feed to see the comment on the card. The student test signs in on a shared
 * class device with a class text code; there the like button asks who is liking, and the like is
 * stored for the chosen student. texts flattens a view's texts for these checks.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.card;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.Screens.signInToHome;
import static seesaw.shadowpuppet.co.seesaw.Screens.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.CommentsAndPrivateNotesActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher likes a card, then adds a text and a voice comment; the card shows both. */
@RunWith(RobolectricTestRunner.class)
public class LikeAndCommentTest {
    /**
     * Full text of the card both tests act on; card finds it by this string.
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
        seesaw.shadowpuppet.co.seesaw.Screens.closeAll();
        server.stop();
    }

    @Test
    public void teacherLikesAndComments() throws Exception {
        Activity home = signInToHome("teacher", "teacher@example.com", "teacherpass");
        String itemId = server.getStore().itemIdStartingWith("Ben explained");
        // The signed-in teacher's person id, the form in which likedBy reports likes.
        String me = Session.getInstance().getPerson().personId;
        AbsListView feed = home.findViewById(R.id.items_list_view);

        card(feed, POST).findViewById(R.id.like_button).performClick();
        idleUntil(() -> server.getStore().likedBy(itemId).contains(me));
        // Exactly one like, the teacher's, and the card then shows the teacher's display name.
        assertEquals(List.of(me), server.getStore().likedBy(itemId));
        assertTrue(texts(card(feed, POST)).contains("Ms. Rivera"));

        card(feed, POST).findViewById(R.id.comment_button).performClick();
        CommentsAndPrivateNotesActivity comments = start(nextStarted(home));
        View screen = comments.getWindow().getDecorView();
        android.widget.ListView list = comments.findViewById(R.id.comments_list_view);
        // The adapter being set means the comments are bound before the screen's texts are read.
        idleUntil(() -> list.getAdapter() != null);
        assertTrue(texts(screen).contains("Ms. Rivera"));
        EditText field = comments.findViewById(R.id.new_comment_edit_text);

        // A blank comment is not sent.
        field.setText("   ");
        // The comment field holds only spaces for this tap.
        comments.findViewById(R.id.post_comment_button).performClick();
        field.setText("Great explaining, Ben!");
        comments.findViewById(R.id.post_comment_button).performClick();
        // Both taps have happened, and the store holding exactly one comment shows the text of
        // spaces was not posted.
        idleUntil(() -> server.getStore().commentTexts(itemId, false).size() == 1);
        assertEquals(List.of("+Great explaining, Ben!"), server.getStore().commentTexts(itemId, false));
        assertTrue(texts(screen).contains("Great explaining, Ben!"));

        // A voice comment: the microphone is the host's; its recording is a file the test writes.
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the audio button is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every data source gets an empty MediaInfo, which ShadowMediaPlayer needs before it can
        // prepare a source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        comments.findViewById(R.id.post_audio_button).performClick();
        Dialog recorder = ShadowDialog.getLatestDialog();
        recorder.findViewById(R.id.start_recording_button).performClick();
        View finish = recorder.findViewById(R.id.finish_recording_button);
        // The finish button is clicked only once it is enabled.
        idleUntil(() -> finish.isEnabled());
        finish.performClick();
        View done = recorder.findViewById(R.id.upload_recording_button);
        idleUntil(() -> done.getVisibility() == View.VISIBLE);
        // Every .m4a file in the cache directory is overwritten with a fixed eight bytes before
        // upload, so the uploaded recording is not empty.
        for (File f : app.getCacheDir().listFiles((d, name) -> name.endsWith(".m4a"))) {
            Files.write(f.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        done.performClick();
        idleUntil(() -> server.getStore().commentTexts(itemId, false).size() == 2);
        // The voice comment is second in the store, with the text "+[audio]".
        assertEquals("+[audio]", server.getStore().commentTexts(itemId, false).get(1));

        // Back on the journal, the card shows the comment.
        comments.onBackPressed();
        // The back press finishes the comments screen, and its result is handed to the home screen
        // by hand, with an intent naming the comments activity, before the card is read.
        shadowOf(home).receiveResult(new Intent(home, CommentsAndPrivateNotesActivity.class),
                shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        // The card's texts are joined with newlines. The teacher's name and the comment must
        // appear in one text with a single space between them; the joined string is the failure
        // message.
        String shown = String.join("\n", texts(card(feed, POST)));
        assertTrue(shown, shown.contains("Ms. Rivera Great explaining, Ben!"));
    }

    @Test
    public void studentOnSharedDevicePicksWhoLikes() {
        // Room 12 on a shared class device: the student signs in with the class's text code.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The camera feature and one camera's info are in place before the student button opens
        // the scanner.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity welcome = start(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
        welcome.findViewById(R.id.student_button).performClick();
        Activity scanner = start(nextStarted(welcome));
        findButton(scanner.getWindow().getDecorView(), "Use a text code").performClick();
        Activity textCode = start(nextStarted(scanner));
        ((EditText) textCode.findViewById(R.id.class_code_edit_text)).setText("RM12TMP");
        // The class code button submits the text code; the text code screen finishing is the sign
        // it was accepted.
        textCode.findViewById(R.id.class_code_button).performClick();
        idleUntil(textCode::isFinishing);
        // A new welcome screen is started after the code is accepted, and the screen it forwards
        // to is taken as the home.
        Activity home = start(nextStarted(start(new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class))));
        AbsListView feed = home.findViewById(R.id.items_list_view);
        assertTrue(texts(card(feed, POST)).toString(), texts(card(feed, POST)).contains("Ben C"));   // the class's device sees the tags

        // Like asks who is liking; the like is Ben's.
        String itemId = server.getStore().itemIdStartingWith("Ben explained");
        card(feed, POST).findViewById(R.id.like_button).performClick();
        // The like opens a picker dialog whose list adapter holds Person objects.
        Dialog picker = ShadowDialog.getLatestDialog();
        AbsListView names = picker.findViewById(R.id.list_view);
        idleUntil(() -> names.getAdapter() != null && names.getAdapter().getCount() > 1);
        // Steps through the adapter until an item's display name is "Ben C", leaving ben at his
        // position.
        int ben = 0;
        while (!"Ben C".equals(((Person) names.getAdapter().getItem(ben)).getDisplayName())) {
            ben++;
        }
        // A null view with Ben's position selects him in the picker.
        names.performItemClick(null, ben, 0);
        idleUntil(() -> !server.getStore().likedBy(itemId).isEmpty());
        // The stored like is Ben C's id and no one else's.
        assertEquals(List.of(server.getStore().personId("Ben C")), server.getStore().likedBy(itemId));
        assertTrue(texts(card(feed, POST)).contains("Ben C"));
    }

    /**
     * Gathers every text under v into a new list, in collectTexts' order.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collectTexts(v, out);
        return out;
    }
}
