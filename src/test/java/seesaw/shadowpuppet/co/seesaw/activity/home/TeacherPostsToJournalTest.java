/*
 * Runs the teacher's posting flows end to end under Robolectric against one StandInApiServer. Each
 * test signs in and opens the add screen from the home toolbar, then makes one kind of item: a
 * note, a picked photo with captions, a camera photo, a drawing, a link, a web-tool drawing or a
 * recorded video. It then tags students, passes the folder step and uploads, and checks what the
 * server stored and sometimes what the feed shows. Screens are never launched by the framework:
 * each is built from the Intent its predecessor started, and results are handed back with
 * receiveResult, so calls must follow the user's order. Device parts such as pickers, cameras, the
 * recorder, the clipboard and media metadata are set up through Robolectric shadows before the app
 * reaches them.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLooper;

import apiserver.StandInApiServer;
import apiserver.StoreSetup;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.WebCreativeToolsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.TagStudentAdapterRowData;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.AssignFolderAndSkillsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemAudioActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemDrawingActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposePhotoCameraActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeVideoCameraActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.NoteEditActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TagStudentActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.TextEditActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.ComposeItemSession;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher posts to students' journals from the class home's add button. */
@RunWith(RobolectricTestRunner.class)
public class TeacherPostsToJournalTest {

    /**
     * One server is shared by every test in the class, so its store keeps earlier tests' items.
     * That is why the checks read only the newest item of the class.
     */
    private static StandInApiServer server;

    @BeforeClass
    public static void startServer() {
        // Started once, before any test runs.
        server = StandInApiServer.start(0);
    }

