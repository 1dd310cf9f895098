/*
 * Tests the scan-shortcut flow against a StandInApiServer that is started and stopped around each
 * test. A teacher signs in, and the drawer footer opens ScanQRCodeActivity. Each test then hands
 * decoded text straight to onQRCodeRead instead of using a camera. Every intent the app starts is
 * taken with nextStarted and built with Robolectric. The screen it opens is then checked by its
 * shown texts, or, for a code that is not a shortcut, by the texts of the alert dialog.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassHomeSteps;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.PromptDetailsActivity;

/** The signed-in teacher scans shortcut QR codes: an item's or an activity's opens it; others are refused. */
@RunWith(RobolectricTestRunner.class)
public class ScanQRShortcutTest {

    /**
     * Created before each test and stopped after it. Its store supplies the ids that the scanned
     * codes carry.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        // The endpoint below uses the port the server reports, not the 0 it was started with. It
        // is set before the test signs in.
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void itemCodeOpensTheItem() {
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        // The device has a camera, and its permission is granted.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The drawer's footer: "Scan QR".
        home.findViewById(seesaw.shadowpuppet.co.seesaw.R.id.view_family_drawer_footer_scan_qr).performClick();
        // nextStarted waits for the intent the footer click started and fails if none comes. setup
        // then takes the scan screen through create, start and resume.
        ScanQRCodeActivity scan = Robolectric.buildActivity(ScanQRCodeActivity.class, nextStarted(home)).setup().get();

        // The reader decodes the item's code (the camera is the host's part).
        String text = "Welcome to Room 12! This journal is where we share our work with families.";
        // The code is a prefix plus the id the store holds for the seeded item whose text starts
        // with that greeting. The id is looked up because it is not known in advance.
        scan.onQRCodeRead("item-qr-" + server.getStore().itemIdStartingWith("Welcome to Room 12!"), null);
        // peekNextStartedActivity leaves the intent in place, so nextStarted on the next line
        // still receives it.
        idleUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent open = nextStarted(scan);
        assertEquals(ItemActivity.class.getName(), open.getComponent().getClassName());
        Activity item = Robolectric.buildActivity(ItemActivity.class, open).setup().get();
        List<String> texts = new ArrayList<>();
        collectTexts(item.getWindow().getDecorView(), texts);
        // Passing the list as the message shows what was on screen when the sentence is missing.
        // collectTexts trims each text, so the match is on whole trimmed texts.
        assertTrue(texts.toString(), texts.contains(text));
    }

    @Test
    public void activityCodeOpensTheActivityAndAnUnknownCodeIsRefused() {
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.findViewById(seesaw.shadowpuppet.co.seesaw.R.id.view_family_drawer_footer_scan_qr).performClick();
        ScanQRCodeActivity scan = Robolectric.buildActivity(ScanQRCodeActivity.class, nextStarted(home)).setup().get();

        // A code that is no shortcut: the alert, and the reader goes on.
        scan.onQRCodeRead("https://example.com/not-a-shortcut", null);
        // The "Processing…" dialog shows first; under load the alert comes a little later.
        List<String> texts = new ArrayList<>();
        // The condition runs after every idle, so the list is cleared and the latest dialog is
        // read again on each pass. Otherwise texts from the Processing dialog would stay in the
        // list, and the alert, which becomes the latest dialog later, would be missed.
        idleUntil(() -> {
            texts.clear();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null) {
                collectTexts(latest.getWindow().getDecorView(), texts);
            }
            return texts.contains("Code Not Recognized");
        });
        // This is the alert, because the wait ended only when the latest dialog held that text. If
        // 30 s passed instead, the assert below fails.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(texts.toString(), texts.contains("Code Not Recognized"));
        // OK closes the alert. The same scan screen then reads the next code.
        findButton(alert.getWindow().getDecorView(), "OK").performClick();

        // A student activity link's code opens the activity from the class home.
        scan.onQRCodeRead("activity-qr-" + server.getStore().promptId("Draw your favourite animal"), null);
        // An activity code leads first to ClassMainActivity. Building that screen makes it start
        // PromptDetailsActivity in turn.
        Intent classHome = nextStarted(scan);
        assertEquals(ClassMainActivity.class.getName(), classHome.getComponent().getClassName());
        Activity reopened = Robolectric.buildActivity(ClassMainActivity.class, classHome).setup().get();
        Intent details = nextStarted(reopened);
        assertEquals(PromptDetailsActivity.class.getName(), details.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(PromptDetailsActivity.class, details).setup().get();
        List<String> detailTexts = new ArrayList<>();
        // detailTexts is not cleared between passes, so texts gather across them. Only the
        // presence of the activity name matters.
        idleUntil(() -> {
            collectTexts(shown.getWindow().getDecorView(), detailTexts);
            return detailTexts.contains("Draw your favourite animal");
        });
        assertTrue(detailTexts.toString(), detailTexts.contains("Draw your favourite animal"));
    }
}
