/*
 * Checks the paid-plan skills flow for a teacher. On the free plan a card's skills button leads to
 * the plan promo, and the Skills tab shows the free empty state. Once the store switches the plan
 * to paid and the app restarts, the teacher rates two skills on one post. The skills grid, its
 * subject filter, a student's skill feed with its paging, and recreating that feed are then
 * checked against what the server stored. The static helpers signInTeacher, texts, rowWith and
 * openSkillsTab can be reused by other tests. rowWith is the one most steps lean on: a list only
 * has views for its visible rows, so it keeps moving the selection until a row showing the text is
 * on screen.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RatingBar;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import apiserver.StandInApiServer;
import apiserver.StoreSetup;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.SeesawApplication;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.PlusPromoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.Wrapper.FeedObjectsAdaptorRowData;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.AssignSkillDialogActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.skills.SkillsItemFeedActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher rates skills on a journal item and reads them in the class's skills grid (paid plan). */
@RunWith(RobolectricTestRunner.class)
public class TeacherAssessesSkillsTest {
    /**
     * One seeded post, used to find its card, to read its ratings from the store, and as the base
     * text of its older copies.
     */
    private static final String ITEM = "Ben explained to the whole class how he solved the fraction puzzle.";

    /**
     * A new server for each test; the plan change made below stays within this test.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        // Every screen built after this line talks to this test's server.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs the seeded teacher in through the app's screens; returns the intent of the class home. */
    public static Intent signInTeacher() {
        // Starts from the welcome screen, the same way a real launch would.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.teacher_button).performClick();
        Activity options = Robolectric.buildActivity(TeacherLoginOptionsActivity.class, nextStarted(welcome)).setup().get();
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        AccountSignInActivity signIn = Robolectric.buildActivity(AccountSignInActivity.class, nextStarted(options)).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("teacher@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("teacherpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        // After sign-in the app returns to the welcome screen, which, with a signed-in user,
        // starts the class home.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(signIn)).setup().get();
        // The class home's intent is returned unbuilt, so the caller decides how to build and
        // control that screen.
        return nextStarted(again);
    }

    /**
     * Collects the texts under v into a list, keeping their order and any repeats.
     */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collectTexts(v, out);
        return out;
    }

    /** The shown child of the list (or grid) whose texts include the given text. */
    public static View rowWith(ViewGroup list, String text) {
        // One-element arrays, because the lambda can only capture effectively final locals and
        // still has to write the match and the scroll position.
        View[] found = new View[1];
        int[] scroll = {0};
        idleUntil(() -> {
            // Looks only at the children that exist now, and stops at the first one that matches.
            for (int k = 0; k < list.getChildCount() && found[0] == null; k++) {
                if (texts(list.getChildAt(k)).contains(text)) {
                    found[0] = list.getChildAt(k);
                }
            }
            // If nothing matched, the selection moves one row on per pass and wraps with modulo
            // the count, so with 5 rows it goes 0, 1, 2, 3, 4, 0. Only AbsListView can be scrolled
            // this way; any other group is searched as it is.
            if (found[0] == null && list instanceof AbsListView && ((AbsListView) list).getCount() > 0) {
                ((AbsListView) list).setSelection(scroll[0]++ % ((AbsListView) list).getCount());
            }
            return found[0] != null;
        });
        // On failure, the message lists the texts that were on screen.
        assertNotNull(text + " in " + texts(list), found[0]);
        return found[0];
    }

    static ClassMainActivity openSkillsTab(ClassMainActivity home) {
        TabLayout tabs = home.findViewById(R.id.view_tablayout);
        // The Skills tab's position comes from the pager adapter rather than a fixed number.
        tabs.getTabAt(ClassTabPagerAdapter.getSkillsTabIndex()).view.performClick();
        // Idles the main looper so the tab's page can load before it is read.
        ShadowLooper.idleMainLooper();
        return home;
    }

