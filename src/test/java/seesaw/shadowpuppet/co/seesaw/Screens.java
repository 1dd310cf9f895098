package seesaw.shadowpuppet.co.seesaw;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** What the screen tests share: waiting for the main looper, and finding what a screen shows. */
public final class Screens {
    private Screens() {}

    /** Idles the main looper (where API answers arrive) until the condition holds or 30 s pass (a loaded machine answers slowly). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The next activity the given one starts, waiting for it. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    /** The texts of the shown TextViews under v. */
    public static void collectTexts(View v, Collection<String> out) {
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectTexts(g.getChildAt(i), out);
            }
        }
    }

    /** The button under v with the given text, or null. */
    public static Button findButton(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Button b = findButton(g.getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Selects each tab of a home in turn, idling half a second for its calls, and returns the
     * texts of the dialogs left showing (an API error shows as one).
     */
    public static java.util.List<String> openEachTab(Activity home) {
        com.google.android.material.tabs.TabLayout tabs = home.findViewById(R.id.view_tablayout);
        for (int t = 0; t < tabs.getTabCount(); t++) {
            tabs.getTabAt(t).select();
            long end = System.currentTimeMillis() + 500;
            idleUntil(() -> System.currentTimeMillis() > end);
        }
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                collectTexts(d.getWindow().getDecorView(), shown);
            }
        }
        return shown;
    }

    /**
     * From the launcher (WelcomeActivity), signs a seeded teacher or parent in through the app's
     * sign-in screen and opens the home the launcher then goes on to.
     */
    public static Activity signInToHome(String role, String email, String password) {
        // Robolectric keeps started intents in one list, newest first: one left by an earlier screen
        // (a sign-out's WelcomeActivity) would stand in for a screen this sign-in has yet to start.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity welcome = start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity.class));
        Activity screen = welcome;
        if ("teacher".equals(role)) {
            welcome.findViewById(seesaw.shadowpuppet.co.seesaw.R.id.teacher_button).performClick();
            screen = start(nextStarted(welcome));
            findButton(screen.getWindow().getDecorView(), "Sign in with email").performClick();
        } else if ("student".equals(role)) {
            welcome.findViewById(seesaw.shadowpuppet.co.seesaw.R.id.student_button).performClick();
            // The device has a camera, as the QR code screen needs.
            shadowOf(welcome.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
            screen = start(nextStarted(welcome));
            findButton(screen.getWindow().getDecorView(), "Sign In with Email or Google").performClick();
            screen = start(nextStarted(screen));
            findButton(screen.getWindow().getDecorView(), "Sign in with email").performClick();
        } else {
            findButton(welcome.getWindow().getDecorView(),
                    welcome.getString(seesaw.shadowpuppet.co.seesaw.R.string.sign_in_family)).performClick();
        }
        Activity signIn = start(nextStarted(screen));
        ((TextView) signIn.findViewById(seesaw.shadowpuppet.co.seesaw.R.id.email)).setText(email);
        ((TextView) signIn.findViewById(seesaw.shadowpuppet.co.seesaw.R.id.password)).setText(password);
        signIn.findViewById(seesaw.shadowpuppet.co.seesaw.R.id.account_sign_in_button).performClick();
        Activity launcher = start(nextStarted(signIn));
        return start(nextStarted(launcher));
    }

    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> OPENED =
            new java.util.ArrayList<>();

    /** Starts the activity the intent names, as Android would, and returns it set up. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            org.robolectric.android.controller.ActivityController<T> c =
                    org.robolectric.Robolectric.buildActivity(type, intent).setup();
            OPENED.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Closes what start opened, newest first, as the app's singletons outlive a test. */
    public static void closeAll() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            if (!OPENED.get(i).get().isDestroyed()) {
                OPENED.get(i).close();
            }
        }
        OPENED.clear();
    }

    /** The journal card (row view) showing the given text, scrolled into view, or null. */
    public static View card(android.widget.AbsListView feed, String text) {
        idleUntil(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 1);
        for (int position = 0; position < feed.getAdapter().getCount(); position++) {
            feed.setSelection(position);
            ShadowLooper.idleMainLooper();
            for (int c = 0; c < feed.getChildCount(); c++) {
                java.util.List<String> texts = new java.util.ArrayList<>();
                collectTexts(feed.getChildAt(c), texts);
                if (texts.contains(text)) {
                    return feed.getChildAt(c);
                }
            }
        }
        return null;
    }

    /** Taps the item of the shown popup menu with the given title. */
    public static void clickPopupMenuItem(String title) {
        idleUntil(() -> true);
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                Screens.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        for (View root : roots) {
            AbsListView list = findList(root);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    return;
                }
            }
        }
        throw new AssertionError("no popup menu item " + title);
    }

    private static AbsListView findList(View v) {
        if (v instanceof AbsListView) {
            return (AbsListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AbsListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
