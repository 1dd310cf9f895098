/*
 * Routes a teacher after login. A teacher with a class is logged into the session and sent to the
 * welcome screen. Any other teacher has feature flags applied and goes to the tutorial screen with
 * the teacher and token as extras. There is also a helper that starts the join-class screen for a
 * result.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

import seesaw.shadowpuppet.co.seesaw.activity.JoinClassActivity;
import seesaw.shadowpuppet.co.seesaw.activity.TeacherTutorialActivity;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.Person;

public class LoginUtils {

    public static final String IS_NEW_CLASS = "IS_NEW_CLASS";
    public static final String IS_NEW_ACCOUNT = "IS_NEW_ACCOUNT";

    public static void handleTeacherLoginResponse(Activity activity,
                                                  AccountLoginResponse accountLoginResponse) {
        Person teacher = accountLoginResponse.person;
        String authToken = accountLoginResponse.userToken;

        // The session is logged in only on this branch; the tutorial branch hands the teacher and
        // token over through extras instead.
        if (accountLoginResponse.userTeachesClass()) {
            Session.getInstance().login(teacher, authToken, Session.SessionType.TEACHER);
            startHomeActivity(activity, false);
        } else {
            // Only a null class list logs the account-created event; an empty, non-null list does
            // not.
            if (teacher.teachClassList == null) {
                // Teacher without any class list: log the account creation
                FirebaseUtils.logTeacherAccountCreatedEvent(activity);
            }
            startTeacherTutorialActivity(activity, teacher, authToken,
                    accountLoginResponse.featureFlags);
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing WelcomeActivity in the
     * task. The same intent is set as RESULT_OK, so a caller started for a result also gets a
     * result.
     */
    public static void startHomeActivity(Activity callingActivity, boolean isNewAccount) {
        Intent intent = new Intent(callingActivity, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(IS_NEW_ACCOUNT, isNewAccount);
        callingActivity.setResult(Activity.RESULT_OK, intent);
        callingActivity.startActivity(intent);
    }

    public static void startJoinClassCodeActivity(Activity callingActivity,
                                                  AccountLoginResponse accountLoginResponse) {
        Intent intent = new Intent(callingActivity, JoinClassActivity.class);
        intent.putExtra(JoinClassActivity.REQUEST_KEY_LOGIN_RESPONSE, accountLoginResponse);
        // The result comes back to the caller's onActivityResult under
        // REQUEST_CODE_JOIN_CLASS_RESULT.
        callingActivity.startActivityForResult(intent, Constants.REQUEST_CODE_JOIN_CLASS_RESULT);
    }

    public static void startTeacherTutorialActivity(Activity callingActivity, Person teacher,
                                                    String authToken, HashMap featureFlags) {
        // Globally initialize the feature flags
        FeatureFlagManager ffm = FeatureFlagManager.getInstance();
        // A response without flags clears the manager instead of keeping earlier flags.
        if (featureFlags != null) {
            ffm.updateFeatureFlags(featureFlags);
        } else {
            ffm.clearFeatureFlags();
        }

        Intent intent = new Intent(callingActivity, TeacherTutorialActivity.class);
        // These extra keys are literal strings, so TeacherTutorialActivity must read the same
        // strings.
        intent.putExtra("REQUEST_KEY_TEACHER", teacher);
        intent.putExtra("REQUEST_KEY_AUTH_TOKEN", authToken);
        callingActivity.startActivity(intent);
    }
}