    @Test
    public void teacherRatesSkillsAndReadsTheGrid() {
        Intent homeIntent = signInTeacher();

        // Without the paid plan the card's skills button opens the promo, and the Skills tab offers the plan.
        ClassMainActivity home = Robolectric.buildActivity(ClassMainActivity.class, homeIntent).setup().get();
        AbsListView feed = home.findViewById(R.id.items_list_view);
        // The skills button on the post's card starts the skill dialog; nothing is shown until
        // that dialog is built.
        rowWith(feed, ITEM).findViewById(R.id.skills_button).performClick();
        // On the free plan, the skill dialog starts the plan promo straight away instead of
        // offering skills.
        Activity gated = Robolectric.buildActivity(AssignSkillDialogActivity.class, nextStarted(home)).setup().get();
        assertEquals(PlusPromoActivity.class.getName(), nextStarted(gated).getComponent().getClassName());
        openSkillsTab(home);
        // The expected free-plan text is read from resources, so it matches whatever the app
        // shows.
        String freeText = home.getString(R.string.free_skills_empty_state_text);
        idleUntil(() -> texts(home.getWindow().getDecorView()).contains(freeText));
        assertTrue(texts(home.getWindow().getDecorView()).contains(freeText));

        // The test sets the plan to paid in the stand-in's store; the teacher starts the app again.
        server.getStore().setPlan("teacher@example.com", "paid");
        // Session is set up again for the application, and the welcome screen is then built fresh,
        // like a relaunch.
        Session.getInstance().setup((SeesawApplication) RuntimeEnvironment.getApplication());
        WelcomeActivity start = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ActivityController<ClassMainActivity> homeAgain = Robolectric.buildActivity(ClassMainActivity.class, nextStarted(start)).setup();
        ClassMainActivity paidHome = homeAgain.get();
        // Waits until Session reports the paid plan; until then the skills button would still lead
        // to the promo.
        idleUntil(() -> Session.getInstance().getPlusInfo().isPlusEnabled());
        AbsListView paidFeed = paidHome.findViewById(R.id.items_list_view);
        rowWith(paidFeed, ITEM).findViewById(R.id.skills_button).performClick();
        // The controller is kept so the test can later check that the dialog finishes.
        ActivityController<AssignSkillDialogActivity> dialog =
                Robolectric.buildActivity(AssignSkillDialogActivity.class, nextStarted(paidHome)).setup();
        ViewGroup skills = dialog.get().findViewById(R.id.skills_list);
        View reading = rowWith(skills, "Reads aloud fluently");
        // The row's stats area is tapped before that row's rating bar is set directly to 3.
        reading.findViewById(R.id.stats_layout).performClick();
        ((RatingBar) reading.findViewById(R.id.rating_bar)).setRating(3f);
        View math = rowWith(skills, "Adds and subtracts fractions");
        math.findViewById(R.id.stats_layout).performClick();
        ((RatingBar) math.findViewById(R.id.rating_bar)).setRating(2f);
        ((ViewGroup) dialog.get().findViewById(R.id.right_container)).getChildAt(0).performClick();
        // The dialog finishes once the ratings are saved.
        idleUntil(() -> dialog.get().isFinishing());
        // The store must hold exactly these two ratings for the post, keyed by skill name.
        assertEquals(Map.of("Reads aloud fluently", 3, "Adds and subtracts fractions", 2),
                server.getStore().assessmentsOf(ITEM));

        // The grid shows both skills for Ben; the subject filter narrows it to one.
        homeAgain.pause().resume();
        // The home screen is paused and resumed first, then the Skills tab is opened again to read
        // the saved ratings.
        openSkillsTab(paidHome);
        ViewGroup grid = paidHome.findViewById(R.id.table);
        idleUntil(() -> texts(grid).contains("Adds and subtracts fractions"));
        // Both skills and a row for each of the three students must be in the grid.
        assertTrue(texts(grid).containsAll(List.of("Reads aloud fluently", "Ava L", "Ben C", "Cleo D")));
        // The title area opens the filter dialog; the wait below covers the dialog showing late.
        paidHome.findViewById(R.id.titleContainerLayout).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.skill_filter_list) != null);
        Dialog filters = ShadowDialog.getLatestDialog();
        ExpandableListView filterList = filters.findViewById(R.id.skill_filter_list);
        // Expands the first group, so that its subject rows exist to be found.
        filterList.expandGroup(0);
        rowWith(filterList, "Math").performClick();
        // Waits until only the Math skill remains in the grid.
        idleUntil(() -> texts(grid).contains("Adds and subtracts fractions") && !texts(grid).contains("Reads aloud fluently"));
        assertTrue(texts(grid).contains("Adds and subtracts fractions"));
        assertFalse(texts(grid).contains("Reads aloud fluently"));

        // Ben's cell opens the skill feed listing the item; twenty older posts of his are assessed the same way.
        StoreSetup.addOlderCopies(server, ITEM, 20);
        // The student rows sit three levels down inside the grid's first child, and the wanted
        // student's row is found among them.
        ViewGroup benRow = (ViewGroup) rowWith((ViewGroup) ((ViewGroup) ((ViewGroup) grid.getChildAt(0)).getChildAt(0)).getChildAt(0), "Ben C");
        // Child 1 of that row is the cell that gets tapped; it opens the student's skill feed.
        benRow.getChildAt(1).performClick();
        Intent skillFeed = nextStarted(paidHome);
        assertEquals(SkillsItemFeedActivity.class.getName(), skillFeed.getComponent().getClassName());
        ActivityController<SkillsItemFeedActivity> feedController = Robolectric.buildActivity(SkillsItemFeedActivity.class, skillFeed).setup();
        SkillsItemFeedActivity feedScreen = feedController.get();
        AbsListView items = feedScreen.findViewById(R.id.items_list_view);
        rowWith(items, ITEM);
        assertTrue(texts(feedScreen.getWindow().getDecorView()).containsAll(List.of("Ben C", "Adds and subtracts fractions")));
        // Scrolling to the end loads the skill feed's next page, and only its posts.
        rowWith(items, ITEM + " (20)");
        // Every post row must start with the seeded text, so the second page held only copies of
        // the assessed post.
        for (int k = 0; k < items.getAdapter().getCount(); k++) {
            Object row = items.getAdapter().getItem(k);
            if (row instanceof FeedObjectsAdaptorRowData && ((FeedObjectsAdaptorRowData) row).item != null) {
                assertTrue(((FeedObjectsAdaptorRowData) row).item.text, ((FeedObjectsAdaptorRowData) row).item.text.startsWith(ITEM));
            }
        }

        // Turning the phone keeps one feed on the screen.
        feedController.recreate();
        // After recreate(), the container is looked up on the new activity instance.
        ViewGroup container = feedController.get().findViewById(R.id.fragment_container);
        idleUntil(() -> container.getChildCount() > 0);
        // One more idle pass, so that a second fragment added late would also be counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, container.getChildCount());
    }
}
