package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;

/** The steps the roster tests share: the seeded teacher signs in and opens the teacher menu or the class settings. */
final class TeacherScreens {
    private TeacherScreens() {}

    /** The screens a test opened; closeAll ends them, as the app's singletons outlive a test. */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    /** Starts the activity, as Android would. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    static void closeAll() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            if (!OPENED.get(i).get().isDestroyed()) {
                OPENED.get(i).close();
            }
        }
        OPENED.clear();
    }

    static <T extends Activity> T openNext(Activity from, Class<T> expected) {
        Intent next = nextStarted(from);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return open(expected, next);
    }

    /** Welcome → Teacher → Sign in with email → the class home. */
    static ClassMainActivity signInAsTeacher() {
        WelcomeActivity welcome = open(WelcomeActivity.class, null);
        welcome.findViewById(R.id.teacher_button).performClick();
        Activity options = openNext(welcome, TeacherLoginOptionsActivity.class);
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        AccountSignInActivity signIn = openNext(options, AccountSignInActivity.class);
        ((EditText) signIn.findViewById(R.id.email)).setText("teacher@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("teacherpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        WelcomeActivity again = openNext(signIn, WelcomeActivity.class);
        return openNext(again, ClassMainActivity.class);
    }

    /** The class home's wrench (phones) → the teacher menu. */
    static Activity openTeacherMenu() {
        return openTeacherMenu(signInAsTeacher());
    }

    static Activity openTeacherMenu(ClassMainActivity home) {
        ((ViewGroup) home.findViewById(R.id.right_container)).getChildAt(0).performClick();
        return openNext(home, seesaw.shadowpuppet.co.seesaw.activity.TeacherMenuMobileSettingsActivity.class);
    }

    /** Teacher menu → Class settings. */
    static ClassSettingsActivity openClassSettings() {
        return openClassSettings(signInAsTeacher());
    }

    static ClassSettingsActivity openClassSettings(ClassMainActivity home) {
        Activity menu = openTeacherMenu(home);
        menu.findViewById(R.id.class_settings_button).performClick();
        return openNext(menu, ClassSettingsActivity.class);
    }

    /** Taps the clickable row that holds the view. */
    static void tapRowOf(View v) {
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Taps the clickable row that shows the text. */
    static void tapRow(Activity activity, String text) {
        View label = findText(activity.getWindow().getDecorView(), text);
        assertNotNull(text, label);
        tapRowOf(label);
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The position of the list row that shows the text, waiting for the list to show it. */
    static int rowWithText(AbsListView list, String text) {
        int[] position = {-1};
        idleUntil(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (findText(list.getAdapter().getView(i, null, list), text) != null) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        assertTrue(text, position[0] >= 0);
        return position[0];
    }

    /** Taps the list row that shows the text, as a finger on the row does. */
    static void tapListRow(AbsListView list, String text) {
        int i = rowWithText(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
    }

    /** Taps the button with the text on the dialog shown last. */
    static void tapDialogButton(String text) {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
    }
}
