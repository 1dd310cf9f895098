package seesaw.shadowpuppet.co.seesaw.activity.home;

import static seesaw.shadowpuppet.co.seesaw.Screens.clickPopupMenuItem;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.PromptDetailsActivity;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/** T22: a teacher opens an activity from the Activities tab, sees who has responded, then archives it. */
@RunWith(RobolectricTestRunner.class)
public class TeacherTracksActivityResponsesTest {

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
    public void teacherSeesEachStudentsResponseStatus() {
        ClassMainActivity classMain = signInTeacher();
        TabLayout tabs = classMain.findViewById(R.id.view_tablayout);
        tabs.getTabAt(ClassTabPagerAdapter.getPromptsTabIndex()).select();

        RecyclerView list = classMain.findViewById(R.id.prompts_recycler_view);
        idleUntil(() -> list.getChildCount() > 0);
        Set<String> card = new HashSet<>();
        collectTexts(list, card);
        assertTrue(card.toString(), card.contains("Draw your favourite animal"));
        findCard(list).performClick();

        Intent details = nextStarted(classMain);
        assertEquals(PromptDetailsActivity.class.getName(), details.getComponent().getClassName());
        PromptDetailsActivity detailsScreen = Robolectric.buildActivity(PromptDetailsActivity.class, details).setup().get();
        Set<String> shown = new HashSet<>();
        idleUntil(() -> {
            collectTexts(detailsScreen.getWindow().getDecorView(), shown);
            return shown.contains("Ben C");
        });
        assertTrue(shown.toString(), shown.containsAll(Set.of("Draw your favourite animal", "Ava L", "Ben C", "Cleo D")));

        // Back on the tab, the card's menu archives the activity (after confirming) and the card leaves.
        findCard(list).findViewById(R.id.more_options_button).performClick();
        clickPopupMenuItem(classMain.getString(R.string.prompts_options_archive));
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), classMain.getString(R.string.archive)).performClick();
        idleUntil(() -> findCard(list) == null);
        assertEquals("archived", server.getStore().promptState("Draw your favourite animal"));
    }

    private static View findCard(View v) {
        if (v instanceof PromptViewLayout) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findCard(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private ClassMainActivity signInTeacher() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.teacher_button).performClick();
        Activity options = Robolectric.buildActivity(TeacherLoginOptionsActivity.class, nextStarted(welcome)).setup().get();
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        AccountSignInActivity signIn = Robolectric.buildActivity(AccountSignInActivity.class, nextStarted(options)).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("teacher@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("teacherpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(signIn)).setup().get();
        return Robolectric.buildActivity(ClassMainActivity.class, nextStarted(again)).setup().get();
    }
}
