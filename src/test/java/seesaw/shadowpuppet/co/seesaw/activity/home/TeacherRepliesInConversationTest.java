package seesaw.shadowpuppet.co.seesaw.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.dialogTexts;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.passResult;
import static seesaw.shadowpuppet.co.seesaw.activity.home.TeacherPostsToJournalTest.tapRightButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import apiserver.StandInApiServer;
import apiserver.StoreSetup;
import seesaw.shadowpuppet.co.classroom.SeenByActivity;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.Screens;
import seesaw.shadowpuppet.co.seesaw.utils.ClassNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.FamilyNotificationCountManager;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.activity.CreateAnnouncementActivity;
import seesaw.shadowpuppet.co.seesaw.activity.ItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.classSettings.ParentAccessInfoActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.ComposeItemActivity;
import seesaw.shadowpuppet.co.seesaw.activity.composeItems.NoteEditActivity;
import seesaw.shadowpuppet.co.seesaw.family.inbox.view.activity.ConversationContainerActivity;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** The teacher opens the class conversation from the Inbox tab, reads it and replies. */
@RunWith(RobolectricTestRunner.class)
public class TeacherRepliesInConversationTest {

    /**
     * Replaced before each test, so edits to conversations do not carry over between tests.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        server = StandInApiServer.start(0);
        // Points the app's network calls at the port the local server actually bound.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        // Runs even after a failing test; screens are closed before the server stops.
        Screens.closeAll();
        server.stop();
    }

    @Test
    public void teacherReadsAndRepliesToConversation() {
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        TabLayout tabs = home.findViewById(R.id.view_tablayout);
        tabs.getTabAt(ClassTabPagerAdapter.getInboxTabIndex()).view.performClick();

        RecyclerView inbox = home.findViewById(R.id.fragment_inbox_recyclerview);
        View row = row(inbox, "Pat Cruz (Ben C)");
        String room = Session.getInstance().getClassObject().id();
        // Before the row is opened, the class has exactly one unread conversation.
        assertEquals(1, ClassNotificationCountManager.getInstance().getUnreadConversationCountForClass(room));
        row.performClick();
        Activity conversation = Robolectric.buildActivity(ConversationContainerActivity.class, nextStarted(home)).setup().get();
        RecyclerView messages = conversation.findViewById(R.id.fragment_conversation_recyclerview);
        assertNotNull(row(messages, "Could he bring the puzzle home this weekend?"));
        // Reading the conversation clears its unread count.
        idleUntil(() -> ClassNotificationCountManager.getInstance().getUnreadConversationCountForClass(room) == 0);
        assertNotNull(row(messages, "Hello Ms. Rivera, Ben loved the fraction puzzle."));
        // The "New" divider sits right above Pat's unread message.
        View thanks = row(messages, "Thank you! He will bring it back on Monday.");
        List<String> above = new ArrayList<>();
        // This relies on the divider being the child directly above the message in the laid-out
        // RecyclerView.
        collectTexts(messages.getChildAt(messages.indexOfChild(thanks) - 1), above);
        assertEquals(List.of("New"), above);

        EditText reply = conversation.findViewById(R.id.activity_conversation_et_send);
        reply.setText("Yes, it is in his bag today.");
        conversation.findViewById(R.id.activity_conversation_btn_send).performClick();

        assertNotNull(row(messages, "Yes, it is in his bag today."));
        // The field is cleared after the send completes, hence the wait.
        idleUntil(() -> reply.getText().length() == 0);
        assertEquals("", reply.getText().toString());
        List<String> kept = server.getStore().conversationTexts("Pat Cruz (Ben C)");
        assertEquals("Yes, it is in his bag today.", kept.get(kept.size() - 1));
        // Six stored messages means five before the reply; the delete test below also returns to
        // five.
        assertTrue(kept.toString(), kept.size() == 6);
    }

    @Test
    public void teacherAnnouncesToFamiliesWithANote() {
        // Family access is switched off for Room 12, so sending to families must first ask to turn
        // it on.
        StoreSetup.setParentAccess(server, "Room 12", false);
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        Activity conversation = openConversation(home, "Room 12 families");
        View announce = conversation.findViewById(R.id.fragment_conversation_create_announcement_btn);
        idleUntil(announce::isShown);
        announce.performClick();
        Intent createIntent = nextStarted(conversation);
        CreateAnnouncementActivity create = Robolectric.buildActivity(CreateAnnouncementActivity.class, createIntent).setup().get();
        // Sending with no text shows a validation dialog, and it is dismissed before the
        // attachment step.
        tapRightButton(create);
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Please write a message before sending your announcement."));
        ShadowDialog.getLatestDialog().dismiss();

        // One attachment: a note, uploaded from the add-items screen in attachment mode.
        create.findViewById(R.id.announcement_add_attachment_btn).performClick();
        attachNote(create, "Bring a jar for the bean seeds.");
        assertTrue(create.findViewById(R.id.attachment_thumbnail).isShown());

        // Family access is off: sending to families offers to turn it on first.
        ((EditText) create.findViewById(R.id.create_announcement_text_box)).setText("Plant day is on Friday!");
        tapRightButton(create);
        // Instead of sending, the screen launches the family-access screen.
        Intent accessIntent = nextStarted(create);
        Activity access = Robolectric.buildActivity(ParentAccessInfoActivity.class, accessIntent).setup().get();
        access.findViewById(R.id.enable_family_access_button).performClick();
        idleUntil(access::isFinishing);
        // The access screen's result code and intent are handed back to create, as the system
        // would do when the access screen finishes.
        shadowOf(create).receiveResult(accessIntent, shadowOf(access).getResultCode(), shadowOf(access).getResultIntent());
        tapRightButton(create);
        // With access on, sending asks for confirmation, and the question names the family count.
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Send this announcement to 1 family?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(create::isFinishing);
        // The announcement screen's result goes back to the conversation that launched it.
        shadowOf(conversation).receiveResult(createIntent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());

        // The inbox opens the families' announcements again, the new one in it.
        Activity reopened = Robolectric.buildActivity(ConversationContainerActivity.class, nextStarted(home)).setup().get();
        assertNotNull(row(reopened.findViewById(R.id.fragment_conversation_recyclerview), "Plant day is on Friday!"));
        assertEquals(List.of("Plant day is on Friday!"), server.getStore().conversationTexts("Room 12 families"));
        // Enabling access on the access screen changed the store as well.
        assertTrue(server.getStore().parentAccessOf("Room 12"));
    }

    @Test
    public void parentReadsTranslatesAndRepliesInFamilyInbox() {
        Activity home = Screens.signInToHome("parent", "parent@example.com", "parentpass");
        // The banner tells of the unread message (Mia's teacher's) and leads to the Inbox tab.
        View banner = home.getWindow().getDecorView();
        idleUntil(() -> findButton(banner, "Inbox") != null);
        List<String> shown = new ArrayList<>();
        collectTexts(banner, shown);
        // The banner counts one unread message and links to the Inbox tab.
        assertTrue(shown.toString(), shown.contains("1 unread message"));
        findButton(banner, "Inbox").performClick();

        row(home.findViewById(R.id.fragment_inbox_recyclerview), "Ms. Rivera").performClick();
        Activity conversation = Screens.start(nextStarted(home));
        RecyclerView messages = conversation.findViewById(R.id.fragment_conversation_recyclerview);
        View spanish = row(messages, "Claro, puede llevarlo el viernes.");
        spanish.findViewById(R.id.chat_bubble_inbound_show_translation).performClick();
        // The translation appears as a separate row: the original text with a language-pair
        // prefix.
        assertNotNull(row(messages, "[es>en] Claro, puede llevarlo el viernes."));
        // Only Mia's teacher's message is still unread.
        assertEquals(1, FamilyNotificationCountManager.getInstance().getFamilyTotalUnreadConversationMessagesCount());

        EditText reply = conversation.findViewById(R.id.activity_conversation_et_send);
        reply.setText("Thank you, see you Friday!");
        conversation.findViewById(R.id.activity_conversation_btn_send).performClick();
        assertNotNull(row(messages, "Thank you, see you Friday!"));
        // The parent's reply lands in the same stored conversation the teacher sees as "Pat Cruz
        // (Ben C)".
        List<String> kept = server.getStore().conversationTexts("Pat Cruz (Ben C)");
        assertEquals("Thank you, see you Friday!", kept.get(kept.size() - 1));
    }

    @Test
    public void teacherAttachesEditsAndDeletesMessages() {
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        Activity conversation = openConversation(home, "Pat Cruz (Ben C)");
        RecyclerView messages = conversation.findViewById(R.id.fragment_conversation_recyclerview);
        // Waits for the messages to load before starting the attachment.
        row(messages, "Could he bring the puzzle home this weekend?");

        // A reply with a note attached, made in the add-items screen in attachment mode.
        conversation.findViewById(R.id.add_attachment_button).performClick();
        attachNote(conversation, "Puzzle: cut the square into four equal parts.");
        View footer = conversation.findViewById(R.id.fragment_conversation_send_message_footer);
        assertTrue(footer.findViewById(R.id.attachment_thumbnail).isShown());
        ((EditText) conversation.findViewById(R.id.activity_conversation_et_send)).setText("Here is the puzzle sheet.");
        conversation.findViewById(R.id.activity_conversation_btn_send).performClick();
        View sent = row(messages, "Here is the puzzle sheet.");
        List<String> attached = server.getStore().conversationAttachments("Pat Cruz (Ben C)");
        // The last attachment slot belongs to the new message and holds the uploaded item's id.
        assertNotNull(attached.get(attached.size() - 1));

        // The attachment opens the item screen.
        sent.findViewById(R.id.attachment_container_group).performClick();
        Intent item = nextStarted(conversation);
        assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
        // Opening the attachment passes that same id to the item screen.
        assertEquals(attached.get(attached.size() - 1), item.getStringExtra("ITEM_ID_KEY"));

        // Edit the message: new text, and its attachment removed.
        sent.findViewById(R.id.chat_bubble_outbound_edit_button).performClick();
        // Entry 0 of the message's menu starts editing and shows the thumbnail's remove button.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idleUntil(() -> sent.findViewById(R.id.item_thumbnail_remove_button).getVisibility() == View.VISIBLE);
        sent.findViewById(R.id.item_thumbnail_remove_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The sent message keeps its slot at attached.size() - 1, and removing the attachment
        // makes that slot null.
        idleUntil(() -> server.getStore().conversationAttachments("Pat Cruz (Ben C)").get(attached.size() - 1) == null);
        ((EditText) sent.findViewById(R.id.chat_bubble_outbound_message)).setText("Here is the puzzle sheet, version 2.");
        sent.findViewById(R.id.chat_bubble_outbound_edit_save_button).performClick();
        idleUntil(() -> server.getStore().conversationTexts("Pat Cruz (Ben C)").contains("Here is the puzzle sheet, version 2."));
        assertNull(server.getStore().conversationAttachments("Pat Cruz (Ben C)").get(attached.size() - 1));

        // Delete it.
        sent.findViewById(R.id.chat_bubble_outbound_edit_button).performClick();
        // Entry 2 of the same menu deletes the message, once confirmed.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> server.getStore().conversationTexts("Pat Cruz (Ben C)").size() == 5);
        // With the new message gone, the fourth stored message is still the Spanish one.
        assertEquals("Claro, puede llevarlo el viernes.", server.getStore().conversationTexts("Pat Cruz (Ben C)").get(3));
    }

    @Test
    public void teacherSeesWhoSawAnnouncement() {
        ClassMainActivity home = ClassHomeSteps.signInTeacher();
        Activity announcements = openConversation(home, "Room 12 students");
        View seen = row(announcements.findViewById(R.id.fragment_conversation_recyclerview), "Seen by Ava L");
        seen.findViewById(R.id.chat_bubble_outbound_seenby).performClick();
        Activity seenBy = Robolectric.buildActivity(SeenByActivity.class, nextStarted(announcements)).setup().get();
        List<String> names = new ArrayList<>();
        // names is not cleared between polls, so it may collect duplicates, but the contains check
        // is unaffected.
        idleUntil(() -> {
            collectTexts(seenBy.findViewById(R.id.seen_by_list_view), names);
            return names.contains("Ava L");
        });
        // Tapping the seen-by marker opens a list of the students who read the announcement.
        assertTrue(names.toString(), names.contains("Ava L"));
    }

    @Test
    public void studentReadsClassAnnouncement() {
        ClassMainActivity home = ClassHomeSteps.signInStudent();
        Activity conversation = openConversation(home, "Room 12 students");
        // A student sees the class announcement in the same conversation screen.
        assertNotNull(row(conversation.findViewById(R.id.fragment_conversation_recyclerview), "Remember your library books tomorrow."));
    }

    /** The class home's Inbox tab → the named conversation's row → its screen. */
    private static Activity openConversation(ClassMainActivity home, String name) {
        // Shared by the tests that open a conversation; it waits for the named row through row.
        TabLayout tabs = home.findViewById(R.id.view_tablayout);
        tabs.getTabAt(ClassTabPagerAdapter.getInboxTabIndex()).view.performClick();
        row(home.findViewById(R.id.fragment_inbox_recyclerview), name).performClick();
        return Robolectric.buildActivity(ConversationContainerActivity.class, nextStarted(home)).setup().get();
    }

