/*
 * Static steps the class home tests use to reach ClassMainActivity through the real sign-in
 * screens and to read the navigation drawer. Each sign-in builds the next activity from the intent
 * the previous one started, taken with nextStarted, so the screens run in the app's own order.
 * Both sign-ins end in openHome, which hands the sign-in's intent to a new WelcomeActivity and
 * checks that it forwards to ClassMainActivity. drawerRow opens the drawer if needed, animates it
 * by drawing frames, and lays out the list at a fixed size until a row with the wanted text
 * appears; drawerTexts supplies its failure message.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.StudentLoginGoogleOrEmailActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.StudentLoginQRCodeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;

/** The class home tests' shared steps: a seeded teacher or student signs in from the welcome screen; the drawer's rows. */
public final class ClassHomeSteps {
    /**
     * Private constructor, so the class is only used through its static methods.
     */
    private ClassHomeSteps() {}

    /** Welcome → Teacher → "Sign in with email" → email and password → the class home. */
    public static ClassMainActivity signInTeacher() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.teacher_button).performClick();
        // Each screen is built by Robolectric from the intent the previous screen started, so any
        // extras that screen put on the intent reach the next one.
        Activity options = Robolectric.buildActivity(TeacherLoginOptionsActivity.class, nextStarted(welcome)).setup().get();
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        AccountSignInActivity signIn = Robolectric.buildActivity(AccountSignInActivity.class, nextStarted(options)).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("teacher@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("teacherpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        // The intent the sign-in screen starts goes to a new welcome screen, which openHome
        // requires to forward to the class home.
        return openHome(nextStarted(signIn));
    }

    /** Welcome → Student → "Sign In with Email or Google" → "Sign in with email" → the class home. */
    public static ClassMainActivity signInStudent() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.student_button).performClick();
        // The device has a camera, as the QR code screen needs.
        shadowOf(welcome.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity qr = Robolectric.buildActivity(StudentLoginQRCodeActivity.class, nextStarted(welcome)).setup().get();
        findButton(qr.getWindow().getDecorView(), "Sign In with Email or Google").performClick();
        Activity options = Robolectric.buildActivity(StudentLoginGoogleOrEmailActivity.class, nextStarted(qr)).setup().get();
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        AccountSignInActivity signIn = Robolectric.buildActivity(AccountSignInActivity.class, nextStarted(options)).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("student@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("studentpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        return openHome(nextStarted(signIn));
    }

    /** The welcome screen started with the given intent forwards to the class home, which opens. */
    public static ClassMainActivity openHome(Intent welcomeIntent) {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        Intent home = nextStarted(welcome);
        // Fails before building anything if the welcome screen forwards to any activity other than
        // ClassMainActivity.
        assertEquals(ClassMainActivity.class.getName(), home.getComponent().getClassName());
        return Robolectric.buildActivity(ClassMainActivity.class, home).setup().get();
    }

    /** Opens the drawer with the toolbar's profile button; its row showing the text, once listed. */
    public static View drawerRow(Activity home, String text) {
        RecyclerView list = home.findViewById(R.id.navigation_drawer_list);
        // The profile button is tapped only when the list is not shown, so calling drawerRow again
        // with the drawer already open does not tap it a second time.
        if (!list.isShown()) {
            home.findViewById(R.id.badgeContainer).performClick();
            // The drawer slides in as frames are drawn.
            View decor = home.getWindow().getDecorView();
            // A bitmap the size of the decor view backs the canvas only to give draw a target.
            Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
            // 40 steps of 20 ms advance the main looper by 800 ms in all, with a draw after each
            // step so the slide-in runs frame by frame.
            for (int frame = 0; frame < 40; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                decor.draw(canvas);
            }
        }
        // A one-element array lets the lambda below, which may only capture effectively final
        // locals, hand back the row it found.
        View[] row = new View[1];
        idleUntil(() -> {
            // Each check measures and lays out the list at exactly 800 by 2000 pixels, so the
            // RecyclerView has child rows to search even if the window never laid it out; only
            // those children are checked.
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collectTexts(list.getChildAt(i), texts);
                // List.contains compares whole strings, so a row matches only if one of its texts
                // equals the text exactly, not merely contains it.
                if (texts.contains(text)) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        // If no row ever matched, row[0] is still null and the failure message lists the drawer's
        // texts that were there instead.
        assertNotNull("drawer row " + text + " in " + drawerTexts(home), row[0]);
        return row[0];
    }

    /** The drawer's rows, as texts. */
    public static List<String> drawerTexts(Activity home) {
        // Texts come in collectTexts' order across the whole drawer list, not grouped by row.
        List<String> texts = new ArrayList<>();
        collectTexts(home.findViewById(R.id.navigation_drawer_list), texts);
        return texts;
    }

    /** The green check (or other first button) at the right of the toolbar. */
    public static View toolbarRightButton(Activity screen) {
        // Returns whichever view is first in right_container, or null if the container has no
        // children.
        return ((ViewGroup) screen.findViewById(R.id.right_container)).getChildAt(0);
    }
}
