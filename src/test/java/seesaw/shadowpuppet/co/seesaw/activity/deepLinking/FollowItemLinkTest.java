package seesaw.shadowpuppet.co.seesaw.activity.deepLinking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.firebase.messaging.RemoteMessage;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.Screens;
import seesaw.shadowpuppet.co.seesaw.activity.CommentsAndPrivateNotesActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassHomeSteps;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FcmIntentListenerService;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** E2: a push opens its screen; E3: the signed-in teacher follows an e-mailed https link to an item; the item opens in the app. */
@RunWith(RobolectricTestRunner.class)
public class FollowItemLinkTest {

    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        Screens.closeAll();
        server.stop();
    }

    @Test
    public void itemLinkOpensTheItem() {
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        String text = "Welcome to Room 12! This journal is where we share our work with families.";
        String itemId = server.getStore().itemIdStartingWith("Welcome to Room 12!");

        // The mail app views the link; the manifest's filter hands it to DeepLinkingActivity.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://latest.seesaw.me/app_redirect/item/" + itemId + "?click_info=mail42"));
        link.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = home.getPackageManager().resolveActivity(link, 0);
        assertEquals(DeepLinkingActivity.class.getName(), handler.activityInfo.name);
        link.setClassName(home, handler.activityInfo.name);
        Activity deepLink = Robolectric.buildActivity(DeepLinkingActivity.class, link).setup().get();

        Intent open = nextStarted(deepLink);
        assertEquals(ItemActivity.class.getName(), open.getComponent().getClassName());
        Activity item = Robolectric.buildActivity(ItemActivity.class, open).setup().get();
        idleUntil(() -> texts(item).contains(text));
        assertTrue(texts(item).toString(), texts(item).contains(text));
        idleUntil(() -> !server.getStore().emailClickInfos().isEmpty());
        assertEquals(List.of("mail42"), server.getStore().emailClickInfos());
    }

    @Test
    public void pushOpensTheComments() {
        Screens.signInToHome("teacher", "teacher@example.com", "teacherpass");
        String classId = Session.getInstance().getClassObject().classId;
        Screens.closeAll();   // the teacher leaves the app, so the push shows as a system notification
        String welcome = server.getStore().itemIdStartingWith("Welcome to Room 12!");
        String id = server.getStore().notificationIdStartingWith("Ava L commented");

        // FCM (the host) hands the push's data map to the app's messaging service.
        FcmIntentListenerService fcm = Robolectric.buildService(FcmIntentListenerService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("push@fcm").setData(Map.of("id", id,
                "message", "Ava L commented on Welcome to Room 12!", "action", "sp://comments?id=" + welcome,
                "category", "CLASS", "c", classId, "nc", "4")).build());
        NotificationManager manager = (NotificationManager) fcm.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Ava L commented on Welcome to Room 12!", shadowOf(shown).getContentText().toString());
        // Its picture is the stand-in's, not the bundled icon.
        int bundled = BitmapFactory.decodeResource(fcm.getResources(), R.drawable.notification_large_icon).getPixel(0, 0);
        assertNotEquals(bundled, ((BitmapDrawable) shown.getLargeIcon().loadDrawable(fcm)).getBitmap().getPixel(0, 0));

        // The tap fires the notification's PendingIntent.
        Activity deepLink = Screens.start(shadowOf(shown.contentIntent).getSavedIntent());
        Intent open = nextStarted(deepLink);
        assertEquals(CommentsAndPrivateNotesActivity.class.getName(), open.getComponent().getClassName());
        Activity comments = Screens.start(open);
        idleUntil(() -> texts(comments).contains("Thank you for the welcome!"));
        assertTrue(texts(comments).toString(), texts(comments).contains("Thank you for the welcome!"));
        idleUntil(() -> !server.getStore().unseenNotifications("teacher@example.com").contains("Ava L commented on Welcome to Room 12!"));
        assertEquals(3, server.getStore().unseenNotifications("teacher@example.com").size());
    }

    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collectTexts(a.getWindow().getDecorView(), out);
        return out;
    }
}
