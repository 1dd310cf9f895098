/*
 * Drives a signed-in teacher through the activity library screens against a StandInApiServer,
 * checking both what the screens show and what the server's store recorded. The library page is a
 * WebView, so the tests reach its buttons by handing JSON action messages straight to the app's
 * JavaScript interface, which bridge finds. Each screen the app starts is taken with nextStarted
 * and built with Robolectric. Most steps wait with idleUntil, which gives up silently after 30 s,
 * so the assertion after a wait is what fails a slow or broken step.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.clickPopupMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassHomeSteps;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptLibraryWebBridge;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import seesaw.shadowpuppet.co.seesaw.views.PromptViewLayout;

/** A teacher creates an activity from the activity library that the Activities tab opens, then edits it; shares one; saves, collects and prints one, renames and deletes the collection, edits her public profile. */
@RunWith(RobolectricTestRunner.class)
public class TeacherCreatesActivityTest {

    /**
     * Created before each test and stopped after it. Its store seeds the ids the tests look up and
     * records what the app sends.
     */
    private StandInApiServer server;

    @Before
    public void startServer() {
        // The endpoint below uses the port the server reports, not the 0 it was started with. It
        // is set before any test step runs.
        server = StandInApiServer.start(0);
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        // Closes the activities Screens.start opened during sign-in, newest first, before the
        // server stops. Activities built here directly with Robolectric are not in that list.
        seesaw.shadowpuppet.co.seesaw.Screens.closeAll();
        server.stop();
    }

