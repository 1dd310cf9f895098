/*
 * Drives the app under Robolectric through the ways a screen is opened from outside it: a viewed
 * https link, an FCM push and the tap on its notification, a new push token, and the inbox's
 * activity list. Each test checks the intent every step starts and the text the opened screen
 * shows. Before each test a local API server is started and the app's network singleton is pointed
 * at its port; after it, the screens opened through Screens are ended before the server stops. The
 * private helpers resolve a link through the manifest's intent filters, follow the intent its
 * handler starts, and gather the texts of windows, dialogs and list rows.
 */
package seesaw.shadowpuppet.co.seesaw.activity.deepLinking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Method;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.Screens;
import seesaw.shadowpuppet.co.seesaw.activity.CommentsAndPrivateNotesActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PromptLibraryActivity;
import seesaw.shadowpuppet.co.seesaw.activity.PromptShareToken;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.AccountSettingsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.accountSettings.TeacherStartsPlusTrialTest;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ManageParentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.PendingParentApprovalActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.FamilyTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FcmIntentListenerService;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A push opens its screen; the signed-in teacher follows an e-mailed https link to an item; the item opens in the app. */
@RunWith(RobolectricTestRunner.class)
public class FollowItemLinkTest {

    /**
     * The server for the current test, started anew in startServer and stopped in stopServer.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        // Asking for port 0 and reading getPort back keeps the endpoint matched to whatever port
        // the server really bound.
        server = StandInApiServer.start(0);
        // NetworkAdaptor is a singleton shared across tests, so it must be repointed here, before
        // sign-in sends its first request.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        // The app's singletons outlive a test, so screens still open are ended here, before the
        // server they talk to goes away.
        Screens.closeAll();
        server.stop();
    }

    @Test
    public void itemLinkOpensTheItem() {
        Activity home = Screens.signInToHome("teacher", "teacher@example.com", "teacherpass");
        String text = "Welcome to Room 12! This journal is where we share our work with families.";
        // The item id comes from the server's seeded data, found by the start of the item's text,
        // so the link names an item that exists.
        String itemId = server.getStore().itemIdStartingWith("Welcome to Room 12!");

        // The mail app views the link; the manifest's filter hands it to DeepLinkingActivity.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://latest.seesaw.me/app_redirect/item/" + itemId + "?click_info=mail42"));
        // Filters reached from a browser or mail link declare the browsable category, so adding it
        // makes resolution match a tapped link.
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        // Flags 0 ask the manifest which activity takes this link; the assert below proves
        // DeepLinkingActivity's filter covers this host and path, and setClassName then makes the
        // intent explicit for buildActivity.
        ResolveInfo handler = home.getPackageManager().resolveActivity(link, 0);
        assertEquals(DeepLinkingActivity.class.getName(), handler.activityInfo.name);
        link.setClassName(home, handler.activityInfo.name);
        Activity deepLink = Robolectric.buildActivity(DeepLinkingActivity.class, link).setup().get();

        // nextStarted reads the intent the deep-link screen started; it carries the item id that
        // ItemActivity then loads.
        Intent open = nextStarted(deepLink);
        assertEquals(ItemActivity.class.getName(), open.getComponent().getClassName());
        Activity item = Robolectric.buildActivity(ItemActivity.class, open).setup().get();
        // The item text arrives from the server later, so the test waits; the assert after it
        // repeats the check so a failure prints every text on screen.
        idleUntil(() -> texts(item).contains(text));
        assertTrue(texts(item).toString(), texts(item).contains(text));
        idleUntil(() -> !server.getStore().emailClickInfos().isEmpty());
        // The link's click_info value, mail42, must reach the server's record of e-mail clicks
        // exactly once.
        assertEquals(List.of("mail42"), server.getStore().emailClickInfos());
    }

    @Test
    public void pushOpensTheComments() {
        Screens.signInToHome("teacher", "teacher@example.com", "teacherpass");
        // Read while signed in; it becomes the push's "c" field.
        String classId = Session.getInstance().getClassObject().classId;
        Screens.closeAll();   // the teacher leaves the app, so the push shows as a system notification
        String welcome = server.getStore().itemIdStartingWith("Welcome to Room 12!");
        // The push names a notification the server has seeded, found by the start of its text.
        String id = server.getStore().notificationIdStartingWith("Ava L commented");

        // FCM (the host) hands the push's data map to the app's messaging service.
        FcmIntentListenerService fcm = Robolectric.buildService(FcmIntentListenerService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("push@fcm").setData(Map.of("id", id,
                "message", "Ava L commented on Welcome to Room 12!", "action", "sp://comments?id=" + welcome,
                "category", "CLASS", "c", classId, "nc", "4")).build());
        NotificationManager manager = (NotificationManager) fcm.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted later, so the test waits for the shadow NotificationManager to
        // record one before reading the first.
        idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ava L commented on Welcome to Room 12!", shadowOf(shown).getContentText().toString());
        // Its picture is the stand-in's, not the bundled icon.
        int bundled = BitmapFactory.decodeResource(fcm.getResources(), R.drawable.notification_large_icon).getPixel(0, 0);
        // One pixel at (0, 0) is enough to tell the two bitmaps apart, as long as they differ
        // there.
        assertNotEquals(bundled, ((BitmapDrawable) shown.getLargeIcon().loadDrawable(fcm)).getBitmap().getPixel(0, 0));

        // The tap fires the notification's PendingIntent.
        Activity deepLink = Screens.start(shadowOf(shown.contentIntent).getSavedIntent());
        Intent open = nextStarted(deepLink);
        assertEquals(CommentsAndPrivateNotesActivity.class.getName(), open.getComponent().getClassName());
        Activity comments = Screens.start(open);
        idleUntil(() -> texts(comments).contains("Thank you for the welcome!"));
        assertTrue(texts(comments).toString(), texts(comments).contains("Thank you for the welcome!"));
        // Opening the comments marks that notification seen; of the seeded four unseen, 4 − 1 = 3
        // remain.
        idleUntil(() -> !server.getStore().unseenNotifications("teacher@example.com").contains("Ava L commented on Welcome to Room 12!"));
        assertEquals(3, server.getStore().unseenNotifications("teacher@example.com").size());
    }

    /**
     * These shadows hold only for this test: a present Play Services check, scheduled work run at
     * once, and topic subscriptions answered without FCM.
     */
    @Test
    @Config(shadows = {TeacherStartsPlusTrialTest.PlayServicesPresent.class, FollowItemLinkTest.JobsRunAtOnce.class,
            FollowItemLinkTest.FcmTopics.class})
    public void newPushTokenIsRegistered() {
        Screens.signInToHome("teacher", "teacher@example.com", "teacherpass");
        // FCM (the host) hands a new token to the app's messaging service.
        Robolectric.buildService(FcmIntentListenerService.class).create().get().onNewToken("fcm-token-42");
        // The token reaches the server through scheduled work, which JobsRunAtOnce runs inside
        // enqueue; the stored map pairs the token with true.
        idleUntil(() -> !server.getStore().pushTokensOf("teacher@example.com").isEmpty());
        assertEquals(Map.of("fcm-token-42", true), server.getStore().pushTokensOf("teacher@example.com"));
    }

