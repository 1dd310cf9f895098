/*
 * Checks a parent's sign-in and family home. It covers routing from welcome to sign-in to the
 * family main screen, the feed's order and per-class permissions, likes and comments, tab badges,
 * and the first-run walkthrough. The first test builds each screen itself and records its
 * controller in mOpened so teardown can close it. The other tests use the Screens helpers, whose
 * screens Screens.closeAll closes. Each test runs against a new local API server, and the server's
 * store is read to confirm that likes and comments reached it. The static helpers are
 * package-visible.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.Screens;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.FeedObjectsAdaptorRowData;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.FamilyMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.walkthroughs.adapter.WalkthroughAdapter;

/** A parent signs in and lands on the family home with their child; the Home tab's posts and the walkthrough on that home. */
@RunWith(RobolectricTestRunner.class)
public class ParentSignInTest {
    /**
     * Server for the current test, started in setUp and stopped in tearDown.
     */
    private StandInApiServer mServer;
    /**
     * Controllers of the activities built through open, in build order; closeAll walks them newest
     * first.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    @Before
    public void setUp() {
        mServer = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + mServer.getPort());
    }

    @After
    public void tearDown() {
        // The test's own controllers are closed first, then those opened through Screens, and the
        // server is stopped last.
        closeAll(mOpened);
        Screens.closeAll();
        mServer.stop();
    }

    @Test
    public void parentSignsInAndSeesTheirChild() {
        WelcomeActivity welcome = open(mOpened, WelcomeActivity.class, null);
        findButton(welcome.getWindow().getDecorView(), welcome.getString(R.string.sign_in_family)).performClick();
        // Clicking the family sign-in button starts AccountSignInActivity with a ROLE extra of
        // "parent". Both are checked before that screen is built from the intent.
        Intent signInIntent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(AccountSignInActivity.class.getName(), signInIntent.getComponent().getClassName());
        assertEquals("parent", signInIntent.getStringExtra("ROLE"));

        AccountSignInActivity signIn = open(mOpened, AccountSignInActivity.class, signInIntent);
        ((EditText) signIn.findViewById(R.id.email)).setText("parent@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("parentpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        // Sign-in completes asynchronously; the session only becomes a parent session once the
        // server's reply is handled.
        idleUntil(() -> Session.getInstance().isParentSession());

        // Sign-in returns to the welcome screen, which starts FamilyMainActivity for the parent
        // session.
        WelcomeActivity welcomeAgain = open(mOpened, WelcomeActivity.class, shadowOf(signIn).getNextStartedActivity());
        Intent homeIntent = shadowOf(welcomeAgain).getNextStartedActivity();
        assertEquals(FamilyMainActivity.class.getName(), homeIntent.getComponent().getClassName());

        FamilyMainActivity home = open(mOpened, FamilyMainActivity.class, homeIntent);
        Person child = Session.getInstance().getPerson().childrenList.objects.get(0);
        // The session's child has the full name "Ben Cruz"; the feed shows the shorter display
        // name checked below.
        assertEquals("Ben Cruz", child.firstName + " " + child.lastName);
        // The home feed shows the child's post, tagged with the child's display name.
        View screen = home.getWindow().getDecorView();
        // The feed loads asynchronously, so the test polls until the display name appears anywhere
        // on screen.
        idleUntil(() -> findText(screen, "Ben C") != null);
        assertEquals("Ben C", child.getDisplayName());
        assertTrue(findText(screen, "Ben C").isShown());
        assertTrue(findText(screen, "Ben explained to the whole class how he solved the fraction puzzle.").isShown());

        // The family walkthrough greets the parent; they close it. Then every tab opens without
        // an error dialog, and the Journals tab lists Ben.
        ShadowDialog.getLatestDialog().findViewById(R.id.walkthrough_fragment_dialog_btn_exit).performClick();
        // An empty list from openEachTab is the passing result.
        assertEquals(List.of(), Screens.openEachTab(home));
        ((TabLayout) home.findViewById(R.id.view_tablayout)).getTabAt(1).select();
        // Passes once the Journals list exists and has a row reading "Ben C".
        idleUntil(() -> home.findViewById(R.id.fragment_journals_children_rv) != null
                && findText(home.findViewById(R.id.fragment_journals_children_rv), "Ben C") != null);
    }

    /**
     * The Home tab lists the approved posts of Ben (Room 12) and Mia (Room 22) newest first;
     * Ben's card can be liked and commented on, Mia's class allows neither; the tabs and the banner
     * show the unseen posts, the unread message of Mia's teacher and the two notifications.
     */
    @Test
    public void parentReadsHomeFeedOfBothChildren() {
        android.app.Activity home = Screens.signInToHome("parent", "parent@example.com", "parentpass");
        ShadowDialog.getLatestDialog().findViewById(R.id.walkthrough_fragment_dialog_btn_exit).performClick();
        AbsListView feed = home.findViewById(R.id.items_list_view);
        // Waits for more than four posts, so the four newest are all present before their order is
        // compared.
        idleUntil(() -> posts(feed).size() > 4);
        List<String> posts = posts(feed);
        List<String> expected = List.of("Ben explained to the whole class how he solved the fraction puzzle.",
                "Mia presented her report on volcanoes.", "Hoy Ben leyo un cuento a la clase.",
                "Mia's drawing of the water cycle.");
        // The full post list is the assertion message, and only its first four entries are
        // compared.
        assertEquals(posts.toString(), expected, posts.subList(0, 4));
        // Neither of these two posts may appear anywhere in the feed.
        assertTrue(!posts.contains("Mia's spelling list for this week.") && !posts.contains("Ben's poem about autumn leaves."));

        View screen = home.getWindow().getDecorView();
        // The banner's unread-message line appears only after its data loads, so it is polled for
        // before the badges are read.
        idleUntil(() -> findText(screen, "1 unread message") != null);
        TabLayout tabs = home.findViewById(R.id.view_tablayout);
        assertEquals("3", badge(tabs, 2));   // the unread message and the two notifications
        // The Home tab's badge only has to be a positive number, not an exact count.
        assertTrue(Integer.parseInt(badge(tabs, 0)) > 0);

        View mia = Screens.card(feed, expected.get(1));
        // Mia's card must hide both the like and the comment buttons.
        assertTrue(!mia.findViewById(R.id.like_button).isShown() && !mia.findViewById(R.id.comment_button).isShown());
        // The item's id is looked up by text prefix in the server's store and used to query its
        // likes and comments.
        String ben = mServer.getStore().itemIdStartingWith("Ben explained");
        Screens.card(feed, expected.get(0)).findViewById(R.id.like_button).performClick();
        // Polls the store until the signed-in person's id is among the item's likers, which proves
        // the like reached the server.
        idleUntil(() -> mServer.getStore().likedBy(ben).contains(Session.getInstance().getPerson().personId));
        Screens.card(feed, expected.get(0)).findViewById(R.id.comment_button).performClick();
        android.app.Activity comments = Screens.start(Screens.nextStarted(home));
        // The comment is posted once the item and its comments have loaded.
        idleUntil(() -> comments.findViewById(R.id.comments_list_view) != null
                && ((android.widget.ListView) comments.findViewById(R.id.comments_list_view)).getAdapter() != null);
        ((EditText) comments.findViewById(R.id.new_comment_edit_text)).setText("Well done, Ben!");
        comments.findViewById(R.id.post_comment_button).performClick();
        // The comment is checked in the server's store, in the form commentTexts returns, rather
        // than on screen.
        idleUntil(() -> mServer.getStore().commentTexts(ben, false).contains("-Well done, Ben!"));
        assertTrue(mServer.getStore().commentTexts(ben, false).contains("-Well done, Ben!"));
    }

