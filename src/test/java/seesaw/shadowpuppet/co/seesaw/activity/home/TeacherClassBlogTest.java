/*
 * Drives a teacher's whole class-blog flow under Robolectric against a local API server, checking
 * both what each screen shows and what the server's store records. Each screen is reached by
 * taking the Intent the previous activity started (nextStarted) and building the named activity
 * from it with Robolectric.buildActivity(...).setup(), so screens are opened in the order the app
 * launches them. Replies that arrive later are awaited with idleUntil conditions before asserting.
 * A fresh server is started before and stopped after each test, and the app's NetworkAdaptor is
 * pointed at it. findText, texts and dialogTexts search view trees for the checks.
 */
package seesaw.shadowpuppet.co.seesaw.activity.home;

import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.TeacherMenuMobileSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ClassSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.BlogAppearanceActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.BlogSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.ConnectBlogConfirmActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.ConnectBlogEnterDomainActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.ConnectBlogEnterPasswordActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.ConnectBlogSuccessActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.ConnectedBlogsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.CreateBlogFinishedActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.CreateBlogIntroActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog.CreateBlogSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher sets up the class blog from the Blog tab's empty state, connects another class's blog, sets its options and header photo. */
@RunWith(RobolectricTestRunner.class)
public class TeacherClassBlogTest {

    /**
     * Per-test server, replaced in startServer and stopped in stopServer; the test reads its
     * getStore() to see what the app saved.
     */
    private StandInApiServer server;

    /**
     * Runs before each test. start(0) is followed by getPort(), so the endpoint uses whatever port
     * this server reports, and the instance NetworkAdaptor.getInstance() returns sends the app's
     * requests there.
     */
    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    /**
     * JUnit runs this after each test whether it passes or fails, so every started server is
     * stopped.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * One long flow whose sections build on each other: create the blog, connect and remove
     * another class's blog, change blog settings, then upload a header image. classMain and
     * classSettings stay alive and launch the later screens.
     */
    @Test
    public void teacherCreatesClassBlog() throws Exception {
        // The class home reached here belongs to Room 12, which the blog name field and every
        // store lookup below expect.
        ClassMainActivity classMain = signInAsTeacher();
        TabLayout tabs = classMain.findViewById(R.id.view_tablayout);
        // The Blog tab index comes from ClassTabPagerAdapter rather than a literal, and the tab is
        // switched by clicking its view.
        tabs.getTabAt(ClassTabPagerAdapter.getBlogTabIndex()).view.performClick();
        // One-element array so the lambda below can store the found button; a local captured by a
        // lambda must be effectively final.
        Button[] setUp = new Button[1];
        // The wait also requires isShown, so a button already in the tree but hidden (itself or
        // through a parent) does not end it.
        idleUntil(() -> (setUp[0] = findButton(classMain.getWindow().getDecorView(), "Set up a class blog now")) != null
                && setUp[0].isShown());
        assertTrue(texts(classMain).contains("Your class doesn't have a blog yet."));
        setUp[0].performClick();

        // The launched component is asserted before building the intro screen, so the test fails
        // here if the button opens a different screen.
        Intent introIntent = nextStarted(classMain);
        assertEquals(CreateBlogIntroActivity.class.getName(), introIntent.getComponent().getClassName());
        Activity intro = Robolectric.buildActivity(CreateBlogIntroActivity.class, introIntent).setup().get();
        findButton(intro.getWindow().getDecorView(), "Create blog").performClick();

        Intent settingsIntent = nextStarted(intro);
        Activity settings = Robolectric.buildActivity(CreateBlogSettingsActivity.class, settingsIntent).setup().get();
        // The blog name field starts out filled with the class name.
        assertEquals("Room 12", ((EditText) settings.findViewById(R.id.blog_name_edit_text)).getText().toString());
        EditText subdomain = settings.findViewById(R.id.blog_subdomain_edit_text);

        // A subdomain another class's blog has is refused, on typing and on Done.
        subdomain.setText("room18");
        // The error may be set after setText returns, so the test waits for it before comparing
        // the message.
        idleUntil(() -> subdomain.getError() != null);
        assertEquals("That blog address is already taken.", String.valueOf(subdomain.getError()));
        // clickMenuItem fires the toolbar Done item through the activity's shadow, without drawing
        // the menu.
        shadowOf(settings).clickMenuItem(R.id.header_done_button);
        idleUntil(() -> dialogTexts().contains("That blog address is already taken."));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("That blog address is already taken."));
        // The refused Done saved nothing: Room 12 still has no subdomain in the store.
        assertNull(server.getStore().blogSubdomainOfClass("Room 12"));
        // dialogTexts reads the latest dialog only while it shows, so dismissing this one keeps
        // its message from satisfying a later wait.
        ShadowDialog.getLatestDialog().dismiss();

