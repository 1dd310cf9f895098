/*
 * Shows one skill's fields in a dialog-styled screen and, in edit or create mode, sends them to
 * the server through NetworkAdaptor. Callers build the launch intent with getIntent, passing a
 * mode, an optional skill and an "all grades" flag. onCreate reads these, forces view mode for org
 * skills and overlays any saved-state values. initViews then wires the views, and refreshUI fills
 * them and enables them for the mode. Watchers on the name and code fields keep a flag that
 * didTapSave checks before it routes to updateSkill or createSkill, each of which keeps its
 * callback in a field so onDestroy can cancel it.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.SkillsResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

/**
 * Activity for viewing, editing or creating a skill. If the activity is started for create or update
 * and the result is successful (i.e. a skill was pushed), then CREATED_OR_UPDATED_SKILL_RESULT_CODE will be
 * returned with the new or updated skill's id as an extra.
 */
public class ViewEditCreateSkillDialogActivity extends ToolbarBaseActivity {
    /**
     * Both updateSkill and createSkill put the id under this key: the existing skill's id after an
     * update, and the id from the server's response after a create.
     */
    public static final String CREATED_OR_UPDATED_SKILL_ID_INTENT_KEY = "UPDATED_SKILL_ID";
    /**
     * Result code returned by this Activity if a new skill was created or a skill was updated. If a result code
     * of this type is sent then the id of the skill that was just created/updated will be provided as an intent
     * to the activity (for use through CREATED_OR_UPDATED_SKILL_ID_INTENT_KEY).
     */
    public static final int CREATED_OR_UPDATED_SKILL_RESULT_CODE = 3;

    /**
     * Keys used both for the launch-intent extras written by getIntent and for the saved-state
     * bundle, so one key set serves a first start and a recreation.
     */
    private static final String INTENT_KEY_MODE = "INTENT_KEY_MODE";
    private static final String INTENT_KEY_SKILL = "INTENT_KEY_SKILL";
    private static final String INTENT_KEY_USE_ALL_FOR_GRADE = "INTENT_KEY_USE_ALL_FOR_GRADE";

    /**
     * The skill being shown. It may be null only in CREATE, since setSkillFieldValues and
     * updateSkill read its fields in VIEW and EDIT.
     */
    private SkillsResponse.Skill mSkill;

    private EditText mNameEditText;
    private EditText mCodeEditText;
    private EditText mSubjectEditText;
    private EditText mDescriptionEditText;
    private EditText mCategoryEditText;
    private Spinner mGradeLevelSpinner;
    private ScrollView mScrollView;

    /**
     * The five text fields grouped so updateViewStateForMode can toggle them in one loop; the
     * grade spinner is handled on its own.
     */
    private EditText[] mEditTextViews;

    private Mode mMode;

    /**
     * Holds the current create or update callback so onDestroy can cancel it; each save replaces
     * it.
     */
    private NetworkAdaptor.APICallback mApiCallback;

    /**
     * Text restored from saved state; null means nothing was saved, which setSkillFieldValues
     * treats as "use the skill's own value" in VIEW and EDIT. mGradeSpinnerVal is also written by
     * the spinner's selection listener, and both save paths send it as the grade.
     */
    private String mNameEditTextVal;
    private String mSubjectEditTextVal;
    private String mCategoryEditTextVal;
    private String mGradeSpinnerVal;
    private String mCodeEditTextVal;
    private String mDescriptionEditTextVal;
    /**
     * True while name or code holds non-blank text; both text watchers keep it current and
     * didTapSave checks it.
     */
    private boolean mSkillHasCodeOrName;
    /**
     * Read only in CREATE mode, when choosing the spinner's first selection.
     */
    private boolean mUseAllForGradeLevel;

    /**
     * Entries of grade_levels_with_all in spinner order, so a position maps to a grade string and
     * indexOf maps a string back to a position.
     */
    private List<String> mGradeLevels;

    /**
     * Modes this activity can be started in.
     */
    public enum Mode {
        VIEW,
        EDIT,
        CREATE
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.skill_info_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DialogUtils.showActivityAsDialog(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_edit_skill);

