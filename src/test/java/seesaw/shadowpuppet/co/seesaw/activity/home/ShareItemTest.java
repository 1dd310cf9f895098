/*
 * Checks the actions in a journal card's "..." menu against an API server on 127.0.0.1. The first
 * test copies a share link and an embed code to the clipboard, then opens the system chooser. It
 * then signs in as a parent and checks the email-to-teacher intent. The second test checks the
 * DownloadManager requests for saving a photo, downloading a PDF and saving each page of two-page
 * work. Both go through share: it opens a card's popup menu, calls the menu listener with the
 * chosen item, picks an entry in the list dialog when one is asked for, and idles the main looper.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.card;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.Screens.signInToHome;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.AbsListView;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher copies a card's link and embed code and shares it; a parent emails the teacher. */
@RunWith(RobolectricTestRunner.class)
public class ShareItemTest {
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
    public void teacherSharesAndParentEmailsTeacher() {
        Activity home = signInToHome("teacher", "teacher@example.com", "teacherpass");
        String itemId = server.getStore().itemIdStartingWith("Ben explained");
        AbsListView feed = home.findViewById(R.id.items_list_view);
        // The link and embed actions are checked through what they leave on the system clipboard.
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);

        share(home, feed, R.id.action_feed_item_share_item, 0);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The link carries the item id, the share token the store holds for that item, and
        // mode=share.
        assertTrue(link, link.endsWith("/pages/shared_item?item_id=" + itemId + "&share_token="
                + server.getStore().shareToken(itemId) + "&mode=share"));
        share(home, feed, R.id.action_feed_item_share_item, 1);
        String embed = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Entry 1 copies an iframe tag whose URL differs from the link in using mode=embed.
        assertTrue(embed, embed.startsWith("<iframe src=") && embed.contains("&mode=embed"));
        share(home, feed, R.id.action_feed_item_share_item, 2);
        Intent chooser = nextStarted(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Entry 2 starts a chooser, and the intent it offers is carried in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is a fixed prefix followed by the same link that entry 0 copied.
        assertEquals("View Seesaw item " + link, send.getStringExtra(Intent.EXTRA_TEXT));

        Session.getInstance().logout();
        Activity family = signInToHome("parent", "parent@example.com", "parentpass");
        // Entry -1 skips the list dialog, since this menu item leads straight to a started intent.
        share(family, family.findViewById(R.id.items_list_view), R.id.action_feed_item_email_teacher, -1);
        Intent mail = nextStarted(family).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The only recipient checked is the first address, which must be the teacher's.
        assertEquals("teacher@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Question about a post in Room 12", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void teacherSavesPhotoAndDownloadsPdf() {
        Activity home = signInToHome("teacher", "teacher@example.com", "teacherpass");
        AbsListView feed = home.findViewById(R.id.items_list_view);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow records every request the app enqueues, so each save can be checked without a
        // real download.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE));

        // Save to Gallery: the system DownloadManager gets the photo's original, bound for Pictures.
        share(feed, "Photo: our class garden in bloom.", R.id.action_feed_item_share_item, 2);
        // Request counts add up over the whole test: 1 after the photo, 2 after the PDF and 4
        // after the two pages.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest photo = latest(downloads);
        String photoId = server.getStore().itemIdStartingWith("Photo: our class garden");
        assertTrue(photo.getUri().toString(), photo.getUri().toString().endsWith("/" + photoId + ".png"));
        String pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        // The photo goes to the public Pictures directory, in a file whose name starts with
        // Seesaw_ and ends with .png.
        assertTrue(photo.getDestination().getPath(), photo.getDestination().getPath().startsWith(pictures + "/Seesaw_")
                && photo.getDestination().getPath().endsWith(".png"));

        // Download PDF: the form's PDF file.
        share(feed, "PDF: the field trip form.", R.id.action_feed_item_share_item, 2);
        assertEquals(2, downloads.getRequestCount());
        String pdfId = server.getStore().itemIdStartingWith("PDF: the field trip form");
        ShadowDownloadManager.ShadowRequest pdf = latest(downloads);
        assertTrue(pdf.getUri().toString(), pdf.getUri().toString().endsWith("/" + pdfId + ".pdf"));
        assertTrue(pdf.getDestination().getPath(), pdf.getDestination().getPath().endsWith(".pdf"));

        // Save to Gallery on two-page work: each page is saved, each to a file of its own.
        share(feed, "Fox story, page 1", R.id.action_feed_item_share_item, 2);
        // The two page requests arrive after the menu tap has returned, so the test waits until
        // both are queued.
        idleUntil(() -> downloads.getRequestCount() == 4);
        assertEquals(4, downloads.getRequestCount());
        // queueCounter holds the newest request id; the two page requests are taken as ids last -
        // 1 and last.
        long last = org.robolectric.util.ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        String page1 = shadowOf(downloads.getRequest(last - 1)).getDestination().getPath();
        String page2 = shadowOf(downloads.getRequest(last)).getDestination().getPath();
        assertTrue(page1, page1.startsWith(pictures + "/Seesaw_") && page1.endsWith(".png"));
        assertTrue(page2, page2.startsWith(pictures + "/Seesaw_") && page2.endsWith(".png"));
        // The two pages must go to different files, so neither overwrites the other.
        assertTrue(page1 + " " + page2, !page1.equals(page2));
    }

    /** The request the app handed the system DownloadManager last. */
    private static ShadowDownloadManager.ShadowRequest latest(ShadowDownloadManager downloads) {
        // Reads Robolectric's private static counter by reflection, since the shadow offers no
        // direct getter for the newest request.
        long id = org.robolectric.util.ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        return shadowOf(downloads.getRequest(id));
    }

    /** Taps the card's "..." button, the menu entry, then (from 0) an entry of the share list. */
    private static void share(Activity home, AbsListView feed, int menuId, int entry) {
        // Acts on the card whose text is POST.
        share(feed, POST, menuId, entry);
    }

    private static void share(AbsListView feed, String post, int menuId, int entry) {
        card(feed, post).findViewById(R.id.more_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the item found by id, rather than
        // clicking a menu row.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(menuId));
        // A negative entry means the action opens no list dialog to choose from.
        if (entry >= 0) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        }
        // Idling the main looper lets work posted by the click run before the caller checks its
        // results.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
