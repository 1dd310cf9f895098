/*
 * Edits a prompt collection's name, description and colour theme, then saves it through
 * EditPromptCollectionPresenter. onCreate shows a progress overlay and asks the presenter for the
 * collection whose ID came in the launching intent. When the collection arrives, the fields are
 * filled and the themes are requested; the theme result builds the picker and removes the overlay.
 * The green check button copies the fields into the loaded collection and saves it. A successful
 * save returns the collection ID to the caller with RESULT_OK, while a failed collection load
 * closes the screen with a toast.
 */
package seesaw.shadowpuppet.co.seesaw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.BaseGridAdapter;
import seesaw.shadowpuppet.co.seesaw.activity.adapters.ThemePickerAdapter;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.PromptCollection;
import seesaw.shadowpuppet.co.seesaw.model.API.settings.ObjectCreationLimits;
import seesaw.shadowpuppet.co.seesaw.model.AppTheme;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EditTextUtils;
import seesaw.shadowpuppet.co.seesaw.utils.PromptLibraryUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.ViewUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;

public class EditPromptCollectionActivity extends ToolbarBaseActivity
    implements BaseGridAdapter.OnItemSelectedListener<AppTheme>,
    EditPromptCollectionPresenter.EditCollectionCallback {

    /**
     * Intent extra key that carries the collection ID in; the same key carries the ID back in the
     * result intent after a save.
     */
    public static final String REQUEST_COLLECTION_ID = "REQUEST_COLLECTION_ID";

    /**
     * Set only by loadingCollectionDidSucceed; the check button and the theme callback both read
     * it, so they depend on the collection load having finished.
     */
    private PromptCollection mPromptCollection;

    private EditText mCollectionNameInput;
    private EditText mCollectionDescInput;
    private RecyclerView mColorRecyclerView;
    private View mProgressView;

    /**
     * Theme chosen in the picker, seeded from the collection's own theme when the themes arrive
     * and replaced by onItemSelected; only its themeId is read when saving.
     */
    private AppTheme mColorTheme;

    private EditPromptCollectionPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_prompt_collection);

        mPresenter = new EditPromptCollectionPresenter(this);

        mCollectionNameInput = (EditText) findViewById(R.id.edit_collection_name_edit_text);
        mCollectionDescInput = (EditText) findViewById(R.id.edit_collection_description_edit_text);

        setupEditTextLimits();

        mColorRecyclerView = (RecyclerView) findViewById(R.id.edit_collection_color_picker_recyclerview);

        mCollectionNameInput.clearFocus();
        PromptLibraryUtils.setupColorThemePicker(this, mColorRecyclerView);

        // This overlay stays up across both loads: it is dismissed when the theme list arrives or
        // when either load fails.
        mProgressView = ViewUtils
            .displayIndeterminateProgressBar(this, R.layout.view_indeterminate_progress_with_overlay);

        String collectionID = getIntent().getStringExtra(REQUEST_COLLECTION_ID);
        mPresenter.loadCollection(collectionID);

        setGreenCheckToolbarRightButton(v -> {
            mPromptCollection.name = mCollectionNameInput.getText().toString();
            mPromptCollection.description = mCollectionDescInput.getText().toString();

            // The themeId of the existing theme object is overwritten rather than the object being
            // replaced, so a collection with no theme keeps none, whatever is picked.
            if (mPromptCollection.colorTheme != null) {
                mPromptCollection.colorTheme.themeId = mColorTheme.themeId;
            }

            // The reference is replaced by a fresh overlay, which the save callbacks dismiss.
            mProgressView = ViewUtils
                .displayIndeterminateProgressBar(this, R.layout.view_indeterminate_progress_with_overlay);
            mPresenter.saveCollection(mPromptCollection);
        });
    }

    private void setupEditTextLimits() {
        ObjectCreationLimits objectCreationLimits = Session.getInstance().getUserInfo().objectCreationLimits;
        int namemaxLimit = objectCreationLimits.promptCollectionNameCharLimit;
        int descMaxLimit = objectCreationLimits.promptCollectionDescCharLimit;

        // Shared by both fields so the button state is computed from both, whichever field
        // triggers it: saving is disabled while the name is empty or either text is over its
        // limit, e.g. with a name limit of 40, a 41-character name disables the button even if the
        // description is short.
        Runnable charCountLimitReachedCallback = () -> {
            String name = mCollectionNameInput.getText().toString();
            String desc = mCollectionDescInput.getText().toString();
            setRightToolbarButtonDisabled(StringUtils.isEmpty(name)
                || name.length() > namemaxLimit
                || desc.length() > descMaxLimit);
        };

        EditTextUtils.addCharacterCountRestriction(mCollectionNameInput, namemaxLimit,
            getString(R.string.char_limit, namemaxLimit), charCountLimitReachedCallback);
        EditTextUtils.addCharacterCountRestriction(mCollectionDescInput, descMaxLimit,
            getString(R.string.char_limit, descMaxLimit), charCountLimitReachedCallback);
    }

    private void updateUIWithCollection() {
        mCollectionNameInput.setText(mPromptCollection.name);
        mCollectionDescInput.setText(mPromptCollection.description);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.DISMISS_BUTTON;
    }

    @Override
    protected void onDestroy() {
        mPresenter.onDestroy();
        super.onDestroy();
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.activity_edit_collection);
    }


    @Override
    public void onItemSelected(AppTheme item) {
        mColorTheme = item;
    }

    @Override
    public void loadingCollectionDidFail(NetworkAdaptor.Error err) {
        // Without a collection there is nothing to edit, so the screen closes and a generic toast
        // is shown; err itself is not displayed.
        ViewUtils.dismissIndeterminateProgressBar(mProgressView);
        finish();
        Toast.makeText(this, R.string.edit_collection_error_message, Toast.LENGTH_LONG)
            .show();
    }

    @Override
    public void loadingCollectionDidSucceed(PromptCollection collection) {
        mPromptCollection = collection;

        updateUIWithCollection();
        // Themes are requested only after the collection is in hand, because the theme callback
        // reads mPromptCollection.colorTheme to preselect the current theme.
        mPresenter.loadThemes();
    }

    @Override
    public void loadingColorThemesDidFail(NetworkAdaptor.Error err) {
        ViewUtils.dismissIndeterminateProgressBar(mProgressView);

        DialogUtils.showApiError(this, err);
    }

    @Override
    public void loadingColorThemesDidSucceed(ArrayList<AppTheme> themes) {
        ViewUtils.dismissIndeterminateProgressBar(mProgressView);

        // The collection's current theme, possibly null, becomes both the initial pick and the
        // adapter's preselected item.
        AppTheme selected = mPromptCollection.colorTheme;
        mColorTheme = selected;
        mColorRecyclerView.setAdapter(new ThemePickerAdapter(this, this, themes, selected));
    }

    @Override
    public void savingCollectionDidFail(NetworkAdaptor.Error err) {
        ViewUtils.dismissIndeterminateProgressBar(mProgressView);

        DialogUtils.showApiError(this, err);
    }

    @Override
    public void savingCollectionDidSucceed() {
        ViewUtils.dismissIndeterminateProgressBar(mProgressView);

        Intent returnIntent = new Intent();
        // The caller gets back the edited collection's ID under the same key it used to send it.
        returnIntent.putExtra(REQUEST_COLLECTION_ID, mPromptCollection.collectionId);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
