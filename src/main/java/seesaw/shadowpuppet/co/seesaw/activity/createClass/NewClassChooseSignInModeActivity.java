/*
 * Second step of the flag-off class-creation flow: the teacher either creates a class through
 * createGoogleClass right away or moves on to class code setup, using the class name, grade and
 * token stored in the inherited info bundle. The first path shows a loading dialog, calls the
 * network, and on success shows a created-class dialog whose action logs in or updates the session
 * and opens the welcome screen. The class code path only forwards the bundle to
 * NewClassCodeClassAddStudentsActivity. Pressing back while a bundle is present goes to the home
 * screen instead.
 */
package seesaw.shadowpuppet.co.seesaw.activity.createClass;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.google.common.base.Function;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FunctionWrapper;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class NewClassChooseSignInModeActivity extends NewClassBaseActivity {
  /**
   * Builds the action for the created-class dialog. Unlike CreateClassActivity, it decides
   * new-account status from hasValidSession rather than isTeacherSession. A new account logs in
   * the bundle's teacher with a list containing only this class. An existing session appends the
   * class, synchronizes, posts a refresh event and resets feed filters before the welcome screen
   * opens.
   */
  private FunctionWrapper<Void, Void> getEmailClassPosDialogFuncWrapper(final MCClass createdClass) {
    final Function<Void, Void> func = new Function<Void, Void>() {
      @Override
      public Void apply(final Void ignored) {
        final boolean isNewAccount = !Session.getInstance().hasValidSession();
        if (isNewAccount) {
          // Create teacher and login
          mInfoBundle.teacher.teachClassList = new APIObjectList<>();
          mInfoBundle.teacher.teachClassList.addObject(createdClass);
          Session.getInstance()
              .login(mInfoBundle.teacher, mInfoBundle.token, Session.SessionType.TEACHER);
        } else {
          // Add the newly created class to the current user's object
          Session.getInstance().getPerson().teachClassList.addObject(createdClass);
          Session.getInstance().synchronize();
          AppConfig.getInstance().getEventBus().post(new Session.SessionDidRefreshEvent());
          Session.getInstance().getFeedFilters().reset(createdClass);
        }

        final Intent intent = new Intent(NewClassChooseSignInModeActivity.this, WelcomeActivity.class);
        configureIntent(intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IS_NEW_ACCOUNT", isNewAccount);
        intent.putExtra("IS_NEW_CLASS", true);
        setResult(RESULT_OK, intent);
        startActivity(intent);
        return null;
      }
    };

    return new FunctionWrapper<>(func, null);
  }

  @Override protected String getToolbarCenterTitle() {
    return getString(R.string.title_activity_choose_sign_in_mode);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_new_class_choose_sign_in_mode);
  }

  /**
   * Relies on className and gradeLevel having been set on mInfoBundle by CreateClassActivity; the
   * overload that takes the bundle's token is always used here.
   */
  public void didTapSignInWithGoogle(View view) {
    final MaterialDialog loadingDialog =
        DialogUtils.showLoadingDialog(this, getString(R.string.creating_class), null);
    loadingDialog.setCancellable(false);

    NetworkAdaptor.createGoogleClass(mInfoBundle.className, mInfoBundle.gradeLevel, mInfoBundle.token,
        new NetworkAdaptor.APICallback<SingleClassResponse>() {
          @Override
          public void failure(NetworkAdaptor.Error error) {
            loadingDialog.dismiss();
            DialogUtils.showApiError(NewClassChooseSignInModeActivity.this, error);
          }

          @Override
          public void success(SingleClassResponse singleClassResponse) {
            final MCClass mcClass = singleClassResponse.classObject;
            loadingDialog.dismiss();
            // The session is not changed yet; that happens only when the dialog's wrapped function
            // runs.
            DialogUtils.showDialog(NewClassChooseSignInModeActivity.this, R.string.class_created,
                R.string.class_created_email_instructions,
                getEmailClassPosDialogFuncWrapper(mcClass), null);
          }
        });
  }

  public void didTapUseClassCodeButton(View view) {
    final Intent intent = new Intent(this, NewClassCodeClassAddStudentsActivity.class);
    configureIntent(intent);
    startActivity(intent);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // When a bundle is present, back launches the home-screen intent and returns false without
    // calling super; other keys, or back with no bundle, go to the base handling.
    if (KeyEvent.KEYCODE_BACK == keyCode && mInfoBundle != null) {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      startActivity(intent);
      return false;
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }
}
