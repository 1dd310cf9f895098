package seesaw.shadowpuppet.co.seesaw.activity;

import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.collectTexts;
import static seesaw.shadowpuppet.co.seesaw.Screens.clickPopupMenuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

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

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.AccountSignInActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.TeacherLoginOptionsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.model.Prompt;
import seesaw.shadowpuppet.co.seesaw.model.PromptLibraryWebBridge;
import seesaw.shadowpuppet.co.seesaw.navigation.adapter.ClassTabPagerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** T20: a teacher creates an activity from the activity library that the Activities tab opens, then edits it. */
@RunWith(RobolectricTestRunner.class)
public class TeacherCreatesActivityTest {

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
    public void teacherCreatesActivityFromLibrary() {
        ClassMainActivity classMain = signInTeacher();
        TabLayout tabs = classMain.findViewById(R.id.view_tablayout);
        tabs.getTabAt(ClassTabPagerAdapter.getPromptsTabIndex()).select();

        // No archived activities: the Archived filter shows the empty state, which opens the library.
        idleUntil(() -> findButton(classMain.getWindow().getDecorView(), classMain.getString(R.string.prompts_archived)) != null);
        findButton(classMain.getWindow().getDecorView(), classMain.getString(R.string.prompts_archived)).performClick();
        View[] emptyState = new View[1];
        idleUntil(() -> (emptyState[0] = classMain.findViewById(R.id.prompt_empty_state_prompt_thumbnails)) != null);
        View clickable = emptyState[0];
        while (!clickable.hasOnClickListeners()) {
            clickable = (View) clickable.getParent();
        }
        clickable.performClick();
        Intent libraryIntent = nextStarted(classMain);
        assertEquals(PromptLibraryActivity.class.getName(), libraryIntent.getComponent().getClassName());

        PromptLibraryActivity library = Robolectric.buildActivity(PromptLibraryActivity.class, libraryIntent).setup().get();
        idleUntil(() -> library.findViewById(R.id.prompt_library_tabs).getVisibility() == View.VISIBLE);
        // The library page's "create" button posts its message to the app's bridge.
        WebView page = library.findViewById(R.id.prompt_library_web_view);
        PromptLibraryWebBridge<?> bridge = (PromptLibraryWebBridge<?>) shadowOf(page).getJavascriptInterface("androidBridge");
        bridge.processPromptLibraryMessage("{\"action\":\"createNewPrompt\"}");
        Intent createIntent = nextStarted(library);
        assertEquals(CreateOrEditPromptActivity.class.getName(), createIntent.getComponent().getClassName());

        CreateOrEditPromptActivity create = Robolectric.buildActivity(CreateOrEditPromptActivity.class, createIntent).setup().get();
        Button save = create.findViewById(R.id.create_prompt_preview_button);
        assertFalse(save.isEnabled());
        ((EditText) create.findViewById(R.id.create_new_prompt_name_input)).setText("Leaf hunt");
        ((EditText) create.findViewById(R.id.create_new_prompt_instructions_input)).setText("Photograph three different leaves.");
        assertTrue(save.isEnabled());
        save.performClick();
        idleUntil(create::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Intent result = shadowOf(create).getResultIntent();
        Prompt saved = (Prompt) result.getSerializableExtra(CreateOrEditPromptActivity.RESULT_KEY_PROMPT);
        assertEquals("Photograph three different leaves.", saved.text);
        assertTrue(server.getStore().promptNamesBy("teacher@example.com").contains("Leaf hunt"));

        // Back in the library, the new activity opens in its preview.
        shadowOf(library).receiveResult(createIntent, Activity.RESULT_OK, result);
        Intent preview = nextStarted(library);
        assertEquals(PromptLibraryPreviewActivity.class.getName(), preview.getComponent().getClassName());

        // Its card's menu edits it; the new title is kept.
        PromptLibraryPreviewActivity previewScreen = Robolectric.buildActivity(PromptLibraryPreviewActivity.class, preview).setup().get();
        previewScreen.findViewById(R.id.more_options_button).performClick();
        clickPopupMenuItem("Edit");
        Intent editIntent = nextStarted(previewScreen);
        CreateOrEditPromptActivity edit = Robolectric.buildActivity(CreateOrEditPromptActivity.class, editIntent).setup().get();
        EditText name = edit.findViewById(R.id.create_new_prompt_name_input);
        assertEquals("Leaf hunt", name.getText().toString());
        name.setText("Leaf hunt outside");
        edit.findViewById(R.id.create_prompt_preview_button).performClick();
        idleUntil(edit::isFinishing);
        List<String> names = server.getStore().promptNamesBy("teacher@example.com");
        assertTrue(names.toString(), names.contains("Leaf hunt outside") && !names.contains("Leaf hunt"));
        shadowOf(previewScreen).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        Set<String> shown = new HashSet<>();
        collectTexts(previewScreen.getWindow().getDecorView(), shown);
        assertTrue(shown.toString(), shown.contains("Leaf hunt outside"));
    }

    private ClassMainActivity signInTeacher() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.teacher_button).performClick();
        Activity options = Robolectric.buildActivity(TeacherLoginOptionsActivity.class, nextStarted(welcome)).setup().get();
        findButton(options.getWindow().getDecorView(), "Sign in with email").performClick();
        AccountSignInActivity signIn = Robolectric.buildActivity(AccountSignInActivity.class, nextStarted(options)).setup().get();
        ((EditText) signIn.findViewById(R.id.email)).setText("teacher@example.com");
        ((EditText) signIn.findViewById(R.id.password)).setText("teacherpass");
        signIn.findViewById(R.id.account_sign_in_button).performClick();
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(signIn)).setup().get();
        return Robolectric.buildActivity(ClassMainActivity.class, nextStarted(again)).setup().get();
    }
}
