/*
 * Takes a parent through family sign-up by QR invite, and through adding another child from the
 * drawer, using Robolectric against a local API server. Each test sets up a camera the scanner
 * screen can find. It then passes decoded text straight to onQRCodeRead instead of scanning.
 * Screens are chained by taking the intent each one started with nextStarted and building the next
 * activity from it. Results are sent back by hand with receiveResult. At the end, the server's
 * store is read to confirm which children the account is linked to.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.activity.login.TeacherGoogleOrCleverSignInTest.dialogTexts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.Screens;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassHomeSteps;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A parent scans Room 12's family invite QR code, picks the child and creates an account. */
@RunWith(RobolectricTestRunner.class)
public class ParentCreatesFamilyAccountTest {
    /**
     * Server for the current test; it is replaced in each setup and stopped in teardown.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        // The endpoint uses the port the server reports, so every screen built later talks to this
        // test's server.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        seesaw.shadowpuppet.co.seesaw.Screens.closeAll();
        server.stop();
    }

    @Test
    public void parentScansInviteAndCreatesFamilyAccount() {
        // Declares the camera feature and registers a camera at index 0 before the scanner screen
        // is built, so that screen finds a camera during setup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        findButton(welcome.getWindow().getDecorView(), "Create family account").performClick();
        // Built from the intent the welcome screen started, so it receives whatever extras that
        // button put there.
        CreateParentAccountBarcodeScannerActivity scanner = Robolectric.buildActivity(
                CreateParentAccountBarcodeScannerActivity.class, nextStarted(welcome)).setup().get();
        // Lets work the scanner posted during setup run before any code is passed in.
        ShadowLooper.idleMainLooper();

        // The QR reader hands the screen the decoded text of the class's family invite.
        scanner.onQRCodeRead("family-qr-room12", new PointF[0]);
        // The chooser is built from the intent the scanner started after it accepted the invite
        // text.
        CreateParentAccountChooseChildActivity chooser = Robolectric.buildActivity(
                CreateParentAccountChooseChildActivity.class, nextStarted(scanner)).setup().get();
        ListView children = chooser.findViewById(R.id.create_account_choose_child_list_view);
        // Room 12's invite lists three children; the test picks the one at position 2.
        assertEquals(3, children.getAdapter().getCount());
        // performItemClick takes the row view, the position and the row id; 2 is passed for both
        // position and id.
        children.performItemClick(children.getAdapter().getView(2, null, children), 2, 2);
        // The dialog texts are the assertion message, so a failure shows what the confirmation
        // actually said.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Is Cleo D your child?"));
        // Confirming in the dialog leads the chooser to start the account-info screen, which is
        // taken next.
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Request Access").performClick();

        CreateParentAccountInfoActivity info = Robolectric.buildActivity(
                CreateParentAccountInfoActivity.class, nextStarted(chooser)).setup().get();
        // Lets the info screen's startup work run before its fields are filled.
        ShadowLooper.idleMainLooper();
        ((EditText) info.findViewById(R.id.first_name)).setText("Rae");
        ((EditText) info.findViewById(R.id.last_name)).setText("Diaz");
        ((EditText) info.findViewById(R.id.user_email)).setText("rae.diaz@example.com");
        ((EditText) info.findViewById(R.id.user_password)).setText("raepass123");
        // No callback marks the end of the fetch, so the test idles for half a second of
        // wall-clock time before submitting.
        long fetched = System.currentTimeMillis() + 500;   // the screen asks the server for the data protections
        idleUntil(() -> System.currentTimeMillis() > fetched);
        // Submitting opens the privacy promises screen by intent, and the test checks that
        // screen's class.
        info.findViewById(R.id.create_account_button).performClick();
        Intent promisesIntent = nextStarted(info);
        assertEquals(PrivacyPromisesDialogActivity.class.getName(), promisesIntent.getComponent().getClassName());
        PrivacyPromisesDialogActivity promises = Robolectric.buildActivity(PrivacyPromisesDialogActivity.class, promisesIntent).setup().get();
        ((CheckBox) promises.findViewById(R.id.tos_privacy_policy_check_box)).setChecked(true);
        promises.findViewById(R.id.continue_button).performClick();
        // Robolectric does not deliver activity results by itself. The promises screen's result
        // code and intent are handed to the info screen, which then starts the welcome screen.
        shadowOf(info).receiveResult(promisesIntent, shadowOf(promises).getResultCode(), shadowOf(promises).getResultIntent());

        Intent backToWelcome = nextStarted(info);
        assertEquals(WelcomeActivity.class.getName(), backToWelcome.getComponent().getClassName());
        // The welcome screen is built from the intent info started, and it routes the new parent
        // session on to FamilyMainActivity.
        Intent home = nextStarted(Robolectric.buildActivity(WelcomeActivity.class, backToWelcome).setup().get());
        assertEquals(FamilyMainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(Session.getInstance().isParentSession());
        assertEquals("Cleo", Session.getInstance().getPerson().childrenList.objects.get(0).firstName);
        // The session holds the first name "Cleo", while childNamesOf returns names in the "Cleo
        // D" form.
        assertEquals(List.of("Cleo D"), server.getStore().childNamesOf("rae.diaz@example.com"));
    }

    /**
     * A signed-in parent taps the drawer's Add Child, scans an unknown code (its message shows),
     * then Room 14's family invite code, picks Dev, and finds him in the Journals tab.
     */
    @Test
    public void parentAddsAnotherChildFromTheDrawer() {
        // Same camera setup as the first test, needed because this test also builds the scanner
        // screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity home = Screens.signInToHome("parent", "parent@example.com", "parentpass");
        // The walkthrough dialog shows on the first home and is closed before the tabs are used.
        ShadowDialog.getLatestDialog().findViewById(R.id.walkthrough_fragment_dialog_btn_exit).performClick();
        ((TabLayout) home.findViewById(R.id.view_tablayout)).getTabAt(1).select();
        // Tab 1 is Journals. Waiting for exactly two child rows fixes the count before the new
        // child is added.
        idleUntil(() -> home.findViewById(R.id.fragment_journals_children_rv) != null
                && ((RecyclerView) home.findViewById(R.id.fragment_journals_children_rv)).getChildCount() == 2);

        // The scanner intent is kept so the scanner's result can later be delivered to home
        // against it.
        ClassHomeSteps.drawerRow(home, "Add Child").performClick();
        Intent scannerIntent = nextStarted(home);
        CreateParentAccountBarcodeScannerActivity scanner = Screens.start(scannerIntent);
        // A code that is not a family invite leads to the message dialog awaited below.
        scanner.onQRCodeRead("not-a-family-code", new PointF[0]);
        idleUntil(() -> dialogTexts().contains("This QR code is not a family invite code."));
        // While the message shows, the scanner takes no other code.
        Dialog message = ShadowDialog.getLatestDialog();
        scanner.onQRCodeRead("family-qr-room14", new PointF[0]);
        // The same dialog is still the latest, so the second code opened no new dialog.
        assertSame(message, ShadowDialog.getLatestDialog());
        // The OK label is read from the app's string resource rather than written literally.
        findButton(message.getWindow().getDecorView(), home.getString(R.string.ok)).performClick();

        // After the message is dismissed, the same Room 14 code is accepted and the chooser
        // starts.
        scanner.onQRCodeRead("family-qr-room14", new PointF[0]);
        Intent chooserIntent = nextStarted(scanner);
        CreateParentAccountChooseChildActivity chooser = Screens.start(chooserIntent);
        ListView children = chooser.findViewById(R.id.create_account_choose_child_list_view);
        // Room 14's invite lists a single child, so Dev is at position 0.
        assertEquals(1, children.getAdapter().getCount());
        children.performItemClick(children.getAdapter().getView(0, null, children), 0, 0);
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Request Access").performClick();
        // The chooser finishes once the access request is done, and only then is the server's list
        // checked.
        idleUntil(chooser::isFinishing);
        // The two children the parent already had come first, and Dev is added last.
        assertEquals(List.of("Ben C", "Mia C", "Dev S"), server.getStore().childNamesOf("parent@example.com"));

        // Results go back in the reverse of start order: the chooser's to the scanner, then the
        // scanner's to home, after which home's journals list is expected to grow.
        shadowOf(scanner).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        shadowOf(home).receiveResult(scannerIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        RecyclerView journals = home.findViewById(R.id.fragment_journals_children_rv);
        // Three rows: the two existing children plus Dev.
        idleUntil(() -> journals.getChildCount() == 3);
        List<String> rows = new java.util.ArrayList<>();
        Screens.collectTexts(journals, rows);
        assertTrue(rows.toString(), rows.contains("Dev S"));
    }
}
