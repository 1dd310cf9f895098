/*
 * Opens one journal card of each content kind and checks what its item screen shows, working
 * through Robolectric against an API server on 127.0.0.1. Setup points NetworkAdaptor at that
 * server, mounts external storage and gives ShadowMediaPlayer a fixed media length, so image,
 * audio, video and PDF loading can finish. The open helper scrolls the feed until a card with the
 * given text is on screen and clicks it. It then builds the ItemActivity from the started intent
 * and waits until that text shows, and the test goes on to act on the returned activity. The
 * helpers shows and dialogTexts read the strings out of view trees with Screens.collectTexts.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PdfViewerActivity;
import seesaw.shadowpuppet.co.seesaw.activity.VideoPlayerActivity;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher taps each kind of card in the journal and sees the item full screen. */
@RunWith(RobolectricTestRunner.class)
public class OpenItemFullScreenTest {

    private StandInApiServer server;
    /**
     * URL prefix that every media link the app hands on (video URL, link target) is expected to
     * start with, built from the server's port.
     */
    private String media;

    @Before
    public void startServer() {
        // Started with port 0, with the actual port read back through getPort, so the media prefix
        // and the endpoints below both follow whatever port the server got.
        server = StandInApiServer.start(0);
        media = "http://127.0.0.1:" + server.getPort() + "/media/";
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
        // The device: its storage is mounted, and its media decoder plays any file for a second.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay for every source,
        // whatever its URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopServer() {
        // Runs after every test, including failed ones, so each test begins with a freshly started
        // server.
        server.stop();
    }

    @Test
    public void eachKindOpensFullScreen() {
        ClassMainActivity home = TeacherBrowsesJournalTest.signInAsTeacher();
        AbsListView feed = home.findViewById(R.id.items_list_view);
        // open scans only the rows the adapter holds when it is called, so the test waits for at
        // least 20 rows before looking for any card.
        idleUntil(() -> feed.getAdapter() != null && feed.getAdapter().getCount() >= 20);

        // A note shows its text.
        open(home, feed, "Welcome to Room 12! This journal is where we share our work with families.");

        // A photo: its picture, loaded from the stand-in.
        Activity photo = open(home, feed, "Photo: our class garden in bloom.");
        ImageView picture = photo.findViewById(R.id.item_preview_image);
        idleUntil(() -> picture.getDrawable() != null);
        assertNotNull(picture.getDrawable());

        // A drawing with a voice recording: the player loads the sound and plays it.
        Activity drawing = open(home, feed, "Drawing: my volcano, with my voice telling how it erupts.");
        drawing.findViewById(R.id.audio_player_play_button).performClick();
        idleUntil(() -> drawing.findViewById(R.id.audio_player_pause_button).isShown());
        // The latest dialog's texts serve as the failure message, so an error dialog shown instead
        // of the player appears in the report.
        assertTrue(dialogTexts(), drawing.findViewById(R.id.audio_player_pause_button).isShown());

        // A video: the play button opens the player on the item's video file.
        Activity video = open(home, feed, "Video: our class song.");
        video.findViewById(R.id.item_preview_video_play).performClick();
        // getNextStartedActivity removes the intent from the queue, so only the video player
        // launch is seen here.
        Intent player = shadowOf(video).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra(VideoPlayerActivity.VIDEO_URL_KEY).startsWith(media));
        // Robolectric does not start the recorded intent by itself; the test builds the player
        // from it and runs setup (create, start, resume).
        Activity playing = Robolectric.buildActivity(VideoPlayerActivity.class, player).setup().get();
        // A player that closed itself during setup would report isFinishing true.
        assertTrue(!playing.isFinishing());

        // A PDF opens in the viewer, which shows its page count.
        Activity pdf = open(home, feed, "PDF: the field trip form.");
        pdf.findViewById(R.id.attachment_description_label).performClick();
        Activity viewer = Robolectric.buildActivity(PdfViewerActivity.class, nextStarted(pdf)).setup().get();
        // The label reads current page over total, so "1/2" means the first of two pages.
        // contentEquals compares the CharSequence by its characters, whatever its type.
        idleUntil(() -> "1/2".contentEquals(((TextView) viewer.findViewById(R.id.pdf_page_label)).getText()));
        assertEquals(dialogTexts(), "1/2", ((TextView) viewer.findViewById(R.id.pdf_page_label)).getText().toString());

