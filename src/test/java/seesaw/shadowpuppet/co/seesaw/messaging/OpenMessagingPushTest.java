package seesaw.shadowpuppet.co.seesaw.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.AddItemsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassHomeSteps;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.messaging.handlers.JavascriptHandler;
import seesaw.shadowpuppet.co.seesaw.utils.AttachmentUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.gcm.FCMNotification;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** The signed-in teacher taps a new-style messaging push; the web messenger opens on the session. */
@RunWith(RobolectricTestRunner.class)
public class OpenMessagingPushTest {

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
    public void messagingPushOpensTheWebMessenger() throws Exception {
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        String token = Session.getInstance().getSessionToken();

        // The tapped notification starts the screen with the push it was built from.
        Map<String, String> push = new HashMap<>();
        push.put("id", "n42");
        push.put("message", "Pat Cruz sent you a message");
        push.put("category", "RELOADED_MESSAGING");
        push.put("action", "reloaded://conversation?conversationId=c7");
        Intent tapped = new Intent(home, ReloadedFCMNotificationsActivity.class)
                .putExtra(ReloadedFCMNotificationsActivity.FCM_NOTIFICATION_KEY, new FCMNotification(push));
        ReloadedFCMNotificationsActivity router =
                Robolectric.buildActivity(ReloadedFCMNotificationsActivity.class, tapped).setup().get();
        Intent open = nextStarted(router);
        assertEquals(MessagingWebViewActivity.class.getName(), open.getComponent().getClassName());
        MessagingWebViewActivity messenger =
                Robolectric.buildActivity(MessagingWebViewActivity.class, open).setup().get();
        MessagingWebView web = messenger.findViewById(R.id.activity_messaging_web_view);

        // The web view loads the messenger from the local server, which serves the bundle's page.
        String pageUrl = shadowOf(web).getLastLoadedUrl();
        assertTrue(pageUrl, pageUrl.matches("http://localhost:\\d+/conversations"));
        assertTrue(get(pageUrl, null).contains("Stand-in for the new messaging web bundle"));

        // The page's calls to the app's bridges, as the page makes them; the answers carry the session.
        assertTrue(ask(web, "initializer", "fetchSupportedHandlers").contains("\"auth\":["));
        assertTrue(ask(web, "auth", "getAuthToken").contains("\"" + token + "\""));
        assertTrue(ask(web, "auth", "getRole").contains("\"teacher\""));
        String classId = Session.getInstance().getClassObject().classId;
        assertTrue(ask(web, "auth", "getLastAccessedClassId").contains("\"" + classId + "\""));
        assertTrue(ask(web, "entryPoint", "handleNativeEntry").contains("Pat Cruz sent you a message"));
        assertTrue(ask(web, "appConfig", "getAppConfig")
                .contains("\"mcamApiEndpoint\":\"http:\\/\\/127.0.0.1:" + server.getPort() + "\""));

        // The page's /api call goes through the local server's proxy to the stand-in, with the token.
        String base = pageUrl.replace("/conversations", "");
        String dashboard = get(base + "/api/class/get_dashboard_info?class_id=" + classId, token);
        assertTrue(dashboard, dashboard.contains("\"status\":\"success\"") && dashboard.contains("\"name\":\"Room 12\""));

        // A backend status the local server has no name for, such as 422, reaches the page as it came.
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            exchange.sendResponseHeaders(422, -1);
            exchange.close();
        });
        backend.start();
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + backend.getAddress().getPort());
        HttpURLConnection refused = (HttpURLConnection) new URL(base + "/api/class/get_dashboard_info?class_id=" + classId).openConnection();
        refused.setRequestProperty("Authorization", token);
        assertEquals(422, refused.getResponseCode());
        backend.stop(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());

        // Once loaded, the page says so and the loading overlay goes.
        ask(web, "appDelegate", "finishedLoadingApp");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, messenger.findViewById(R.id.activity_messaging_loading_view).getVisibility());

        // Attaching opens the app's add-items screen for a message attachment; backing out answers the page.
        post(web, "messageAttachment", "createNewItem");
        Intent attach = nextStarted(messenger);
        assertEquals(AddItemsActivity.class.getName(), attach.getComponent().getClassName());
        assertEquals(AttachmentUtils.AttachmentType.MESSAGE, attach.getSerializableExtra(AttachmentUtils.ATTACHMENT_TYPE_KEY));
        shadowOf(messenger).receiveResult(attach, Activity.RESULT_CANCELED, null);
        answer(web, "messageAttachment.createNewItem");

        // The page exits; the notification screen then refreshes the dashboard and closes.
        ask(web, "appDelegate", "exit");
        assertTrue(messenger.isFinishing());
        shadowOf(router).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertTrue(router.isFinishing());
    }

    /** Posts a message to the bridge the page calls as androidBridge_<namespace>; the page's answer. */
    private static String ask(MessagingWebView web, String namespace, String action) {
        post(web, namespace, action);
        return answer(web, namespace + "." + action);
    }

    private static void post(MessagingWebView web, String namespace, String action) {
        JavascriptHandler<?, ?> bridge = (JavascriptHandler<?, ?>) shadowOf(web).getJavascriptInterface("androidBridge_" + namespace);
        bridge.postMessage("{\"action\":\"" + action + "\",\"parameters\":{},\"messageId\":\"" + namespace + "." + action + "\"}");
    }

    /** The app's answer to the page's message with the given id, once given. */
    private static String answer(MessagingWebView web, String id) {
        String[] answer = new String[1];
        idleUntil(() -> (answer[0] = shadowOf(web).getLastEvaluatedJavascript()) != null && answer[0].contains("\"" + id + "\""));
        assertTrue(answer[0], answer[0] != null && answer[0].contains("\"" + id + "\""));
        return answer[0];
    }

    private static String get(String url, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (token != null) {
            c.setRequestProperty("Authorization", token);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