    @Before
    public void pointAppAtServer() {
        // Set before each test and before any sign-in, so every request the app makes reaches the
        // shared server on the port it reported.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @AfterClass
    public static void stopServer() {
        // Stopped once, after every test has run.
        server.stop();
    }

    @Test
    public void teacherPostsNoteToTwoStudents() throws Exception {
        // Returns the home screen of the class the teacher lands in after signing in with email.
        ClassMainActivity home = signInAsTeacher();

        // The add (+) button is the last toolbar button on the right.
        ViewGroup right = home.findViewById(R.id.right_container);
        right.getChildAt(right.getChildCount() - 1).performClick();
        // The add screen is the first one started by the home's add button.
        Intent addIntent = nextStarted(home);
        assertEquals(AddItemsActivity.class.getName(), addIntent.getComponent().getClassName());
        AddItemsActivity add = Robolectric.buildActivity(AddItemsActivity.class, addIntent).setup().get();

        // Each kind of post is chosen on the add screen by its button label. This test picks the
        // note.
        findButton(add.getWindow().getDecorView(), "Note").performClick();
        Intent noteIntent = nextStarted(add);
        NoteEditActivity note = Robolectric.buildActivity(NoteEditActivity.class, noteIntent).setup().get();
        // The first tap comes while the note is still empty and must raise the empty-note alert
        // instead of finishing.
        tapRightButton(note);
        // dialogTexts is called twice: once to build the failure message and once to test for the
        // expected text.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Your note is empty. Please type something before saving."));
        // Dismissed so the note screen can take the next tap.
        ShadowDialog.getLatestDialog().dismiss();

        String text = "Our class garden grew three new sunflowers this week.";
        ((EditText) note.findViewById(R.id.edit_text)).setText(text);
        // With text in place, the same tap finishes the note screen with a result.
        tapRightButton(note);
        // passResult checks the note screen is finishing and gives its result to the add screen.
        // It returns the Intent the add screen starts in reply, which must be the compose screen.
        Intent composeIntent = passResult(add, noteIntent, note);
        assertEquals(ComposeItemActivity.class.getName(), composeIntent.getComponent().getClassName());
        ComposeItemActivity compose = Robolectric.buildActivity(ComposeItemActivity.class, composeIntent).setup().get();
        // The check on the compose screen moves on to student tagging.
        tapRightButton(compose);

        Intent tagIntent = nextStarted(compose);
        assertEquals(TagStudentActivity.class.getName(), tagIntent.getComponent().getClassName());
        // The controller is kept, not just the activity, so the tag screen can be driven back
        // through its lifecycle below.
        ActivityController<TagStudentActivity> tagScreen = Robolectric.buildActivity(TagStudentActivity.class, tagIntent).setup();
        TagStudentActivity tag = tagScreen.get();
        ListView students = tag.findViewById(R.id.class_filter_list_view);
        // Waits until the list has an adapter and more than three rows. The rows must be loaded
        // before tapStudent scans them; it throws when no row has the name.
        idleUntil(() -> students.getAdapter() != null && students.getAdapter().getCount() > 3);
        tapStudent(students, "Ben");
        tapStudent(students, "Cleo");
        // This first tap starts the folder screen. The next line reads and drops that Intent
        // without building the screen.
        tapRightButton(tag);
        // Coming back from the folder step keeps the picks.
        assertEquals(AssignFolderAndSkillsActivity.class.getName(), nextStarted(tag).getComponent().getClassName());
        // Pauses, stops, restarts and resumes the tag screen, as happens when the user comes back
        // from the folder screen. The checked count must still be two afterwards.
        tagScreen.pause().stop().restart().resume();
        assertEquals(2, students.getCheckedItemCount());
        // Taps again so the tag screen starts the folder screen a second time; this is the Intent
        // actually used below.
        tapRightButton(tag);

        Intent folderIntent = nextStarted(tag);
        assertEquals(AssignFolderAndSkillsActivity.class.getName(), folderIntent.getComponent().getClassName());
        AssignFolderAndSkillsActivity folder = Robolectric.buildActivity(AssignFolderAndSkillsActivity.class, folderIntent).setup().get();
        // Confirming on the folder screen with no folder picked starts the upload.
        tapRightButton(folder);

        // The upload dialog turns into the success dialog, which closes itself after a moment.
        idleUntil(() -> dialogTexts().contains("Item Uploaded"));
        // Repeats the wait's condition as an assertion, so a timeout shows the dialog's texts in
        // the failure message.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Item Uploaded"));
        // Advances the main looper's clock by three seconds so the success dialog's delayed close
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The folder screen finishing shows the flow ended after the success dialog.
        assertTrue(folder.isFinishing());

        // newestItem returns the latest item the server stored for the class as a map of its
        // fields.
        Map<String, Object> item = server.getStore().newestItem("Room 12");
        assertEquals("text", item.get("type"));
        assertEquals(text, item.get("text"));
        assertEquals(1, item.get("approval_status"));
        // The tagged names are compared as a set, so the order in which the server lists them does
        // not matter.
        assertEquals(Set.of("Ben", "Cleo"), new LinkedHashSet<>((List<?>) item.get("tagged")));
        // Even a text note must carry a rear image URL. Fetching it shows the server holds a
        // non-empty file there.
        try (InputStream in = new URL((String) item.get("rear_image_url")).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        // The journal now shows the first tagged student's posts, the new note among them.
        assertEquals(((List<?>) item.get("tagged")).get(0), ((Person) Session.getInstance().getFeedFilters().getStudentFilter()).firstName);
        AbsListView feed = home.findViewById(R.id.items_list_view);
        Set<String> shown = new LinkedHashSet<>();
        // Collects the feed's texts into a set on every poll while the looper idles, until the
        // note's text is among them. The set keeps repeated polls from adding duplicates.
        idleUntil(() -> {
            collectTexts(feed, shown);
            return shown.contains(text);
        });
        assertTrue(shown.toString(), shown.contains(text));
    }

    @Test
    public void teacherPostsPickedPhotoWithCaptions() throws Exception {
        // The device's file picker (the host) offers a picture the test wrote.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // Draws a 40 by 30 solid blue bitmap and saves it as PNG in the cache directory.
        // PickedFiles.query finds it there by the URI's last path segment.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers PickedFiles under its authority, so type and name/size lookups on the picked
        // URI reach it.
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        Uri pickedUri = Uri.parse("content://" + PickedFiles.AUTHORITY + "/picked.png");
        // The file's bytes come from this supplier rather than from the provider. Each open
        // returns a fresh stream of the file written above.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(pickedUri, () -> {
            try {
                return new FileInputStream(picture);
            } catch (FileNotFoundException e) {
                // The supplier cannot throw a checked exception, so a missing file is reported as
                // a test failure.
                throw new AssertionError(e);
            }
        });
        // Makes the package manager report an activity that answers image GET_CONTENT requests, as
        // a device with a file picker would.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "com.android.documentsui.picker.PickActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), picker);

        ClassMainActivity home = signInAsTeacher();
        ViewGroup right = home.findViewById(R.id.right_container);
        right.getChildAt(right.getChildCount() - 1).performClick();
        Intent addIntent = nextStarted(home);
        AddItemsActivity add = Robolectric.buildActivity(AddItemsActivity.class, addIntent).setup().get();
        // The gallery label is read from the app's resources rather than written out.
        findButton(add.getWindow().getDecorView(), add.getString(R.string.gallery)).performClick();
        Intent chooser = nextStarted(add);
        // The app wraps its pick request in a chooser. The picked result is delivered against that
        // chooser Intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Answers the chooser as the picker would, with the content URI that the provider and the
        // stream supplier both handle.
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(pickedUri));

