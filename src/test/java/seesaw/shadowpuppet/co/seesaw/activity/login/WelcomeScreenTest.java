/*
 * Checks the signed-out start of the classroom flavour. The welcome screen stays up, shows the
 * teacher, student and family role buttons, and the family button opens account sign-in with the
 * parent role. Visible buttons are gathered by walking the view tree depth first and skipping
 * hidden subtrees.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/** Signed out, the app opens on the welcome screen with its role choices. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {

    @Test
    public void opensOnWelcomeWithRoleChoices() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Runs work posted during setup, so any redirect the screen would start has already been
        // issued before the checks.
        ShadowLooper.idleMainLooper();

        // The mc_version resource marks this build as the classroom flavour.
        assertEquals("classroom", welcome.getString(R.string.mc_version));
        assertTrue(AppConfig.getInstance().isClassroomApp());
        assertTrue(!Session.getInstance().hasValidSession());
        // Nobody is signed in, so the welcome screen stays and no home screen is started.
        assertNull(shadowOf(welcome).getNextStartedActivity());

        List<String> buttons = visibleButtonTexts(welcome.getWindow().getDecorView());
        assertTrue(buttons.toString(), buttons.contains("I am a teacher"));
        // The student button is matched loosely, by a case-insensitive "student" anywhere in its
        // text.
        assertTrue(buttons.toString(), buttons.stream().anyMatch(t -> t.toLowerCase().contains("student")));
        // The family label comes from resources, so the test follows its wording.
        String familySignIn = welcome.getString(R.string.sign_in_family);
        assertTrue(buttons.toString(), buttons.contains(familySignIn));

        // The family sign-in is still reachable in the classroom flavour.
        Button family = findButton(welcome.getWindow().getDecorView(), familySignIn);
        family.performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertNotNull(next);
        // The family button opens the same account sign-in screen as email sign-in, told apart by
        // the role extra.
        assertEquals(AccountSignInActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("parent", next.getStringExtra(AccountSignInActivity.INTENT_PARAM_ROLE));
        AccountSignInActivity signIn = Robolectric.buildActivity(AccountSignInActivity.class, next).setup().get();
        // The sign-in screen builds with its email field in place.
        assertNotNull(signIn.findViewById(R.id.email));
    }

    private static List<String> visibleButtonTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden view hides its whole subtree, so buttons inside it are not counted even if they
        // are marked visible themselves.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // A Button is a TextView, so its text is read through the TextView cast.
        if (v instanceof Button) {
            out.add(((TextView) v).getText().toString());
        }
        // Children are visited in index order, so the list keeps layout order.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
