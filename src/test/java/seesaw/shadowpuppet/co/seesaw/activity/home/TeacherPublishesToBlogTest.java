package seesaw.shadowpuppet.co.seesaw.activity.home;

import static seesaw.shadowpuppet.co.seesaw.Screens.card;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import apiserver.StandInApiServer;
import apiserver.StoreSetup;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.CreateBlogIntroActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.CreateBlogSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.model.Item;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.views.ApprovalControlView;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher publishes a journal item to the class blog, the Blog tab lists it, and the teacher approves and deletes visitors' comments on it. */
@RunWith(RobolectricTestRunner.class)
public class TeacherPublishesToBlogTest {

    /**
     * Replaced before each test, so every test starts from the server's initial store.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        // The app's requests go to whichever port the server actually bound, which is read back
        // with getPort.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        // Runs after every test, including failing ones; open screens are closed first, then the
        // server is stopped.
        seesaw.shadowpuppet.co.seesaw.Screens.closeAll();
        server.stop();
    }

    @Test
    public void teacherPublishesItemToBlog() throws Exception {
        ClassMainActivity classMain = signInAsTeacher();
        TabLayout tabs = classMain.findViewById(R.id.view_tablayout);
        View root = classMain.getWindow().getDecorView();

        // The class gets its blog first (Blog tab → Set up a class blog now).
        tabs.getTabAt(ClassTabPagerAdapter.getBlogTabIndex()).view.performClick();
        // The condition calls findButton twice: the first call guards against null until the tab's
        // content loads, and isShown rules out a button that exists but is hidden.
        idleUntil(() -> findButton(root, "Set up a class blog now") != null && findButton(root, "Set up a class blog now").isShown());
        findButton(root, "Set up a class blog now").performClick();
        // The intent classMain launched is used to build the intro screen, so that screen gets the
        // same extras a real launch would.
        Activity intro = Robolectric.buildActivity(CreateBlogIntroActivity.class, nextStarted(classMain)).setup().get();
        findButton(intro.getWindow().getDecorView(), "Create blog").performClick();
        Activity settings = Robolectric.buildActivity(CreateBlogSettingsActivity.class, nextStarted(intro)).setup().get();
        ((EditText) settings.findViewById(R.id.blog_subdomain_edit_text)).setText("room12");
        ((View) settings.findViewById(R.id.comments_toggle).getParent()).performClick();
        // The header's Done menu item submits the settings; the subdomain text and the comments
        // toggle are set on the two lines above it.
        shadowOf(settings).clickMenuItem(R.id.header_done_button);
        nextStarted(settings);

        // Journal: the first card's blog button → Publish to Blog.
        tabs.getTabAt(ClassTabPagerAdapter.getJournalTabIndex()).view.performClick();
        // A one-element array lets the lambda hand back the view it found, because lambdas may
        // only capture effectively final locals.
        View[] blogButton = new View[1];
        idleUntil(() -> (blogButton[0] = shownWithId(root, R.id.blog_button)) != null);
        assertNotNull(blogButton[0]);
        // The published text is read from the button's Item tag, so the test does not depend on
        // which item the journal lists first.
        String published = ((Item) blogButton[0].getTag()).text;
        blogButton[0].performClick();
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Publish to Blog").performClick();
        // Publishing is asynchronous, so the test waits for the store to change and then checks
        // that exactly this one text is on the blog.
        idleUntil(() -> !server.getStore().blogItemTextsOfClass("Room 12").isEmpty());
        assertEquals(List.of(published), server.getStore().blogItemTextsOfClass("Room 12"));

        // The Blog tab lists it under the blog's header.
        tabs.getTabAt(ClassTabPagerAdapter.getBlogTabIndex()).view.performClick();
        // "1 Post" is the blog header's count; blogList scrolls the list, so the post may be below
        // the first screen.
        idleUntil(() -> blogList(root, "1 Post", published) != null);
        AbsListView blog = blogList(root, "1 Post", published);
        assertNotNull(blog);

        // Two visitors of the public blog page comment on it (their browser is the host's part).
        String itemId = server.getStore().itemIdStartingWith(published);
        visitorComments(itemId, "Grandpa Lee", "What a lovely piece of work!");
        visitorComments(itemId, "Web Shop", "Cheap watches at our shop");
        // From these assertions, the store prefixes an unapproved comment with "-" and an approved
        // one with "+".
        assertEquals(List.of("-What a lovely piece of work!", "-Cheap watches at our shop"),
                server.getStore().commentTexts(itemId, false));

        // The card's comments (blog mode): approve the first, delete the second.
        card(blog, published).findViewById(R.id.comment_button).performClick();
        // Tapping the card's comment button launches the comments screen, which must be launched
        // with IN_BLOG_MODE set to true.
        Intent commentsIntent = nextStarted(classMain);
        assertTrue(commentsIntent.getBooleanExtra("IN_BLOG_MODE", false));
        Activity comments = start(commentsIntent);
        ListView list = comments.findViewById(R.id.comments_list_view);
        idleUntil(() -> card(list, "Cheap watches at our shop") != null);
        // A visitor's name is shown with a "(from blog)" suffix.
        assertNotNull(card(list, "Grandpa Lee (from blog)"));
        ((ApprovalControlView) card(list, "What a lovely piece of work!").findViewById(R.id.approval_control))
                .approveButton.performClick();
        // Approving the first comment changes its prefix from "-" to "+".
        idleUntil(() -> server.getStore().commentTexts(itemId, false).get(0).startsWith("+"));
        ((ApprovalControlView) card(list, "Cheap watches at our shop").findViewById(R.id.approval_control))
                .rejectButton.performClick();
        // Rejecting asks for confirmation; "Yes" deletes the comment, so the store drops from two
        // comments to one.
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes").performClick();
        idleUntil(() -> server.getStore().commentTexts(itemId, false).size() == 1);
        assertEquals(List.of("+What a lovely piece of work!"), server.getStore().commentTexts(itemId, false));
        comments.finish();

        // The blog's filter screen: Ben's posts (the published one does not show Ben), then the Math folder.
        assertFalse(((List<?>) server.getStore().itemStartingWith(published).get("tagged")).contains("Ben"));
        AbsListView students = openBlogFilter(classMain);
        List<String> rows = new ArrayList<>();
        collectTexts(students, rows);
        assertTrue(rows.toString(), rows.containsAll(List.of("Ava L", "Ben C", "Cleo D")));
        // Position 2 is taken as Ben's row: row 0 is the everyone row and the three students
        // follow it.
        students.performItemClick(students.getChildAt(2), 2, 2);
        idleUntil(() -> blogList(root, "0 Posts") != null);
        assertNotNull(blogList(root, "0 Posts"));
        // With a "0 Posts" header, this asserts that no list shows the published text as well.
        assertNull(blogList(root, "0 Posts", published));
        // The filter bar's action button clears the filter, and the post comes back.
        shownWithId(root, R.id.listrow_filter_action_button).performClick();
        idleUntil(() -> blogList(root, "1 Post", published) != null);
        assertNotNull(blogList(root, "1 Post", published));
        openBlogFilter(classMain).getChildAt(0).findViewById(R.id.folder_select_button).performClick();
        AbsListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.folder_list_view);
        List<String> folderNames = new ArrayList<>();
        // collectTexts appends, so the list is cleared on each poll to read only what the dialog
        // currently shows.
        idleUntil(() -> {
            folderNames.clear();
            collectTexts(folders, folderNames);
            return folderNames.containsAll(List.of("Math", "Reading"));
        });
        assertTrue(folderNames.toString(), folderNames.containsAll(List.of("Math", "Reading")));
        // Row 0 is taken as the Math folder; the post is not in it, so the count drops to zero.
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        idleUntil(() -> blogList(root, "0 Posts") != null);
        assertNotNull(blogList(root, "0 Posts"));
        assertNull(blogList(root, "0 Posts", published));
        shownWithId(root, R.id.listrow_filter_action_button).performClick();
        idleUntil(() -> blogList(root, "1 Post", published) != null);

        // The card's blog button again → Remove from Blog.
        card(blogList(root, "1 Post", published), published).findViewById(R.id.blog_button).performClick();
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove from Blog").performClick();
        idleUntil(() -> server.getStore().blogItemTextsOfClass("Room 12").isEmpty());
        assertTrue(server.getStore().blogItemTextsOfClass("Room 12").isEmpty());
    }

    /**
     * These qualifiers give a large landscape screen, and there the blog tab lives in the side
     * panel's R.id.tablayout instead of view_tablayout.
     */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void teacherReadsConnectedBlogOnTablet() {
        // Room 12 already has its blog, connected to Room 18's (as the class blog test sets them up).
        StoreSetup.setBlog(server, "Room 12", "room12", "room18");
        ClassMainActivity classMain = signInAsTeacher();
        View root = classMain.getWindow().getDecorView();

        // The side panel's Blog tab → its "Connected Blogs" button → Room 18 Blog.
        idleUntil(() -> classMain.findViewById(R.id.tablayout) != null);
        ((TabLayout) classMain.findViewById(R.id.tablayout)).getTabAt(ClassTabPagerAdapter.getBlogTabIndex()).view.performClick();
        idleUntil(() -> shownWithId(root, R.id.connected_blog_button) != null);
        shownWithId(root, R.id.connected_blog_button).performClick();
        ListView blogs = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        idleUntil(() -> card(blogs, "Room 18 Blog") != null);
        View row = card(blogs, "Room 18 Blog");
        // performItemClick needs the row's adapter position and id, so both are taken from the
        // list and its adapter.
        int position = blogs.getPositionForView(row);
        blogs.performItemClick(row, position, blogs.getAdapter().getItemId(position));

        // The blog feed now shows Room 18's blog and its post.
        idleUntil(() -> blogList(root, "Room 18 Blog", "Room 18 tested paper bridges with coins.") != null);
        assertNotNull(blogList(root, "Room 18 Blog", "Room 18 tested paper bridges with coins."));
    }