    /**
     * Creates an activity, checks when the save button is enabled, then checks the returned Prompt
     * and the store. It then renames the activity from the preview card's menu.
     */
    @Test
    public void teacherCreatesActivityFromLibrary() {
        ClassMainActivity classMain = signInTeacher();
        PromptLibraryActivity library = openLibrary(classMain);
        // The library page's "create" button posts its message to the app's bridge.
        bridge(library).processPromptLibraryMessage("{\"action\":\"createNewPrompt\"}");
        // The bridge message makes the library start CreateOrEditPromptActivity. nextStarted waits
        // for that intent and fails if none comes.
        Intent createIntent = nextStarted(library);
        assertEquals(CreateOrEditPromptActivity.class.getName(), createIntent.getComponent().getClassName());

        CreateOrEditPromptActivity create = Robolectric.buildActivity(CreateOrEditPromptActivity.class, createIntent).setup().get();
        Button save = create.findViewById(R.id.create_prompt_preview_button);
        // Save starts disabled while both inputs are empty. After the two setText calls below it
        // is enabled.
        assertFalse(save.isEnabled());
        ((EditText) create.findViewById(R.id.create_new_prompt_name_input)).setText("Leaf hunt");
        ((EditText) create.findViewById(R.id.create_new_prompt_instructions_input)).setText("Photograph three different leaves.");
        assertTrue(save.isEnabled());
        save.performClick();
        // Waiting on isFinishing holds the test until the screen has set its result and finished.
        // Only then are the result code and intent below read.
        idleUntil(create::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Intent result = shadowOf(create).getResultIntent();
        // The result carries the saved Prompt as a Serializable extra. Its text holds the
        // instructions, while the name is checked in the store below.
        Prompt saved = (Prompt) result.getSerializableExtra(CreateOrEditPromptActivity.RESULT_KEY_PROMPT);
        assertEquals("Photograph three different leaves.", saved.text);
        assertTrue(server.getStore().promptNamesBy("teacher@example.com").contains("Leaf hunt"));

        // Back in the library, the new activity opens in its preview.
        shadowOf(library).receiveResult(createIntent, Activity.RESULT_OK, result);
        // The create screen's result is delivered with the same intent that started it, and the
        // library then starts the preview.
        Intent preview = nextStarted(library);
        assertEquals(PromptLibraryPreviewActivity.class.getName(), preview.getComponent().getClassName());

        // Its card's menu edits it; the new title is kept.
        PromptLibraryPreviewActivity previewScreen = Robolectric.buildActivity(PromptLibraryPreviewActivity.class, preview).setup().get();
        previewScreen.findViewById(R.id.more_options_button).performClick();
        // clickPopupMenuItem finds the popup's list among the window roots and clicks the item
        // whose string value equals the title. It throws if no item matches.
        clickPopupMenuItem("Edit");
        Intent editIntent = nextStarted(previewScreen);
        CreateOrEditPromptActivity edit = Robolectric.buildActivity(CreateOrEditPromptActivity.class, editIntent).setup().get();
        EditText name = edit.findViewById(R.id.create_new_prompt_name_input);
        // The edit screen opens with the saved name already in the input, which shows it was given
        // the new activity.
        assertEquals("Leaf hunt", name.getText().toString());
        name.setText("Leaf hunt outside");
        edit.findViewById(R.id.create_prompt_preview_button).performClick();
        idleUntil(edit::isFinishing);
        List<String> names = server.getStore().promptNamesBy("teacher@example.com");
        // The rename must replace the name rather than add a second activity, so the old name must
        // be gone from the teacher's names.
        assertTrue(names.toString(), names.contains("Leaf hunt outside") && !names.contains("Leaf hunt"));
        // The shown title is checked only after the edit result has been delivered back to the
        // preview.
        shadowOf(previewScreen).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        Set<String> shown = new HashSet<>();
        // A set is enough because only the presence of the new title is checked. collectTexts
        // takes shown TextViews only, and trims their texts.
        collectTexts(previewScreen.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Leaf hunt outside"));
    }

    /** From the library the teacher shares her activity: its link, the community library, then Room 12. */
    @Test
    public void teacherSharesAndAssignsActivity() {
        ClassMainActivity classMain = signInTeacher();
        PromptLibraryActivity library = openLibrary(classMain);
        // The store's id for a seeded activity. The share screen is opened for it, and the
        // expected clipboard texts are built from it.
        String id = server.getStore().promptId("Measure your shadow");
        SharePromptActivity share = openShare(library, id);
        View screen = share.getWindow().getDecorView();

        // Other Teachers: "Get activity link" puts the stand-in's link on the clipboard.
        screen.findViewById(R.id.inbox_btn_toggle_right).performClick();
        screen.findViewById(R.id.get_activity_link_layout).performClick();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        // Waits until the clipboard holds a clip before its first item is read.
        idleUntil(() -> clipboard.hasPrimaryClip());
        assertEquals("https://latest.seesaw.me/prompt/" + id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        screen.findViewById(R.id.get_embed_code_layout).performClick();
        // The link copied before is still the primary clip. The wait is therefore on its text
        // changing to the embed code, not on a clip being present.
        idleUntil(() -> clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("<iframe"));
        assertEquals("<iframe src=\"https://latest.seesaw.me/prompt/" + id + "/embed\" width=\"600\" height=\"400\"></iframe>",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The community library: submit, then take it back.
        screen.findViewById(R.id.share_to_community_library_layout).performClick();
        // A one-element array lets the wait's lambda keep the button it found, since a lambda
        // cannot assign a local variable.
        Button[] submit = new Button[1];
        // The button must both exist and be shown before it is tapped, so the wait checks both.
        idleUntil(() -> (submit[0] = share.findViewById(R.id.publish_prompt_submit_button)) != null && submit[0].isShown());
        submit[0].performClick();
        // After the tap the store marks the submission as waiting for approval. A second tap, once
        // the label has changed, returns it to not_submitted.
        idleUntil(() -> "waiting_for_approval".equals(server.getStore().promptSubmission("Measure your shadow")));
        // Waits for the label to change to the remove text, so the next tap withdraws the
        // submission instead of submitting again.
        idleUntil(() -> submit[0].getText().toString().equals(share.getString(R.string.publish_prompt_remove_from_seesaw_library)));
        submit[0].performClick();
        idleUntil(() -> "not_submitted".equals(server.getStore().promptSubmission("Measure your shadow")));
        // Back leaves the publish view. The next wait is on the school-library row being shown
        // again.
        share.onBackPressed();

        // Her school's library: shared to Maple Elementary, then taken back (confirmed).
        idleUntil(() -> share.findViewById(R.id.share_to_org_library_layout) != null && share.findViewById(R.id.share_to_org_library_layout).isShown());
        share.findViewById(R.id.share_to_org_library_layout).performClick();
        Button[] toSchool = new Button[1];
        idleUntil(() -> (toSchool[0] = share.findViewById(R.id.publish_prompt_submit_button)) != null && toSchool[0].isShown());
        toSchool[0].performClick();
        // The store lists the school ids the activity is shared to. After the tap the list holds
        // exactly one.
        idleUntil(() -> server.getStore().promptSchools("Measure your shadow").equals(List.of("org-maple")));
        assertEquals(List.of("org-maple"), server.getStore().promptSchools("Measure your shadow"));
        idleUntil(() -> toSchool[0].getText().toString().equals(share.getString(R.string.publish_prompt_remove_from_org_library)));
        // This tap removes the share, which opens a confirmation whose positive button the next
        // line presses.
        toSchool[0].performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> server.getStore().promptSchools("Measure your shadow").isEmpty());
        assertTrue(server.getStore().promptSchools("Measure your shadow").isEmpty());
        share.onBackPressed();

        // My Classes: pick Room 12 and share; the confirmation's class name opens its Activities tab.
        idleUntil(() -> share.findViewById(R.id.inbox_btn_toggle_left) != null && share.findViewById(R.id.inbox_btn_toggle_left).isShown());
        // The left toggle brings back My Classes, which holds the class list and the share button
        // used below.
        share.findViewById(R.id.inbox_btn_toggle_left).performClick();
        Button shareButton = share.findViewById(R.id.share_button);
        tapClass(share, "Room 12");
        // Ticking a class enables the share button.
        assertTrue(shareButton.isEnabled());
        // On the free plan a later date is not offered: the schedule button explains the upgrade.
        share.findViewById(R.id.schedule_button).performClick();
        // The upgrade message is looked up from the app's strings and must be shown as exact text
        // in the latest dialog. findText returns null otherwise.
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), share.getString(R.string.prompt_schedule_ss_plus_upgrade_message)));
        ShadowDialog.getLatestDialog().dismiss();
        shareButton.performClick();
        // Done when the class name is shown and the class list is gone, meaning the screen has
        // switched to its confirmation.
        idleUntil(() -> findText(share.getWindow().getDecorView(), "Room 12") != null && share.findViewById(R.id.classes_recycler_view) == null);
        // The store records each class share as the class name and its state: published here, and
        // scheduled in the paid-plan test.
        assertEquals(List.of("Room 12 published"), server.getStore().promptClasses("Measure your shadow"));
        // The class name in the confirmation is the text whose click starts ClassMainActivity.
        findText(share.getWindow().getDecorView(), "Room 12").performClick();
        ClassMainActivity room = Robolectric.buildActivity(ClassMainActivity.class, nextStarted(share)).setup().get();
        RecyclerView list = room.findViewById(R.id.prompts_recycler_view);
        // list can be null, so the wait checks it before searching for the title.
        idleUntil(() -> list != null && findText(list, "Measure your shadow") != null);

        // Its card's menu gives the student link, copied for the class.
        View card = findText(list, "Measure your shadow");
        // findText returns the title's TextView. Climbing its parents reaches the PromptViewLayout
        // card, so the menu button used next is this activity's and not another card's.
        while (!(card instanceof PromptViewLayout)) {
            card = (View) card.getParent();
        }
        card.findViewById(R.id.more_options_button).performClick();
        clickPopupMenuItem(room.getString(R.string.prompts_options_student_link));
        // The copy row in the student-link dialog puts the class copy's link on the clipboard.
        ShadowDialog.getLatestDialog().findViewById(R.id.copy_student_link_layout).performClick();
        // The class copy has its own id, separate from the library id. The wait ends when the link
        // ends with an /a/ segment followed by that id.
        String copyId = server.getStore().promptIdInClass("Measure your shadow");
        idleUntil(() -> clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/a/" + copyId));
    }

    /** On the paid plan the teacher shares her activity with Room 12 on a later day; the stand-in keeps it scheduled. */
    @Test
    public void teacherSchedulesActivityOnPaidPlan() {
        // The plan is set in the store before sign-in, so the teacher signs in already on the plan
        // that offers a later date.
        server.getStore().setPlan("teacher@example.com", "paid");
        ClassMainActivity classMain = signInTeacher();
        PromptLibraryActivity library = openLibrary(classMain);
        SharePromptActivity share = openShare(library, server.getStore().promptId("Measure your shadow"));
        // Unlike the free-plan test, no toggle is tapped before picking the class. tapClass waits
        // for the class rows itself.
        tapClass(share, "Room 12");

        // Schedule → "choose a date" → the date picker set three days on → save → share.
        share.findViewById(R.id.schedule_button).performClick();
        // The schedule dialog is kept because its save button is pressed after the date picker has
        // become the latest dialog.
        Dialog when = ShadowDialog.getLatestDialog();
        when.findViewById(R.id.dialog_prompts_date_time_choose_date_button).performClick();
        when.findViewById(R.id.create_prompt_open_date_picker_button).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        java.time.LocalDate later = java.time.LocalDate.now().plusDays(3);
        // DatePicker months count from 0, so LocalDate's month is lowered by one. For example, May
        // (5) is set as 4.
        picker.updateDate(later.getYear(), later.getMonthValue() - 1, later.getDayOfMonth());
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles once so the picker's confirmation is handled before the schedule dialog's save is
        // pressed.
        ShadowLooper.idleMainLooper();
        when.findViewById(R.id.dialog_header_right_button).performClick();
        share.findViewById(R.id.share_button).performClick();
        // Waits for any class entry, then checks that it is scheduled rather than published.
        idleUntil(() -> !server.getStore().promptClasses("Measure your shadow").isEmpty());
        assertEquals(List.of("Room 12 scheduled"), server.getStore().promptClasses("Measure your shadow"));
    }

    /** The library page opens Mr. Okafor's activity; the teacher saves it, files it in a new collection and out again, prints it. */
    @Test
    public void teacherSavesAndCollectsLibraryActivity() {
        ClassMainActivity classMain = signInTeacher();
        PromptLibraryActivity library = openLibrary(classMain);
        String id = server.getStore().promptId("Counting in fives");
        PromptLibraryPreviewActivity preview = openPreview(library, id);
        idleUntil(() -> findText(preview.getWindow().getDecorView(), "Counting in fives") != null);

        // The bookmark saves a copy to her library; tapped again, it opens the collection picker.
        preview.findViewById(R.id.bookmark_button).performClick();
        // The first tap saves a copy under the teacher's name. The next wait is for the label to
        // change, so that the second tap opens the picker instead of saving again.
        idleUntil(() -> server.getStore().promptNamesBy("teacher@example.com").contains("Counting in fives"));
        idleUntil(() -> findText(preview.getWindow().getDecorView(), preview.getString(R.string.prompt_library_bookmark_share_with_class)) != null);
        preview.findViewById(R.id.bookmark_button).performClick();
        // The picker is recognised by its checkable list, because another dialog may be the latest
        // one.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.checkable_recycler_view) != null);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The header's right button brings up the input for a new collection name.
        picker.findViewById(R.id.dialog_header_right_button).performClick();
        // A name past the 100-character limit is not sent by the keyboard's Go key either.
        EditText collectionName = picker.findViewById(R.id.checkable_list_input_text);
        // 101 characters is one past the limit. The store ending up with only Maths games shows
        // that this Go action sent nothing.
        collectionName.setText("M".repeat(101));
        collectionName.onEditorAction(EditorInfo.IME_ACTION_GO);
        collectionName.setText("Maths games");
        picker.findViewById(R.id.checkable_list_input_save_button).performClick();
        RecyclerView rows = picker.findViewById(R.id.checkable_recycler_view);
        idleUntil(() -> !server.getStore().promptCollectionsOf("teacher@example.com").isEmpty());
        // Each entry is the collection name, a colon, then its activities. The new collection has
        // none yet, so nothing follows the colon.
        assertEquals(List.of("Maths games: "), server.getStore().promptCollectionsOf("teacher@example.com"));
        // The picker hands a tapped row on 200 ms later.
        rowWithText(rows, "Maths games").performClick();
        // Advances the main looper's clock by 200 ms so the delayed hand-off of the row tap runs.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        idleUntil(() -> server.getStore().promptCollectionsOf("teacher@example.com").equals(List.of("Maths games: Counting in fives")));

        // Picked again, the checked collection lets it go.
        idleUntil(() -> !picker.isShowing());
        // The old picker has closed, so a new one opens. The next wait tells the new picker from
        // the old one by identity.
        preview.findViewById(R.id.bookmark_button).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != picker && ShadowDialog.getLatestDialog().findViewById(R.id.checkable_recycler_view) != null);
        RecyclerView again = ShadowDialog.getLatestDialog().findViewById(R.id.checkable_recycler_view);
        rowWithText(again, "Maths games").performClick();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Tapping the checked row takes the activity out, leaving the collection empty again.
        idleUntil(() -> server.getStore().promptCollectionsOf("teacher@example.com").equals(List.of("Maths games: ")));

        // Its menu prints it: the PDF viewer opens the stand-in's PDF.
        preview.findViewById(R.id.more_options_button).performClick();
        clickPopupMenuItem(preview.getString(R.string.prompts_options_print));
        // Print starts PdfViewerActivity. Only the intent's target class is checked.
        Intent pdf = nextStarted(preview);
        assertEquals(PdfViewerActivity.class.getName(), pdf.getComponent().getClassName());

        // In the library, the page's collection menu renames the collection, then deletes it.
        String menu = "{\"action\":\"viewCollectionMenu\",\"x\":10,\"y\":10,\"parameters\":{\"isOwner\":true,\"promptCollectionId\":\""
                + server.getStore().promptCollectionId("Maths games") + "\"}}";
        // The menu message names the collection by the id read while it was still called Maths
        // games. The same string is sent again after the rename, so the delete targets that id.
        bridge(library).processPromptLibraryMessage(menu);
        // The menu opens in its own window, so shownView searches every window root for the shown
        // button.
        shownView(R.id.edit_collection_button).performClick();
        EditPromptCollectionActivity edit = Robolectric.buildActivity(EditPromptCollectionActivity.class, nextStarted(library)).setup().get();
        EditText name = edit.findViewById(R.id.edit_collection_name_edit_text);
        RecyclerView colours = edit.findViewById(R.id.edit_collection_color_picker_recyclerview);
        // Waits for the loaded name and the colour picker's adapter. The new name is then typed
        // over loaded data rather than being replaced by it.
        idleUntil(() -> "Maths games".equals(name.getText().toString()) && colours.getAdapter() != null);
        name.setText("Number games");
        // Here the toolbar's right button saves the rename, and the screen finishing marks the
        // save as done.
        ClassHomeSteps.toolbarRightButton(edit).performClick();
        idleUntil(edit::isFinishing);
        // The store has an id for the new name, so the rename reached it.
        assertNotNull(server.getStore().promptCollectionId("Number games"));
        bridge(library).processPromptLibraryMessage(menu);
        shownView(R.id.delete_collection_button).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The teacher has no collections left once the confirmed delete reaches the store.
        idleUntil(() -> server.getStore().promptCollectionsOf("teacher@example.com").isEmpty());
        assertTrue(server.getStore().promptCollectionsOf("teacher@example.com").isEmpty());
    }

