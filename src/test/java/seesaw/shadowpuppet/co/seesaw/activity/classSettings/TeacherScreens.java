package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import static org.junit.Assert.assertEquals;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;

/** The steps the roster tests share: the seeded teacher signs in and opens the teacher menu or the class settings. */
final class TeacherScreens {
    private TeacherScreens() {}

    /** Starts the activity the intent names, as Android would. */
    static <T extends Activity> T open(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T openNext(Activity from, Class<T> expected) {
        Intent next = nextStarted(from);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return open(next);
    }

    /** Welcome → Teacher → Sign in with email → the class home. */
    static ClassMainActivity signInAsTeacher() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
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
        ClassMainActivity home = signInAsTeacher();
        ((ViewGroup) home.findViewById(R.id.right_container)).getChildAt(0).performClick();
        return openNext(home, seesaw.shadowpuppet.co.seesaw.activity.TeacherMenuMobileSettingsActivity.class);
    }

    /** Teacher menu → Class settings. */
    static ClassSettingsActivity openClassSettings() {
        Activity menu = openTeacherMenu();
        menu.findViewById(R.id.class_settings_button).performClick();
        return openNext(menu, ClassSettingsActivity.class);
    }
}