    /**
     * A parent opening the family home on this device for the first time pages through the
     * walkthrough to its end; it is stored as seen, the next start does not show it, and the
     * Favorites tab shows its empty state.
     */
    @Test
    public void newParentPagesThroughWalkthroughOnce() {
        android.app.Activity home = Screens.signInToHome("parent", "parent@example.com", "parentpass");
        // After sign-in, the walkthrough is the latest dialog shown.
        android.app.Dialog walkthrough = ShadowDialog.getLatestDialog();
        androidx.viewpager.widget.ViewPager pages = walkthrough.findViewById(R.id.walkthrough_fragment_dialog_viewpager);
        assertTrue(findText(walkthrough.getWindow().getDecorView(), "What's New").isShown());
        List<String> seen = new ArrayList<>();
        // Three pages. Each pass idles so the pager's current fragment has its view before the
        // body text is read. The click after the third page closes the dialog.
        for (int page = 0; page < 3; page++) {
            ShadowLooper.idleMainLooper();
            View shown = ((WalkthroughAdapter) pages.getAdapter()).getItem(pages.getCurrentItem()).getView();
            seen.add(((TextView) shown.findViewById(R.id.walkthrough_screen_family_body_text)).getText().toString());
            walkthrough.findViewById(R.id.walkthrough_fragment_dialog_btn_next).performClick();
        }
        assertEquals(List.of("Announcements", "Messages", "Journals"), seen);
        ShadowLooper.idleMainLooper();
        assertTrue(!walkthrough.isShowing());
        // The seen flag is stored against the walkthrough's list of app versions, which is the
        // value the check is given here.
        assertTrue(seesaw.shadowpuppet.co.seesaw.utils.AppConfig.getInstance().hasSeenMainFamilyWalkthroughForVersion(
                seesaw.shadowpuppet.co.seesaw.walkthroughs.presenter.Walkthrough.WALKTHROUGH_FAM_LAST_APP_VERSIONS_TO_CHECK_AGAINST));

        // A fresh welcome screen with the saved parent session goes straight on to
        // FamilyMainActivity.
        android.app.Activity launcher = Screens.start(new Intent(home, WelcomeActivity.class));
        android.app.Activity again = Screens.start(Screens.nextStarted(launcher));
        assertEquals(FamilyMainActivity.class, again.getClass());
        ShadowLooper.idleMainLooper();
        // No fragment with the walkthrough's tag exists on this start, so the dialog was not shown
        // again.
        assertEquals(null, again.getFragmentManager().findFragmentByTag("WalkthroughDialogFragment"));
        ((TabLayout) again.findViewById(R.id.view_tablayout)).getTabAt(3).select();
        // Tab 3 is Favorites; the empty-state text is first awaited through its string resource,
        // then checked as the literal "No posts yet.".
        idleUntil(() -> findText(again.findViewById(R.id.view_pager), again.getString(R.string.empty_state_no_posts_yet)) != null);
        assertTrue(findText(again.findViewById(R.id.view_pager), "No posts yet.").isShown());
    }

