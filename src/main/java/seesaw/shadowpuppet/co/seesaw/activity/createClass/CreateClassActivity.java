/*
 * Collects a class name and grade level and either creates the class right away or hands both
 * values on to the sign-in mode screen, depending on the "new-add-student-flow" feature flag. On
 * start it reads the session's active-class plus limit and, if the teacher already teaches that
 * many classes, shows an alert whose button closes the screen. The toolbar check button stays
 * disabled until the name is non-blank and a grade is chosen, and both the text watcher and the
 * spinner listener re-run that check. A successful creation either logs in a new teacher from the
 * inherited info bundle or adds the class to the existing session, then opens the welcome screen.
 */
package seesaw.shadowpuppet.co.seesaw.activity.createClass;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.login.WelcomeActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.SingleClassResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIObjectList;
import seesaw.shadowpuppet.co.seesaw.model.GradeLevelEnum;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.model.Person;
import seesaw.shadowpuppet.co.seesaw.model.PlusInfo;
import seesaw.shadowpuppet.co.seesaw.model.PlusLimit;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.FeatureFlagManager;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.NothingSelectedSpinnerAdapter;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.Utils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class CreateClassActivity extends NewClassBaseActivity implements AdapterView.OnItemSelectedListener {
  private EditText mClassNameEditText;
  private Spinner mGradeLevelSpinner;

  @Override
  protected String getToolbarCenterTitle() {
    return getString(R.string.title_activity_new_class_create);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_new_class_create_class);

    mClassNameEditText = findViewById(R.id.class_name_edit_text);
    mGradeLevelSpinner = findViewById(R.id.grade_level_spinner);

    // The grade list comes from the grade_levels array resource and is wrapped in
    // NothingSelectedSpinnerAdapter together with a row layout for the nothing-selected state.
    final ArrayAdapter<CharSequence> spinnerAdapter =
        ArrayAdapter.createFromResource(this, R.array.grade_levels, R.layout.spinner_item);
    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    final NothingSelectedSpinnerAdapter hintSpinnerAdapter =
        new NothingSelectedSpinnerAdapter(spinnerAdapter,
            R.layout.grade_level_row_nothing_selected, this);
    mGradeLevelSpinner.setAdapter(hintSpinnerAdapter);
    mGradeLevelSpinner.setOnItemSelectedListener(this);

    KeyboardUtils.showKeyboard(this, mClassNameEditText);
    // The active-class limit is read only when both the plus info and its limits are present;
    // otherwise plusLimit stays null and no limit check runs.
    PlusInfo plusInfo = Session.getInstance().getPlusInfo();
    PlusLimit plusLimit = null;
    PlusInfo.PlusLimits plusLimits;
    if (plusInfo != null && (plusLimits = plusInfo.plusLimits) != null) {
      plusLimit = plusLimits.activeClassesPlusLimit;
    }

    // Checked once, at creation; the alert's only button listener finishes this activity.
    if (plusLimit != null && isClassLimitExceeded(plusLimit)) {
      showClassLimitAlertDialog(plusLimit);
    }

    setGreenCheckToolbarRightButton(view -> didTapDoneButton());
    // Starts disabled because the name field is empty here, and updateGreenCheckEnabledState
    // enables it later.
    setRightToolbarButtonDisabled(true);

    mClassNameEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // Re-evaluated after every edit, so clearing the name disables the button again.
        updateGreenCheckEnabledState();
      }
    });
  }

  /**
   * The name is sent as typed, without trimming, even though the enable check trims it; the grade
   * is the spinner's selected item cast to String.
   */
  private void didTapDoneButton() {
    final String className = mClassNameEditText.getText().toString();
    final String gradeLevel = (String) mGradeLevelSpinner.getSelectedItem();

    // With the flag on, the class is created here; with it off, the values are stored in
    // mInfoBundle and creation happens later on NewClassChooseSignInModeActivity.
    if (FeatureFlagManager.getInstance().evaluateFlagForBooleanFeature("new-add-student-flow")) {
      ViewUtils.dismissSoftKeyboard(findViewById(R.id.content_view));
      final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, this.getString(R.string.create_new_class_loading),
          null);
      // The dialog cannot be cancelled, so it stays up until one of the callback methods dismisses
      // it.
      loadingDialog.setCancellable(false);
      final NetworkAdaptor.APICallback<SingleClassResponse> callback =
          new NetworkAdaptor.APICallback<SingleClassResponse>() {
            @Override
            public void failure(NetworkAdaptor.Error error) {
              loadingDialog.dismiss();
              DialogUtils.showApiError(CreateClassActivity.this, error);
            }

            @Override
            public void success(SingleClassResponse singleClassResponse) {
              loadingDialog.dismiss();
              handleClassCreationSuccess(singleClassResponse);
            }
          };

      String sessionToken = Session.getInstance().getSessionToken();
      GradeLevelEnum.GradeLevelType gradeLevelType = GradeLevelEnum.GradeLevelType.getGradeLevelTypeForCode(gradeLevel);
      // Grades earlier than FOURTH, and OTHER, get a class code class; FOURTH and later grades get
      // a class from createGoogleClass.
      if (GradeLevelEnum.GradeLevelType.isGradeTypeBefore(gradeLevelType, GradeLevelEnum.GradeLevelType.FOURTH) ||
          gradeLevelType == GradeLevelEnum.GradeLevelType.OTHER) {
        // Without a session token the bundle's token is passed explicitly; with one, the overload
        // that takes no token is used.
        if (sessionToken == null)
          NetworkAdaptor.createClassCodeClass(className, null, gradeLevel, mInfoBundle.token, callback);
        else
          NetworkAdaptor.createClassCodeClass(className, null, gradeLevel, callback);
      } else {
        if (sessionToken == null)
          NetworkAdaptor.createGoogleClass(className, gradeLevel, mInfoBundle.token, callback);
        else
          NetworkAdaptor.createGoogleClass(className, gradeLevel, callback);
      }
    } else {
      // These fields reach the next screen only because configureIntent puts this same bundle
      // object into the intent.
      mInfoBundle.className = className;
      mInfoBundle.gradeLevel = gradeLevel;

      final Intent intent = new Intent(this, NewClassChooseSignInModeActivity.class);
      configureIntent(intent);
      startActivity(intent);
    }
  }

  /**
   * Runs only from the success callback, after the loading dialog is dismissed. A session that is
   * not a teacher session counts as a new account: the bundle's teacher gets a class list holding
   * just this class and is logged in with the bundle's token. Otherwise the class is appended to
   * the current person's list, the session is synchronized, a refresh event is posted and the feed
   * filters are reset to the new class.
   */
  private void handleClassCreationSuccess(SingleClassResponse singleClassResponse) {
    final Session session = Session.getInstance();
    final MCClass mcClass = singleClassResponse.classObject;
    final boolean isNewAccount = !session.isTeacherSession();

    if (isNewAccount) {
      // Create a new teacher and login
      APIObjectList<MCClass> createdClasses = new APIObjectList<>();
      createdClasses.addObject(mcClass);
      mInfoBundle.teacher.teachClassList = createdClasses;
      session.login(mInfoBundle.teacher, mInfoBundle.token, Session.SessionType.TEACHER);
    } else {
      // Add modification to session if existing session
      session.getPerson().teachClassList.addObject(mcClass);
      session.synchronize();
      AppConfig.getInstance().getEventBus().post(new Session.SessionDidRefreshEvent());
      session.getFeedFilters().reset(mcClass);
    }

    final Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
    configureIntent(welcomeIntent);
    // CLEAR_TOP clears activities above an existing welcome screen in the task, and the two extras
    // tell it whether this was a new account and that a class was created.
    welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    welcomeIntent.putExtra("IS_NEW_ACCOUNT", isNewAccount);
    welcomeIntent.putExtra("IS_NEW_CLASS", true);

    // The result is also set on this activity, with the welcome intent as its data.
    setResult(RESULT_OK, welcomeIntent);
    startActivity(welcomeIntent);
  }

  /**
   * Counts the classes the session's person teaches, or zero when the person or its list is null,
   * and compares the count with maxCount using >=. For example, with maxCount 5, a teacher with 5
   * classes is at the limit and one with 4 is not; a maxCount of 0 always counts as exceeded.
   */
  private boolean isClassLimitExceeded(PlusLimit classLimit) {
    int maxClassLimit = classLimit.maxCount;
    int currentClassesCount = 0;
    Person mPerson = Session.getInstance().getPerson();
    APIObjectList<MCClass> classes;

    if (mPerson != null && (classes = mPerson.teachClassList) != null) {
      currentClassesCount = classes.size();
    }
    return currentClassesCount >= maxClassLimit;
  }

  private void showClassLimitAlertDialog(PlusLimit classLimit) {
    // Orientation is locked before the alert appears; the title and message come from the limit's
    // errorInfo, which must be non-null here.
    Utils.setActivityOrientationLocked(true, this);
    DialogUtils.showAlert(this, classLimit.errorInfo.errorTitle, classLimit.errorInfo.errorMessage, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  @Override
  public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
    updateGreenCheckEnabledState();
  }

  @Override public void onNothingSelected(AdapterView<?> adapterView) {
  }

  /**
   * Enables the check button only when the trimmed name is non-empty and the spinner has a
   * non-null selected item, so a name of only spaces counts as empty.
   */
  private void updateGreenCheckEnabledState() {
    final String newClassName = mClassNameEditText.getText().toString().trim();
    if (newClassName.length() > 0 && mGradeLevelSpinner.getSelectedItem() != null) {
      setRightToolbarButtonDisabled(false);
    } else {
      setRightToolbarButtonDisabled(true);
    }
  }
}