    @Test
    public void activityCentreOpensTheFamilyRequests() {
        Activity home = Screens.signInToHome("teacher", "teacher@example.com", "teacherpass");
        ((TabLayout) home.findViewById(R.id.view_tablayout)).getTabAt(ClassTabPagerAdapter.getInboxTabIndex()).view.performClick();
        TextView badge = home.findViewById(R.id.inbox_btn_toggle_right_badge);
        // getText returns a CharSequence, so contentEquals compares it with "4" without
        // converting.
        idleUntil(() -> "4".contentEquals(badge.getText()));
        assertEquals("4", badge.getText().toString());   // four unseen notifications
        assertTrue(badge.isShown());

        // The toggle's notifications side lists the activity centre.
        home.findViewById(R.id.inbox_btn_toggle_right).performClick();
        // The list lives in content that appears only after the toggle click, so the test waits
        // for it before looking it up.
        idleUntil(() -> home.findViewById(R.id.list_view) != null);
        ListView list = home.findViewById(R.id.list_view);
        String request = "Gail Diaz and Lou Lee asked to join as family members";
        // rows lays the list out on each call, so rows the adapter adds later are counted once
        // they arrive.
        idleUntil(() -> rows(list).contains(request));
        assertTrue(rows(list).toString(), rows(list).containsAll(List.of("New", "Earlier", request,
                "Ava L responded to Draw your favourite animal")));
        // Opening the activity centre hides the badge and leaves the server with no unseen
        // notifications for the teacher.
        assertFalse(badge.isShown());   // the count clears
        // The activity centre's counts keep Pat Cruz's unread message.
        assertEquals(1, ClassNotificationCountManager.getInstance().getUnreadConversationCountForClass(Session.getInstance().getClassObject().id()));
        assertEquals(List.of(), server.getStore().unseenNotifications("teacher@example.com"));

        // The private tapRow searches only the children laid out by the rows call just before it.
        tapRow(list, request);
        Intent open = nextStarted(home);
        assertEquals(PendingParentApprovalActivity.class.getName(), open.getComponent().getClassName());
        Activity requests = Screens.start(open);
        idleUntil(() -> texts(requests).toString().contains("Gail Diaz"));
        assertTrue(texts(requests).toString(), texts(requests).toString().contains("Lou Lee"));
    }

