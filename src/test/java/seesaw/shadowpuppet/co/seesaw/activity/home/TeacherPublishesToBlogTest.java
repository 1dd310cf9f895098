package seesaw.shadowpuppet.co.seesaw.activity.home;

import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.CreateBlogIntroActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.CreateBlogSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** T24: a teacher publishes a journal item to the class blog, and the Blog tab lists it. */
@RunWith(RobolectricTestRunner.class)
public class TeacherPublishesToBlogTest {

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
    public void teacherPublishesItemToBlog() {
        ClassMainActivity classMain = signInAsTeacher();
        TabLayout tabs = classMain.findViewById(R.id.view_tablayout);
        View root = classMain.getWindow().getDecorView();

        // The class gets its blog first (Blog tab → Set up a class blog now).
        tabs.getTabAt(ClassTabPagerAdapter.getBlogTabIndex()).view.performClick();
        idleUntil(() -> findButton(root, "Set up a class blog now") != null && findButton(root, "Set up a class blog now").isShown());
        findButton(root, "Set up a class blog now").performClick();
        Activity intro = Robolectric.buildActivity(CreateBlogIntroActivity.class, nextStarted(classMain)).setup().get();
        findButton(intro.getWindow().getDecorView(), "Create blog").performClick();
        Activity settings = Robolectric.buildActivity(CreateBlogSettingsActivity.class, nextStarted(intro)).setup().get();
        ((EditText) settings.findViewById(R.id.blog_subdomain_edit_text)).setText("room12");
        shadowOf(settings).clickMenuItem(R.id.header_done_button);
        nextStarted(settings);

        // Journal: the first card's blog button → Publish to Blog.
        tabs.getTabAt(ClassTabPagerAdapter.getJournalTabIndex()).view.performClick();
        View[] blogButton = new View[1];
        idleUntil(() -> (blogButton[0] = shownWithId(root, R.id.blog_button)) != null);
        assertNotNull(blogButton[0]);
        String published = ((Item) blogButton[0].getTag()).text;
        blogButton[0].performClick();
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Publish to Blog").performClick();
        idleUntil(() -> !server.getStore().blogItemTextsOfClass("Room 12").isEmpty());
        assertEquals(List.of(published), server.getStore().blogItemTextsOfClass("Room 12"));

        // The Blog tab lists it under the blog's header.
        tabs.getTabAt(ClassTabPagerAdapter.getBlogTabIndex()).view.performClick();
        idleUntil(() -> blogListShows(root, published));
        assertTrue(blogListShows(root, published));
    }

    /** Whether a shown feed list has the blog header counting one post and shows the published text. */
    private static boolean blogListShows(View root, String published) {
        List<View> lists = new ArrayList<>();
        allWithId(root, R.id.items_list_view, lists);
        for (View list : lists) {
            List<String> texts = new ArrayList<>();
            // Scroll down the list as a user would, reading what each position shows.
            AbsListView rows = (AbsListView) list;
            for (int position = 0; rows.getAdapter() != null && position < rows.getAdapter().getCount(); position++) {
                rows.setSelection(position);
                ShadowLooper.idleMainLooper();
                collectTexts(list, texts);
            }
            if (texts.contains("1 Post") && texts.contains(published)) {
                return true;
            }
        }
        return false;
    }

    private static View shownWithId(View v, int id) {
        List<View> out = new ArrayList<>();
        allWithId(v, id, out);
        return out.isEmpty() ? null : out.get(0);
    }

    private static void allWithId(View v, int id, List<View> out) {
        if (v.getId() == id && v.isShown()) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                allWithId(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    /** Welcome → "I am a teacher" → "Sign in with email" → the class home. */
    private static ClassMainActivity signInAsTeacher() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.teacher_button).performClick();
        Activity options = Robolectric.buildActivity(TeacherLoginOptionsActivity.class, nextStarted(welcome)).setup().get();
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        AccountSignInActivity signIn = Robolectric.buildActivity(AccountSignInActivity.class, nextStarted(options)).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("teacher@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("teacherpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(signIn)).setup().get();
        Intent home = nextStarted(again);
        assertEquals(ClassMainActivity.class.getName(), home.getComponent().getClassName());
        return Robolectric.buildActivity(ClassMainActivity.class, home).setup().get();
    }
}
