/*
 * Collects a blog name, a subdomain, a show-comments option and an optional password for the class
 * held in Session, checks them, and calls NetworkAdaptor.createBlog. The Done item in the toolbar
 * menu starts the submit. The same Session class object fills in the default blog name, and a
 * successful response writes the new blog id and enabled flag back into it. After success the
 * screen opens CreateBlogFinishedActivity for a result. When that screen returns RESULT_OK, this
 * one passes RESULT_OK to its own caller and finishes.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.family.view.activity.ToolbarBaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogResponse;
import seesaw.shadowpuppet.co.seesaw.model.MCClass;
import seesaw.shadowpuppet.co.seesaw.utils.BlogController;
import seesaw.shadowpuppet.co.seesaw.utils.Constants;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.EditTextUtils;
import seesaw.shadowpuppet.co.seesaw.utils.Session;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

/**
 * ToolbarBaseActivity used to create a blog.
 */

public class CreateBlogSettingsActivity extends ToolbarBaseActivity {

    private EditText mBlogNameEditText;
    private EditText mBlogSubdomainEditText;
    private TextView mBlogURLTextView;
    private CheckBox mPasswordProtect;
    private CheckBox mShowComments;
    private View mPasswordArea;
    private EditText mPasswordEditText;
    private Button mFooterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_blog_settings);

        mBlogNameEditText        = (EditText) findViewById(R.id.blog_name_edit_text);
        mBlogSubdomainEditText   = (EditText) findViewById(R.id.blog_subdomain_edit_text);
        mBlogURLTextView         = (TextView) findViewById(R.id.blog_url_label);
        mPasswordProtect         = (CheckBox) findViewById(R.id.password_toggle);
        mShowComments            = (CheckBox) findViewById(R.id.comments_toggle);
        mPasswordArea            = findViewById(R.id.password_area);
        mPasswordEditText        = (EditText) findViewById(R.id.blog_password_edit_text);
        mFooterButton            = (Button) findViewById(R.id.footer_button);

        // The views must be looked up before this and configureUI run, because both work on the
        // fields assigned above.
        BlogController.configureBlogNameFooterButton(this, mFooterButton);
        configureUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_action_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.header_done_button) {
            didTapDone();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // A back press while the name or subdomain field has focus only drops the focus and hides
        // the keyboard. Only the next press leaves the screen. Focus in the password field does
        // not trigger this branch.
        if (mBlogNameEditText.hasFocus()) {
            mBlogNameEditText.clearFocus();
            resignFirstResponder();
        } else if (mBlogSubdomainEditText.hasFocus()) {
            mBlogSubdomainEditText.clearFocus();
            resignFirstResponder();
        } else {
            super.onBackPressed();
        }
    }

    private void configureUI() {

        final MCClass c = Session.getInstance().getClassObject();
        // The class name is the default blog name, so the user can submit without typing a name.
        mBlogNameEditText.setText(c.name);

        /**
         * Content changes for the fields.
         */
        EditTextUtils.addCharacterCountRestriction(mBlogNameEditText, 50, "Blog name can " +
                "be up to 50 characters long.");
        BlogController.configureBlogSubdomainEditText(mBlogSubdomainEditText, mBlogURLTextView,
                null);
    }

    private void didTapDone() {

        //Basic error checking for input.
        if (StringUtils.isEmpty(mBlogNameEditText.getText(),true)) {
            DialogUtils.showAlert(this, "Blog Name", "Please enter a blog name.");
            return;
        }
        if (StringUtils.isEmpty(mBlogSubdomainEditText.getText(),true)) {
            DialogUtils.showAlert(this, "Blog URL", "Please choose a custom web URL for your blog.");
            return;
        }
        if (mPasswordProtect.isChecked()) {
            // Only a zero length is rejected here, so a password made only of spaces passes this
            // check.
            if (mPasswordEditText.getText().toString().length() == 0) {
                DialogUtils.showAlert(this, "Blog Password", "Please enter a valid password for your blog.");
                return;
            }
        }

        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, "Creating Blog...",
                null);
        // The dialog cannot be dismissed by the user while the request runs. Both the success and
        // failure callbacks dismiss it.
        loadingDialog.setCancellable(false);

        final MCClass c = Session.getInstance().getClassObject();
        String password = mPasswordEditText.getText().toString();
        // An empty password field is sent as null rather than as an empty string.
        if (StringUtils.isEmpty(password)) {
            password = null;
        }

        NetworkAdaptor.createBlog(c.classId, mBlogSubdomainEditText.getText().toString(),
                mBlogNameEditText.getText().toString(), mShowComments.isChecked(), mPasswordProtect.isChecked(), password, new NetworkAdaptor.APICallback<BlogResponse>() {
                    @Override
                    public void success(BlogResponse result) {
                        loadingDialog.dismiss();
                        // Writing into the Session class object lets later screens see the class
                        // as having a blog without fetching it again.
                        c.blogId = result.blog.blogId;
                        c.blogEnabled = true;

                        // Advance to the confirmation activity.
                        final Intent intent = new Intent(CreateBlogSettingsActivity.this, CreateBlogFinishedActivity.class);
                        intent.putExtra("BLOG", result.blog);
                        // This request code is the one onActivityResult checks before passing the
                        // result up.
                        CreateBlogSettingsActivity.this.startActivityForResult(intent, Constants.REQUEST_CODE_CREATE_BLOG_RESULT);
                    }

                    @Override
                    public void failure(NetworkAdaptor.Error error) {
                        loadingDialog.dismiss();
                        DialogUtils.showApiError(CreateBlogSettingsActivity.this,error);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == Constants.REQUEST_CODE_CREATE_BLOG_RESULT) {
            // Any result other than RESULT_OK leaves this screen open, so the user can change the
            // settings and try again.
            if(resultCode == Activity.RESULT_OK) {
                setResult(resultCode);
                finish();
            }
        }
    }

    /**
     * Supporting methods
     * */
    private void resignFirstResponder() {
        final InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden against the window tokens of both text fields, whichever one had
        // focus.
        manager.hideSoftInputFromWindow(mBlogSubdomainEditText.getWindowToken(), 0);
        manager.hideSoftInputFromWindow(mBlogNameEditText.getWindowToken(), 0);
    }

    @Override
    protected ToolbarLeftButtonMode getInitialToolbarLeftButtonMode() {
        return ToolbarLeftButtonMode.BACK;
    }

    @Override
    protected String getToolbarCenterTitle() {
        return getString(R.string.title_activity_create_blog_settings);
    }

    /**
     * UI interaction handlers
     */

    public void onCommentsToggleChanged(View sender) {
        // The handler flips the checkbox itself, so the view it is wired to decides the new state
        // only through this toggle.
        mShowComments.setChecked(!mShowComments.isChecked());
    }

    public void onPasswordToggleChanged(View sender) {

        mPasswordProtect.setChecked(!mPasswordProtect.isChecked());

        // The password field is shown only while protection is on. didTapDone only requires a
        // password when the box is checked.
        if (mPasswordProtect.isChecked()) {
            mPasswordArea.setVisibility(View.VISIBLE);
        } else {
            mPasswordArea.setVisibility(View.GONE);
        }

    }
}