    /** The texts of the posts the feed holds, in its order. */
    private static List<String> posts(AbsListView feed) {
        // LinkedHashSet keeps the feed's order and drops repeated texts, so a post bound to more
        // than one row is listed once.
        java.util.Set<String> out = new LinkedHashSet<>();
        // A null adapter yields an empty list; the adapter is checked again on each pass.
        for (int i = 0; feed.getAdapter() != null && i < feed.getAdapter().getCount(); i++) {
            Object row = feed.getAdapter().getItem(i);
            // Rows that are not feed rows, or that hold no item, are skipped.
            if (row instanceof FeedObjectsAdaptorRowData && ((FeedObjectsAdaptorRowData) row).item != null) {
                out.add(((FeedObjectsAdaptorRowData) row).item.text);
            }
        }
        return new ArrayList<>(out);
    }

    /** The badge of the tab, or "" when none shows. */
    private static String badge(TabLayout tabs, int tab) {
        // Takes the second child of the tab's custom view as the badge. This fails if the custom
        // view is not a ViewGroup or has fewer than two children.
        View badge = ((ViewGroup) tabs.getTabAt(tab).getCustomView()).getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? ((TextView) badge).getText().toString() : "";
    }

    /** Builds and shows the activity; tearDown closes it, as the app's singletons outlive a test. */
    static <T extends Activity> T open(List<ActivityController<?>> opened, Class<T> type, Intent intent) {
        // setup takes the activity through creation to a resumed, visible state before it is
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    static void closeAll(List<ActivityController<?>> opened) {
        // Closes from newest to oldest and skips activities that are already destroyed.
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) {
                opened.get(i).close();
            }
        }
        // Cleared so that a list reused later starts empty.
        opened.clear();
    }

    /**
     * Wraps Screens.idleUntil, idles once more and then asserts the condition. The message names
     * 30 s, while the actual limit is whatever Screens.idleUntil uses.
     */
    static void idleUntil(BooleanSupplier condition) {
        Screens.idleUntil(condition);
        ShadowLooper.idleMainLooper();
        assertTrue("condition not met in 30 s", condition.getAsBoolean());
    }

    static TextView findText(View view, String text) {
        // Depth-first, parent before children. The text must equal the target after trimming, the
        // first match is returned, and null means no match.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Fails the test when nothing matches or when the match is a plain TextView rather than a
     * Button.
     */
    static Button findButton(View view, String text) {
        TextView found = findText(view, text);
        assertTrue("no button " + text, found instanceof Button);
        return (Button) found;
    }
}
