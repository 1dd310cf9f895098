/*
 * Final screen of creating a class-code class. It shows "<name> is set up!" from the
 * SingleClassResponse extra sent by the add-students screen, and Done opens WelcomeActivity. Done
 * first registers the new class with Session. Without a teacher session, the teacher and token in
 * mInfoBundle are logged in with the new class as their only class. An existing teacher gets the
 * class added to their list, then the session is synchronized, a refresh event is posted and the
 * feed filters are reset to the new class. The Back key is consumed and there is no left toolbar
 * button.
 */
package seesaw.shadowpuppet.co.seesaw.activity.createClass;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

public class NewClassCodeClassConfirmationActivity extends NewClassBaseActivity {

  private SingleClassResponse mSingleClassResponse;
  private TextView mTitleView;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_new_class_code_class_confirmation);

    mSingleClassResponse = (SingleClassResponse) getIntent().getSerializableExtra
        ("SingleClassResponse");
    mTitleView = (TextView) findViewById(R.id.title_label);
    // The extra must be present with a non-null classObject, or this line throws.
    mTitleView.setText(String.format("%s is set up!", mSingleClassResponse.classObject
        .name));

    setGreenCheckToolbarRightButton(view -> didTapDone());
  }

  @Override protected String getToolbarCenterTitle() {
    return getString(R.string.title_activity_new_class_code_class_confirmation);
  }

  @Override protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
    // No left button. Together with the blocked Back key, Done is the only way off this screen.
    return ToolbarBaseActivity.ToolbarLeftButtonMode.NONE;
  }

  private void didTapDone() {
    MCClass singleClassResponse = mSingleClassResponse.classObject;
    // Treated as a new account whenever the session is not a teacher session.
    boolean isNewAccount = !Session.getInstance().isTeacherSession();
    if (isNewAccount) {
      // A fresh list replaces any existing one, so the teacher logs in with exactly the one new
      // class.
      mInfoBundle.teacher.teachClassList = new APIObjectList<>();
      mInfoBundle.teacher.teachClassList.addObject(singleClassResponse);
      Session.getInstance().login(
          mInfoBundle.teacher,
          mInfoBundle.token,
          Session.SessionType.TEACHER
      );
    } else {
      Session.getInstance().getPerson().teachClassList.addObject(singleClassResponse);
      Session.getInstance().synchronize();
      // The session is synchronized before the event is posted, so subscribers see the new class
      // when they refresh.
      AppConfig.getInstance().getEventBus().post(new Session.SessionDidRefreshEvent());
      Session.getInstance().getFeedFilters().reset(singleClassResponse);
    }
    Intent intent = new Intent(this, WelcomeActivity.class);
    configureIntent(intent);
    // CLEAR_TOP finishes the activities above an existing WelcomeActivity instance in the task,
    // which includes this creation flow.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("IS_NEW_ACCOUNT", isNewAccount);
    intent.putExtra("IS_NEW_CLASS", true);
    // The flags are set both as the result and on the started intent.
    setResult(RESULT_OK, intent);
    startActivity(intent);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is consumed so the flow can only be left through Done; other keys behave normally
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
}
