/*
 * First step of connecting a blog: the user types a subdomain, the server is asked to look it up,
 * and the flow branches on the answer. The keyboard enter action and the Done menu item both run
 * the same lookup. A found blog goes to ConnectBlogConfirmActivity. An error carrying the password
 * error code goes to ConnectBlogEnterPasswordActivity with the typed subdomain. Both screens are
 * started with the shared flow request code, and a RESULT_OK from either is passed back to the
 * caller while this screen finishes.
 */
package seesaw.shadowpuppet.co.seesaw.activity.classSettings.blog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Function;

import seesaw.shadowpuppet.co.seesaw.R;
import seesaw.shadowpuppet.co.seesaw.base.BaseActivity;
import seesaw.shadowpuppet.co.seesaw.model.API.BlogResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.base.APIError;
import seesaw.shadowpuppet.co.seesaw.utils.BlogController;
import seesaw.shadowpuppet.co.seesaw.utils.DialogUtils;
import seesaw.shadowpuppet.co.seesaw.utils.KeyboardUtils;
import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;
import seesaw.shadowpuppet.co.seesaw.utils.network.NetworkAdaptor;
import me.drakeet.materialdialog.MaterialDialog;

public class ConnectBlogEnterDomainActivity extends BaseActivity {

    // Constants
    private static final int REQUEST_CODE_CONNECT_BLOG_FLOW = 136;
    /**
     * The failure handler treats an API error with this code as a request for a password rather
     * than as a failure to report.
     */
    private final int INVALID_BLOG_PASSWORD_ERROR_CODE = 706;
    
    // Views
    private EditText mBlogSubdomainEditText;
    private TextView mBlogUrlPrefixLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_blog_enter_domain);
        
        // Views
        mBlogUrlPrefixLabel = (TextView) findViewById(R.id.blog_url_label);
        mBlogSubdomainEditText = (EditText) findViewById(R.id.blog_subdomain_edit_text);

        // Setup Views
        mBlogUrlPrefixLabel.setText(BlogController.getBlogUrlPrefix());
        
        // Wraps lookUpBlog so that pressing the keyboard's enter key acts the same as the Done
        // button.
        KeyboardUtils.KeyboardEnterEditorAction editorAction = new KeyboardUtils.KeyboardEnterEditorAction(new Function<Void, Void>() {
            @Override
            public Void apply(Void input) {
                lookUpBlog();
                return null;
            }
        });
        mBlogSubdomainEditText.setOnEditorActionListener(editorAction);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_CONNECT_BLOG_FLOW && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus is requested on every resume, including on return from a later step that did not
        // end the flow.
        mBlogSubdomainEditText.requestFocus();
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
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void lookUpBlog() {
        // Apart from the empty check below, the text is not checked or changed before it is sent
        // to the server.
        String blogSubdomain = mBlogSubdomainEditText.getText().toString();
        
        if (StringUtils.isEmpty(blogSubdomain)) {
            DialogUtils.showAlert(this, "Please enter a valid blog URL.", null);
            return;
        }
        
        final MaterialDialog loadingDialog = DialogUtils.showLoadingDialog(this, "Looking up the blog...", null);
        loadingDialog.show();
        
        // A final copy so the anonymous callback can hand the same subdomain to the password
        // screen.
        final String finalBlogSubdomain = blogSubdomain;
        NetworkAdaptor.lookupBlog(blogSubdomain, new NetworkAdaptor.APICallback<BlogResponse>() {
            @Override
            public void success(BlogResponse response) {
                loadingDialog.dismiss();
                
                Intent intent = new Intent(ConnectBlogEnterDomainActivity.this, ConnectBlogConfirmActivity.class);
                intent.putExtra("blog", response.blog);
                startActivityForResult(intent, REQUEST_CODE_CONNECT_BLOG_FLOW);
            }

            @Override
            public void failure(NetworkAdaptor.Error e) {
                loadingDialog.dismiss();
                
                APIError apiError = e.apiError;
                // A null apiError or any other error code falls through to the generic error
                // dialog.
                if (apiError != null && apiError.errorCode.intValue() == INVALID_BLOG_PASSWORD_ERROR_CODE) {
                    Intent intent = new Intent(ConnectBlogEnterDomainActivity.this, ConnectBlogEnterPasswordActivity.class);
                    intent.putExtra("blogSubdomain", finalBlogSubdomain);
                    // The password screen repeats the lookup with a password, so it needs the
                    // subdomain typed here.
                    startActivityForResult(intent, REQUEST_CODE_CONNECT_BLOG_FLOW);
                } else {
                    DialogUtils.showApiError(ConnectBlogEnterDomainActivity.this, e);    
                }
            }
        });
    }
}
