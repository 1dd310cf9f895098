package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.activity.ConversationContainerActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** T26: the teacher opens the class conversation from the Inbox tab, reads it and replies. */
@RunWith(RobolectricTestRunner.class)
public class TeacherRepliesInConversationTest {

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
    public void teacherReadsAndRepliesToConversation() {
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        TabLayout tabs = home.findViewById(R.id.view_tablayout);
        tabs.getTabAt(ClassTabPagerAdapter.getInboxTabIndex()).view.performClick();

        RecyclerView inbox = home.findViewById(R.id.fragment_inbox_recyclerview);
        View row = row(inbox, "Pat Cruz (Ben C)");
        row.performClick();
        Activity conversation = Robolectric.buildActivity(ConversationContainerActivity.class, nextStarted(home)).setup().get();
        RecyclerView messages = conversation.findViewById(R.id.fragment_conversation_recyclerview);
        assertNotNull(row(messages, "Could he bring the puzzle home this weekend?"));
        assertNotNull(row(messages, "Hello Ms. Rivera, Ben loved the fraction puzzle."));

        EditText reply = conversation.findViewById(R.id.activity_conversation_et_send);
        reply.setText("Yes, it is in his bag today.");
        conversation.findViewById(R.id.activity_conversation_btn_send).performClick();

        assertNotNull(row(messages, "Yes, it is in his bag today."));
        idleUntil(() -> reply.getText().length() == 0);
        assertEquals("", reply.getText().toString());
        List<String> kept = server.getStore().conversationTexts("Pat Cruz (Ben C)");
        assertEquals("Yes, it is in his bag today.", kept.get(kept.size() - 1));
        assertTrue(kept.toString(), kept.size() == 4);
    }

    /** The list's row showing the text, once it is listed. */
    private static View row(RecyclerView list, String text) {
        View[] row = new View[1];
        idleUntil(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collectTexts(list.getChildAt(i), texts);
                if (texts.contains(text)) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        assertNotNull("row " + text, row[0]);
        return row[0];
    }
}
