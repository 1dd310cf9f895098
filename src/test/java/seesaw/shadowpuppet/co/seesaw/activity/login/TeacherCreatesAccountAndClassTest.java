/*
 * Takes a teacher from the welcome screen through account creation, the tutorial and a first class
 * using class codes, against a local API server started before and stopped after the test. Sign-up
 * is tried three times: the screen itself catches a malformed email, the server refuses an email
 * that already has an account after the promises are accepted, and a new email goes on to the
 * tutorial. acceptPromises handles the create-and-accept step each time and hands the promises
 * screen's result back to sign-up. After the tutorial's pages, the class is named, given two
 * students and confirmed. The test then checks the session and what the server stored.
 */
package seesaw.shadowpuppet.co.seesaw.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static seesaw.shadowpuppet.co.seesaw.Screens.findButton;
import static seesaw.shadowpuppet.co.seesaw.Screens.idleUntil;
import static seesaw.shadowpuppet.co.seesaw.Screens.nextStarted;
import static seesaw.shadowpuppet.co.seesaw.activity.login.TeacherGoogleOrCleverSignInTest.dialogTexts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import apiserver.StandInApiServer;
import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.TeacherTutorialActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.CreateClassActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassChooseSignInModeActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassCodeClassAddStudentsActivity;
import seesaw.shadowpuppet.co.seesaw.activity.createClass.NewClassCodeClassConfirmationActivity;
import seesaw.shadowpuppet.co.seesaw.activity.home.ClassMainActivity;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/** A teacher creates an account (accepting the privacy promises) and a first class. */
@RunWith(RobolectricTestRunner.class)
public class TeacherCreatesAccountAndClassTest {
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
    public void teacherCreatesAccountAndFirstClass() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.teacher_button).performClick();
        Activity options = Robolectric.buildActivity(TeacherLoginOptionsActivity.class, nextStarted(welcome)).setup().get();
        findButton(options.getWindow().getDecorView(), "Create account").performClick();
        CreateTeacherAccountInfoActivity signUp = Robolectric.buildActivity(CreateTeacherAccountInfoActivity.class,
                nextStarted(options)).setup().get();

        // An invalid email: the keyboard's Done shows the screen's message.
        ((EditText) signUp.findViewById(R.id.first_name)).setText("Sam");
        ((EditText) signUp.findViewById(R.id.last_name)).setText("Park");
        ((EditText) signUp.findViewById(R.id.user_email)).setText("sam.park@");
        EditText password = signUp.findViewById(R.id.user_password);
        password.setText("sampass123");
        // The keyboard's Done on the password field submits the form; the email check runs before
        // any request, so the dialog is already there without waiting.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Compared against the screen's string resource, so the check follows that resource's
        // text.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(signUp.getString(R.string.create_account_invalid_email)));
        ShadowDialog.getLatestDialog().dismiss();

        // An email already taken is refused by the server.
        ((EditText) signUp.findViewById(R.id.user_email)).setText("teacher@example.com");
        // With a taken address the promises are still shown and accepted; the refusal comes from
        // the server afterwards.
        acceptPromises(signUp);
        // The refusal needs a network round trip, so the test waits for the dialog.
        idleUntil(() -> dialogTexts().contains("An account with this email already exists. Please sign in instead."));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("An account with this email already exists. Please sign in instead."));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) signUp.findViewById(R.id.user_email)).setText("sam.park@example.com");
        // With a new address the same steps succeed, and sign-up starts the tutorial.
        acceptPromises(signUp);
        Intent tutorialIntent = nextStarted(signUp);
        assertEquals(TeacherTutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());

        // The tutorial's pages, then "create class".
        ActivityController<TeacherTutorialActivity> turning = Robolectric.buildActivity(TeacherTutorialActivity.class, tutorialIntent).setup();
        TeacherTutorialActivity tutorial = turning.get();
        View createClassButton = tutorial.findViewById(R.id.tutorial_button_create_class);
        View pager = tutorial.findViewById(R.id.view_pager);
        // Two taps of the control button move the pager forward two pages, from the first to the
        // third.
        for (int page = 0; page < 2; page++) {
            tutorial.findViewById(R.id.tutorial_control_button).performClick();
            // The page slides over; the display's frames end the scroll.
            for (int frame = 0; frame < 3; frame++) {
                // Each round lets one second of looper time pass and then asks the pager to
                // advance its scroll; three rounds finish one slide.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                pager.computeScroll();
            }
            // A last idle lets work posted at the end of the scroll run before the next tap.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // After two page turns, the create-class button is visible.
        assertTrue(createClassButton.isShown());
        // Turned on the last page, the tutorial still offers "create class".
        tutorial = turning.recreate().get();
        createClassButton = tutorial.findViewById(R.id.tutorial_button_create_class);
        assertTrue(createClassButton.isShown());
        createClassButton.performClick();
        CreateClassActivity createClass = Robolectric.buildActivity(CreateClassActivity.class, nextStarted(tutorial)).setup().get();
        ((EditText) createClass.findViewById(R.id.class_name_edit_text)).setText("Room 7");
        ((Spinner) createClass.findViewById(R.id.grade_level_spinner)).setSelection(4);
        ((ViewGroup) createClass.findViewById(R.id.right_container)).getChildAt(0).performClick();

        Intent modeIntent = nextStarted(createClass);
        assertEquals(NewClassChooseSignInModeActivity.class.getName(), modeIntent.getComponent().getClassName());
        Activity mode = Robolectric.buildActivity(NewClassChooseSignInModeActivity.class, modeIntent).setup().get();
        // Class codes: the new account has no session yet, so the class is made with its token.
        findButton(mode.getWindow().getDecorView(), "Use a class code").performClick();
        Activity addStudents = Robolectric.buildActivity(NewClassCodeClassAddStudentsActivity.class, nextStarted(mode)).setup().get();
        // Both names are typed into whatever is the last input at the time; the server later lists
        // both, so filling the last field must leave a fresh one after it.
        ViewGroup inputs = addStudents.findViewById(R.id.inputs_layout);
        ((EditText) inputs.getChildAt(inputs.getChildCount() - 1)).setText("Ada Moss");
        ((EditText) inputs.getChildAt(inputs.getChildCount() - 1)).setText("Bo Nash");
        ((ViewGroup) addStudents.findViewById(R.id.right_container)).getChildAt(0).performClick();
        // Adding students goes through the server, so the test waits for the next screen to start;
        // peek leaves the intent in place for nextStarted to take.
        idleUntil(() -> shadowOf(addStudents).peekNextStartedActivity() != null);
        Activity confirm = Robolectric.buildActivity(NewClassCodeClassConfirmationActivity.class, nextStarted(addStudents)).setup().get();
        ((ViewGroup) confirm.findViewById(R.id.right_container)).getChildAt(0).performClick();

        Intent backToWelcome = nextStarted(confirm);
        // The confirmation screen marks its welcome intent with IS_NEW_CLASS set to true.
        assertTrue(backToWelcome.getBooleanExtra("IS_NEW_CLASS", false));
        WelcomeActivity welcomeAgain = Robolectric.buildActivity(WelcomeActivity.class, backToWelcome).setup().get();
        Intent home = nextStarted(welcomeAgain);
        assertEquals(ClassMainActivity.class.getName(), home.getComponent().getClassName());
        // The class home is set up before the session's class is read.
        Robolectric.buildActivity(ClassMainActivity.class, home).setup();
        assertEquals("Room 7", Session.getInstance().getClassObject().name);
        assertEquals("sam.park@example.com", Session.getInstance().getPerson().email);
        // Both lists are compared in order: one class for the new teacher, and Room 7's students
        // as they were entered.
        assertEquals(List.of("Room 7"), server.getStore().classNamesTaughtBy("sam.park@example.com"));
        assertEquals(List.of("Ada Moss", "Bo Nash"), server.getStore().studentNamesOf("Room 7"));
        // The ticked promise is stored against the teacher under "tos_and_privacy_policy".
        assertTrue(server.getStore().protectionsAcceptedBy("sam.park@example.com").contains("tos_and_privacy_policy"));
    }

    /** Taps "create account" and accepts the privacy promises the server asks for. */
    private static void acceptPromises(CreateTeacherAccountInfoActivity signUp) {
        // Each call taps the button and opens the promises screen afresh, so the helper serves the
        // refused attempt and the accepted one alike.
        signUp.findViewById(R.id.create_account_button).performClick();
        Intent promisesIntent = nextStarted(signUp);
        PrivacyPromisesDialogActivity promises = Robolectric.buildActivity(PrivacyPromisesDialogActivity.class, promisesIntent).setup().get();
        ((CheckBox) promises.findViewById(R.id.tos_privacy_policy_check_box)).setChecked(true);
        promises.findViewById(R.id.continue_button).performClick();
        // The promises result, with its data, is delivered to sign-up by hand; after that, sign-up
        // goes on with the account request.
        shadowOf(signUp).receiveResult(promisesIntent, shadowOf(promises).getResultCode(), shadowOf(promises).getResultIntent());
    }
}