        // Once the picked file is accepted, the add screen goes straight to the compose screen.
        Intent composeIntent = nextStarted(add);
        assertEquals(ComposeItemActivity.class.getName(), composeIntent.getComponent().getClassName());
        ComposeItemActivity compose = Robolectric.buildActivity(ComposeItemActivity.class, composeIntent).setup().get();
        // The text caption is opened from the compose screen's caption button.
        compose.findViewById(R.id.caption_button).performClick();
        Intent captionIntent = nextStarted(compose);
        TextEditActivity caption = Robolectric.buildActivity(TextEditActivity.class, captionIntent).setup().get();
        String text = "Ava's blue paper boat.";
        ((EditText) caption.findViewById(R.id.edit_text)).setText(text);
        tapRightButton(caption);
        // Hands the caption screen's result back to the compose screen, which keeps the text for
        // the item.
        shadowOf(compose).receiveResult(captionIntent, shadowOf(caption).getResultCode(), shadowOf(caption).getResultIntent());

        // A voice caption: the microphone is allowed, the countdown runs, the recorder (the host)
        // writes its file, and the user stops after a second.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the record permission granted, the audio button opens the voice-caption screen.
        compose.findViewById(R.id.audio_button).performClick();
        Intent voiceIntent = nextStarted(compose);
        ComposeItemAudioActivity voice = Robolectric.buildActivity(ComposeItemAudioActivity.class, voiceIntent).setup().get();
        // Idles four seconds of main-looper time so the countdown can run out before recording is
        // expected to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The shared compose session reports when recording has begun. Only then is its recording
        // file path meaningful.
        idleUntil(() -> ComposeItemSession.getInstance().isRecordingAudio());
        byte[] recording = "recorded voice caption".getBytes(StandardCharsets.UTF_8);
        // Writes known bytes at the path the session gives for the recording. They are compared
        // byte for byte with the server's audio file below.
        Files.write(new File(ComposeItemSession.getInstance().getAudioRecordingFilePath()).toPath(), recording);
        TextView elapsed = voice.findViewById(R.id.recording_time_label);
        // Waits until the elapsed-time label ends in "01", meaning at least a second has been
        // shown as recorded.
        idleUntil(() -> elapsed.getText().toString().endsWith("01"));
        tapRightButton(voice);
        // Finishing happens on the looper after the stop tap, so the test waits for it before
        // reading the result.
        idleUntil(voice::isFinishing);
        // Gives the voice screen's result to the compose screen, so the recording joins the same
        // item as the caption.
        shadowOf(compose).receiveResult(voiceIntent, shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());
        tapRightButton(compose);