        Intent intent = getIntent();
        mSkill = (SkillsResponse.Skill) intent.getSerializableExtra(INTENT_KEY_SKILL);
        mUseAllForGradeLevel = intent.getBooleanExtra(INTENT_KEY_USE_ALL_FOR_GRADE, false);
        boolean isOrgSkill = mSkill != null && mSkill.isOrg;
        // Org skills always open read-only, whatever mode the caller asked for; other skills take
        // the mode from the intent.
        mMode = isOrgSkill ? Mode.VIEW : (Mode) getIntent().getSerializableExtra(INTENT_KEY_MODE);
        // On recreation the saved values replace those from the intent, including mode and skill;
        // the saved mode came from mMode, so an org skill stays in VIEW.
        if (savedInstanceState != null) {
            mNameEditTextVal = savedInstanceState.getString("mNameEditTextVal");
            mSubjectEditTextVal = savedInstanceState.getString("mSubjectEditTextVal");
            mCategoryEditTextVal = savedInstanceState.getString("mCategoryEditTextVal");
            mGradeSpinnerVal = savedInstanceState.getString("mGradeSpinnerVal");
            mCodeEditTextVal = savedInstanceState.getString("mCodeEditTextVal");
            mDescriptionEditTextVal = savedInstanceState.getString("mDescriptionEditTextVal");
            mMode = (ViewEditCreateSkillDialogActivity.Mode) savedInstanceState.getSerializable(INTENT_KEY_MODE);
            mSkill = (SkillsResponse.Skill) savedInstanceState.getSerializable(INTENT_KEY_SKILL);
            mUseAllForGradeLevel = savedInstanceState.getBoolean(INTENT_KEY_USE_ALL_FOR_GRADE);
        }

        // initViews must run first because refreshUI writes into the views it looks up;
        // setupGradeLevelSpinner also relies on mMode and mUseAllForGradeLevel being set above.
        initViews();
        refreshUI(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The widgets' current contents are saved rather than the restored fields, so unsaved
        // edits survive recreation and setSkillFieldValues puts them back.
        outState.putString("mNameEditTextVal", mNameEditText.getText().toString());
        outState.putString("mSubjectEditTextVal", mSubjectEditText.getText().toString());
        outState.putString("mCategoryEditTextVal", mCategoryEditText.getText().toString());
        outState.putString("mCodeEditTextVal", mCodeEditText.getText().toString());
        outState.putString("mDescriptionEditTextVal", mDescriptionEditText.getText().toString());
        outState.putString("mGradeSpinnerVal", mGradeLevelSpinner.getSelectedItem().toString());
        outState.putSerializable(INTENT_KEY_MODE, mMode);
        outState.putSerializable(INTENT_KEY_SKILL, mSkill);
        outState.putSerializable(INTENT_KEY_USE_ALL_FOR_GRADE, mUseAllForGradeLevel);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending create or update call when the activity is destroyed.
        if (mApiCallback != null) {
            mApiCallback.cancel();
        }
        super.onDestroy();
    }

    private void initViews() {
        mScrollView = (ScrollView) findViewById(R.id.skill_info_scroll_view);

        setupEditTextViews();
        setupGradeLevelSpinner();

        boolean isOrgSkill = mSkill != null && mSkill.isOrg;
        // The warning shows only for org skills, which onCreate also locks to VIEW.
        findViewById(R.id.edit_skills_org_warning).setVisibility(isOrgSkill ? View.VISIBLE : View.GONE);
    }

    private void refreshUI(boolean shouldRefreshTextValues) {
        if (shouldRefreshTextValues) {
            setSkillFieldValues();
        }
        updateViewStateForMode();
        // Scrolls back to the top after the fields are refilled and re-enabled.
        mScrollView.fullScroll(View.FOCUS_UP);
    }

    private void updateViewStateForMode() {
        // Only EDIT and CREATE make fields editable; focusability is switched together with
        // enabled so disabled fields cannot take focus either.
        boolean editable = mMode == Mode.EDIT || mMode == Mode.CREATE;
        for (EditText editText : mEditTextViews) {
            editText.setEnabled(editable);
            editText.setFocusable(editable);
            editText.setFocusableInTouchMode(editable);
        }
        if (editable) {
            setCenterTitleText(getString(mMode == Mode.CREATE ? R.string.title_activity_view_or_edit_skill_create_mode : R.string.title_activity_view_or_edit_skill_edit_mode));
            // The check button exists only in editable modes, so the toolbar never reaches
            // didTapSave in VIEW.
            setGreenCheckToolbarRightButton(v -> didTapSave());
            mGradeLevelSpinner.setEnabled(true);
        } else {
            setCenterTitleText(getString(R.string.title_activity_view_or_edit_skill_view_mode));
            resetToolbarRightButtons();
            mGradeLevelSpinner.setEnabled(false);
        }
    }

    public static Intent getIntent(Context context, SkillsResponse.Skill skillToView, Mode mode) {
        // Shortcut that never forces the "All" grade.
        return getIntent(context, skillToView, mode, false);
    }