    /** The preview of her own activity: Copy and Edit makes a copy and opens it for editing; Delete (confirmed) takes the activity out of her library. */
    @Test
    public void teacherCopiesAndDeletesOwnLibraryActivity() {
        ClassMainActivity classMain = signInTeacher();
        PromptLibraryActivity library = openLibrary(classMain);
        String id = server.getStore().promptId("Measure your shadow");
        PromptLibraryPreviewActivity preview = openPreview(library, id);
        idleUntil(() -> findText(preview.getWindow().getDecorView(), "Measure your shadow") != null);

        preview.findViewById(R.id.more_options_button).performClick();
        // Copy and Edit starts the edit screen, which is checked only by its target. The copy
        // itself is counted in the store.
        clickPopupMenuItem(preview.getString(R.string.prompt_library_copy_edit));
        Intent edit = nextStarted(preview);
        assertEquals(CreateOrEditPromptActivity.class.getName(), edit.getComponent().getClassName());
        // Two activities with this name exist after copying: the original and the copy.
        assertEquals(2, server.getStore().promptNamesBy("teacher@example.com").stream().filter("Measure your shadow"::equals).count());

        preview.findViewById(R.id.more_options_button).performClick();
        clickPopupMenuItem(preview.getString(R.string.prompt_library_delete_original));
        // The confirmation's delete button is found in the latest dialog by the app's own delete
        // string.
        findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), preview.getString(R.string.delete)).performClick();
        idleUntil(() -> server.getStore().promptNamesBy("teacher@example.com").stream().filter("Measure your shadow"::equals).count() == 1);
        // One activity with the name remains, with an id other than the one read before. So the
        // original was deleted and the copy kept.
        assertFalse(id.equals(server.getStore().promptId("Measure your shadow")));
    }

    /** The library page's profile menu opens her public profile; she renames it and takes a new photo with the camera. */
    @Test
    public void teacherEditsPublicProfile() throws Exception {
        ClassMainActivity classMain = signInTeacher();
        PromptLibraryActivity library = openLibrary(classMain);
        // x and y place the profile menu. The menu opens in its own window, where shownView finds
        // the edit button.
        bridge(library).processPromptLibraryMessage("{\"action\":\"viewPublicProfileMenu\",\"x\":10,\"y\":10}");
        shownView(R.id.edit_profile_button).performClick();
        EditPublicProfileActivity edit = Robolectric.buildActivity(EditPublicProfileActivity.class, nextStarted(library)).setup().get();
        EditText name = edit.findViewById(R.id.public_profile_name_edit_text);
        // The name field is filled from the store's profile when the screen loads.
        assertEquals("Ms. Rivera", name.getText().toString());
        name.setText("");
        // An empty name leaves the save button disabled.
        assertFalse(ClassHomeSteps.toolbarRightButton(edit).isEnabled());
        name.setText("Ms. Rivera's Room");

        // The photo: Camera; the camera writes its picture to the file the app asked for.
        shadowOf(edit.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        edit.findViewById(R.id.public_profile_icon_container).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 of the photo-source list starts the camera intent. The app names the file to
        // write in EXTRA_OUTPUT.
        Intent camera = nextStarted(edit);
        android.net.Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // A blank 400 by 400 image is written as PNG to that URI, so the app reads an actual
        // picture from it.
        java.awt.image.BufferedImage png = new java.awt.image.BufferedImage(400, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
        try (java.io.OutputStream file = edit.getContentResolver().openOutputStream(out)) {
            javax.imageio.ImageIO.write(png, "png", file);
        }
        // An empty result intent is enough, because the picture is already in the output file.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // The latest dialog right after the result is taken as the loading dialog. Saving waits
        // until it closes.
        Dialog loading = ShadowDialog.getLatestDialog();
        idleUntil(() -> !loading.isShowing());
        ClassHomeSteps.toolbarRightButton(edit).performClick();
        idleUntil(edit::isFinishing);
        // The store keeps the saved profile as the name followed by the photo bytes. Any non-empty
        // bytes pass.
        List<Object> saved = server.getStore().publicProfileOf("teacher@example.com");
        assertEquals("Ms. Rivera's Room", saved.get(0));
        assertTrue(((byte[]) saved.get(1)).length > 0);
        seesaw.shadowpuppet.co.seesaw.model.API.PublicProfileAPIObject back = (seesaw.shadowpuppet.co.seesaw.model.API.PublicProfileAPIObject)
                shadowOf(edit).getResultIntent().getSerializableExtra(EditPublicProfileActivity.RESULT_KEY_PUBLIC_PROFILE);
        assertEquals("Ms. Rivera's Room", back.displayName);
        // The returned profile's photo URL must contain /files/. The URL itself is the assertion
        // message.
        assertTrue(back.profilePhotoUrl, back.profilePhotoUrl.contains("/files/"));
    }

    /** The library page's activity tapped → PromptLibraryPreviewActivity. */
    private static PromptLibraryPreviewActivity openPreview(PromptLibraryActivity library, String id) {
        // The message carries the same id as both promptId and userPromptId. The library then
        // starts the preview, checked by its target class.
        bridge(library).processPromptLibraryMessage("{\"action\":\"viewPromptDetails\",\"parameters\":{\"promptId\":\"" + id + "\",\"userPromptId\":\"" + id + "\"}}");
        Intent previewIntent = nextStarted(library);
        assertEquals(PromptLibraryPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        return Robolectric.buildActivity(PromptLibraryPreviewActivity.class, previewIntent).setup().get();
    }

    /** The library page's share button for the activity → SharePromptActivity. */
    private static SharePromptActivity openShare(PromptLibraryActivity library, String id) {
        // Works like openPreview, but with the sharePrompt action, which starts
        // SharePromptActivity.
        bridge(library).processPromptLibraryMessage("{\"action\":\"sharePrompt\",\"parameters\":{\"promptId\":\"" + id + "\",\"userPromptId\":\"" + id + "\"}}");
        Intent shareIntent = nextStarted(library);
        assertEquals(SharePromptActivity.class.getName(), shareIntent.getComponent().getClassName());
        return Robolectric.buildActivity(SharePromptActivity.class, shareIntent).setup().get();
    }

    /** Ticks the named class in the share screen's My Classes list. */
    private static void tapClass(SharePromptActivity share, String name) {
        RecyclerView classes = share.findViewById(R.id.classes_recycler_view);
        // Waits for the class rows to appear. Every row whose texts include the name is clicked,
        // and if no row matches, nothing is ticked and nothing fails.
        idleUntil(() -> classes.getChildCount() > 0);
        for (int k = 0; k < classes.getChildCount(); k++) {
            Set<String> row = new HashSet<>();
            collectTexts(classes.getChildAt(k), row);
            if (row.contains(name)) {
                classes.getChildAt(k).performClick();
            }
        }
    }

    /** The shown view with the id in any window (a popup's too). */
    private static View shownView(int id) {
        // A condition that is already true idles the main looper once and returns, letting pending
        // work from the last click run first.
        idleUntil(() -> true);
        // WindowManagerGlobal's mViews holds the root view of each window, dialogs and popups
        // included. It is read through Robolectric's reflection helpers.
        Object global = org.robolectric.util.ReflectionHelpers.callStaticMethod(org.robolectric.util.ReflectionHelpers.loadClass(
                TeacherCreatesActivityTest.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> roots = org.robolectric.util.ReflectionHelpers.getField(global, "mViews");
        for (View root : roots) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        throw new AssertionError("no view shown");
    }

    /**
     * Returns the row of a RecyclerView that shows the exact text, laying the list out on every
     * pass. It throws if no such row appears within 30 s.
     */
    private static View rowWithText(RecyclerView rows, String text) {
        View[] row = new View[1];
        idleUntil(() -> {
            // The picker's list lays out its rows when drawn.
            rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 800, 1600);
            // A non-matching row sets null, so only a match ends the loop early.
            for (int k = 0; k < rows.getChildCount() && row[0] == null; k++) {
                row[0] = (findText(rows.getChildAt(k), text) != null) ? rows.getChildAt(k) : null;
            }
            return row[0] != null;
        });
        if (row[0] == null) {
            throw new AssertionError("no row " + text);
        }
        return row[0];
    }

    /**
     * Depth-first search for a shown TextView whose text equals the given text exactly. Unlike
     * collectTexts, nothing is trimmed, and the first match wins.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Activities tab → Archived (empty) → its empty state opens the activity library. */
    private static PromptLibraryActivity openLibrary(ClassMainActivity classMain) {
        // The tab index comes from ClassTabPagerAdapter, not a fixed number.
        TabLayout tabs = classMain.findViewById(R.id.view_tablayout);
        tabs.getTabAt(ClassTabPagerAdapter.getPromptsTabIndex()).select();
        // The Archived button appears only once the tab's content has loaded.
        idleUntil(() -> findButton(classMain.getWindow().getDecorView(), classMain.getString(R.string.prompts_archived)) != null);
        findButton(classMain.getWindow().getDecorView(), classMain.getString(R.string.prompts_archived)).performClick();
        View[] emptyState = new View[1];
        // The thumbnails view sits inside the empty state. The loop below climbs to its nearest
        // ancestor with a click listener, whose click starts the library.
        idleUntil(() -> (emptyState[0] = classMain.findViewById(R.id.prompt_empty_state_prompt_thumbnails)) != null);
        View clickable = emptyState[0];
        while (!clickable.hasOnClickListeners()) {
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
        Intent libraryIntent = nextStarted(classMain);
        assertEquals(PromptLibraryActivity.class.getName(), libraryIntent.getComponent().getClassName());
        PromptLibraryActivity library = Robolectric.buildActivity(PromptLibraryActivity.class, libraryIntent).setup().get();
        // The library counts as ready once its tab row is visible.
        idleUntil(() -> library.findViewById(R.id.prompt_library_tabs).getVisibility() == View.VISIBLE);
        // The tabs are one row at the top.
        assertEquals(android.widget.LinearLayout.HORIZONTAL, ((android.widget.LinearLayout) library.findViewById(R.id.prompt_library_tabs)).getOrientation());
        return library;
    }

    /** The app's JavaScript interface on the library page, which the page's buttons call. */
    private static PromptLibraryWebBridge<?> bridge(PromptLibraryActivity library) {
        WebView page = library.findViewById(R.id.prompt_library_web_view);
        // The app registers the interface as androidBridge on the library's WebView. Robolectric's
        // shadow returns it, so messages can be posted without loading a page.
        return (PromptLibraryWebBridge<?>) shadowOf(page).getJavascriptInterface("androidBridge");
    }

    /**
     * Signs in through Screens.signInToHome, so the activities it opens are closed by closeAll
     * after each test.
     */
    private ClassMainActivity signInTeacher() {
        return (ClassMainActivity) seesaw.shadowpuppet.co.seesaw.Screens.signInToHome("teacher", "teacher@example.com", "teacherpass");
    }
}