    /** The shown filter bar → the filter screen (blog mode), its rows loaded: everyone and the three students. */
    private static AbsListView openBlogFilter(ClassMainActivity classMain) {
        shownWithId(classMain.getWindow().getDecorView(), R.id.filter_class_bar).performClick();
        Activity filter = start(nextStarted(classMain));
        AbsListView students = filter.findViewById(R.id.class_filter_list_view);
        // Four children means the everyone row plus the three students.
        idleUntil(() -> students.getChildCount() == 4);
        return students;
    }

    /** A visitor's comment, posted as the public blog page posts it (no session, the visitor's name). */
    private void visitorComments(String itemId, String name, String text) throws Exception {
        // The parameters go in the URL query and the request has no body; the name and text are
        // URL-encoded because they contain spaces and punctuation.
        String query = "class_id=" + Session.getInstance().getClassObject().classId + "&item_id=" + itemId
                + "&visitor_name=" + URLEncoder.encode(name, "UTF-8") + "&comment_text=" + URLEncoder.encode(text, "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/api/class/blog/public/add_comment?" + query).openConnection();
        c.setRequestMethod("POST");
        // getResponseCode is what actually sends the request, and it waits for the reply.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** The shown feed list that shows all the texts (scrolled through). */
    private static AbsListView blogList(View root, String... shown) {
        List<View> lists = new ArrayList<>();
        allWithId(root, R.id.items_list_view, lists);
        for (View list : lists) {
            List<String> texts = new ArrayList<>();
            // Scroll down the list as a user would, reading what each position shows.
            AbsListView rows = (AbsListView) list;
            for (int position = 0; rows.getAdapter() != null && position < rows.getAdapter().getCount(); position++) {
                // setSelection followed by idling the main looper makes the adapter bind the rows
                // at that position before their texts are read.
                rows.setSelection(position);
                ShadowLooper.idleMainLooper();
                collectTexts(list, texts);
                // This check runs after the first position is read, so a list without the header
                // is read only at position 0.
                if (list.findViewById(R.id.post_count_label) == null) {
                    break; // not the blog's list: it starts with the blog's header
                }
            }
            if (texts.containsAll(List.of(shown))) {
                return rows;
            }
        }
        return null;
    }

    /**
     * Returns the first shown match in depth-first, parent-before-child order, or null if there is
     * none.
     */
    private static View shownWithId(View v, int id) {
        List<View> out = new ArrayList<>();
        allWithId(v, id, out);
        return out.isEmpty() ? null : out.get(0);
    }

    private static void allWithId(View v, int id, List<View> out) {
        // isShown also requires every ancestor to be visible, so views inside hidden tabs are
        // skipped.
        if (v.getId() == id && v.isShown()) {
            out.add(v);
        }
        // Recursion continues into the children even when the group itself did not match.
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