        // tagAndUpload builds the tag screen from what the compose screen started and carries the
        // item to the success dialog.
        tagAndUpload(compose, "Ava");

        Map<String, Object> item = server.getStore().newestItem("Room 12");
        assertEquals("image", item.get("type"));
        assertEquals(text, item.get("text"));
        // An exact list comparison, so exactly one student, Ava, must be tagged.
        assertEquals(List.of("Ava"), item.get("tagged"));
        try (InputStream in = new URL((String) item.get("audio_file_url")).openStream()) {
            // The audio the server serves must equal the bytes written at the recording path,
            // showing the upload sent the file unchanged.
            assertArrayEquals(recording, in.readAllBytes());
        }
        try (InputStream in = new URL((String) item.get("rear_image_url")).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
        AbsListView feed = home.findViewById(R.id.items_list_view);
        Set<String> shown = new LinkedHashSet<>();
        idleUntil(() -> {
            collectTexts(feed, shown);
            return shown.contains(text);
        });
        assertTrue(shown.toString(), shown.contains(text));
    }

    @Test
    public void teacherPostsCameraPhoto() throws Exception {
        // The device has a back camera and the user allows the app to use it (the host's part).
        Application app = RuntimeEnvironment.getApplication();
        // Grants the camera permission, so the camera screen can go ahead when it opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Declares that the device has a camera, so the camera path can be taken.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Registers one camera with id "0" and default characteristics with the camera service.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());

        ClassMainActivity home = signInAsTeacher();
        ViewGroup right = home.findViewById(R.id.right_container);
        right.getChildAt(right.getChildCount() - 1).performClick();
        AddItemsActivity add = Robolectric.buildActivity(AddItemsActivity.class, nextStarted(home)).setup().get();
        findButton(add.getWindow().getDecorView(), add.getString(R.string.camera)).performClick();
        Intent cameraIntent = nextStarted(add);
        assertEquals(ComposePhotoCameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        ComposePhotoCameraActivity camera = Robolectric.buildActivity(ComposePhotoCameraActivity.class, cameraIntent).setup().get();

        // The camera hands back the picture it took.
        Bitmap photo = Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.YELLOW);
        // Calls the capture callback directly with a 48 by 36 yellow bitmap, in place of a frame
        // from the camera.
        camera.onImageCaptured(photo);
        // After a capture, the camera screen starts the compose screen.
        ComposeItemActivity compose = Robolectric.buildActivity(ComposeItemActivity.class, nextStarted(camera)).setup().get();
        tapRightButton(compose);
        // Tags Cleo and uploads the captured photo.
        tagAndUpload(compose, "Cleo");

        Map<String, Object> item = server.getStore().newestItem("Room 12");
        assertEquals("image", item.get("type"));
        // Only Cleo may be tagged.
        assertEquals(List.of("Cleo"), item.get("tagged"));
        try (InputStream in = new URL((String) item.get("rear_image_url")).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    @Test
    public void teacherPostsDrawing() throws Exception {
        ClassMainActivity home = signInAsTeacher();
        ViewGroup right = home.findViewById(R.id.right_container);
        right.getChildAt(right.getChildCount() - 1).performClick();
        AddItemsActivity add = Robolectric.buildActivity(AddItemsActivity.class, nextStarted(home)).setup().get();
        findButton(add.getWindow().getDecorView(), "Drawing").performClick();
        ComposeItemActivity compose = Robolectric.buildActivity(ComposeItemActivity.class, nextStarted(add)).setup().get();

        // The compose screen opens the drawing screen by itself; the user draws a stroke and is done.
        Intent drawIntent = nextStarted(compose);
        assertEquals(ComposeItemDrawingActivity.class.getName(), drawIntent.getComponent().getClassName());
        ComposeItemDrawingActivity draw = Robolectric.buildActivity(ComposeItemDrawingActivity.class, drawIntent).setup().get();
        View canvas = draw.findViewById(R.id.drawing_view);
        // All three events share the down time t. Their event times are t, t+50 and t+100, tracing
        // a stroke from (20,20) through (80,60) to (120,90).
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 120, 90, 0));
        tapRightButton(draw);
        // The drawing screen finishes on the looper after saving, so the test waits before reading
        // its result.
        idleUntil(draw::isFinishing);
        // Gives the drawing back to the compose screen, which then builds the drawing item.
        shadowOf(compose).receiveResult(drawIntent, shadowOf(draw).getResultCode(), shadowOf(draw).getResultIntent());
        tapRightButton(compose);

        tagAndUpload(compose, "Ava");

        Map<String, Object> item = server.getStore().newestItem("Room 12");
        // A drawing posted from the drawing screen is stored with type "drawing" and a drawing
        // image URL.
        assertEquals("drawing", item.get("type"));
        assertEquals(List.of("Ava"), item.get("tagged"));
        try (InputStream in = new URL((String) item.get("drawing_image_url")).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    @Test
    public void teacherPicksVideoThatThisDeviceCannotImport() throws Exception {
        // The picker hands over a short video; the device's media framework reads its length.
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.mp4");
        // Writes a short fixed byte sequence as the picked file. The length the app sees comes
        // from the metadata registered below, not from these bytes.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        Uri pickedUri = Uri.parse("content://" + PickedFiles.AUTHORITY + "/picked.mp4");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(pickedUri, () -> {
            try {
                return new FileInputStream(video);
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // The duration is keyed by a data source built from the same context and URI the app will
        // open, so the app's metadata read finds "5000".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), pickedUri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "com.android.documentsui.picker.PickActivity";
        // This is the same picker registration as in the photo test, for image GET_CONTENT
        // requests.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), picker);

        ClassMainActivity home = signInAsTeacher();
        ViewGroup right = home.findViewById(R.id.right_container);
        right.getChildAt(right.getChildCount() - 1).performClick();
        AddItemsActivity add = Robolectric.buildActivity(AddItemsActivity.class, nextStarted(home)).setup().get();
        findButton(add.getWindow().getDecorView(), add.getString(R.string.gallery)).performClick();
        // The picked video URI is delivered against whatever Intent the gallery tap started.
        shadowOf(add).receiveResult(nextStarted(add), Activity.RESULT_OK, new Intent().setData(pickedUri));

        // The ffprobe stand-in answers that this device cannot run it, so the import stops there.
        String message = "Video upload is not supported on this device. Update your device to the newest Android "
                + "operating system, or use a different device.";
        // The check happens after the import work has run on the looper, so the test waits for the
        // dialog.
        idleUntil(() -> dialogTexts().contains(message));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Import Error") && dialogTexts().contains(message));
        // No next screen was started, showing the import stopped at the error instead of opening
        // compose.
        assertEquals(null, shadowOf(add).peekNextStartedActivity());
    }

    @Test
    public void teacherPostsCopiedLink() throws Exception {
        // Another app has put a web address on the clipboard (the host's part).
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is set before the link button is tapped, so the link dialog can pick it up.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://garden.example.org/sunflowers"));

        ClassMainActivity home = signInAsTeacher();
        ViewGroup right = home.findViewById(R.id.right_container);
        right.getChildAt(right.getChildCount() - 1).performClick();
        AddItemsActivity add = Robolectric.buildActivity(AddItemsActivity.class, nextStarted(home)).setup().get();
        findButton(add.getWindow().getDecorView(), "Link").performClick();
        // The link dialog is the latest dialog, and its URL field must already hold the clipboard
        // text.
        Dialog linkDialog = ShadowDialog.getLatestDialog();
        assertEquals("https://garden.example.org/sunflowers",
                ((TextView) linkDialog.findViewById(R.id.url_edit_text)).getText().toString());
        // OK on the link dialog makes the add screen go on to compose.
        linkDialog.findViewById(R.id.dialog_ok_button).performClick();

        // The stand-in answers the page's picture from the address itself; the compose screen opens.
        Intent composeIntent = nextStarted(add);
        assertEquals(ComposeItemActivity.class.getName(), composeIntent.getComponent().getClassName());
        ComposeItemActivity compose = Robolectric.buildActivity(ComposeItemActivity.class, composeIntent).setup().get();
        tapRightButton(compose);
        tagAndUpload(compose, "Ben");

        Map<String, Object> item = server.getStore().newestItem("Room 12");
        assertEquals("link", item.get("type"));
        // The stored link URL is the one taken from the clipboard.
        assertEquals("https://garden.example.org/sunflowers", item.get("link_url"));
        assertEquals(List.of("Ben"), item.get("tagged"));
        try (InputStream in = new URL((String) item.get("rear_image_url")).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    @Test
    public void teacherPostsDrawingFromCreativeTools() throws Exception {
        // Turns the feature flag on in the shared server. The finally block turns it off, so other
        // tests on the same server still get the drawing screen instead of the web tools.
        StoreSetup.setFeatureFlag(server, "react-creative-tools", true);
        try {
            ClassMainActivity home = signInAsTeacher();
            ViewGroup right = home.findViewById(R.id.right_container);
            right.getChildAt(right.getChildCount() - 1).performClick();
            AddItemsActivity add = Robolectric.buildActivity(AddItemsActivity.class, nextStarted(home)).setup().get();
            findButton(add.getWindow().getDecorView(), "Drawing").performClick();
            Intent toolsIntent = nextStarted(add);
            assertEquals(WebCreativeToolsActivity.class.getName(), toolsIntent.getComponent().getClassName());
            WebCreativeToolsActivity tools = Robolectric.buildActivity(WebCreativeToolsActivity.class, toolsIntent).setup().get();
            WebView web = tools.findViewById(R.id.mobile_creative_tools_web_view);
            // The tools screen loads a page from the app's assets, not from the network.
            assertEquals("file:///android_asset/android_creative_tools.html", shadowOf(web).getLastLoadedUrl());

            // The page (the maker's web bundle, a host here) asks for its data, then hands over the drawn page.
            Object bridge = shadowOf(web).getJavascriptInterface("androidBridge");
            Method send = bridge.getClass().getMethod("processDrawingCanvasMessage", String.class);
            // Message m1 asks for the starting data. The JavaScript the app evaluates in reply
            // must name drawing as the initial tool.
            send.invoke(bridge, "{\"messageId\":\"m1\",\"action\":\"requestInitialCanvasData\"}");
            assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().contains("\"initialCreativeTool\":\"drawing\""));
            // Message m2 reports that the page's done button was pressed.
            send.invoke(bridge, "{\"messageId\":\"m2\",\"action\":\"onDoneButtonPressed\"}");
            // A 60 by 40 red PNG, base64-encoded, becomes the page's composite image data URL,
            // which the server later serves as the rear image.
            Bitmap drawn = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            drawn.eraseColor(Color.RED);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            drawn.compress(Bitmap.CompressFormat.PNG, 100, png);
            // One page whose width and height match the bitmap, with one path object, the
            // composite image and a caption.
            String page = "{\"action\":\"update\",\"width\":60,\"height\":40,\"fabricData\":{\"objects\":[{\"type\":\"path\"}]},"
                    + "\"compositeImageDataUrl\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()) + "\","
                    + "\"captionData\":{\"text\":\"A red kite.\"}}";
            // Message m3 hands over the finished, non-draft upload with page p1 as its only sorted
            // page. The tools screen then starts tagging, which tagAndUpload picks up.
            send.invoke(bridge, "{\"messageId\":\"m3\",\"action\":\"finishDraftingDrawingItem\",\"parameters\":{\"uploadData\":"
                    + "{\"pages\":{\"p1\":" + page + "},\"deletedPages\":[],\"sortedPageIds\":[\"p1\"],\"isDraft\":false}}}");
            tagAndUpload(tools, "Ava");

            Map<String, Object> item = server.getStore().newestItem("Room 12");
            // An item made in the web tools is stored with type "collection", not "drawing".
            assertEquals("collection", item.get("type"));
            assertEquals(List.of("Ava"), item.get("tagged"));
            try (InputStream in = new URL((String) item.get("rear_image_url")).openStream()) {
                assertTrue(in.readAllBytes().length > 0);
            }
        } finally {
            // Runs even when an assertion fails, so the flag never stays on for the other tests.
            StoreSetup.setFeatureFlag(server, "react-creative-tools", false);
        }
    }

    @Test
    public void teacherRecordsVideoWithCamera() throws Exception {
        // The device has a back camera that records 480p, and the user allows camera and microphone (the host's part).
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Adds camera 0 to the older camera API, which the video screen uses.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Registers the same recording profile for camera 0 at both 720p and 480p quality.
        for (int quality : new int[] {CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P}) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(
                    0, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 640, 480,
                    MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }

        ClassMainActivity home = signInAsTeacher();
        ViewGroup right = home.findViewById(R.id.right_container);
        right.getChildAt(right.getChildCount() - 1).performClick();
        AddItemsActivity add = Robolectric.buildActivity(AddItemsActivity.class, nextStarted(home)).setup().get();
        findButton(add.getWindow().getDecorView(), "Video").performClick();
        Intent cameraIntent = nextStarted(add);
        assertEquals(ComposeVideoCameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        ComposeVideoCameraActivity camera = Robolectric.buildActivity(ComposeVideoCameraActivity.class, cameraIntent).setup().get();
        // Calls the preview-surface callback directly, as the texture view would when its surface
        // is ready.
        camera.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        // The shutter starts recording, which must leave exactly one .mp4 file in the cache
        // directory.
        camera.findViewById(R.id.shutter_button_1).performClick();

        // The recorder (the host) writes the take; the device's media framework reads its length and a frame.
        File[] takes = app.getCacheDir().listFiles((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, takes.length);
        // Writes a short fixed byte sequence into the take. The server's video must match these
        // bytes.
        Files.write(takes[0].toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        String path = takes[0].getAbsolutePath();
        // Width, height and duration are keyed by the take's path, where the app's metadata reads
        // will look.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        // Registers a green 64 by 48 frame at 1,000,000 microseconds on the take's path, for the
        // app's frame read.
        ShadowMediaMetadataRetriever.addFrame(path, 1000000L, frame);
        camera.findViewById(R.id.stop_button_1).performClick();
        // Waits until either a screen has been started or a dialog is showing, whichever happens
        // first.
        idleUntil(() -> shadowOf(camera).peekNextStartedActivity() != null || !dialogTexts().isEmpty());
        ComposeItemActivity compose = Robolectric.buildActivity(ComposeItemActivity.class, nextStarted(camera)).setup().get();
        tapRightButton(compose);
        tagAndUpload(compose, "Ben");

        Map<String, Object> item = server.getStore().newestItem("Room 12");
        assertEquals("video", item.get("type"));
        assertEquals(List.of("Ben"), item.get("tagged"));
        try (InputStream in = new URL((String) item.get("video_file_url")).openStream()) {
            // The video the server serves must equal the take's bytes as written above.
            assertArrayEquals(Files.readAllBytes(takes[0].toPath()), in.readAllBytes());
        }
    }

    /** From the screen that opened the tag screen: tags the students, keeps no folder, uploads, sees the success dialog. */
    static void tagAndUpload(Activity from, String... firstNames) {
        // The tag screen is built from whatever the calling screen started last. The caller must
        // already have tapped its confirm button.
        TagStudentActivity tag = Robolectric.buildActivity(TagStudentActivity.class, nextStarted(from)).setup().get();
        ListView students = tag.findViewById(R.id.class_filter_list_view);
        // Waits for more than three rows before scanning, for the same reason as in the note test.
        idleUntil(() -> students.getAdapter() != null && students.getAdapter().getCount() > 3);
        for (String name : firstNames) {
            tapStudent(students, name);
        }
        // With the students checked, the confirm tap starts the folder screen.
        tapRightButton(tag);
        AssignFolderAndSkillsActivity folder = Robolectric.buildActivity(AssignFolderAndSkillsActivity.class, nextStarted(tag)).setup().get();
        // Confirming the folder screen without a folder starts the upload.
        tapRightButton(folder);
        idleUntil(() -> dialogTexts().contains("Item Uploaded"));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Item Uploaded"));
        // Lets the success dialog's delayed close run before the caller reads the server's store.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The picker app's side (the host): the type, name and size of the files it hands out (their bytes are registered streams). */
    public static class PickedFiles extends ContentProvider {
        /**
         * The tests build their picked URIs from this authority, and the provider is registered
         * under it.
         */
        public static final String AUTHORITY = "com.android.documentsui.picked";

        @Override
        public boolean onCreate() {
            // Needs no setup, so creation always succeeds.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The type is chosen by the name's suffix: ".png" gives image/png and ".pdf" gives
            // application/pdf. Any other name, such as picked.mp4, gives video/mp4.
            String name = uri.getLastPathSegment();
            return name.endsWith(".png") ? "image/png" : name.endsWith(".pdf") ? "application/pdf" : "video/mp4";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Looks the file up in the cache directory by the URI's last segment. The projection,
            // selection and sort arguments are ignored.
            File f = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // Returns one row with the file's name and length; File.length gives 0 when no such
            // file exists.
            c.addRow(new Object[] {f.getName(), f.length()});
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writing is not offered: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Goes from the welcome screen through the login options and email sign-in to the class home,
     * building each screen from the Intent its predecessor started.
     */
    public static ClassMainActivity signInAsTeacher() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.teacher_button).performClick();
        Activity options = Robolectric.buildActivity(TeacherLoginOptionsActivity.class, nextStarted(welcome)).setup().get();
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        AccountSignInActivity signIn = Robolectric.buildActivity(AccountSignInActivity.class, nextStarted(options)).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("teacher@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("teacherpass");
        // Signing in sends the email and password to the server the adaptor points at.
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        // After sign-in the app returns to a welcome screen, and that screen starts the class
        // home.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(signIn)).setup().get();
        return Robolectric.buildActivity(ClassMainActivity.class, nextStarted(again)).setup().get();
    }

    /** Taps the last (rightmost) toolbar button: the green check on the compose screens. */
    static void tapRightButton(Activity activity) {
        ViewGroup right = activity.findViewById(R.id.right_container);
        right.getChildAt(right.getChildCount() - 1).performClick();
        // Runs the work the click posted to the main looper, so results and started screens are in
        // place when the method returns.
        ShadowLooper.idleMainLooper();
    }

    /** Hands the finished screen's result back to the screen that started it; returns what that one starts next. */
    static Intent passResult(Activity caller, Intent started, Activity finished) {
        // Precondition: the finished screen must already be finishing. Otherwise its result code
        // and Intent are not final.
        assertTrue(finished.isFinishing());
        // Delivers the result against the same Intent that started the finished screen, as the
        // system would.
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return nextStarted(caller);
    }

    public static void tapStudent(ListView list, String firstName) {
        // Scans every row and clicks the first whose person has the given first name. Rows without
        // a person are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TagStudentAdapterRowData row = (TagStudentAdapterRowData) list.getItemAtPosition(i);
            if (row.person != null && firstName.equals(row.person.firstName)) {
                // The row view comes from getView with no view to reuse, so the click works even
                // for rows that are not on screen.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // Fails the test when no row has the name, instead of going on with fewer students tagged.
        throw new AssertionError("no row for " + firstName);
    }

    public static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        // Looks only at the latest dialog, and only while it is showing. No dialog, or a dismissed
        // one, gives an empty list.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }
}