    @Test
    public void parentActivityCentreOpensThePost() {
        Activity home = Screens.signInToHome("parent", "parent@example.com", "parentpass");
        ((TabLayout) home.findViewById(R.id.view_tablayout)).getTabAt(FamilyTabPagerAdapter.AdapterFragment.INBOX.getValue()).select();
        TextView badge = home.findViewById(R.id.inbox_btn_toggle_right_badge);
        // The parent's seeded data gives a badge of 2.
        idleUntil(() -> "2".contentEquals(badge.getText()));
        assertEquals("2", badge.getText().toString());

        home.findViewById(R.id.inbox_btn_toggle_right).performClick();
        idleUntil(() -> home.findViewById(R.id.list_view) != null);
        ListView list = home.findViewById(R.id.list_view);
        String post = "Ms. Rivera posted about Ben C";
        idleUntil(() -> rows(list).contains(post));
        assertTrue(rows(list).toString(), rows(list).containsAll(List.of("New", post, "Ms. Rivera replied to your message")));
        assertEquals(List.of(), server.getStore().unseenNotifications("parent@example.com"));

        tapRow(list, post);
        Intent open = nextStarted(home);
        assertEquals(ItemActivity.class.getName(), open.getComponent().getClassName());
        Activity item = Screens.start(open);
        String text = "Ben explained to the whole class how he solved the fraction puzzle.";
        idleUntil(() -> texts(item).contains(text));
        assertTrue(texts(item).toString(), texts(item).contains(text));
    }

    @Test
    public void settingsParentsAndActivityLinksOpenTheirScreens() {
        Screens.signInToHome("teacher", "teacher@example.com", "teacherpass");
        // follow returns the intent the link's handler started; Screens.start then opens it so its
        // loaded text can be checked.
        Activity settings = Screens.start(follow("/app_redirect/account_settings"));
        assertEquals(AccountSettingsActivity.class, settings.getClass());
        idleUntil(() -> texts(settings).contains("teacher@example.com"));
        assertTrue(texts(settings).toString(), texts(settings).contains("teacher@example.com"));

        // The class id is looked up in the seeded data by the class name.
        String room = server.getStore().classField("Room 12", "id");
        Activity parents = Screens.start(follow("/app_redirect/teacher_settings/manage_parents/" + room));
        assertEquals(ManageParentsActivity.class, parents.getClass());
        idleUntil(() -> texts(parents).contains("Ben C"));
        assertTrue(texts(parents).toString(), texts(parents).contains("Ben C"));

        // An activity shared from the library opens in the class home, which shows its preview.
        Activity classHome = Screens.start(follow("/class_app_redirect/activity/prompt42/share_token/tok42"));
        Intent library = nextStarted(classHome);
        assertEquals(PromptLibraryActivity.class.getName(), library.getComponent().getClassName());
        assertEquals("tok42", ((PromptShareToken) library.getSerializableExtra(
                PromptLibraryActivity.REQUEST_KEY_OPEN_PROMPT_PREVIEW_FROM_SHARE_TOKEN)).getShareToken());
    }

