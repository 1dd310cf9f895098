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
import android.net.Uri;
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
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.NoteEditActivity;
import seesaw.shadowpuppet.co.seesaw.activity.deepLinking.DeepLinkingActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.PromptDetailsActivity;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/** T22: a teacher opens an activity from the Activities tab, sees who has responded, then archives it; S6: a student responds. */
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

    /** S6: the student answers the activity from its card; a student link to it opens it. */
    @Test
    public void studentRespondsToAssignedActivity() {
        ClassMainActivity home = ClassHomeSteps.signInStudent();
        TabLayout tabs = home.findViewById(R.id.view_tablayout);
        tabs.getTabAt(ClassTabPagerAdapter.getPromptsTabIndex()).select();
        RecyclerView list = home.findViewById(R.id.prompts_recycler_view);
        idleUntil(() -> list.getChildCount() > 0);
        View card = findCard(list);
        Set<String> shown = new HashSet<>();
        collectTexts(card, shown);
        assertTrue(shown.toString(), shown.contains("Draw your favourite animal"));
        // Ava has answered once already, so the card offers another response.
        View respond = card.findViewById(R.id.small_respond_button);
        (respond.isShown() ? respond : card.findViewById(R.id.large_respond_button)).performClick();

        Intent addIntent = nextStarted(home);
        AddItemsActivity add = Robolectric.buildActivity(AddItemsActivity.class, addIntent).setup().get();
        Set<String> reminder = new HashSet<>();
        collectTexts(add.getWindow().getDecorView(), reminder);
        assertTrue(reminder.toString(), reminder.contains("Draw your favourite animal"));
        findButton(add.getWindow().getDecorView(), "Note").performClick();
        Intent noteIntent = nextStarted(add);
        NoteEditActivity note = Robolectric.buildActivity(NoteEditActivity.class, noteIntent).setup().get();
        ((EditText) note.findViewById(R.id.edit_text)).setText("A cheetah: it runs at 100 km/h.");
        TeacherPostsToJournalTest.tapRightButton(note);
        ComposeItemActivity compose = Robolectric.buildActivity(ComposeItemActivity.class,
                TeacherPostsToJournalTest.passResult(add, noteIntent, note)).setup().get();
        TeacherPostsToJournalTest.tapRightButton(compose);
        idleUntil(() -> server.getStore().promptResponses("Draw your favourite animal").size() == 2);
        assertTrue(server.getStore().promptResponses("Draw your favourite animal").contains("Ava: A cheetah: it runs at 100 km/h. (0)"));

        // The student link the teacher hands out (/a/<id>) opens the activity's details.
        String id = server.getStore().promptId("Draw your favourite animal");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://latest.seesaw.me/a/" + id));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        link.setClassName(home, home.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity deepLink = Robolectric.buildActivity(DeepLinkingActivity.class, link).setup().get();
        Intent main = nextStarted(deepLink);
        ClassMainActivity again = Robolectric.buildActivity(ClassMainActivity.class, main).setup().get();
        Intent details = nextStarted(again);
        assertEquals(PromptDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(id, details.getStringExtra(PromptDetailsActivity.PROMPT_ID_KEY));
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