    /** From the screen whose add-attachment button was just tapped: a note, uploaded, handed back. */
    private static void attachNote(Activity screen, String text) {
        // The chain runs screen, then add-items, then note, then compose; the results are passed
        // back in reverse order.
        Intent addIntent = nextStarted(screen);
        AddItemsActivity add = Robolectric.buildActivity(AddItemsActivity.class, addIntent).setup().get();
        findButton(add.getWindow().getDecorView(), "Note").performClick();
        Intent noteIntent = nextStarted(add);
        NoteEditActivity note = Robolectric.buildActivity(NoteEditActivity.class, noteIntent).setup().get();
        ((EditText) note.findViewById(R.id.edit_text)).setText(text);
        tapRightButton(note);
        // passResult hands the note's result to the add-items screen and returns the compose
        // intent that screen then starts.
        Intent composeIntent = passResult(add, noteIntent, note);
        ComposeItemActivity compose = Robolectric.buildActivity(ComposeItemActivity.class, composeIntent).setup().get();
        tapRightButton(compose);
        // The upload's success dialog closes itself after a moment, and the screen with it.
        idleUntil(() -> {
            // Each poll advances the main looper's clock by 500 ms, so the dialog's delayed
            // self-close eventually runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return compose.isFinishing();
        });
        // Compose's result must reach the add-items screen first, so that it has its own result to
        // pass on to the screen.
        shadowOf(add).receiveResult(composeIntent, shadowOf(compose).getResultCode(), shadowOf(compose).getResultIntent());
        shadowOf(screen).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    /** The list's row showing the text, once it is listed. */
    private static View row(RecyclerView list, String text) {
        View[] row = new View[1];
        idleUntil(() -> {
            // An exact 800 by 2000 measure and layout makes the RecyclerView attach child views;
            // only rows that fit in that height are searched.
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
        // If the wait ends without a match, this fails with the text in the message.
        assertNotNull("row " + text, row[0]);
        return row[0];
    }
}