    @Test
    public void studentClassLinkOpensTheClass() {
        Screens.signInToHome("student", "student@example.com", "studentpass");
        // For a student only the started intent's target is checked; the class screen is not
        // opened.
        Intent open = follow("/app_redirect/class/" + server.getStore().classField("Room 12", "id"));
        assertEquals(seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity.class.getName(),
                open.getComponent().getClassName());
    }

    @Test
    public void parentGetsTheBrowserForATeachersLink() {
        Screens.signInToHome("parent", "parent@example.com", "parentpass");
        String link = LINK + "/app_redirect/teacher_settings/manage_parents/" + server.getStore().classField("Room 12", "id");
        // A teacher-settings link is not handled for a parent, so the deep-link screen shows an
        // alert instead of starting a screen.
        Activity deepLink = Screens.start(viewIntent(link));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(texts(alert).toString(), texts(alert).contains("Unknown Link"));
        findButton(alert.getWindow().getDecorView(), "Open in Browser").performClick();
        // The alert's browser button starts a plain ACTION_VIEW whose data string equals the link,
        // unchanged.
        Intent browser = nextStarted(deepLink);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
    }

    /**
     * The web host every link in these tests is built on.
     */
    private static final String LINK = "https://latest.seesaw.me";

    /** The link as the browser views it: the manifest's filter hands it to DeepLinkingActivity. */
    private static Intent viewIntent(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The application context resolves the handler, so links can be built before any activity
        // is running.
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        return view.setClassName(RuntimeEnvironment.getApplication(), handler.activityInfo.name);
    }

    /** Follows the web host's link with the path; the screen it opens. */
    private static Intent follow(String path) {
        // The started intent is returned unopened, so a caller can start it or just check its
        // target.
        return nextStarted(Screens.start(viewIntent(LINK + path)));
    }

    /** Taps the list's row showing the text. */
    private static void tapRow(ListView list, String text) {
        // Every laid-out child whose texts include the text is clicked, with its child index as
        // the position; the loop does not stop at the first match.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            if (texts.contains(text)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
    }

    /** The texts of the list's rows, laid out. */
    private static List<String> rows(ListView list) {
        // A ListView creates row views only when measured and laid out; an exact 800 by 2000 size
        // gives room for several rows, and rows beyond that height are not created.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        List<String> out = new ArrayList<>();
        collectTexts(list, out);
        return out;
    }

    /**
     * Gathers every text in the activity's window, in view tree order.
     */
    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collectTexts(a.getWindow().getDecorView(), out);
        return out;
    }

    /** The device's job scheduler hands the enqueued work to the job's service at once. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobsRunAtOnce {
        /**
         * Shadows the SDK's hidden JobScheduler implementation, so enqueued work runs on the
         * calling thread before enqueue returns.
         */
        @Implementation
        protected int enqueue(JobInfo job, JobWorkItem work) throws ReflectiveOperationException {
            // The job's service is found by class name, then built and created as Android would
            // before handing it work.
            Service service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            // onHandleWork is protected in JobIntentService, so reflection must make it
            // accessible; the call then fails unless the service extends JobIntentService.
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service, work.getIntent());
            // Reporting success makes the caller treat the work as queued.
            return JobScheduler.RESULT_SUCCESS;
        }
    }

    /** FCM (the host) takes the app's topic subscriptions. */
    @Implements(FirebaseMessaging.class)
    public static class FcmTopics {
        @Implementation
        protected static FirebaseMessaging getInstance() {
            // The instance is made without running the class's constructor, so no Firebase app
            // setup is needed.
            return Shadow.newInstanceOf(FirebaseMessaging.class);
        }

        @Implementation
        protected Task<Void> subscribeToTopic(String topic) {
            // An already-completed task with a null result makes any listener see the subscription
            // succeed at once.
            return Tasks.forResult(null);
        }
    }

    /**
     * Gathers every text in the dialog's window, as texts(Activity) does for a screen.
     */
    private static List<String> texts(Dialog d) {
        List<String> out = new ArrayList<>();
        collectTexts(d.getWindow().getDecorView(), out);
        return out;
    }
}
