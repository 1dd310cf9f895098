package seesaw.shadowpuppet.co.seesaw.activity.openIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.dialogTexts;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.signInAsTeacher;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.tapStudent;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** Another app shares a picture, then a PDF, into the journal; signed out, the screen asks to sign in first. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoJournalTest {

    /**
     * Started fresh for each test, so newestItem reads only what this test uploaded.
     */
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
    public void teacherSharesPictureAndPdfIntoJournal() throws Exception {
        // The sharing app's side (the host): a picture it hands over as a content stream.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.png");
        // A small 40 by 30 green bitmap, written out as a real PNG file for the sharing side to
        // hand over.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers the provider class under its authority, so content URIs under that authority
        // resolve.
        Robolectric.setupContentProvider(TeacherPostsToJournalTest.PickedFiles.class, TeacherPostsToJournalTest.PickedFiles.AUTHORITY);
        Uri shared = Uri.parse("content://" + TeacherPostsToJournalTest.PickedFiles.AUTHORITY + "/shared.png");
        // Each open of the URI gets a new stream from the start of the file. The supplier cannot
        // throw a checked exception, so a missing file fails the test as an AssertionError.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(shared, () -> {
            try {
                return new FileInputStream(picture);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // Built as a sharing app would build it: ACTION_SEND, a MIME type, and the content URI in
        // EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared);

        // Signed out, the share screen asks to sign in first.
        Robolectric.buildActivity(OpenInActivity.class, send).setup();
        // Signed out, the prompt is already showing after setup, so no idling is needed.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Please sign in to Seesaw before sharing."));

        signInAsTeacher();
        // The same share intent again, now with a session, so the screen goes on to the student
        // picker.
        OpenInActivity openIn = Robolectric.buildActivity(OpenInActivity.class, send).setup().get();
        // A one-element array, so the polling lambda can store the fragment it finds.
        DialogFragment[] picker = new DialogFragment[1];
        // Waits for both the fragment, found by its tag, and its dialog, since the fragment can
        // exist before its dialog is created.
        idleUntil(() -> (picker[0] = (DialogFragment) openIn.getFragmentManager().findFragmentByTag("OpenInTagStudentDialog")) != null
                && picker[0].getDialog() != null);
        assertNotNull(picker[0]);
        ListView students = picker[0].getDialog().findViewById(R.id.class_filter_list_view);
        // Waits until the student list has loaded, with more than three rows.
        idleUntil(() -> students.getAdapter() != null && students.getAdapter().getCount() > 3);
        tapStudent(students, "Cleo");
        picker[0].getDialog().findViewById(R.id.header_done_button).performClick();

        // The upload's confirmation dialog.
        idleUntil(() -> dialogTexts().contains("Item Uploaded"));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Item Uploaded"));
        // Advances the main looper three seconds, so work delayed after the confirmation runs and
        // the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(openIn.isFinishing());

        // The newest item in "Room 12" is the one just uploaded: a picture tagged with Cleo only.
        Map<String, Object> item = server.getStore().newestItem("Room 12");
        assertEquals("image", item.get("type"));
        assertEquals(List.of("Cleo"), item.get("tagged"));
        assertEquals(1, item.get("approval_status"));

        // Then a PDF, shared the same way.
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.pdf");
        // A minimal PDF text; only its "%PDF" header is checked once it has been uploaded.
        Files.writeString(pdf.toPath(), "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >> endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n");
        Uri sharedPdf = Uri.parse("content://" + TeacherPostsToJournalTest.PickedFiles.AUTHORITY + "/shared.pdf");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(sharedPdf, () -> {
            try {
                return new FileInputStream(pdf);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // Shared the same way as the picture, with only the MIME type and URI changed.
        Intent sendPdf = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, sharedPdf);
        // Already signed in, so the screen goes straight to the student picker.
        OpenInActivity openPdf = Robolectric.buildActivity(OpenInActivity.class, sendPdf).setup().get();
        idleUntil(() -> (picker[0] = (DialogFragment) openPdf.getFragmentManager().findFragmentByTag("OpenInTagStudentDialog")) != null
                && picker[0].getDialog() != null);
        ListView pdfStudents = picker[0].getDialog().findViewById(R.id.class_filter_list_view);
        idleUntil(() -> pdfStudents.getAdapter() != null && pdfStudents.getAdapter().getCount() > 3);
        tapStudent(pdfStudents, "Ben");
        picker[0].getDialog().findViewById(R.id.header_done_button).performClick();
        idleUntil(() -> dialogTexts().contains("Item Uploaded"));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Item Uploaded"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The newest item is now the PDF, tagged with Ben.
        Map<String, Object> pdfItem = server.getStore().newestItem("Room 12");
        assertEquals("pdf", pdfItem.get("type"));
        assertEquals(List.of("Ben"), pdfItem.get("tagged"));
        // The stored attachment is fetched from its URL.
        try (InputStream in = new URL((String) pdfItem.get("attachment_url")).openStream()) {
            // ISO-8859-1 maps each byte to one character, so the binary file decodes without error
            // before the header check.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        }
    }
}