        // Capitals typed into the address become small letters.
        subdomain.setText("ROOM12");
        // Read straight back after setText, so the field lowers capitals as they are typed: ROOM12
        // becomes room12.
        assertEquals("room12", subdomain.getText().toString());
        subdomain.setText("room12");
        // Waits until the earlier error is gone before pressing Done.
        idleUntil(() -> subdomain.getError() == null);
        shadowOf(settings).clickMenuItem(R.id.header_done_button);
        // A good Done opens the finished screen, whose URL button shows the blog address ending in
        // the chosen subdomain; the store now maps Room 12 to room12.
        Intent finishedIntent = nextStarted(settings);
        assertEquals(CreateBlogFinishedActivity.class.getName(), finishedIntent.getComponent().getClassName());
        Activity finished = Robolectric.buildActivity(CreateBlogFinishedActivity.class, finishedIntent).setup().get();
        Button url = finished.findViewById(R.id.blog_url_button);
        assertEquals("https://blog.classroom.example/room12", url.getText().toString());
        assertEquals("room12", server.getStore().blogSubdomainOfClass("Room 12"));
        shadowOf(finished).clickMenuItem(R.id.header_done_button);
        // Done finishes this screen, and classMain launches the next steps.
        assertTrue(finished.isFinishing());

        // The toolbar's wrench → Class settings → Connected blogs (none yet) → Connect a blog.
        ((ViewGroup) classMain.findViewById(R.id.right_container)).getChildAt(0).performClick();
        // Every later screen is built the same way: from the Intent the previous screen started
        // after the click just made.
        Activity menu = Robolectric.buildActivity(TeacherMenuMobileSettingsActivity.class, nextStarted(classMain)).setup().get();
        menu.findViewById(R.id.class_settings_button).performClick();
        Activity classSettings = Robolectric.buildActivity(ClassSettingsActivity.class, nextStarted(menu)).setup().get();
        ((View) findText(classSettings.getWindow().getDecorView(), "Connected blogs").getParent()).performClick();
        Activity connected = Robolectric.buildActivity(ConnectedBlogsActivity.class, nextStarted(classSettings)).setup().get();
        // Kept for reuse: the label shows now with no connected blogs and again after the blog
        // added below is removed.
        View emptyLabel = connected.findViewById(R.id.empty_message_label);
        idleUntil(emptyLabel::isShown);
        findButton(connected.getWindow().getDecorView(), "Connect a blog").performClick();
        // Kept because the connected list later receives the flow's result against this Intent.
        Intent domainIntent = nextStarted(connected);
        Activity domain = Robolectric.buildActivity(ConnectBlogEnterDomainActivity.class, domainIntent).setup().get();

