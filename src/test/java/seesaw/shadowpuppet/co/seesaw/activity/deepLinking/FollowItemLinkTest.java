package seesaw.shadowpuppet.co.seesaw.activity.deepLinking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassHomeSteps;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** E3: the signed-in teacher follows an e-mailed https link to an item; the item opens in the app. */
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

    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collectTexts(a.getWindow().getDecorView(), out);
        return out;
    }
}