        // A link opens outside the app.
        Activity link = open(home, feed, "Link: the garden club's page.");
        link.findViewById(R.id.attachment_description_label).performClick();
        Intent outside = nextStarted(link);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // The link is handed to another app as ACTION_VIEW whose data points into the server's
        // media path.
        assertTrue(outside.getDataString().startsWith(media));

        // Multi-page work: the first page, one of two; a tap on it loads the item by id (getItem).
        Activity pages = open(home, feed, "Fox story, page 1");
        // The page counter is read right after open, with no wait, so it must already be set when
        // the item text shows.
        assertEquals("1/2", ((TextView) pages.findViewById(R.id.album_page_counter)).getText().toString());
        ViewGroup pager = pages.findViewById(R.id.album_viewpager);
        // The pager adds its page views after layout, so the first child is clicked only once at
        // least one exists.
        idleUntil(() -> pager.getChildCount() > 0);
        pager.getChildAt(0).performClick();
        Intent byId = nextStarted(pages);
        assertEquals(ItemActivity.class.getName(), byId.getComponent().getClassName());
        Activity loaded = Robolectric.buildActivity(ItemActivity.class, byId).setup().get();
        idleUntil(() -> shows(loaded, "Fox story, page 1"));
        assertTrue(shows(loaded, "Fox story, page 1"));

        // An id the server does not know: the error, and OK closes the screen.
        Intent unknown = new Intent(home, ItemActivity.class).putExtra("ITEM_ID_KEY", "item.unknown");
        Activity missing = Robolectric.buildActivity(ItemActivity.class, unknown).setup().get();
        // The wait ends only when the newest dialog is showing and contains exactly the not-found
        // message.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "The item could not be found."));
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
        // Clicking OK is expected to finish the item screen, not just dismiss the dialog.
        assertTrue(missing.isFinishing());
    }

    /** Taps the journal card showing the text and opens the item screen it starts. */
    private static Activity open(ClassMainActivity home, AbsListView feed, String text) {
        // Stays null until a matching child turns up; the outer loop stops at the first scroll
        // position where one does.
        View row = null;
        for (int position = 0; row == null && position < feed.getAdapter().getCount(); position++) {
            // setSelection scrolls the list so the position is on screen, and idling the looper
            // lets layout create the child views before they are scanned.
            feed.setSelection(position);
            ShadowLooper.idleMainLooper();
            // Only visible rows exist as children, so the scan repeats at each scroll position. If
            // several children match, the last one wins.
            for (int i = 0; i < feed.getChildCount(); i++) {
                if (shows(feed.getChildAt(i), text)) {
                    row = feed.getChildAt(i);
                }
            }
        }
        // Child indexes count from the first visible row, so the adapter position is taken from
        // the view itself before clicking.
        int position = feed.getPositionForView(row);
        feed.performItemClick(row, position, feed.getItemIdAtPosition(position));
        Intent intent = nextStarted(home);
        assertEquals(ItemActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is turned into a live activity here, and the test waits until the
        // card's text appears in it.
        Activity item = Robolectric.buildActivity(ItemActivity.class, intent).setup().get();
        idleUntil(() -> shows(item, text));
        assertTrue(text, shows(item, text));
        return item;
    }

    private static String dialogTexts() {
        // LinkedHashSet keeps the texts in the order found and drops repeats. With no dialog the
        // result is "[]".
        Set<String> texts = new LinkedHashSet<>();
        if (ShadowDialog.getLatestDialog() != null) {
            collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        }
        return texts.toString();
    }

    private static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View v, String text) {
        Set<String> texts = new LinkedHashSet<>();
        collectTexts(v, texts);
        // Matches whole strings only: a view whose text merely contains the argument does not
        // count.
        return texts.contains(text);
    }
}