    /**
     * @param useAllForGradeLevel If true then "All" grade will be specified by default. If editing/viewing
     *                            an existing skill do nothing (i.e. don't force to All)
     */
    public static Intent getIntent(Context context, SkillsResponse.Skill skillToView, Mode mode, boolean useAllForGradeLevel) {
        // Extras go through a Bundle keyed by the constants onCreate reads; skillToView may be
        // null when creating.
        Intent intent = new Intent(context, ViewEditCreateSkillDialogActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable(INTENT_KEY_MODE, mode);
        bundle.putSerializable(INTENT_KEY_SKILL, skillToView);
        bundle.putSerializable(INTENT_KEY_USE_ALL_FOR_GRADE, useAllForGradeLevel);

        intent.putExtras(bundle);
        return intent;
    }

    private void setSkillFieldValues() {
        String name;
        String subject;
        String category;
        String code;
        String description;
        int selectedGradeLevelIndex;

        // In VIEW and EDIT each field prefers the restored value and falls back to the skill's,
        // e.g. a restored name "Fractions" wins over mSkill.name, while a null restored code shows
        // mSkill.code.
        if (mMode == Mode.VIEW || mMode == Mode.EDIT) {
            name = mNameEditTextVal == null ? mSkill.name : mNameEditTextVal;
            subject = mSubjectEditTextVal == null ? mSkill.subject : mSubjectEditTextVal;
            category = mCategoryEditTextVal == null ? mSkill.category : mCategoryEditTextVal;
            code = mCodeEditTextVal == null ? mSkill.code : mCodeEditTextVal;
            description = mDescriptionEditTextVal == null ? mSkill.description : mDescriptionEditTextVal;
            // The restored spinner string wins, otherwise the skill's gradeLevel; indexOf gives -1
            // when the string is not in mGradeLevels.
            selectedGradeLevelIndex = mGradeSpinnerVal != null ? mGradeLevels.indexOf(mGradeSpinnerVal) : mGradeLevels.indexOf(mSkill.gradeLevel);
        } else {
            // CREATE has no skill to fall back on, so only restored values are used; on a first
            // start these are all null.
            name = mNameEditTextVal;
            subject = mSubjectEditTextVal;
            category = mCategoryEditTextVal;
            code = mCodeEditTextVal;
            description = mDescriptionEditTextVal;
            selectedGradeLevelIndex = mGradeLevels.indexOf(mGradeSpinnerVal);
        }

        // Setting text here fires the name and code watchers, so mSkillHasCodeOrName matches the
        // loaded values before any typing.
        mNameEditText.setText(name);
        mSubjectEditText.setText(subject);
        mCategoryEditText.setText(category);
        mCodeEditText.setText(code);
        mDescriptionEditText.setText(description);
        mGradeLevelSpinner.setSelection(selectedGradeLevelIndex);
    }

    private void setupEditTextViews() {
        mNameEditText = findViewById(R.id.name_edit_text);
        mNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The flag follows the current name and code text; it is true while either holds
                // non-blank text. Text loaded by setSkillFieldValues also sets it,
                // so an existing skill with a name or code can be saved straight away.
                mSkillHasCodeOrName = StringUtils.isNotEmptyOrBlank(s) || StringUtils.isNotEmptyOrBlank(mCodeEditText.getText());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mCodeEditText = findViewById(R.id.code_edit_text);
        mCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Like the name watcher, this checks its own new text plus the other field's
                // current text, so clearing one field keeps the flag true while the other has
                // text. Example: name "   " and code "" gives false; name "" and code "M.2" gives
                // true.
                mSkillHasCodeOrName = StringUtils.isNotEmptyOrBlank(s) || StringUtils.isNotEmptyOrBlank(mNameEditText.getText());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSubjectEditText = findViewById(R.id.subject_edit_text);
        mCategoryEditText = findViewById(R.id.category_edit_text);
        mDescriptionEditText = findViewById(R.id.description_edit_text);

        mEditTextViews = new EditText[]{mNameEditText, mSubjectEditText, mCategoryEditText, mCodeEditText, mDescriptionEditText};
    }

    private void setupGradeLevelSpinner() {
        mGradeLevelSpinner = findViewById(R.id.grade_level_spinner);
        // Built from the same array as mGradeLevels, so adapter positions line up with the list
        // indexes used by the listener and setSelection.
        ArrayAdapter<CharSequence> gradeAdapter = ArrayAdapter.createFromResource(this, R.array.grade_levels_with_all, R.layout.spinner_item_skill_grade);
        gradeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGradeLevelSpinner.setAdapter(gradeAdapter);
        mGradeLevelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the chosen grade string in step with the spinner; this is the value that
                // gets saved and sent.
                mGradeSpinnerVal = mGradeLevels.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mGradeLevels = Arrays.asList(getResources().getStringArray(R.array.grade_levels_with_all));

        // Only CREATE picks a first grade here; VIEW and EDIT get theirs from setSkillFieldValues.
        if (mMode == Mode.CREATE) {
            String gradeLevel = Session.getInstance().getClassObject().gradeLevel;
            // Set up initial selection for grade spinner
            int gradeSpinnerInitialSelection = mUseAllForGradeLevel ? mGradeLevels.size() - 1 : mGradeLevels.indexOf(gradeLevel);
            // With the flag the last entry is chosen, e.g. index 4 of 5 entries; otherwise the
            // current class's grade from the Session, which gives -1 if it is not in the list.
            mGradeLevelSpinner.setSelection(gradeSpinnerInitialSelection, true);
        }
    }

    /**
     * Save is refused unless name or code has text. EDIT updates the existing skill, and any other
     * mode that gets here creates a new one.
     */
    public void didTapSave() {
        if (mSkillHasCodeOrName) {
            if (mMode == Mode.EDIT) {
                updateSkill();
            } else {
                createSkill();
            }
        } else {
            // Shown when neither name nor code holds non-blank text.
            DialogUtils.showAlert(this, getString(R.string.activity_view_create_edit_skill_missing_field_alert_title), getString(R.string.activity_view_create_edit_skill_missing_field_alert_body));
        }
    }

    private void updateSkill() {
        final Dialog loadingDialog = DialogUtils.showLoadingDialog(this, getString(R.string.activity_view_or_edit_skill_saving_skill), null);

        // Values are read once before the call, so the success handler copies exactly what was
        // sent into mSkill even if the fields change meanwhile.
        final String name = mNameEditText.getText().toString();
        final String subject = mSubjectEditText.getText().toString();
        final String category = mCategoryEditText.getText().toString();
        final String code = mCodeEditText.getText().toString();
        final String description = mDescriptionEditText.getText().toString();
        final String grade = mGradeSpinnerVal;

        mApiCallback = new NetworkAdaptor.APICallback<EmptyResponse>() {

            @Override
            public void success(EmptyResponse result) {
                // Brings the in-memory skill object in line with what the server accepted; the
                // caller receives only the id.
                mSkill.name = name;
                mSkill.category = category;
                mSkill.subject = subject;
                mSkill.code = code;
                mSkill.description = description;
                mSkill.gradeLevel = grade;

                Intent intent = new Intent();
                intent.putExtra(CREATED_OR_UPDATED_SKILL_ID_INTENT_KEY, mSkill.id);

                setResult(CREATED_OR_UPDATED_SKILL_RESULT_CODE, intent);
                loadingDialog.dismiss();
                finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                // On failure the loading dialog closes and the activity stays open with the user's
                // edits still in place.
                loadingDialog.dismiss();

                DialogUtils.showApiError(ViewEditCreateSkillDialogActivity.this, error);
            }
        };

        NetworkAdaptor.updateSkill(mSkill.id, name, subject, category, mGradeSpinnerVal, code, description, mApiCallback);
    }


    private void createSkill() {
        final Dialog loadingDialog = DialogUtils.showLoadingDialog(this, getString(R.string.activity_view_or_edit_skill_saving_skill), null);
        // Unlike updateSkill, nothing is copied locally; the returned id comes from the skill
        // object in the server's response.
        mApiCallback = new NetworkAdaptor.APICallback<SkillsResponse.Skill>() {

            @Override
            public void success(SkillsResponse.Skill result) {
                loadingDialog.dismiss();

                Intent intent = new Intent();
                intent.putExtra(CREATED_OR_UPDATED_SKILL_ID_INTENT_KEY, result.id);

                setResult(CREATED_OR_UPDATED_SKILL_RESULT_CODE, intent);
                finish();
            }

            @Override
            public void failure(NetworkAdaptor.Error error) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(ViewEditCreateSkillDialogActivity.this, error);
            }
        };

        // The field values are read after the callback is built but before the request is sent.
        String name = mNameEditText.getText().toString();
        String subject = mSubjectEditText.getText().toString();
        String category = mCategoryEditText.getText().toString();
        String code = mCodeEditText.getText().toString();
        String description = mDescriptionEditText.getText().toString();

        NetworkAdaptor.createSkill(name, subject, category, mGradeSpinnerVal, code, description, mApiCallback);
    }

}
