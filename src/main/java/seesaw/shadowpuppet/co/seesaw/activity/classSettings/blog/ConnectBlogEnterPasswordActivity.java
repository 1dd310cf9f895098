/*
 * Second step, used when a blog lookup needs a password. The subdomain comes from the previous
 * screen as the "blogSubdomain" extra, and the user types the password. The lookup runs from
 * either the keyboard enter action or the Done item and calls NetworkAdaptor.lookupBlog with both
 * values. On success the blog and password go to ConnectBlogConfirmActivity. A RESULT_OK coming
 * back under the shared request code is relayed to the domain screen, and this screen finishes.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.common.base.Function;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogResponse;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class ConnectBlogEnterPasswordActivity extends BaseActivity {

    // Constants
    private static final int REQUEST_CODE_CONNECT_BLOG_FLOW = 136;

    // Model
    private String mBlogSubdomain;
    
    // Views
    private EditText mPasswordEditText;

    @Override
    protected int getDefaultAnimationType() {
        return ANIMATION_TYPE_PUSH;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_blog_enter_password);

        // Read once in onCreate and reused for every retry; it is null if the starting intent had
        // no such extra.
        mBlogSubdomain = getIntent().getStringExtra("blogSubdomain");

        // Views
        mPasswordEditText = (EditText) findViewById(R.id.password_edit_text);
        
        // Pressing enter on the password field runs the same lookup as the Done item.
        KeyboardUtils.KeyboardEnterEditorAction editorAction = new KeyboardUtils.KeyboardEnterEditorAction(new Function<Void, Void>() {
            @Override
            public Void apply(Void input) {
                lookUpBlog();
                return null;
            }
        });
        mPasswordEditText.setOnEditorActionListener(editorAction);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_CONNECT_BLOG_FLOW && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_done_action_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.header_done_button:
                lookUpBlog();
                return true;
        }

        // Any item other than Done is left to BaseActivity.
        return super.onOptionsItemSelected(item);
    }

    private void lookUpBlog() {
        // Final so that the success callback forwards exactly the text that was sent with the
        // lookup.
        final String password = mPasswordEditText.getText().toString();
        
        // Only an empty field is stopped here; a wrong password is reported by the server and
        // shown through showApiError.
        if (StringUtils.isEmpty(password)) {
            DialogUtils.showAlert(this, "Please enter a valid blog password.", null);
            return;
        }
        
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, "Looking up the blog...", null);
        loadingDialog.show();
        
        // Unlike the domain screen, a failure here never reroutes. Every error shows the error
        // dialog and leaves the field open for another try.
        NetworkAdaptor.lookupBlog(mBlogSubdomain, password, new NetworkAdaptor.APICallback<BlogResponse>() {
            @Override
            public void success(BlogResponse response) {
                loadingDialog.dismiss();

                Intent intent = new Intent(ConnectBlogEnterPasswordActivity.this, ConnectBlogConfirmActivity.class);
                intent.putExtra("blog", response.blog);
                // The confirm screen needs the password again for connectBlog. It is the same
                // password that was sent with the lookup.
                intent.putExtra("password", password);
                startActivityForResult(intent, REQUEST_CODE_CONNECT_BLOG_FLOW);
            }

            @Override
            public void failure(NetworkAdaptor.Error e) {
                loadingDialog.dismiss();
                DialogUtils.showApiError(ConnectBlogEnterPasswordActivity.this, e);
            }
        });
    }
}