        // An unknown blog is refused; Room 18's blog asks for its password, and a wrong one is refused.
        EditText blogName = domain.findViewById(R.id.blog_subdomain_edit_text);
        // A subdomain no blog has; Done answers with an error dialog and the screen stays.
        blogName.setText("room99");
        shadowOf(domain).clickMenuItem(R.id.header_done_button);
        idleUntil(() -> dialogTexts().contains("No blog was found at that address."));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("No blog was found at that address."));
        ShadowDialog.getLatestDialog().dismiss();
        // The same field, after dismissing, gets Room 18's subdomain, which opens the password
        // screen instead of a dialog.
        blogName.setText("room18");
        shadowOf(domain).clickMenuItem(R.id.header_done_button);
        Activity password = Robolectric.buildActivity(ConnectBlogEnterPasswordActivity.class, nextStarted(domain)).setup().get();
        EditText passwordField = password.findViewById(R.id.password_edit_text);
        // A wrong password, refused by dialog; the same field is then reused with the right one.
        passwordField.setText("guess");
        shadowOf(password).clickMenuItem(R.id.header_done_button);
        idleUntil(() -> dialogTexts().contains("The blog password is incorrect."));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("The blog password is incorrect."));
        ShadowDialog.getLatestDialog().dismiss();
        passwordField.setText("bridges");
        shadowOf(password).clickMenuItem(R.id.header_done_button);

        // The confirm screen labels the blog found for the subdomain by its name.
        Activity confirm = Robolectric.buildActivity(ConnectBlogConfirmActivity.class, nextStarted(password)).setup().get();
        assertEquals("Blog Name: Room 18 Blog", ((TextView) confirm.findViewById(R.id.blog_name_label)).getText().toString());
        findButton(confirm.getWindow().getDecorView(), "Connect").performClick();
        Activity success = Robolectric.buildActivity(ConnectBlogSuccessActivity.class, nextStarted(confirm)).setup().get();
        assertEquals("Your class now is connected to: Room 18 Blog",
                ((TextView) success.findViewById(R.id.title_label)).getText().toString());
        // The store already holds the connection before the list screen hears of it.
        assertEquals(List.of("Room 18 Blog"), server.getStore().connectedBlogNamesOfClass("Room 12"));

        // The flow's RESULT_OK reaches the list, which now shows the blog; removing it empties it.
        shadowOf(connected).receiveResult(domainIntent, Activity.RESULT_OK, null);
        ListView list = connected.findViewById(R.id.list_view);
        // The child screens were built separately, so their result reaches connected only through
        // receiveResult above; the wait ends when the reloaded adapter holds exactly one row.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // getView builds the row straight from the adapter, so the ListView need not lay out its
        // children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Room 18 Blog", ((TextView) row.findViewById(R.id.name_label)).getText().toString());
        row.findViewById(R.id.delete_button).performClick();
        // The remove confirmation is the latest dialog; its Remove button sends the deletion.
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove").performClick();
        // Waits on both the store and the label, so the assertions below see the server change and
        // the redrawn empty state.
        idleUntil(() -> server.getStore().connectedBlogNamesOfClass("Room 12").isEmpty() && emptyLabel.isShown());
        assertTrue(server.getStore().connectedBlogNamesOfClass("Room 12").isEmpty());
        assertTrue(emptyLabel.isShown());

        // Blog settings: allow comments, then protect the blog with a password.
        ((View) findText(classSettings.getWindow().getDecorView(), "Blog settings").getParent()).performClick();
        // Blog settings is opened from classSettings, still alive from the connect step.
        Activity blogSettings = Robolectric.buildActivity(BlogSettingsActivity.class, nextStarted(classSettings)).setup().get();
        CheckBox comments = blogSettings.findViewById(R.id.comments_toggle);
        idleUntil(comments::isShown);
        // The store gives blog settings as a list of comments flag, password flag and password
        // text; a new blog starts as false, false, null.
        assertEquals(Arrays.asList(false, false, null), server.getStore().blogSettingsOfClass("Room 12"));
        ((View) comments.getParent()).performClick();
        // Waits until index 0, comments, is true in the store, then checks the checkbox agrees.
        idleUntil(() -> Boolean.TRUE.equals(server.getStore().blogSettingsOfClass("Room 12").get(0)));
        assertTrue(comments.isChecked());
        ((View) blogSettings.findViewById(R.id.password_toggle).getParent()).performClick();
        // Tapping the password row shows a dialog, taken as the latest one, for typing the
        // password.
        Dialog passwordDialog = ShadowDialog.getLatestDialog();
        ((EditText) passwordDialog.findViewById(R.id.password_edit_text)).setText("maple");
        findButton(passwordDialog.getWindow().getDecorView(), "Set Password").performClick();
        // Index 1, the password flag, turns true once saved; the third entry then holds the typed
        // password.
        idleUntil(() -> Boolean.TRUE.equals(server.getStore().blogSettingsOfClass("Room 12").get(1)));
        assertEquals(List.of(true, true, "maple"), server.getStore().blogSettingsOfClass("Room 12"));
        assertTrue(blogSettings.findViewById(R.id.password_area).isShown());

        // Blog appearance: the header photo comes from the gallery (the picker and its file are the host's part).
        ((View) findText(classSettings.getWindow().getDecorView(), "Blog appearance").getParent()).performClick();
        Activity appearance = Robolectric.buildActivity(BlogAppearanceActivity.class, nextStarted(classSettings)).setup().get();
        // The header image's parent is the tappable area, and the wait lets the screen finish
        // loading before the tap.
        View header = (View) appearance.findViewById(R.id.blog_header_image_view).getParent();
        idleUntil(header::isShown);
        header.performClick();
        // The tap shows a framework AlertDialog list; its first item is the gallery option.
        android.app.AlertDialog sheet = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Upload From Gallery", String.valueOf(sheet.getListView().getAdapter().getItem(0)));
        shadowOf(sheet).clickOnItem(0);
        // Choosing the gallery item launches a picker, whose Intent is kept to answer it below.
        Intent chooser = nextStarted(appearance);
        // The picked image is a real PNG in the activity's cache dir: 60 by 20 pixels, filled
        // green; PNG is lossless, so the quality of 100 has no effect.
        File picture = new File(appearance.getCacheDir(), "header.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the picker by hand with RESULT_OK and the file's Uri as data, the shape a
        // gallery result takes.
        shadowOf(appearance).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idleUntil(() -> "Header image has been updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Header image has been updated.", ShadowToast.getTextOfLatestToast());
        // The store keeps a URL for the uploaded header; reading a non-empty body from it shows
        // the bytes reached the server.
        try (InputStream in = new URL(server.getStore().blogHeaderImageOfClass("Room 12")).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    /**
     * Depth-first search, children in index order, for the first TextView whose text equals text
     * exactly; contentEquals compares against any CharSequence, so styled text matches too.
     * Buttons are TextViews, so a button label can match. Returns null when nothing matches.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Welcome → "I am a teacher" → "Sign in with email" → the class home. */
    private static ClassMainActivity signInAsTeacher() {
        // The sign-in path follows the real screens, each built from the Intent the previous one
        // started.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.teacher_button).performClick();
        Activity options = Robolectric.buildActivity(TeacherLoginOptionsActivity.class, nextStarted(welcome)).setup().get();
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        AccountSignInActivity signIn = Robolectric.buildActivity(AccountSignInActivity.class, nextStarted(options)).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("teacher@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("teacherpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        // After sign-in the app starts WelcomeActivity again, and that screen then starts the
        // class home, so both hops are replayed.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(signIn)).setup().get();
        Intent home = nextStarted(again);
        // Fails here if the second Welcome does not lead to ClassMainActivity.
        assertEquals(ClassMainActivity.class.getName(), home.getComponent().getClassName());
        ClassMainActivity classMain = Robolectric.buildActivity(ClassMainActivity.class, home).setup().get();
        assertNotNull(classMain);
        return classMain;
    }

    /**
     * Texts from a's whole window, collected into a fresh list on each call.
     */
    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collectTexts(a.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Texts of the latest dialog only while it is showing, otherwise an empty list; so with no
     * dialog yet, or a dismissed one, a wait on a message keeps waiting instead of failing.
     */
    private static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }
}
